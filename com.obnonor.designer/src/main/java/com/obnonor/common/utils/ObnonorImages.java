package com.obnonor.common.utils;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * Images of the designer bundle.
 */
public class ObnonorImages {

	/** The descriptor of an image file of the designer bundle, or null when there is none. */
	public static ImageDescriptor createImageDescriptor(String path) {
		return ObnonorDesignerPlugin.getImageDescriptor(path);
	}

	/** The image of a UI tag (icons/tags/<tag>.gif), or null when the tag has none. */
	public static Image createTagImage(String tagName) {
		ImageRegistry registry = ObnonorDesignerPlugin.getDefault().getImageRegistry();
		// The "tag:" prefix keeps these keys apart from other keys in the shared registry.
		String key = "tag:" + tagName;
		if (registry.getDescriptor(key) == null) {
			ImageDescriptor descriptor = createImageDescriptor("icons/tags/" + tagName + ".gif");
			// A missing image is not registered, so later calls look for the file again.
			if (descriptor == null)
				return null;
			registry.put(key, descriptor);
		}
		return registry.get(key);
	}
}
