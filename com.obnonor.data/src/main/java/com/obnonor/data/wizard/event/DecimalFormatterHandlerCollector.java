package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the decimalFormatter elements of the open file.
 */
public class DecimalFormatterHandlerCollector extends BasicHandlerCollector {

	public DecimalFormatterHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("decimalFormatter");
	}
}
