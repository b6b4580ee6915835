/*
 * Shows SQLWizardModel.TYPES in a single-selection list and writes the chosen type into the shared
 * model. The model is what the statement wizard reads to pick the next page.
 */
package com.obnonor.data.request.sql.wizards;

import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import java.util.Arrays;

import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.List;

/**
 * Picks the type of the statement into the SQL wizard model, which also takes the connection id and
 * the database of the page before.
 */
public class SQLStatementTypeSelectionPage extends WizardPage {

	private SQLWizardModel sqlWizardModel;

	public SQLStatementTypeSelectionPage(SQLWizardModel sqlWizardModel) {
		super("SQLStatementTypeSelectionPage");
		this.sqlWizardModel = sqlWizardModel;
		setTitle("SQL Statement Type");
		setDescription("Select the type of the SQL statement.");
	}

	public void createControl(Composite parent) {
		final List list = new List(parent, SWT.BORDER | SWT.SINGLE);
		list.setItems(SQLWizardModel.TYPES);
		// A type that is null or not in TYPES gives indexOf -1, and Math.max turns that into 0.
		// For example, a null type preselects "sqlSelect".
		list.select(Math.max(0, Arrays.asList(SQLWizardModel.TYPES).indexOf(sqlWizardModel.getType())));
		// Writes the preselection back at once, so the model holds a type even if the user never
		// clicks. NewSQLStatementWizard.getNextPage returns null while the type is null.
		sqlWizardModel.setType(list.getSelection()[0]);
		list.addListener(SWT.Selection, e -> {
			sqlWizardModel.setType(list.getSelection()[0]);
			// Refreshes Next and Finish, because the next page depends on the type just chosen.
			getContainer().updateButtons();
		});
		setControl(list);
	}

	public void setConnectionID(String connectionID) {
		sqlWizardModel.setConnectionID(connectionID);
	}

	public void setDatabase(Database database) {
		sqlWizardModel.setDataBase(database);
	}
}
