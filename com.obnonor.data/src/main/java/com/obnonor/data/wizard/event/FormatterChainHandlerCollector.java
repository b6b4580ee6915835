package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the formatterChain elements of the open file.
 */
public class FormatterChainHandlerCollector extends BasicHandlerCollector {

	public FormatterChainHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("formatterChain");
	}
}
