package com.obnonor.designer.wizards.event;

/**
 * Texts of the handler and source wizards.
 */
public class EventMessages {

	/**
	 * This is the text shown when a node gives no description.
	 */
	public static String No_description = "No description.";
}
