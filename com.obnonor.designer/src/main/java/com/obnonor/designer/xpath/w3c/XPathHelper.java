package com.obnonor.designer.xpath.w3c;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XPath expressions for DOM nodes picked in a tree: absolute ones, or relative to a start element. Several nodes are
 * taken in document order and joined by "|".
 */
public class XPathHelper {

	public XPathHelper(IProject project) {
	}

	public String buildXPathExpression(Map<Node, Object> nodes) {
		return buildRelativeXPathExpression(nodes, null);
	}

	/**
	 * Each path starts with "/", also the relative ones (e.g. "/name|/@id" below the start element).
	 */
	public String buildRelativeXPathExpression(Map<Node, Object> nodes, Element start) {
		StringBuilder expression = new StringBuilder();
		for (Node node : sort(nodes)) {
			if (expression.length() > 0) {
				expression.append('|');
			}
			// Walks up from the node until it reaches start or the document node. If start is not
			// an ancestor, the walk runs to the document and the path comes out absolute.
			for (Node n = node; n != start && n.getNodeType() != Node.DOCUMENT_NODE; n = getParent(n)) {
				// For the first node lastIndexOf returns -1, so inserting at index 0 is correct.
				// Later nodes insert just after the last "|", which leaves earlier segments intact
				// and builds each segment root first: attribute id of name below root gives
				// "/root/name/@id", or "/name/@id" when start is root.
				expression.insert(expression.lastIndexOf("|") + 1, "/" + getStep(n));
			}
		}
		return expression.toString();
	}

	/**
	 * Null when every line of the text is a valid XPath expression, else the error message.
	 */
	public String validateMultiXPathExpression(String text) {
		// Blank lines are skipped. The first invalid line's message is returned, and the lines
		// after it are not checked.
		for (String line : text.split("\n")) {
			try {
				if (line.trim().length() > 0) {
					XPathFactory.newInstance().newXPath().compile(line.trim());
				}
			} catch (XPathExpressionException e) {
				return "Invalid XPath expression: " + line.trim();
			}
		}
		return null;
	}

	public static String[] getCheckedNodeNames(Map<Node, Object> nodes) {
		List<Node> sorted = sort(nodes);
		String[] names = new String[sorted.size()];
		for (int i = 0; i < names.length; i++) {
			Node node = sorted.get(i);
			// A text node's own name is "#text", so it is reported by its parent element's name.
			names[i] = node.getNodeType() == Node.TEXT_NODE ? node.getParentNode().getNodeName() : node.getNodeName();
		}
		return names;
	}

	/**
	 * A copy of the element as the root of a new document, so absolute paths start at it; null for null.
	 */
	public static Element recreateElement(Element element) {
		if (element == null) {
			return null;
		}
		// With a null qualified name, createDocument makes a document with no document element, so
		// the deep copy can be appended as its root.
		Document document = element.getOwnerDocument().getImplementation().createDocument(null, null, null);
		return (Element) document.appendChild(document.importNode(element, true));
	}

	private static String getStep(Node node) {
		switch (node.getNodeType()) {
		case Node.ATTRIBUTE_NODE:
			return "@" + node.getNodeName();
		case Node.TEXT_NODE:
			return "text()";
		default:
			return node.getNodeName();
		}
	}

	private static Node getParent(Node node) {
		// In DOM an attribute has no parent node, so its owner element is used as the step above
		// it.
		return node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr) node).getOwnerElement() : node.getParentNode();
	}

	private static List<Node> sort(Map<Node, Object> nodes) {
		List<Node> sorted = new ArrayList<Node>(nodes.keySet());
		// Puts a before b when b follows a in the document. A node compared with itself gives 0.
		sorted.sort((a, b) -> a == b ? 0 : (a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1);
		return sorted;
	}
}
