package com.obnonor.designer.ui.xml;

import com.obnonor.designer.ui.DesignerPluginImages;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Node;

/**
 * Labels DOM nodes: "name" for an element ("name = text" when text is all it holds), "@name = value" for an attribute,
 * the trimmed text for the others.
 */
public class XMLNodeLabelProvider extends LabelProvider {

	public String getText(Object element) {
		Node node = (Node) element;
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			Node child = node.getFirstChild();
			// Text is shown only when the sole child is a non-blank text node. Mixed content or
			// whitespace alone shows just the name.
			boolean textOnly = child != null && child.getNodeType() == Node.TEXT_NODE && child.getNextSibling() == null
					&& child.getNodeValue().trim().length() > 0;
			return node.getNodeName() + (textOnly ? " = " + child.getNodeValue().trim() : "");
		case Node.ATTRIBUTE_NODE:
			return "@" + node.getNodeName() + " = " + node.getNodeValue();
		default:
			// Text, CDATA and comment nodes show their trimmed value.
			return node.getNodeValue().trim();
		}
	}

	public Image getImage(Object element) {
		// Only elements get an icon.
		return ((Node) element).getNodeType() == Node.ELEMENT_NODE ? DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif") : null;
	}
}
