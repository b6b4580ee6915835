/*
 * A single-page wizard: the page is built in the constructor from the element model and added in
 * addPages. Finish passes to the page's performFinish and always returns true, so the dialog
 * closes.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.jface.wizard.Wizard;

/**
 * Holds the binding definition page; Finish adds the binding element it describes.
 */
public class CreateBindingDefinitionWizard extends Wizard {

	private CreateBindingDefinitionWizardPage page;

	public CreateBindingDefinitionWizard(ElementModel elementModel) {
		setWindowTitle("New Binding");
		setDefaultPageImageDescriptor(DesignerPluginImages.getDescriptor("com.obnonor.designer.binding_wizard.gif"));
		page = new CreateBindingDefinitionWizardPage(elementModel);
	}

	public void addPages() {
		addPage(page);
	}

	public boolean performFinish() {
		page.performFinish();
		return true;
	}
}
