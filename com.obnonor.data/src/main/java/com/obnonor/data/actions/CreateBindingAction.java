package com.obnonor.data.actions;

import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;

import org.eclipse.ui.PlatformUI;

/**
 * Opens the binding wizard on the selected component; its first page lets the user pick another one.
 */
public class CreateBindingAction extends DataBindingAction {

	/**
	 * Does nothing without a selected component. The first wizard flag is true here and false in
	 * ConfigBindingAction.
	 */
	public void run() {
		if (_elementModel != null)
			new ObnonorDataWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new CreateBindingWizard(_elementModel, true, false)).open();
	}
}
