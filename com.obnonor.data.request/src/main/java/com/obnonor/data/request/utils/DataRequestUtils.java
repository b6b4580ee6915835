package com.obnonor.data.request.utils;

import java.util.Properties;

import org.eclipse.datatools.connectivity.ConnectionProfileConstants;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.connectivity.drivers.DriverManager;
import org.eclipse.datatools.connectivity.drivers.PropertySetImpl;
import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.datatools.sqltools.core.DatabaseIdentifier;
import org.eclipse.datatools.sqltools.core.profile.ProfileUtil;

/**
 * Looks up DTP connection profiles, their databases and their driver definitions.
 */
public class DataRequestUtils {

	private static final String DATABASE_NAME = "org.eclipse.datatools.connectivity.db.databaseName";

	/** The database of the profile, read through its connection; null without a profile or when it can't be read. */
	public static Database getDatabaseFromProfile(IConnectionProfile profile) {
		// The database name is read from the profile's base properties and may be null.
		return profile == null ? null : ProfileUtil.getDatabase(new DatabaseIdentifier(profile.getName(), profile.getBaseProperties().getProperty(DATABASE_NAME)));
	}

	/** The first profile for the database's name, or null. */
	public static IConnectionProfile getConnectionProfile(Database database) {
		for (IConnectionProfile profile : ProfileManager.getInstance().getProfiles()) {
			// A database without a name matches no profile. With several matches, the
			// ProfileManager's order decides which one is returned.
			if (database != null && database.getName() != null && database.getName().equals(profile.getBaseProperties().getProperty(DATABASE_NAME))) {
				return profile;
			}
		}
		return null;
	}

	/** The profile's driver definition; without one, a definition without jars. */
	public static DriverInstance getDriverInstance(IConnectionProfile profile) {
		// A missing driver property and an id the DriverManager doesn't know both end in the
		// jar-less definition, so this never returns null.
		String id = profile == null ? null : profile.getBaseProperties().getProperty(ConnectionProfileConstants.PROP_DRIVER_DEFINITION_ID);
		DriverInstance driver = id == null ? null : DriverManager.getInstance().getDriverInstanceByID(id);
		if (driver == null) {
			PropertySetImpl noJars = new PropertySetImpl("", "");
			Properties properties = new Properties();
			properties.setProperty("jarList", "");
			noJars.setBaseProperties(properties);
			driver = new DriverInstance(noJars);
		}
		return driver;
	}
}
