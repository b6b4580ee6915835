package com.obnonor.data.request.sql.wizards;

import com.obnonor.data.request.newImpl.wizards.ServiceRequestModel;
import com.obnonor.data.request.newImpl.wizards.sql.NewSQLStatementWizard;

/**
 * The New SQL Statement wizard with the statement type chosen before.
 */
public class SQLStatementWizard extends NewSQLStatementWizard {

	public SQLStatementWizard(String elementType, ServiceRequestModel requestModel) {
		super(requestModel);
		// Set right after construction, before any page reads the model.
		sqlWizardModel.setType(elementType);
	}
}
