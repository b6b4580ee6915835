package com.obnonor.designer.views.visualeditor;

import org.eclipse.jface.viewers.ISelection;

import com.obnonor.visualeditor.element.ElementModel;

/**
 * Handles a selection dropped on an element of the design page; contributed on the extension
 * point com.obnonor.designer.selectionDropHandlers.
 */
public interface ISelectionDropHandler {

	/**
	 * Called with the element the selection was dropped on and the dropped selection.
	 */
	void drop(ElementModel target, ISelection selection);
}
