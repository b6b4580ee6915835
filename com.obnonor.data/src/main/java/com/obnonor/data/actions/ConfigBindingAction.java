/*
 * Wraps the element held by the base action in a ConfigBindingWizard inside the product's data
 * wizard dialog, both flags false.
 */
package com.obnonor.data.actions;

import com.obnonor.data.wizards.binding.ConfigBindingWizard;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;

import org.eclipse.ui.PlatformUI;

/**
 * Opens the binding wizard on the selected component.
 */
public class ConfigBindingAction extends DataBindingAction {

	public void run() {
		// With no element set on the action, run does nothing.
		if (_elementModel != null)
			new ObnonorDataWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new ConfigBindingWizard(_elementModel, false, false)).open();
	}
}
