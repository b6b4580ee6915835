package com.obnonor.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes and checks element ids of a document.
 */
public class IDGenerator {

	/** Whether the value can be an id: not empty and free of white space. */
	public static boolean isValidStringValue(String value) {
		// (?s) lets . cross line ends, so white space anywhere, a newline included, rejects the
		// value.
		return value != null && value.length() > 0 && !value.matches("(?s).*\\s.*");
	}

	/** Whether no element of the document has the id yet. */
	public static boolean isValidID(String id, Document doc) {
		return NodeUtil.getElementById(doc, id) == null;
	}

	/** The prefix followed by the first number that gives an unused id, e.g. "requestID1". */
	public static String getID(String prefix, Document doc) {
		int i = 1;
		// Each try scans the whole document; the first gap is used, e.g. "requestID2" when
		// "requestID1" and "requestID3" exist.
		while (!isValidID(prefix + i, doc))
			i++;
		return prefix + i;
	}

	/** The ids of the child elements of the elements with the given local name; empty for a null document. */
	public static List<String> geChildrenIDs(Document doc, String parentTag) {
		List<String> ids = new ArrayList<String>();
		if (doc == null)
			return ids;
		// Only direct element children count; a missing id reads as "" and is skipped; duplicates
		// stay.
		for (Element parent : NodeUtil.getElements(doc, parentTag))
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getAttribute("id").length() > 0)
					ids.add(((Element) n).getAttribute("id"));
		return ids;
	}
}
