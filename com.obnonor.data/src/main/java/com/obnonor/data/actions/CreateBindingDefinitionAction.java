package com.obnonor.data.actions;

import com.obnonor.data.wizards.binding.CreateBindingDefinitionWizard;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;

import org.eclipse.ui.PlatformUI;

/**
 * Opens the one-page wizard that adds a binding element to the file of the selected component.
 */
public class CreateBindingDefinitionAction extends DataBindingAction {

	/**
	 * Does nothing without a selected component. The wizard takes only the component and no flags.
	 */
	public void run() {
		if (_elementModel != null)
			new ObnonorDataWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					new CreateBindingDefinitionWizard(_elementModel)).open();
	}
}
