/*
 * Registers image descriptors in the plugin's ImageRegistry on first use. Keys are PREFIX plus a
 * file name, and each maps to a file under icons/.
 */
package com.obnonor.designer.ui;

import com.obnonor.designer.ObnonorDesignerPlugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * The designer's shared images. A key "com.obnonor.designer.name.gif" names the file icons/name.gif.
 */
public class DesignerPluginImages {

	private static final String PREFIX = ObnonorDesignerPlugin.PLUGIN_ID + ".";

	public static final ImageDescriptor DESC_CREATE_NEW_OBJECT = getDescriptor(PREFIX + "create_new_object.gif");

	public static ImageDescriptor getDescriptor(String key) {
		ImageRegistry registry = ObnonorDesignerPlugin.getDefault().getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(key);
		if (descriptor == null) {
			// The key must start with PREFIX, because that many characters are cut off: PREFIX +
			// "empty_node.gif" loads icons/empty_node.gif.
			descriptor = ObnonorDesignerPlugin.getImageDescriptor("icons/" + key.substring(PREFIX.length()));
			registry.put(key, descriptor);
		}
		return descriptor;
	}

	public static Image getImage(String key) {
		// Makes sure the descriptor is registered, so the registry can create and cache the Image
		// on get.
		getDescriptor(key);
		return ObnonorDesignerPlugin.getDefault().getImageRegistry().get(key);
	}
}
