package com.obnonor.data;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

/**
 * Shared images of the data plug-in. The key "com.obnonor.data.name.gif" names the file
 * icons/name.gif of this bundle.
 */
public class DataPluginImages {

	private static final String PREFIX = DataPlugin.PLUGIN_ID + ".";

	public static Image get(String key) {
		return getRegistry(key).get(key);
	}

	public static ImageDescriptor getDescriptor(String key) {
		return getRegistry(key).getDescriptor(key);
	}

	/**
	 * Registers the descriptor on first use of a key. The key must start with PREFIX:
	 * "com.obnonor.data.x.gif" loads icons/x.gif, and a shorter key makes substring throw. Needs
	 * the plug-in started.
	 */
	private static ImageRegistry getRegistry(String key) {
		ImageRegistry registry = DataPlugin.getDefault().getImageRegistry();
		if (registry.getDescriptor(key) == null)
			registry.put(key, DataPlugin.getImageDescriptor("icons/" + key.substring(PREFIX.length())));
		return registry;
	}
}
