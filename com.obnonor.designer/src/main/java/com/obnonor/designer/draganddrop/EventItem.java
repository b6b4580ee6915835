package com.obnonor.designer.draganddrop;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * An event of a component: an event attribute (onCommand, ...) of its element.
 */
public class EventItem {
	private ElementModel _element;
	private String _name;

	public EventItem(ElementModel element, String name) {
		_element = element;
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/** The handler the event calls: the attribute value. */
	public String getHandler() {
		// Read from the element on each call, so it reflects later edits of the attribute.
		return _element.getAttribute(_name);
	}
}
