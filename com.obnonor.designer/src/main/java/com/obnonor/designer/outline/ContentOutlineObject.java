package com.obnonor.designer.outline;

import java.util.Objects;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * A node of the product editor's content outline. Its children are read from the model each
 * time, and nodes are equal when they show the same thing, so a refresh keeps the tree state.
 */
public class ContentOutlineObject {
	public ElementModel _element;
	protected String _name;

	public ContentOutlineObject(ElementModel element, String name) {
		_element = element;
		_name = name;
	}

	public String getText() {
		return _element.getElementLabel();
	}

	public Object[] getChildren() {
		return new Object[0];
	}

	public boolean equals(Object o) {
		// Equal means the same class, the same element instance and an equal name. Two event nodes
		// of one element differ by name.
		return o != null && o.getClass() == getClass() && ((ContentOutlineObject) o)._element == _element
				&& Objects.equals(((ContentOutlineObject) o)._name, _name);
	}

	public int hashCode() {
		// Uses the element's identity hash to agree with the == test in equals.
		return Objects.hash(getClass(), System.identityHashCode(_element), _name);
	}
}
