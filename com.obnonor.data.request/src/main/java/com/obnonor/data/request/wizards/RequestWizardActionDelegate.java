/*
 * Picks a wizard from the action id's suffix and opens it on the designer of the editor's file in
 * an ObnonorDataWizardDialog. For the iterator action it first requires a selected iterator
 * element, and otherwise shows a message and opens nothing.
 */
package com.obnonor.data.request.wizards;

import com.obnonor.data.request.databound.wizards.NewIteratorWizard;
import com.obnonor.data.request.newImpl.wizards.NewServiceRequestWizard;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Opens a request wizard on the file of the product editor; the action's id names the wizard:
 * ...newServiceRequest, ...createServiceRequest, or ...iteratorSubElements (for the iterator
 * selected in the outline).
 */
public class RequestWizardActionDelegate implements IEditorActionDelegate {

	private ObnonorXmlEditor editor;

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// The cast assumes the action is contributed to the product editor, which run() depends
		// on.
		editor = (ObnonorXmlEditor) targetEditor;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action) {
		Designer designer = editor.getObnonorVisualEditor().getDesigner();
		IWizard wizard;
		// Suffixes are tested in order, so any id matching neither of the first two falls through
		// to the iterator branch.
		if (action.getId().endsWith("newServiceRequest")) {
			wizard = new NewServiceRequestWizard(designer.getProject());
		} else if (action.getId().endsWith("createServiceRequest")) {
			wizard = new CreateServiceRequestWizard(designer);
		} else {
			ElementModel iterator = designer.getFirstSelectedElement();
			// The local name must be exactly "iterator". With no selection, or any other element
			// selected, the user is told to select one and the action ends.
			if (iterator == null || !"iterator".equals(iterator.getLocalName())) {
				MessageDialog.openInformation(editor.getSite().getShell(), "Iterator", "Select an iterator in the outline.");
				return;
			}
			// The selected iterator element is what the wizard receives; the other argument is
			// null.
			wizard = new NewIteratorWizard(null, iterator);
		}
		// Both the new and the older request wizards open in the same product dialog.
		new ObnonorDataWizardDialog(editor.getSite().getShell(), wizard).open();
	}
}
