/*
 * Runs a wizard that attaches a data binding to a selected designer element, gathering every
 * choice in one BindingModel that all pages share. addPages picks the pages from the
 * selectComponent and drop flags, and getNextPage jumps from the configure page straight to the
 * summary page in shortcut mode. On finish, a non-inline binding writes the model's expression
 * into the selected element's attribute and inserts a new "binding" element under the document
 * root. An inline binding instead builds a bind expression string and writes only that attribute.
 * The setters and selectChanged push values from other components into the same model.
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

public class ConfigBindingWizard extends Wizard implements IGeneralSelectComponentListener{
	
	private boolean selectComponent = false;
	private boolean drop = false;
	private GeneralSelectComponentWizardPage componentPage;
	private CreateBindingSelectDataSourceWizardPage selectionPage;
	private CreateBindingConfigureWizardPage configurePage;
	private CreateBindingSelectFormatterWizardPage formatterPage;
	private CreateBindingSummaryWizardPage summaryPage;
	
	// new created element model to be set
	private ElementModel createdElement;
	
	private BindingModel bindingModel;
	
	public ConfigBindingWizard(ElementModel selectedElement, boolean selectComponent, boolean drop) {
		super();
		this.setWindowTitle("Create Binding");
		this.setDefaultPageImageDescriptor(DesignerPluginImages.getDescriptor("com.obnonor.designer.binding_wizard.gif"));
		bindingModel = new BindingModel(selectedElement);
		this.selectComponent = selectComponent;
		this.drop = drop;
		// The binding format comes from the designer's tag delimiter: "://" selects getBindById,
		// and any other value, null included, selects getNewBindById.
		if ("://".equals(selectedElement.getDesigner().getTagDelimiter())) {
			bindingModel.setBindingFormat(PreferenceStore.getBindById());
		} else {
			bindingModel.setBindingFormat(PreferenceStore.getNewBindById());
		}
	}
	
	/**
	 * Builds a fresh "binding" DOM element in the designer's file document. The prefix is always
	 * "data", so the outer branch runs only when the namespace is null or empty; an empty
	 * namespace still goes through createElementNS, and only a null one falls back to plain
	 * createElement.
	 */
	protected void iniCreatedElement() {
		String elementName = "binding";
		String namespace = DataUtil.getDataNamespace(bindingModel.getSelectedElement());
		String prefix = "data";
		Element e;
		if (namespace == null || namespace.length() == 0 || prefix == null || prefix.length() == 0) {
			if (namespace != null) {
				// namespace without a prefix
				e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElementNS(namespace, elementName);
			} else {
			    // if there is no namespace set, use the default namespace which is the same as the parent
				e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElement(elementName);
			}
		} else {
			e = bindingModel.getSelectedElement().getDesigner().getFileDocument().createElementNS(namespace, elementName);
			// set the prefix on the element
			e.setPrefix(prefix);
		}
		// The ElementModel wrapper is created on the first call only; a later call just swaps in
		// the newly built DOM element.
		if (createdElement == null) {
			createdElement = new ElementModel(e, bindingModel.getSelectedElement().getDesigner().getRootElement(),
					bindingModel.getSelectedElement().getDesigner());
		} else {
			createdElement.setFileElement(e);
		}
	}

	/**
	 * Both branches write the binding into the selected element's attribute. Only the non-inline
	 * branch also creates a separate binding element, and only that branch marks the editor dirty.
	 * The method always returns true, so the wizard always closes.
	 */
	public boolean performFinish() {
		if (!bindingModel.isInline()) {
			iniCreatedElement();
			String attName = bindingModel.getBindingAttribute();
			String expression = bindingModel.getBindingValue();
			String oldValue = bindingModel.getSelectedElement().getAttribute(attName);
			// A missing attribute counts as "", so the comparison below never sees null; with an
			// old value "" and an expression "", no change event fires.
			if (oldValue == null) oldValue = "";
			if (!oldValue.equals(expression)) {
				bindingModel.getSelectedElement().setAttribute(attName, expression);
				bindingModel.getSelectedElement().getDesigner().fireAttributeChanged(bindingModel.getSelectedElement(), attName, expression, oldValue);
			}
			createdElement.setAttribute("id", bindingModel.getId());
			createdElement.setAttribute("select", bindingModel.getSelect());
			createdElement.setAttribute("dataSource", bindingModel.getDataSourceId());
			createdElement.setAttribute("type", bindingModel.getType());
			
			// The formatter attribute is written only for a non-blank id; null, "" or "  " leave
			// it off.
			if (bindingModel.getFormatterId() != null && bindingModel.getFormatterId().trim().length() > 0) {
				createdElement.setAttribute("formatter", bindingModel.getFormatterId());
			}
			
			// The insert position comes from DataComponentInjector for the root's DOM element. The
			// insert must come before fireElementAdded so listeners find the element already in
			// the tree.
			int index = DataComponentInjector.getInsertIndex("binding", bindingModel.getSelectedElement().getDesigner().getRootElement().getFileElement());
			bindingModel.getSelectedElement().getDesigner().getRootElement().insertChildAt(createdElement, index, true);
			bindingModel.getSelectedElement().getDesigner().fireElementAdded(createdElement, bindingModel.getSelectedElement().getDesigner().
					getRootElement());
			DesignerIDEHelper.getEditorForDesigner(bindingModel.getSelectedElement().getDesigner()).updateIsDirty();
		} else { //Inline Case
			
			String attName = bindingModel.getBindingAttribute();
			String dataSourceId = bindingModel.getDataSourceId();
			String select = bindingModel.getSelect();
			String type = bindingModel.getType();
			String formatterId = bindingModel.getFormatterId();
			String expression;
			// Shortcut mode passes only the data source id and the select text to the preference
			// format; type and formatter are left out.
			if (bindingModel.isShortcut()) {
				expression = PreferenceStore.getBindQueryAndDataSource()
				        .format(new Object[]{dataSourceId, select});
			} else {
				// Example: dataSourceId "ds1", select "items", type "ONE_WAY", no formatter gives
				// {bind('dataSource=ds1;select=items;type=ONE_WAY')}; a formatter "f1" appends
				// ";formatter=f1" before the closing quote.
				expression = "{bind('" + "dataSource" + "=" + dataSourceId + 
						";" + "select" + "=" + select + ";" + "type" + "=" + type +
						(formatterId != null && formatterId.trim().length() > 0 ? ";" + "formatter" + "=" + formatterId : "") + "')}";
			}
			
			//Add inline binding to attribute
			String oldValue = bindingModel.getSelectedElement().getAttribute(attName);
			if (oldValue == null) oldValue = "";
			if (!oldValue.equals(expression)) {
				bindingModel.getSelectedElement().setAttribute(attName, expression);
				bindingModel.getSelectedElement().getDesigner().fireAttributeChanged(bindingModel.getSelectedElement(), attName, expression, oldValue);
			}
		}
		return true;
	}
	
	/**
	 * Page order is component page (only when selectComponent), data source page (left out when
	 * drop is true), then configure, formatter and summary, which are always added.
	 */
	public void addPages() {
		if(selectComponent) {
			componentPage = new GeneralSelectComponentWizardPage(this, bindingModel.getSelectedElement());
			addPage(componentPage);
		}
		if(!drop) {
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
		// In shortcut mode the formatter page is skipped, which matches the shortcut expression
		// having no formatter.
		if (page instanceof CreateBindingConfigureWizardPage && bindingModel.isShortcut()) {
			return summaryPage;
		}
		return super.getNextPage(page);	
	}
	
	public void setDataSourceId(String  dataSourceId){
		bindingModel.setDataSourceId(dataSourceId);
	}
	
	public void setdataSource(ElementModel dataSource){
		bindingModel.setDataSource(dataSource);
	}
	
	public void setSelectString(String selectString){
		bindingModel.setSelect(selectString);
	}
	

	public void setFormatter(String formatterId){
		bindingModel.setFormatterId(formatterId);
	}

	/**
	 * Called back by the component page; the model keeps only the latest element, and
	 * performFinish reads it at finish time.
	 */
	public void selectChanged(ElementModel selectedElement) {
		bindingModel.setSelectedElement(selectedElement);
	}
}
