package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the dateFormatter elements of the open file.
 */
public class DateFormatterHandlerCollector extends BasicHandlerCollector {

	public DateFormatterHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("dateFormatter");
	}
}
