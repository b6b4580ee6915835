package com.obnonor.designer.ui.xml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows DOM trees: an element's children are its attributes and child elements, and with a non-zero style also its
 * non-blank text nodes. The input is a Node[] of roots, or an element whose children are the roots.
 */
public class XMLTableTreeContentProvider implements ITreeContentProvider {

	private boolean showText;

	public XMLTableTreeContentProvider(int style) {
		// Any non-zero style turns text nodes on.
		showText = style != 0;
	}

	public Object[] getElements(Object input) {
		// An array input, such as a Node[], is used as the roots exactly as given. Any other input
		// contributes its children as the roots.
		return input instanceof Object[] ? (Object[]) input : getChildren(input);
	}

	public Object[] getChildren(Object parent) {
		List<Node> children = new ArrayList<Node>();
		// Attributes and text nodes never have children.
		if (parent instanceof Element) {
			NamedNodeMap attributes = ((Element) parent).getAttributes();
			// Attributes come first, in NamedNodeMap order, which DOM does not tie to document
			// order.
			for (int i = 0; i < attributes.getLength(); i++) {
				children.add(attributes.item(i));
			}
			NodeList nodes = ((Element) parent).getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				// Whitespace-only text is always dropped. Comment and CDATA nodes are never
				// listed.
				if (node.getNodeType() == Node.ELEMENT_NODE
						|| showText && node.getNodeType() == Node.TEXT_NODE && node.getNodeValue().trim().length() > 0) {
					children.add(node);
				}
			}
		}
		return children.toArray();
	}

	public Object getParent(Object element) {
		// A DOM Attr has no parent node, so its owner element serves as the parent.
		return element instanceof Attr ? ((Attr) element).getOwnerElement() : ((Node) element).getParentNode();
	}

	public boolean hasChildren(Object element) {
		// Builds the whole child list just to test whether it is empty.
		return getChildren(element).length > 0;
	}
}
