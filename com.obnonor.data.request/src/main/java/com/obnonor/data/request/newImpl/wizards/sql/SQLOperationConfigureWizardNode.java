package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.data.request.wizards.ServiceRequestWizardNode;

import org.eclipse.jface.wizard.IWizard;

public class SQLOperationConfigureWizardNode extends ServiceRequestWizardNode {
	
	private SQLWizardModel sqlWizardModel;

	/**
	 * The wizard is created once, but the model type is refreshed on every call so the page
	 * factory sees the current element type.
	 */
	public IWizard getWizard() {
		if (wizard == null) {
			wizard = new SQLOperationConfigureWizard(sqlWizardModel);
		}
		
		// Notice that sql element type must be reset each time
		sqlWizardModel.setType(getElementType());
		
		return wizard;
	}

	/**
	 * @return the sqlWizardModel
	 */
	public SQLWizardModel getSqlWizardModel() {
		return sqlWizardModel;
	}

	/**
	 * @param sqlWizardModel the sqlWizardModel to set
	 */
	public void setSqlWizardModel(SQLWizardModel sqlWizardModel) {
		this.sqlWizardModel = sqlWizardModel;
	}
	
}
