/*
 * Hands out shared images from the designer plug-in's image registry, registering a key's
 * descriptor on its first request so that later calls reuse the same image.
 */
package com.obnonor.common.utils;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * Shared images by key: "com.obnonor.common.ui.<file>" is the designer bundle's icons/<file>.
 */
public class CommonPluginImages {

	private static final String PREFIX = "com.obnonor.common.ui.";

	public static Image get(String key) {
		ImageRegistry registry = ObnonorDesignerPlugin.getDefault().getImageRegistry();
		if (registry.getDescriptor(key) == null)
			registry.put(key, ObnonorImages.createImageDescriptor("icons/" + key.substring(PREFIX.length())));
		return registry.get(key);
	}
}
