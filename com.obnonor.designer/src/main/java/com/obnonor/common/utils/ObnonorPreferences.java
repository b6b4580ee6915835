package com.obnonor.common.utils;

import org.eclipse.jface.preference.IPreferenceStore;

import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * The product's user preferences, kept in the designer plug-in's preference store.
 */
public class ObnonorPreferences {

	/** Whether drops in the outline and the data view are checked against the schema (default true). */
	public static final String VALIDATE_DROP_AGAINST_SCHEMA = "validateDropAgainstSchema";

	private static IPreferenceStore store() {
		IPreferenceStore store = ObnonorDesignerPlugin.getDefault().getPreferenceStore();
		// Setting the default before each read makes true apply even when nothing else has set it.
		store.setDefault(VALIDATE_DROP_AGAINST_SCHEMA, true);
		return store;
	}

	public static boolean isValidateDropAgainstSchema() {
		return store().getBoolean(VALIDATE_DROP_AGAINST_SCHEMA);
	}
}
