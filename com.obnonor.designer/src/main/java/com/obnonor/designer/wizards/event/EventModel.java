package com.obnonor.designer.wizards.event;

import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.core.resources.IProject;

/**
 * What the handler and data-source wizards share: the element they start from, the data source being made (its type
 * and source file) and the text a handler sub-wizard produced.
 */
public class EventModel {

	private ElementModel elementModel;
	private ElementModel dataSourceModel;
	private String dataSourceType;
	private String dataSourceFile;
	private String handlerText;

	/**
	 * Only the element is set at construction. Every other field stays null until one of the
	 * wizards sets it.
	 */
	public EventModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	public ElementModel getElementModel() {
		return elementModel;
	}

	public Designer getDesigner() {
		// The designer and project are read from the element on every call, not stored.
		return elementModel.getDesigner();
	}

	public IProject getProject() {
		return getDesigner().getProject();
	}

	public ElementModel getDataSourceModel() {
		return dataSourceModel;
	}

	public void setDataSourceModel(ElementModel dataSourceModel) {
		this.dataSourceModel = dataSourceModel;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getDataSourceFile() {
		return dataSourceFile;
	}

	public void setDataSourceFile(String dataSourceFile) {
		this.dataSourceFile = dataSourceFile;
	}

	public String getHandlerText() {
		return handlerText;
	}

	public void setHandlerText(String handlerText) {
		this.handlerText = handlerText;
	}
}
