package com.obnonor.data.request.wizards;

import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.wizard.Wizard;

/**
 * "Create Service Request": ServiceRequestTypeSelectionPage picks the request type, whose
 * ServiceRequestWizard writes the request.
 */
public class CreateServiceRequestWizard extends Wizard {

	private Designer designer;

	public CreateServiceRequestWizard(Designer designer) {
		this.designer = designer;
		setWindowTitle("Create Service Request");
		setForcePreviousAndNextButtons(true);
	}

	public void addPages() {
		addPage(new ServiceRequestTypeSelectionPage(designer));
	}

	/** Finishing is done in ServiceRequestWizard. */
	public boolean canFinish() {
		// Finish is never enabled in this wizard itself.
		return false;
	}

	public boolean performFinish() {
		// Not reached while canFinish is false; returning true would just close the dialog.
		return true;
	}
}
