package com.obnonor.designer.wizards.data;

/**
 * One source found by a BasicSourceCollector: its label, the value written to the "source" attribute, its scope
 * ("current" or "project") and a description.
 */
public class SourceModel {

	private String text;
	private String value;
	private String scope;
	private String description;

	/**
	 * Scope and description may be null. The wizard node then falls back to "current" and
	 * EventMessages.No_description.
	 */
	public SourceModel(String text, String value, String scope, String description) {
		this.text = text;
		this.value = value;
		this.scope = scope;
		this.description = description;
	}

	public String getText() {
		return text;
	}

	public String getValue() {
		return value;
	}

	public String getScope() {
		return scope;
	}

	public String getDescription() {
		return description;
	}
}
