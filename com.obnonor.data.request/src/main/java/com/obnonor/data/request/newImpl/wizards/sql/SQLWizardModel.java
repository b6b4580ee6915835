package com.obnonor.data.request.newImpl.wizards.sql;

import org.eclipse.core.resources.IProject;
import org.eclipse.datatools.modelbase.sql.schema.Database;

/**
 * What the SQL statement pages work on: the project, the statement type, the connection and, when
 * known, the database or its URL.
 */
public class SQLWizardModel {

	/** The statement types, each with its page. */
	public static final String[] TYPES = { "sqlSelect", "sqlInsert", "sqlUpdate", "sqlDelete", "sqlStatement" };

	/**
	 * Set only by the constructor; there is no setter, so the project stays fixed for the model's
	 * life.
	 */
	private IProject project;
	/**
	 * Null until a page or wizard sets it; the type selection page treats null, or any value not
	 * in TYPES, as the first type.
	 */
	private String type;
	private String connectionID;
	private String dataBaseUrl;
	/**
	 * May stay null when no database is known.
	 */
	private Database dataBase;

	public SQLWizardModel(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(String connectionID) {
		this.connectionID = connectionID;
	}

	public String getDataBaseUrl() {
		return dataBaseUrl;
	}

	public void setDataBaseUrl(String dataBaseUrl) {
		this.dataBaseUrl = dataBaseUrl;
	}

	public Database getDataBase() {
		return dataBase;
	}

	public void setDataBase(Database dataBase) {
		this.dataBase = dataBase;
	}
}
