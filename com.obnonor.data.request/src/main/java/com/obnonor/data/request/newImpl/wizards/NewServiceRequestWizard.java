package com.obnonor.data.request.newImpl.wizards;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.wizard.Wizard;

/**
 * The "New Service Request" wizard: SelectServiceRequestPage chooses the kind and the request
 * type, whose own wizard holds the further pages and writes the request on Finish.
 */
public class NewServiceRequestWizard extends Wizard {

	private IProject project;

	public NewServiceRequestWizard(IProject project) {
		this.project = project;
		setWindowTitle("New Service Request");
		// Next and Back stay visible even though this wizard has only one page, because the
		// further pages come from the chosen request type's wizard.
		setForcePreviousAndNextButtons(true);
	}

	public void addPages() {
		addPage(new SelectServiceRequestPage("SelectServiceRequestPage", project));
	}

	/** Finishing is done in the chosen request type's wizard. */
	public boolean canFinish() {
		return false;
	}

	/**
	 * Finish is disabled here, so this returns true without doing anything.
	 */
	public boolean performFinish() {
		return true;
	}
}
