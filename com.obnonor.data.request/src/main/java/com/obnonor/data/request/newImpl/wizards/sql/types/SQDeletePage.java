/*
 * Defines the delete statement's page by using only the base class's table and where controls.
 * When the statement element is built, their texts go to DatabaseUtils, which adds them under that
 * element.
 */
package com.obnonor.data.request.newImpl.wizards.sql.types;

import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.sql.SQLOperationPage;
import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;

/**
 * The sqlDelete page: a table and a where clause.
 */
public class SQDeletePage extends SQLOperationPage {

	public SQDeletePage(String pageName, SQLWizardModel sqlWizardModel) {
		super(pageName, sqlWizardModel);
	}

	protected void createChildrenSettingControls(Composite parent) {
		createTableControl(parent);
		createWhereControl(parent);
	}

	protected void handleChildrenElement(Element statementElement) {
		// No column composite is passed, because this page builds none. The where text is passed
		// as typed, even when it is empty.
		DatabaseUtils.appendChildren(statementElement, tableText.getText(), null, false, whereText.getText());
	}
}
