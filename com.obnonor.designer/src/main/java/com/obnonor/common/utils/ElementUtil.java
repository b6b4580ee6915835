package com.obnonor.common.utils;

import org.w3c.dom.Element;

/**
 * Helpers for UI elements of a product file.
 */
public class ElementUtil {

	public static void removeAllChildren(Element element) {
		// Takes the first child each time, so removal never skips siblings.
		while (element.getFirstChild() != null)
			element.removeChild(element.getFirstChild());
	}

	/** Whether the widget holds columns (its items are rows of cells). */
	public static boolean canHaveColumns(Element element) {
		// The prefix is stripped, so "x:table" also counts.
		String name = NodeUtil.getLocalName(element);
		return "table".equals(name) || "treeTable".equals(name);
	}
}
