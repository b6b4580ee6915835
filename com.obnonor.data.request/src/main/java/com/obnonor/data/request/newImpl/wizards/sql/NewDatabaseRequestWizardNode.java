/*
 * Wizard node that creates its new-statement wizard from the inherited request model once, then
 * returns that same wizard on later calls.
 */
package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.data.request.wizards.ServiceRequestWizardNode;

import org.eclipse.jface.wizard.IWizard;

public class NewDatabaseRequestWizardNode extends ServiceRequestWizardNode {

	public IWizard getWizard() {
		if (wizard == null) {
			wizard = new NewSQLStatementWizard(requestModel);
		}
		return wizard;
	}

}
