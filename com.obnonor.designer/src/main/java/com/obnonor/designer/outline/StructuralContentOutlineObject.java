/*
 * Outline node for an element of the UI tree; each getChildren call lists its events first, then
 * its child elements as more structural nodes.
 */
package com.obnonor.designer.outline;

import java.util.ArrayList;
import java.util.List;

import com.obnonor.designer.draganddrop.EventItem;
import com.obnonor.visualeditor.element.ElementModel;

/**
 * A component of the UI tree; its children are its events and child components.
 */
public class StructuralContentOutlineObject extends ContentOutlineObject {

	public StructuralContentOutlineObject(ElementModel element) {
		super(element, null);
	}

	public ElementModel getElement() {
		return _element;
	}

	public Object[] getChildren() {
		List<ContentOutlineObject> children = new ArrayList<ContentOutlineObject>();
		for (String name : _element.getAttributeNames()) {
			// An event is an attribute named "on" followed by an uppercase letter: onClick counts,
			// while on, once and onclick do not.
			if (name.length() > 2 && name.startsWith("on") && Character.isUpperCase(name.charAt(2))) {
				children.add(new ExpandedComponentOutlineObject(_element, ExpandedComponentOutlineObjectType.EVENT, new EventItem(_element, name)));
			}
		}
		for (ElementModel child : _element.getChildren()) {
			children.add(new StructuralContentOutlineObject(child));
		}
		return children.toArray();
	}
}
