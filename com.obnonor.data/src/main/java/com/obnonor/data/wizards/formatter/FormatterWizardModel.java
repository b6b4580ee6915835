package com.obnonor.data.wizards.formatter;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.visualeditor.element.ElementModel;

import org.w3c.dom.Element;

/**
 * What the formatter wizard collects: the element whose file gets the formatter, the chosen type
 * and the formatter element the pages fill in.
 */
public class FormatterWizardModel {

	private ElementModel elementModel;
	private String type;
	private Element element;

	public FormatterWizardModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	public ElementModel getElementModel() {
		return elementModel;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The formatter element, not yet in the file; null until the formatter page is valid.
	 */
	public Element getElement() {
		return element;
	}

	/**
	 * The element is held by reference; pages write their attributes directly onto it.
	 */
	public void setElement(Element element) {
		this.element = element;
	}

	/**
	 * The wizard only creates formatters.
	 */
	public boolean isEditFormatter() {
		return false;
	}

	/**
	 * Returns the first unused id of base, base1, base2, ...
	 */
	public String getDefaultFormatterID(String base) {
		String id = base;
		// The base is tried first without a suffix; e.g. with "fmt" and "fmt1" taken, the result
		// is "fmt2".
		for (int i = 1; !isValidDataFormatterId(id); i++) {
			id = base + i;
		}
		return id;
	}

	/**
	 * Returns whether no element of the file has the id yet.
	 */
	public boolean isValidDataFormatterId(String id) {
		return IDGenerator.isValidID(id, elementModel.getDesigner().getFileDocument());
	}
}
