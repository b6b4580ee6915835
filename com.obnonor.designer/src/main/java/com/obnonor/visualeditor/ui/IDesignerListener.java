package com.obnonor.visualeditor.ui;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * Told by the designer when its model changed.
 */
public interface IDesignerListener {

	/**
	 * @param model the element whose children or attributes changed, or null when the whole
	 * model changed (undo, redo, a new document, the end of a freeze)
	 */
	void modelChanged(ElementModel model);
}
