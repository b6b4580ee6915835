package com.obnonor.designer;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the designer plug-in.
 */
public class ObnonorDesignerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.obnonor.designer";

	private static ObnonorDesignerPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds; getDefault is null before start and after stop.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ObnonorDesignerPlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative path.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		// Null when the bundle has no file at the path.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
