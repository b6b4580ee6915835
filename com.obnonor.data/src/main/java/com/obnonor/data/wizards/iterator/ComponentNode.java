package com.obnonor.data.wizards.iterator;

import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A node of the component tree the iterator wizard edits: an existing element of the file (with
 * its model) or a new one (model null), its bound attributes and its children.
 */
public class ComponentNode {

	private String componentName;
	private String tagName;
	private ElementModel componentModel;
	private ComponentNode parent;
	/**
	 * This is a Vector because the tree drop code inserts at an index with insertElementAt.
	 */
	private Vector<ComponentNode> children = new Vector<ComponentNode>();
	/**
	 * Insertion order is kept, and the preview writes bound attributes in this order.
	 */
	private List<ComponentAttribute> attributes = new ArrayList<ComponentAttribute>();

	/**
	 * The parent is only recorded; the caller adds the node to the parent's children.
	 */
	public ComponentNode(String componentName, String tagName, ElementModel componentModel, ComponentNode parent) {
		this.componentName = componentName;
		this.tagName = tagName;
		this.componentModel = componentModel;
		this.parent = parent;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getTagName() {
		return tagName;
	}

	public ElementModel getComponentModel() {
		return componentModel;
	}

	public ComponentNode getParent() {
		return parent;
	}

	public void setParent(ComponentNode parent) {
		this.parent = parent;
	}

	/**
	 * The live list of children.
	 */
	public Vector<ComponentNode> getChildren() {
		return children;
	}

	/**
	 * This does not set the child's parent; callers pass the parent to the child's constructor.
	 */
	public void addChild(ComponentNode child) {
		children.add(child);
	}

	/**
	 * Removes the child but keeps its parent link, so callers can still find where it was.
	 */
	public void removeChild(ComponentNode child) {
		children.remove(child);
	}

	/**
	 * The live list of bound attributes.
	 */
	public List<ComponentAttribute> getAttributes() {
		return attributes;
	}

	public void addAttribute(ComponentAttribute attribute) {
		attributes.add(attribute);
	}

	/**
	 * Returns the select string bound to the named attribute, or null when it is not bound.
	 */
	public String getAttributeValue(String name) {
		for (ComponentAttribute attribute : attributes) {
			// name must not be null. The first match wins, which is why the wizard page keeps
			// names unique per node.
			if (name.equals(attribute.getName())) {
				return attribute.getValue();
			}
		}
		return null;
	}
}
