/*
 * Defines the insert statement's page from the base class's table and column controls. When the
 * statement element is built, both go to DatabaseUtils, which adds them under that element.
 */
package com.obnonor.data.request.newImpl.wizards.sql.types;

import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.sql.SQLOperationPage;
import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

/**
 * The sqlInsert page: a table and the columns to set, with their values.
 */
public class SQLInsertPage extends SQLOperationPage {

	public SQLInsertPage(String pageName, SQLWizardModel sqlWizardModel) {
		super(pageName, sqlWizardModel);
	}

	protected void createChildrenSettingControls(Composite parent) {
		createTableControl(parent);
		createColumnsControl(parent);
	}

	protected void handleChildrenElement(Element statementElement) {
		// The true flag is also what the update page passes; the two are the pages that set column
		// values. The null takes the place of a where clause, for which this page has no control.
		DatabaseUtils.appendChildren(statementElement, tableText.getText(), checkboxTableComposite, true, null);
	}
}
