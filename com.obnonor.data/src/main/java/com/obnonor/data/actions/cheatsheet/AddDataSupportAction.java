/*
 * Action that opens the property dialog of the active project so the user can add data support.
 * The dialog is hosted by the active editor's site and gets the project through the inner
 * SelectionProvider, which stores it in _selection. When there is no active editor or no active
 * project, it shows an error and reports a failed result.
 */
package com.obnonor.data.actions.cheatsheet;

import com.obnonor.common.utils.IDEHelper;
import com.obnonor.common.utils.SafeMessageDialog;

import java.util.LinkedList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class AddDataSupportAction extends Action{
	
	/**
	 * Written and read only through the inner SelectionProvider.
	 */
	ISelection _selection;
	public void run(){
		boolean propertyShowed = false;
		IEditorPart part = IDEHelper.getActiveEditor();
		IProject proj = IDEHelper.getActiveProject();
		if (part != null)
			{ 
				// Open the project's property dialog
				if (proj != null)
				{
					// Marks that the dialog was opened, so the error path below is skipped.
					propertyShowed = true;
					LinkedList data = new LinkedList();
					data.add(proj);
					StructuredSelection structuredSelection = new StructuredSelection(data);
					SelectionProvider selectionProvider = new SelectionProvider();
					selectionProvider.setSelection(structuredSelection);
					PropertyDialogAction propertyDialogAction = new PropertyDialogAction(part.getSite(), selectionProvider);
					propertyDialogAction.run();
				}
			}
		
		// An open editor and an active project are both needed; otherwise the user is told to open
		// a project file and retry, and notifyResult(false) reports failure through the action's
		// result.
		if( propertyShowed == false ){
			SafeMessageDialog.asyncErrorMessage("Please select a Obnonor Application first", 
					              "Open a file from the project to select and click the \"perform\" (or \"redo\") button.");	
			super.notifyResult(false);
		}
	}
	
	/**
	 * Registers no listeners; it only stores and returns the project selection for
	 * PropertyDialogAction.
	 */
	public class SelectionProvider implements ISelectionProvider{
		
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			
		}

		public ISelection getSelection() {
			return _selection;
		}

		public void removeSelectionChangedListener(	ISelectionChangedListener listener) {
			
		}

		public void setSelection(ISelection selection) {
			_selection = selection;
		}
		
	}
}
