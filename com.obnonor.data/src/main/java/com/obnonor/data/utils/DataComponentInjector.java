package com.obnonor.data.utils;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Finds where a new data element goes among the root's children: mcos first, then data sources,
 * formatters and bindings, each new one after the last existing one of its own or an earlier kind.
 */
public class DataComponentInjector {

	/**
	 * Returns the index among the root's child elements at which a new element of the given local
	 * name is inserted; 0 when no data element of the same or an earlier kind exists.
	 */
	public static int getInsertIndex(String tag, Element rootFileElement) {
		// An unknown tag has kind -1, which no child can match, so its index is 0.
		int kind = getKind(tag);
		int index = 0;
		int i = 0;
		for (Node n = rootFileElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// Only element children are counted, so text and comment nodes do not shift the
				// index. For example, with children mco, documentDataSource and binding, a
				// formatter (kind 2) gets index 2, which places it before the binding.
				i++;
				int k = getKind(n.getLocalName());
				if (k >= 0 && k <= kind)
					index = i;
			}
		}
		return index;
	}

	private static int getKind(String tag) {
		if ("mco".equals(tag))
			return 0;
		if (Arrays.asList(Constants.DATASOURCE_TYPES).contains(tag))
			return 1;
		if (Arrays.asList(Constants.FORMATTER_TYPES).contains(tag))
			return 2;
		return "binding".equals(tag) ? 3 : -1;
	}
}
