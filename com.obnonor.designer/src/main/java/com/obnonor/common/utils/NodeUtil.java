package com.obnonor.common.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * DOM helpers.
 */
public class NodeUtil {

	/** The first element of the document whose "id" attribute is the given id, or null. */
	public static Element getElementById(Document doc, String id) {
		// Scans every element instead of Document.getElementById, which finds only attributes
		// typed as ID by a schema or DTD.
		for (Element e : getElements(doc, null))
			if (id.equals(e.getAttribute("id")))
				return e;
		return null;
	}

	/** The value of the element's first text child, or null. */
	public static String getFirstTextChild(Element element) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Text)
				return n.getNodeValue();
		return null;
	}

	/** Copies the DOM element into the client runtime's element tree. */
	public static com.obnonor.xml.Element getObnonorElementFromW3cElement(Element element) {
		return new com.obnonor.xml.Element(element);
	}

	/** The document's elements with the given local name (all elements for null), in document order. */
	static List<Element> getElements(Document doc, String localName) {
		List<Element> result = new ArrayList<Element>();
		// "*" matches every element, in document order.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++)
			if (localName == null || localName.equals(getLocalName(all.item(i))))
				result.add((Element) all.item(i));
		return result;
	}

	/** The node name without its prefix; works whether or not the document was parsed namespace aware. */
	static String getLocalName(Node node) {
		// Without a colon indexOf gives -1, so the whole name is kept; "x:table" gives "table".
		return node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}
}
