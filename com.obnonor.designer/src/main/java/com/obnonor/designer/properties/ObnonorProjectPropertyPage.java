/*
 * Property page with one checkbox for a project's data binding support. The value is read from and
 * written to the ObnonorProjectSettings of the project that the page's element adapts to.
 */
package com.obnonor.designer.properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

import com.obnonor.common.natures.ObnonorProjectSettings;

/**
 * Project property page of the product settings: turns data binding support on or off.
 */
public class ObnonorProjectPropertyPage extends PropertyPage {

	private Button dataBindingSupport;

	public ObnonorProjectPropertyPage() {
		// There are no Restore Defaults or Apply buttons, so the setting is saved only when OK
		// runs performOk.
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		dataBindingSupport = new Button(parent, SWT.CHECK);
		dataBindingSupport.setText("Data binding support");
		dataBindingSupport.setSelection(getSettings().hasDataBindingSupport());
		return dataBindingSupport;
	}

	public boolean performOk() {
		// The checkbox state is written whether or not it changed.
		getSettings().addDataBindingSupport(dataBindingSupport.getSelection());
		return true;
	}

	private ObnonorProjectSettings getSettings() {
		return ObnonorProjectSettings.getInstance(Adapters.adapt(getElement(), IProject.class));
	}
}
