/*
 * Reads the formatter wizard's texts from a resource bundle loaded once, and fills in arguments
 * with MessageFormat.
 */
package com.obnonor.data.wizards.formatter;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the formatter wizard, read from FormatterWizardBundle.properties.
 */
public class FormatterWizardBundle {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(FormatterWizardBundle.class.getName());

	/**
	 * An unknown key throws MissingResourceException.
	 */
	public static String getString(String key) {
		return BUNDLE.getString(key);
	}

	public static String getString(String key, Object[] args) {
		return MessageFormat.format(getString(key), args);
	}
}
