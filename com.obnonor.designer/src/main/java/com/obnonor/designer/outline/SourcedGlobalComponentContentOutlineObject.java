package com.obnonor.designer.outline;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * A component declared in another file of the project, such as a global mco.
 */
public class SourcedGlobalComponentContentOutlineObject extends ContentOutlineObject {

	/**
	 * @param fileName the name of the declaring file
	 */
	public SourcedGlobalComponentContentOutlineObject(ElementModel element, String fileName) {
		// For this class, _name holds the declaring file's name instead of a label.
		super(element, fileName);
	}

	/**
	 * The file name is appended in brackets, e.g. "... [main.xml]".
	 */
	public String getText() {
		return super.getText() + " [" + _name + "]";
	}
}
