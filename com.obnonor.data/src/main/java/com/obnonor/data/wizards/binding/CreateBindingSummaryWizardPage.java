/*
 * Builds a read-only text from the BindingModel's settings each time the page is shown, so it
 * reflects what the earlier pages last wrote into the model.
 */
package com.obnonor.data.wizards.binding;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Shows what Finish will write for the binding.
 */
public class CreateBindingSummaryWizardPage extends WizardPage {

	public static final String PAGE_NAME = "CreateBindingSummaryWizardPage";

	private BindingModel bindingModel;
	private Text summary;

	public CreateBindingSummaryWizardPage(BindingModel bindingModel) {
		super(PAGE_NAME);
		setTitle("Summary");
		setDescription("Check the binding and press Finish to write it.");
		this.bindingModel = bindingModel;
	}

	public void createControl(Composite parent) {
		summary = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		setControl(summary);
	}

	public void setVisible(boolean visible) {
		if (visible) {
			StringBuilder text = new StringBuilder("Component: ").append(bindingModel.getSelectedElement().getElementLabel());
			text.append("\nAttribute: ").append(bindingModel.getBindingAttribute());
			// Inline forms have no binding element, so the id and the attribute value appear only
			// for the binding-element form. getBindingValue applies the model's binding format to
			// the id.
			if (bindingModel.isInline()) {
				text.append(bindingModel.isShortcut() ? "\nInline shortcut binding" : "\nInline binding");
			} else {
				text.append("\nBinding element ID: ").append(bindingModel.getId());
				text.append("\nAttribute value: ").append(bindingModel.getBindingValue());
			}
			text.append("\nData source: ").append(bindingModel.getDataSourceId());
			text.append("\nSelect: ").append(bindingModel.getSelect());
			// A shortcut carries only the data source and the select, so type and formatter are
			// left out.
			if (!bindingModel.isShortcut()) {
				String formatterId = bindingModel.getFormatterId();
				text.append("\nType: ").append(bindingModel.getType());
				// A null or blank formatter id shows as "none".
				text.append("\nFormatter: ").append(formatterId == null || formatterId.trim().length() == 0 ? "none" : formatterId);
			}
			summary.setText(text.toString());
		}
		super.setVisible(visible);
	}
}
