package com.obnonor.data.utils;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The binding expression patterns, read from the resource bundle "preference" of this package.
 */
public class PreferenceStore {

	/**
	 * Loaded once, when the class initialises; if the bundle is missing, that initialisation fails
	 * and every getter fails with it.
	 */
	private static final ResourceBundle _resourceBundle = ResourceBundle.getBundle("com.obnonor.data.utils.preference");

	/** {0} = binding id, for the "://" tag delimiter */
	public static MessageFormat getBindById() {
		return getFormat("bind_by_id");
	}

	/** {0} = binding id, for the ":" tag delimiter */
	public static MessageFormat getNewBindById() {
		return getFormat("new_bind_by_id");
	}

	/** {0} = data source id, {1} = select */
	public static MessageFormat getBindQueryAndDataSource() {
		return getFormat("bind_query_and_data_source");
	}

	/** {0} = select relative to the iterator */
	public static MessageFormat getBindQueryOnly() {
		return getFormat("bind_query_only");
	}

	private static MessageFormat getFormat(String key) {
		// A new MessageFormat is built on each call. An absent key makes getString throw
		// MissingResourceException.
		return new MessageFormat(_resourceBundle.getString(key));
	}
}
