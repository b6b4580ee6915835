package com.obnonor.designer.wizards.event;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * One handler found by a collector: an element, its scope ("current": the open file, or "project") and a source label.
 */
public class HandlerModel {

	private String scope;
	private ElementModel element;
	private String source;

	/**
	 * The source label stays null until setSource is called; the constructor takes only the scope
	 * and the element.
	 */
	public HandlerModel(String scope, ElementModel element) {
		this.scope = scope;
		this.element = element;
	}

	public String getScope() {
		return scope;
	}

	public ElementModel getElement() {
		return element;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
