/*
 * Outline node for a non-visual component of the open file; on each call, each of its child
 * elements is wrapped again as the same kind of node.
 */
package com.obnonor.designer.outline;

import java.util.ArrayList;
import java.util.List;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * A non-visual component declared in the open file (data source, binding, mco ...).
 */
public class SourcedComponentContentOutlineObject extends ContentOutlineObject {

	public SourcedComponentContentOutlineObject(ElementModel element) {
		super(element, null);
	}

	public Object[] getChildren() {
		List<ContentOutlineObject> children = new ArrayList<ContentOutlineObject>();
		for (ElementModel child : _element.getChildren()) {
			children.add(new SourcedComponentContentOutlineObject(child));
		}
		return children.toArray();
	}
}
