// Stand-in for DTP's org.eclipse.datatools.connectivity.db.generic plug-in class (not served): only its resource strings.
package org.eclipse.datatools.connectivity.db.generic;

import java.util.ResourceBundle;

/**
 * The generic JDBC plug-in's resource strings.
 */
public class GenericDBPlugin {

	private static final GenericDBPlugin plugin = new GenericDBPlugin();

	private final ResourceBundle resources = ResourceBundle.getBundle("org.eclipse.datatools.connectivity.db.generic.messages");

	public static GenericDBPlugin getDefault() {
		return plugin;
	}

	public String getResourceString(String key) {
		return resources.getString(key);
	}
}
