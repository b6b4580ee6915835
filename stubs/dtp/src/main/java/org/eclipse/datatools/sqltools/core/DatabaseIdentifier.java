// Stand-in for DTP's org.eclipse.datatools.sqltools.core.DatabaseIdentifier (SQL tools are not served).
package org.eclipse.datatools.sqltools.core;

/**
 * Names a database by its connection profile and database name.
 */
public class DatabaseIdentifier {

	private String profileName;
	private String dbName;

	public DatabaseIdentifier(String profileName, String dbName) {
		this.profileName = profileName;
		this.dbName = dbName;
	}

	public String getProfileName() {
		return profileName;
	}

	public String getDBname() {
		return dbName;
	}
}
