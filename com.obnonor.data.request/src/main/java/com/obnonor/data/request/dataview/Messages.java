package com.obnonor.data.request.dataview;

import java.util.ResourceBundle;

/**
 * The labels of the data view's request categories (messages.properties of this package).
 */
public class Messages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.obnonor.data.request.dataview.messages");

	public static String getString(String key) {
		// An unknown key throws MissingResourceException rather than returning null.
		return BUNDLE.getString(key);
	}
}
