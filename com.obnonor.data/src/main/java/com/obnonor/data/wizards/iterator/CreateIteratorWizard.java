package com.obnonor.data.wizards.iterator;

import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Wizard that binds a list or table widget to a data source: it picks the data source and the
 * select strings, places a data:iterator and, on Finish, writes it with its bound children.
 */
public class CreateIteratorWizard extends Wizard {

	private IteratorModel model;

	/**
	 * A data source that is known (dropped from it, or found by id) skips the data source page.
	 */
	public CreateIteratorWizard(ElementModel widget, ElementModel dragModel, String dataSourceId, String select) {
		setWindowTitle("Create Iterator");
		model = new IteratorModel(widget);
		Designer designer = widget.getDesigner();
		Element dataSource = dataSourceId == null ? null : designer.getElementsByID(dataSourceId);
		// An explicitly given dragModel wins over dataSourceId, and an id that matches no element
		// leaves the data source unset.
		if (dragModel == null && dataSource != null) {
			dragModel = designer.getElementModelByFileElement(dataSource);
		}
		if (dragModel != null) {
			model.setDataSource(dragModel);
			model.setIteratorAttribute("dataSource", dragModel.getAttribute("id"));
		}
		if (select != null) {
			model.setIteratorAttribute("select", select);
		}
	}

	public void addPages() {
		if (model.getDataSource() == null) {
			addPage(new SelectDataSourceIteratorWizardPage(model));
		}
		addPage(new SelectDataToBindIteratorWizardPage(model));
		addPage(new ConfigureIteratorPositionWizardPage(model));
		if (model.isTable()) {
			addPage(new ConfigureTableColumnWizardPage(model));
		}
		addPage(new ConfigureIteratorChildrenWizardPage(model));
	}

	public boolean performFinish() {
		// Finishing inside the nested data source wizard only creates the data source.
		if (getContainer().getCurrentPage().getWizard() != this) {
			return true;
		}
		ElementModel widget = model.getSelectedElement();
		Designer designer = widget.getDesigner();
		// This snapshot is taken before write detaches the children, so the removal event names
		// the old children.
		Vector<ElementModel> removed = new Vector<ElementModel>(widget.getChildren());
		write(model.getRootNode(), widget);
		// Every old child is reported removed and every current child reported added, including
		// components that write moved back, so a kept child gets both events.
		designer.fireElementsRemoved(removed, widget);
		for (ElementModel child : widget.getChildren()) {
			designer.fireElementAdded(child, widget);
		}
		DesignerIDEHelper.getEditorForDesigner(designer).updateIsDirty();
		return true;
	}

	/**
	 * Makes the children of the element those of the node: existing elements are moved into place,
	 * the others created, and the bound attributes set.
	 */
	private void write(ComponentNode node, ElementModel element) {
		ElementModel widget = model.getSelectedElement();
		Designer designer = widget.getDesigner();
		// This copy is needed because removeChild changes the list being iterated.
		for (ElementModel child : new Vector<ElementModel>(element.getChildren())) {
			element.removeChild(child);
		}
		for (ComponentNode childNode : node.getChildren()) {
			ElementModel child = childNode.getComponentModel();
			if (child != null) {
				// Existing elements are appended in the node's order, so the written order is that
				// of the node tree.
				element.insertChildAt(child, element.getChildren().size(), true);
			} else if (childNode == model.getIteratorNode()) {
				// Only the iterator gets the data namespace and the "data" prefix. Other new
				// elements take the widget's namespace and prefix.
				child = designer.createElementModel("iterator", DataUtil.getDataNamespace(widget), "data", element, Integer.MAX_VALUE);
			} else {
				child = designer.createElementModel(childNode.getTagName(), widget.getNamespaceUri(),
						widget.getFileElement().getPrefix(), element, Integer.MAX_VALUE);
			}
			// This writes the wrap value, not the plain value, and it runs for kept and new
			// elements alike.
			for (ComponentAttribute attribute : childNode.getAttributes()) {
				child.setAttribute(attribute.getName(), attribute.getWrapValue());
			}
			// The recursion also empties each kept element, so any of its children missing from
			// the node tree are dropped.
			write(childNode, child);
		}
	}
}
