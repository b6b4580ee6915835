/*
 * Replaces the base class's table, column and where controls with a single free-text box. Its
 * content becomes the statement's one "sql" child.
 */
package com.obnonor.data.request.newImpl.wizards.sql.types;

import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.sql.SQLOperationPage;
import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * The sqlStatement page: any SQL, written as typed.
 */
public class SQLStatementPage extends SQLOperationPage {

	private Text sqlText;

	public SQLStatementPage(String pageName, SQLWizardModel sqlWizardModel) {
		super(pageName, sqlWizardModel);
	}

	protected void createChildrenSettingControls(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("SQL");
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Multi-line, wrapping and vertically scrolling, so a long statement can be typed and read
		// in full.
		sqlText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		// With FILL_BOTH, the box still keeps a height of at least 80 pixels when the page is
		// small.
		gridData.minimumHeight = 80;
		sqlText.setLayoutData(gridData);
	}

	protected void handleChildrenElement(Element statementElement) {
		// The text is stored exactly as typed: it is not trimmed and nothing here checks it.
		DatabaseUtils.appendChild(statementElement, "sql", sqlText.getText());
	}
}
