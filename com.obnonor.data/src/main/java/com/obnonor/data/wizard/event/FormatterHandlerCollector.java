package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the formatter elements of the open file.
 */
public class FormatterHandlerCollector extends BasicHandlerCollector {

	public FormatterHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("formatter");
	}
}
