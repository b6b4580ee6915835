package com.obnonor.data.views;

import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;

import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Data view node of an element or attribute of a connected document data source. Its element is
 * the data source's one.
 */
public class XMLDataViewOutlineObject extends NxElementTreeViewObject {

	private Node xmlNode;

	/** Creates the node of an element or attribute, and the nodes of an element's attributes and child elements. */
	public XMLDataViewOutlineObject(AbstractNxTreeViewObject parent, Node xmlNode) {
		super(parent.getTreeViewContributor(), label(xmlNode), parent, parent.getElement(), parent.getDesigner(), parent.getFileName(), parent.getFilePath());
		this.xmlNode = xmlNode;
		NamedNodeMap attributes = xmlNode.getAttributes();
		// getAttributes is null for nodes that are not elements, so attribute nodes get no
		// children.
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			new XMLDataViewOutlineObject(this, attributes.item(i));
		}
		// Only element children become nodes. Text, comments and processing instructions are
		// skipped, and attributes come before child elements.
		for (Node child = xmlNode.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) new XMLDataViewOutlineObject(this, child);
		}
	}

	/** "@name = value" for an attribute, "name" for an element, "name = text" for a text-only element. */
	private static String label(Node node) {
		if (node instanceof Attr) return "@" + node.getNodeName() + " = " + node.getNodeValue(); //$NON-NLS-1$ //$NON-NLS-2$
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// Any child element makes the label just the name, even when text is mixed in.
			if (child instanceof Element) return node.getNodeName();
		}
		// getTextContent joins all descendant text, trimmed. <name> Ann </name> gives "name =
		// Ann", and whitespace-only content gives just "name".
		String text = node.getTextContent().trim();
		return text.length() == 0 ? node.getNodeName() : node.getNodeName() + " = " + text; //$NON-NLS-1$
	}

	public Node getXmlElement() {
		return xmlNode;
	}

	/** The select path of the node, e.g. "orders/order/@id". */
	public String getBindingText() {
		return DataUtil.getXmlSelectStatement(xmlNode);
	}

	public Image getImage(String tag) {
		return DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif"); //$NON-NLS-1$
	}
}
