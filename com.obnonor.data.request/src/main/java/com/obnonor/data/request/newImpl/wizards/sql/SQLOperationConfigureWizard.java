/*
 * Single-page wizard that configures one SQL operation from a shared wizard model. addPages builds
 * the page that matches the model's current type. Callers read the created id and statement
 * element from that page through the interface methods, so pages must be added before either
 * method is called.
 */
package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.data.DataPluginImages;

import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

public class SQLOperationConfigureWizard extends Wizard implements
		ISQLOperationWizard {

	private SQLWizardModel sqlWizardModel;
	private SQLOperationPage sqlStatementPage;
	
	public SQLOperationConfigureWizard(SQLWizardModel sqlWizardModel) {
		setWindowTitle("New SQL Statement Wizard - Exampleware Designer");
		setDefaultPageImageDescriptor(DataPluginImages
				.getDescriptor("com.obnonor.data.service_request_wizard.gif"));
		
		this.sqlWizardModel = sqlWizardModel;
	}
	
	@Override
	public void addPages() {
		sqlStatementPage = SQLOperationPage.getInstanceFromType("sqlStatementInitPage", sqlWizardModel);
		addPage(sqlStatementPage);
	}
	
	/**
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		return false;
	}

	/**
	 * 
	 * @see com.obnonor.data.request.newImpl.wizards.sql.ISQLOperationWizard#getRequestIDofSubElementCreated()
	 */
	public String getRequestIDofSubElementCreated() {
		return sqlStatementPage.getRequestIDofSubElementCreated();
	}
	
	/**
	 * 
	 * @see com.obnonor.data.request.newImpl.wizards.sql.ISQLOperationWizard#getSubElementCreated()
	 */
	public Element getSubElementCreated() {
		// Passing null makes the page build the element in a new empty document, so each call
		// yields a separate element.
		return sqlStatementPage.createStatementElement(null);
	}

}
