/*
 * Node for one element. A null label text lets the base class fall back to the element's id or
 * local name. Both constructors with an explicit label and without a flag make local nodes; only
 * the last constructor takes isGlobal.
 */
package com.obnonor.plugin.common.treeview;

import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Tree node for one element of a product file.
 */
public class NxElementTreeViewObject extends AbstractNxTreeViewObject {

	public NxElementTreeViewObject(NxTreeViewContributor treeViewContributor, String labelText, AbstractNxTreeViewObject parent,
			ElementModel element, Designer designer, String fileName, String filePath) {
		super(treeViewContributor, labelText, parent, element, designer, fileName, filePath, false);
	}

	public NxElementTreeViewObject(NxTreeViewContributor treeViewContributor, AbstractNxTreeViewObject parent, ElementModel element,
			Designer designer, String fileName, String filePath) {
		this(treeViewContributor, parent, element, designer, fileName, filePath, false);
	}

	/**
	 * NxTreeViewContributor.createGlobalNxElementTreeObject uses this constructor with true for
	 * elements of the project's other files.
	 */
	public NxElementTreeViewObject(NxTreeViewContributor treeViewContributor, AbstractNxTreeViewObject parent, ElementModel element,
			Designer designer, String fileName, String filePath, boolean isGlobal) {
		super(treeViewContributor, null, parent, element, designer, fileName, filePath, isGlobal);
	}

	public IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}
}
