/*
 * Wizard that creates a data binding for a designer element, with all pages reading and writing
 * one shared binding model. addPages picks the pages from the two constructor flags. getNextPage
 * lets a shortcut binding jump from configuration straight to the summary. The component page
 * reports its choice back through selectChanged. performFinish either inserts a separate binding
 * element into the document and sets the element's binding attribute, or writes an inline bind
 * expression into that attribute.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.utils.PreferenceStore;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

public class CreateBindingWizard extends Wizard implements IGeneralSelectComponentListener {

	// whether the component selection page is shown
	private boolean selectComponent = false;

	// when dropped, the data source selection page is skipped
	private boolean drop = false;

	// pages
	private GeneralSelectComponentWizardPage componentPage;
	private CreateBindingSelectDataSourceWizardPage selectionPage;
	private CreateBindingConfigureWizardPage configurePage;
	private CreateBindingSelectFormatterWizardPage formatterPage;
	private CreateBindingSummaryWizardPage summaryPage;

	// created element
	private ElementModel createdElement;

	private BindingModel bindingModel;

	public CreateBindingWizard(ElementModel selectedElement, boolean selectComponent, boolean drop) {
		setWindowTitle("Create Binding");
		setDefaultPageImageDescriptor(DesignerPluginImages.getDescriptor("com.obnonor.designer.binding_wizard.gif"));
		bindingModel = new BindingModel(selectedElement);
		this.selectComponent = selectComponent;
		this.drop = drop;
		// choose the binding format from the designer's tag delimiter
		if ("://".equals(selectedElement.getDesigner().getTagDelimiter())) {
			bindingModel.setBindingFormat(PreferenceStore.getBindById());
		} else {
			bindingModel.setBindingFormat(PreferenceStore.getNewBindById());
		}

	}

	/**
	 * init create tag element
	 */
	protected void iniCreatedElement() {
		// Builds a fresh "binding" element in the designer's file document on every call.
		String tagName = "binding";
		String namespaceURI = DataUtil.getDataNamespace(bindingModel.getSelectedElement());
		String prefix = "data";
		Element e;
		// The prefix is fixed, so the branch depends on the namespace. A non-empty namespace gives
		// a prefixed element, an empty one a namespaced element with no prefix, and a null one a
		// plain element.
		if (namespaceURI != null && namespaceURI.length() != 0 && prefix != null && prefix.length() != 0) {
			// create the new element
			e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElementNS(namespaceURI,
					tagName);
			e.setPrefix(prefix);
		} else if (namespaceURI != null) {
			// create the new element
			e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElementNS(namespaceURI,
					tagName);
		} else {
			// create the new element
			e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElement(tagName);
		}
		// The ElementModel wrapper is created once under the designer's root; later calls only
		// swap in the new DOM element.
		if (createdElement == null) {
			createdElement = new ElementModel(e, bindingModel.getSelectedElement().getDesigner().getRootElement(),
					bindingModel.getSelectedElement().getDesigner());
		} else {
			createdElement.setFileElement(e);
		}
	}

	public boolean performFinish() {
		if (!bindingModel.isInline()) {
			// Separate-element mode: the element's binding attribute gets the model's binding
			// value, and a new binding element holding id, select, data source, type and, if set,
			// formatter is inserted under the root.
			iniCreatedElement();
			String attributeName = bindingModel.getBindingAttribute();
			String value = bindingModel.getBindingValue();
			String oldValue = bindingModel.getSelectedElement().getAttribute(attributeName);
			// A missing attribute counts as empty, so the change event fires only for a real
			// difference, with "" as the old value.
			oldValue = oldValue == null ? "" : oldValue;
			if (!oldValue.equals(value)) {
				bindingModel.getSelectedElement().setAttribute(attributeName, value);
				bindingModel.getSelectedElement().getDesigner().fireAttributeChanged(bindingModel.getSelectedElement(),
						attributeName, value, oldValue);
			}
			// set values to the new element
			createdElement.setAttribute("id", bindingModel.getId());
			createdElement.setAttribute("select", bindingModel.getSelect());
			createdElement.setAttribute("dataSource", bindingModel.getDataSourceId());
			createdElement.setAttribute("type", bindingModel.getType());
			String formatterId = bindingModel.getFormatterId();
			// A blank id, as stored for the "Do not use formatter" row, leaves the formatter
			// attribute off.
			if (formatterId != null && formatterId.trim().length() > 0) {
				createdElement.setAttribute("formatter", bindingModel.getFormatterId());
			}
			// insert element to document
			int ins = DataComponentInjector.getInsertIndex("binding",
					bindingModel.getSelectedElement().getDesigner().getRootElement().getFileElement());
			// DataComponentInjector gives the position among the root's children. The add event
			// and the editor's dirty flag follow the insertion.
			bindingModel.getSelectedElement().getDesigner().getRootElement().insertChildAt(createdElement, ins, true);
			bindingModel.getSelectedElement().getDesigner().fireElementAdded(createdElement,
					bindingModel.getSelectedElement().getDesigner().getRootElement());
			DesignerIDEHelper.getEditorForDesigner(bindingModel.getSelectedElement().getDesigner()).updateIsDirty();
		} else {
			String attributeName = bindingModel.getBindingAttribute();
			String dataSourceId = bindingModel.getDataSourceId();
			String select = bindingModel.getSelect();
			String type = bindingModel.getType();
			String formatterId = bindingModel.getFormatterId();
			String bindText;
			// A shortcut fills the preference pattern with the data source id and the select, in
			// that order. Otherwise the expression is spelled out: data source ds1, select name,
			// type string and no formatter give {bind('dataSource=ds1;select=name;type=string')}.
			if (bindingModel.isShortcut()) {
				bindText = PreferenceStore.getBindQueryAndDataSource()
						.format(new Object[] { dataSourceId, select });
			} else {
				bindText = "{bind('dataSource=" + dataSourceId + ";" + "select" + "=" + select
						+ ";type=" + type + (formatterId != null && formatterId.trim().length() > 0 ? ";formatter=" + formatterId : "") + "')}";
			}
			String oldValue = bindingModel.getSelectedElement().getAttribute(attributeName);
			oldValue = oldValue == null ? "" : oldValue;
			if (!oldValue.equals(bindText)) {
				// For a textArea the text binding goes into the element's body text, and no
				// attribute change event is fired then.
				if (bindingModel.getSelectedElement().getLocalName().equals("textArea")
						&& attributeName.equals("text")) {
					bindingModel.getSelectedElement().setElementText(bindText, true);
				} else {
					bindingModel.getSelectedElement().setAttribute(attributeName, bindText);
					bindingModel.getSelectedElement().getDesigner().fireAttributeChanged(
							bindingModel.getSelectedElement(), attributeName, bindText, oldValue);
				}
			}
		}
		// Reports success after either branch, so the wizard always closes.
		return true;
	}

	public void addPages() {
		// Pages run in the order component, data source, configure, formatter, summary; the first
		// two are added only when their flags allow.
		if (selectComponent) {
			componentPage = new GeneralSelectComponentWizardPage(this, bindingModel.getSelectedElement());
			addPage(componentPage);
		}
		if (!drop) {
			selectionPage = new CreateBindingSelectDataSourceWizardPage(bindingModel);
			addPage(selectionPage);
		}
		configurePage = new CreateBindingConfigureWizardPage(bindingModel);
		addPage(configurePage);
		formatterPage = new CreateBindingSelectFormatterWizardPage(bindingModel);
		addPage(formatterPage);
		summaryPage = new CreateBindingSummaryWizardPage(bindingModel);
		addPage(summaryPage);
	}

	public IWizardPage getNextPage(IWizardPage page) {
		// Every other page, and the configure page of a non-shortcut binding, follows the order
		// set in addPages.
		if (page instanceof CreateBindingConfigureWizardPage) {
			if (bindingModel.isShortcut()) {
				// shortcut binding skips the formatter page
				return summaryPage;
			}
		}
		return super.getNextPage(page);
	}

	/**
	 * These setters only forward their value to the shared binding model.
	 */
	public void setDataSourceId(String dataSourceId) {
		this.bindingModel.setDataSourceId(dataSourceId);
	}

	public void setdataSource(ElementModel dataSource) {
		this.bindingModel.setDataSource(dataSource);
	}

	public void setSelectString(String select) {
		this.bindingModel.setSelect(select);

	}

	public void setFormatter(String formatterId) {
		this.bindingModel.setFormatterId(formatterId);
	}

	/**
	 * updates the binding model with the newly selected component
	 */
	public void selectChanged(ElementModel selectedElement) {
		// Called by GeneralSelectComponentWizardPage on each tree selection change, so later pages
		// read the newly chosen element from the model.
		this.bindingModel.setSelectedElement(selectedElement);
	}
}
