package com.obnonor.designer.wizards.data;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The wizard dialog of the data wizards: their pages move on by double-click through gotoNextPage.
 */
public class ObnonorDataWizardDialog extends WizardDialog {

	public ObnonorDataWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
	}

	public void gotoNextPage() {
		// Exposes the protected nextPressed, so a page can advance with the same checks as the
		// Next button.
		nextPressed();
	}
}
