/*
 * Stand-in for the product's client runtime XML element (the runtime can't be had): a small
 * element tree (name, namespace, attributes, children, text) copied from a DOM element, which
 * writes itself back as XML text.
 */
package com.obnonor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.XMLConstants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Element {

	private final String name;
	private final String namespace;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Element> children = new ArrayList<Element>();
	private final String text;

	/** Copies the DOM element and its descendants; namespace declarations are not kept as attributes. */
	public Element(org.w3c.dom.Element dom) {
		name = dom.getLocalName() != null ? dom.getLocalName() : dom.getNodeName();
		namespace = dom.getNamespaceURI();
		NamedNodeMap attrs = dom.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node attr = attrs.item(i);
			if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI()))
				attributes.put(attr.getNodeName(), attr.getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element)
				children.add(new Element((org.w3c.dom.Element) n));
			else if (n instanceof Text)
				sb.append(n.getNodeValue());
		}
		text = sb.toString().trim();
	}

	/** The element as XML text, declaring its namespace as the default one. */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		write(sb, null);
		return sb.toString();
	}

	private void write(StringBuilder sb, String parentNamespace) {
		sb.append('<').append(name);
		if (!Objects.equals(namespace, parentNamespace))
			sb.append(" xmlns=\"").append(escape(namespace == null ? "" : namespace)).append('"');
		for (Map.Entry<String, String> attr : attributes.entrySet())
			sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		sb.append('>').append(escape(text));
		for (Element child : children)
			child.write(sb, namespace);
		sb.append("</").append(name).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
