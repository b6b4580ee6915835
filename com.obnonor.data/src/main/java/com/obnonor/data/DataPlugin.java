package com.obnonor.data;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the data plug-in.
 */
public class DataPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.obnonor.data";

	private static DataPlugin plugin;

	/**
	 * The shared instance is published only after super.start completes and cleared before
	 * super.stop, so getDefault returns null outside that window.
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static DataPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// The path is relative to this bundle, for example "icons/name.gif".
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
