package com.obnonor.data.actions;

import com.obnonor.data.dialogs.CreateFormatterDialog;

import org.eclipse.ui.PlatformUI;

/**
 * Opens the Create Formatter dialog on the file of the selected element.
 */
public class CreateFormatterAction extends DataBindingAction {

	/**
	 * Does nothing without a selected element. The dialog starts on its default type,
	 * messageFormatter.
	 */
	public void run() {
		if (_elementModel != null)
			new CreateFormatterDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), _elementModel).open();
	}
}
