package com.obnonor.common.xml;

/**
 * The UI syntax of a project's UI files.
 */
public enum UISyntaxType {
	/**
	 * Reordering the constants changes their ordinal() and compareTo() results.
	 */
	NXML, XAL_JAVA, XAL_HTML
}
