/*
 * Plug-in activator: start keeps the running instance in a static field for getDefault and then
 * initializes PreferenceStore; stop clears the field before the superclass shuts down.
 */
package com.obnonor.data.request;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.obnonor.data.request.utils.PreferenceStore;

/**
 * The activator of the data request plug-in: loads the "request" resource bundle.
 */
public class DataRequestPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.obnonor.data.request";

	private static DataRequestPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		PreferenceStore.init();
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static DataRequestPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}
}
