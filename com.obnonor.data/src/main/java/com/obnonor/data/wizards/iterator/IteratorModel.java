package com.obnonor.data.wizards.iterator;

import com.obnonor.visualeditor.element.ElementModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What the iterator wizard collects: the target widget, the data source, the select strings and
 * the component tree (the widget with its components, and the iterator with its children).
 */
public class IteratorModel {

	private ElementModel selectedElement;
	private ElementModel dataSource;
	private String dataSourceType;
	private ComponentNode rootNode;
	/**
	 * The iterator node is built with a null parent. getTableNode depends on the parent it is
	 * later given.
	 */
	private ComponentNode iteratorNode = new ComponentNode(ConfigureIteratorPositionWizardPage.BINDING_TARGET,
			ConfigureIteratorPositionWizardPage.BINDING_TARGET_TAG, null, null);
	/**
	 * These start as empty arrays, not null, so they can be read before any page sets them.
	 */
	private String[] columnNames = new String[0];
	private String[] sourceDatas = new String[0];

	public IteratorModel(ElementModel selectedElement) {
		this.selectedElement = selectedElement;
		// The columns and rows of a table are rebuilt, so only the table itself is kept. A list box
		// or combo box iterates list items, a table or tree rows.
		List<String> components = isTable() ? Collections.<String>emptyList()
				: Arrays.asList(new ComponentHelper(selectedElement.getDesigner().getUiSyntax()).getUIComponentsTagName());
		rootNode = createNode(selectedElement, null, components);
		// A name ending in "Box", such as "listBox" or "comboBox", gets "listItem". Anything else,
		// such as "table" or "tree", gets "row".
		String item = selectedElement.getLocalName().endsWith("Box") ? "listItem" : "row";
		iteratorNode.addChild(new ComponentNode("<" + item + ">", item, null, iteratorNode));
	}

	/**
	 * Builds the node of an element, with the nodes of its children that are palette components.
	 */
	private ComponentNode createNode(ElementModel element, ComponentNode parent, List<String> components) {
		ComponentNode node = new ComponentNode(null, element.getLocalName(), element, parent);
		node.setComponentName(ComponentHelper.getComponentLabel(node));
		for (ElementModel child : element.getChildren()) {
			// Children that are not palette components get no node, so CreateIteratorWizard.write
			// removes them from the element.
			if (components.contains(child.getLocalName())) {
				node.addChild(createNode(child, node, components));
			}
		}
		return node;
	}

	/**
	 * Tables (and tree tables) iterate rows of cells under columns.
	 */
	public boolean isTable() {
		// This matches any name ending in "able", for example "table" and "treeTable".
		return selectedElement.getLocalName().endsWith("able");
	}

	public ElementModel getSelectedElement() {
		return selectedElement;
	}

	/**
	 * The wizard only creates iterators.
	 */
	public boolean isEditing() {
		return false;
	}

	public ComponentNode getRootNode() {
		return rootNode;
	}

	public void setRootNode(ComponentNode rootNode) {
		this.rootNode = rootNode;
	}

	public ComponentNode getIteratorNode() {
		return iteratorNode;
	}

	/**
	 * The node that holds the columns: the iterator's parent, whose last child is the iterator.
	 */
	public ComponentNode getTableNode() {
		return iteratorNode.getParent();
	}

	public ElementModel getDataSource() {
		return dataSource;
	}

	public void setDataSource(ElementModel dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The element name of the chosen data source, "dataSource" for a new one.
	 */
	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public boolean isNewDataSource() {
		return "dataSource".equals(dataSourceType);
	}

	/**
	 * A new data source is made by the nested data source wizard before the pages after it read
	 * it, so no template file is read here.
	 */
	public String getTemplateFilePath() {
		return null;
	}

	/**
	 * Sets an attribute of the iterator element, such as "dataSource" or "select".
	 */
	public void setIteratorAttribute(String name, String value) {
		// Both the value and the wrap value are updated, because write reads the wrap value. A
		// name that is already set is replaced, not added twice.
		for (ComponentAttribute attribute : iteratorNode.getAttributes()) {
			if (name.equals(attribute.getName())) {
				attribute.setValue(value);
				attribute.setWrapValue(value);
				return;
			}
		}
		iteratorNode.addAttribute(new ComponentAttribute(name, value, -1));
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(String[] columnNames) {
		this.columnNames = columnNames;
	}

	/**
	 * The select strings of the iterator's children, relative to the iterator's select.
	 */
	public String[] getSourceDatas() {
		return sourceDatas;
	}

	public void setSourceDatas(String[] sourceDatas) {
		this.sourceDatas = sourceDatas;
	}
}
