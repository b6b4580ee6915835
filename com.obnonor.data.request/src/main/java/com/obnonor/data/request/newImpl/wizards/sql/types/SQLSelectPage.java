/*
 * Defines the select statement's page from the base class's table, column and where controls. When
 * the statement element is built, all three go to DatabaseUtils, which adds them under that
 * element.
 */
package com.obnonor.data.request.newImpl.wizards.sql.types;

import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.sql.SQLOperationPage;
import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

/**
 * The sqlSelect page: a table, the columns to read and a where clause.
 */
public class SQLSelectPage extends SQLOperationPage {

	public SQLSelectPage(String pageName, SQLWizardModel sqlWizardModel) {
		super(pageName, sqlWizardModel);
	}

	protected void createChildrenSettingControls(Composite parent) {
		createTableControl(parent);
		createColumnsControl(parent);
		createWhereControl(parent);
	}

	protected void handleChildrenElement(Element statementElement) {
		// Passes false, like the delete page and unlike the insert and update pages, together with
		// the composite from createColumnsControl and the where text as typed.
		DatabaseUtils.appendChildren(statementElement, tableText.getText(), checkboxTableComposite, false, whereText.getText());
	}
}
