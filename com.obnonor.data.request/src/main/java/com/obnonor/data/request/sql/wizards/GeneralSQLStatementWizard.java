package com.obnonor.data.request.sql.wizards;

import com.obnonor.data.request.newImpl.wizards.sql.NewSQLStatementWizard;
import com.obnonor.data.request.newImpl.wizards.sql.SQLWizardModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.datatools.modelbase.sql.schema.Database;

/**
 * The statement type, then the statement page of that type, on the connection of the page before
 * (whose id the type page takes) and its database when known.
 */
public class GeneralSQLStatementWizard extends NewSQLStatementWizard {

	private boolean saveInSqlXml;

	/**
	 * @param saveInSqlXml whether Finish writes the statement into the project's SQL XML; the wizard
	 *            holding this one can take it through getSubElementCreated() either way
	 */
	public GeneralSQLStatementWizard(IProject project, Database database, boolean saveInSqlXml) {
		super(new SQLWizardModel(project));
		// The database may be null; the type page can replace it later.
		sqlWizardModel.setDataBase(database);
		this.saveInSqlXml = saveInSqlXml;
	}

	public void addPages() {
		// Only the type page is added here.
		addPage(new SQLStatementTypeSelectionPage(sqlWizardModel));
	}

	public boolean performFinish() {
		// Without saving, Finish always succeeds; with saving, it succeeds only when save does.
		return !saveInSqlXml || save(null);
	}
}
