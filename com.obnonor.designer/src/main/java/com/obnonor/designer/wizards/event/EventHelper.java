package com.obnonor.designer.wizards.event;

import com.obnonor.designer.ObnonorDesignerPlugin;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Helpers for the handler and source extension elements.
 */
public class EventHelper {

	/**
	 * The image of the element's "icon" (a path in its contributing bundle); null without element or icon.
	 */
	public static Image getImage(IConfigurationElement element) {
		String icon = element == null ? null : element.getAttribute("icon");
		if (icon == null) {
			return null;
		}
		String bundle = element.getContributor().getName();
		// Prefixing the bundle keeps identical icon paths from different bundles apart.
		String key = bundle + "/" + icon;
		ImageRegistry registry = ObnonorDesignerPlugin.getDefault().getImageRegistry();
		if (registry.getDescriptor(key) == null) {
			// Registered only once per key, and later calls reuse the entry.
			registry.put(key, AbstractUIPlugin.imageDescriptorFromPlugin(bundle, icon));
		}
		// The registry owns the image, so callers must not dispose it.
		return registry.get(key);
	}
}
