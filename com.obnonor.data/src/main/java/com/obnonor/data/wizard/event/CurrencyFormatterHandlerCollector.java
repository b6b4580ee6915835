package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the currencyFormatter elements of the open file.
 */
public class CurrencyFormatterHandlerCollector extends BasicHandlerCollector {

	public CurrencyFormatterHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("currencyFormatter");
	}
}
