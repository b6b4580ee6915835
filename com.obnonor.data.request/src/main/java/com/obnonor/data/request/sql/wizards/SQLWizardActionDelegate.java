/*
 * Builds a request model for the project of the editor's file, then opens either the connection
 * wizard or the statement wizard in a modal dialog.
 */
package com.obnonor.data.request.sql.wizards;

import com.obnonor.data.request.newImpl.wizards.ServiceRequestModel;
import com.obnonor.data.request.newImpl.wizards.sql.NewSQLStatementWizard;
import com.obnonor.data.request.sql.wizards.connection.ConnectionWizard;
import com.obnonor.designer.editors.ObnonorXmlEditor;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Opens, for the project of the product editor's file, the New Database Connection wizard (action
 * id ending in "newConnection") or the New SQL Statement wizard.
 */
public class SQLWizardActionDelegate implements IEditorActionDelegate {

	private ObnonorXmlEditor editor;

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Expects the product editor, because run() reaches the designer through ObnonorXmlEditor.
		editor = (ObnonorXmlEditor) targetEditor;
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public void run(IAction action) {
		IProject project = editor.getObnonorVisualEditor().getDesigner().getProject();
		ServiceRequestModel requestModel = new ServiceRequestModel(project);
		// With this flag false, NewSQLStatementWizard.performFinish writes only the SQL XML and
		// adds no request to the open file.
		requestModel.setCreateInCurrentDesigner(false);
		// Only the id's suffix decides which wizard opens. Every id not ending in "newConnection"
		// opens the statement wizard.
		new WizardDialog(editor.getSite().getShell(), action.getId().endsWith("newConnection") ? new ConnectionWizard(project)
				: new NewSQLStatementWizard(requestModel)).open();
	}
}
