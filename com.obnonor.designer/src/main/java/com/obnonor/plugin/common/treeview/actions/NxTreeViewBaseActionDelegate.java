/*
 * The workbench stores the latest selection through selectionChanged before it calls run. run then
 * calls execute once for each selected tree node, in selection order. Other objects and selections
 * that are not structured are skipped.
 */
package com.obnonor.plugin.common.treeview.actions;

import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Popup action on tree view nodes: runs execute on each selected node.
 */
public abstract class NxTreeViewBaseActionDelegate implements IObjectActionDelegate {

	private ISelection selection;

	protected abstract void execute(AbstractNxTreeViewObject treeObject);

	public void run(IAction action) {
		if (!(selection instanceof IStructuredSelection)) return;
		for (Object object : ((IStructuredSelection) selection).toList()) {
			if (object instanceof AbstractNxTreeViewObject) execute((AbstractNxTreeViewObject) object);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection;
	}

	/**
	 * No part is kept; execute gets only the node.
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}
}
