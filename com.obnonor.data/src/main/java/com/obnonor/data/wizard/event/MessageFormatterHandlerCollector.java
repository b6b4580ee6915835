package com.obnonor.data.wizard.event;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;

/**
 * Lists the messageFormatter elements of the open file.
 */
public class MessageFormatterHandlerCollector extends BasicHandlerCollector {

	public MessageFormatterHandlerCollector() {
		// The element name passed up decides which elements of the file get listed.
		super("messageFormatter");
	}
}
