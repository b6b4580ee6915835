package com.obnonor.data.wizards.binding;

import com.obnonor.visualeditor.element.ElementModel;

import java.text.MessageFormat;

/**
 * The settings of one binding, filled in by the binding wizard pages and written on Finish.
 */
public class BindingModel {

	private ElementModel selectedElement;

	// pattern of the attribute value that refers to a binding element by its id
	private MessageFormat bindingFormat;

	/**
	 * Default bound attribute; the configure page shows it first, then overwrites it with the
	 * trimmed combo text.
	 */
	private String bindingAttribute = "text";

	// inline: the whole binding is written into the attribute, no binding element
	private boolean inline = false;

	// shortcut: inline with data source and select only
	private boolean shortcut = false;

	/**
	 * Written only in the binding-element form; the inline forms do not use it.
	 */
	private String id;

	private String select;

	private String dataSourceId;

	/**
	 * Default binding type, preselected in the configure page's type combo.
	 */
	private String type = "ONE_WAY";

	private String formatterId;

	/**
	 * selectedElement must not be null, since the wizard and its pages read its designer.
	 */
	public BindingModel(ElementModel selectedElement) {
		this.selectedElement = selectedElement;
	}

	public ElementModel getSelectedElement() {
		return selectedElement;
	}

	public void setSelectedElement(ElementModel selectedElement) {
		this.selectedElement = selectedElement;
	}

	public void setBindingFormat(MessageFormat bindingFormat) {
		this.bindingFormat = bindingFormat;
	}

	/**
	 * The attribute value of the non-inline form: the binding format applied to the binding id.
	 */
	public String getBindingValue() {
		// bindingFormat must be set before this is called. A null id is formatted as the text
		// "null".
		return bindingFormat.format(new Object[] { id });
	}

	public String getBindingAttribute() {
		return bindingAttribute;
	}

	public void setBindingAttribute(String bindingAttribute) {
		this.bindingAttribute = bindingAttribute;
	}

	public boolean isInline() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public boolean isShortcut() {
		return shortcut;
	}

	public void setShortcut(boolean shortcut) {
		this.shortcut = shortcut;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSelect() {
		return select;
	}

	public void setSelect(String select) {
		this.select = select;
	}

	public String getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * Takes the data source's id; a null data source leaves the id as it is.
	 */
	public void setDataSource(ElementModel dataSource) {
		if (dataSource != null)
			dataSourceId = dataSource.getAttribute("id");
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFormatterId() {
		return formatterId;
	}

	public void setFormatterId(String formatterId) {
		this.formatterId = formatterId;
	}
}
