// Stand-in for DTP's org.eclipse.datatools.sqltools.core.profile.ProfileUtil (SQL tools are not served): the catalog loader.
package org.eclipse.datatools.sqltools.core.profile;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.datatools.modelbase.sql.schema.SQLSchemaFactory;
import org.eclipse.datatools.modelbase.sql.schema.Schema;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.datatools.modelbase.sql.tables.SQLTablesFactory;
import org.eclipse.datatools.modelbase.sql.tables.Table;
import org.eclipse.datatools.sqltools.core.DatabaseIdentifier;

/**
 * Loads a database's schemas, tables and columns over JDBC into the SQL model.
 */
public class ProfileUtil {

	/**
	 * The database of the profile, read through the profile's JDBC connection; null when the profile
	 * is unknown or the database can't be read. Schemas without tables are left out; a database without
	 * schemas (e.g. MariaDB) shows its catalogs as schemas.
	 */
	public static Database getDatabase(DatabaseIdentifier id) {
		IConnectionProfile profile = ProfileManager.getInstance().getProfileByName(id.getProfileName());
		IConnection connection = profile == null ? null : profile.createConnection("java.sql.Connection");
		if (connection == null || !(connection.getRawConnection() instanceof Connection))
			return null;
		try {
			DatabaseMetaData metaData = ((Connection) connection.getRawConnection()).getMetaData();
			String escape = metaData.getSearchStringEscape();
			Database database = SQLSchemaFactory.eINSTANCE.createDatabase();
			database.setName(id.getDBname());
			Map<String, Schema> schemas = new HashMap<String, Schema>();
			ResultSet tables = metaData.getTables(null, null, "%", new String[] { "TABLE" });
			while (tables.next()) {
				String catalogName = tables.getString("TABLE_CAT");
				String schemaName = tables.getString("TABLE_SCHEM");
				String schemaKey = schemaName != null ? schemaName : catalogName;
				Schema schema = schemas.get(schemaKey);
				if (schema == null) {
					schema = SQLSchemaFactory.eINSTANCE.createSchema();
					schema.setName(schemaKey);
					schema.setDatabase(database);
					schemas.put(schemaKey, schema);
				}
				Table table = SQLTablesFactory.eINSTANCE.createPersistentTable();
				table.setName(tables.getString("TABLE_NAME"));
				table.setSchema(schema);
				String pattern = table.getName().replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
				ResultSet columns = metaData.getColumns(catalogName, schemaName, pattern, "%");
				while (columns.next()) {
					Column column = SQLTablesFactory.eINSTANCE.createColumn();
					column.setName(columns.getString("COLUMN_NAME"));
					column.setTable(table);
				}
				columns.close();
			}
			tables.close();
			return database;
		} catch (SQLException e) {
			return null;
		} finally {
			connection.close();
		}
	}
}
