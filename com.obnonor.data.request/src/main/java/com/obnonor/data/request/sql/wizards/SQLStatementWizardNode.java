/*
 * Builds the SQL statement wizard on the first call and returns that same instance afterwards,
 * first turning off creation in the current designer.
 */
package com.obnonor.data.request.sql.wizards;

import com.obnonor.data.request.wizards.ServiceRequestWizardNode;

import org.eclipse.jface.wizard.IWizard;

public class SQLStatementWizardNode extends ServiceRequestWizardNode {

	public IWizard getWizard() {
		if (wizard==null) {
			requestModel.setCreateInCurrentDesigner(false);
			wizard = new SQLStatementWizard(getElementType(), requestModel);
		}

		return wizard;
	}

}
