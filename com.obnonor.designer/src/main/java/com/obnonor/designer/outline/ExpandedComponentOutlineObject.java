package com.obnonor.designer.outline;

import com.obnonor.designer.draganddrop.EventItem;
import com.obnonor.visualeditor.element.ElementModel;

/**
 * A part of a component shown under it in the outline, such as one of its events.
 */
public class ExpandedComponentOutlineObject extends ContentOutlineObject {
	private ExpandedComponentOutlineObjectType _type;
	private EventItem _item;

	public ExpandedComponentOutlineObject(ElementModel element, ExpandedComponentOutlineObjectType type, EventItem item) {
		// The event name is the node name, so the events of one element are distinct nodes.
		super(element, item.getName());
		_type = type;
		_item = item;
	}

	public ExpandedComponentOutlineObjectType getType() {
		return _type;
	}

	public String getText() {
		// The handler is read each time the label is drawn, so a refresh shows attribute edits.
		return _item.getName() + " = " + _item.getHandler();
	}
}
