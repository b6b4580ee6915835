// Stand-in for the connection factory of DTP's generic JDBC profile (org.eclipse.datatools.connectivity.db.generic, not served).
package org.eclipse.datatools.connectivity.db.generic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionFactory;
import org.eclipse.datatools.connectivity.IConnectionProfile;

/**
 * Opens a JDBC connection from a profile's URL, driver class, user name and password; the driver class
 * is loaded by this bundle (it requires the JDBC driver bundles).
 */
public class JDBCConnectionFactory implements IConnectionFactory {

	public IConnection createConnection(IConnectionProfile profile) {
		Properties properties = profile.getBaseProperties();
		return createConnection(profile, properties.getProperty("org.eclipse.datatools.connectivity.db.username"),
				properties.getProperty("org.eclipse.datatools.connectivity.db.password"));
	}

	public IConnection createConnection(final IConnectionProfile profile, String user, String password) {
		Properties properties = profile.getBaseProperties();
		Properties info = new Properties();
		if (user != null)
			info.setProperty("user", user);
		if (password != null)
			info.setProperty("password", password);
		Connection connection = null;
		Exception exception = null;
		try {
			Class.forName(properties.getProperty("org.eclipse.datatools.connectivity.db.driverClass"));
			connection = DriverManager.getConnection(properties.getProperty("org.eclipse.datatools.connectivity.db.URL"), info);
		} catch (Exception e) {
			exception = e;
		}
		final Connection raw = connection;
		final Exception error = exception;
		return new IConnection() {
			public Object getRawConnection() {
				return raw;
			}

			public void close() {
				try {
					if (raw != null)
						raw.close();
				} catch (SQLException e) {
					// already closed
				}
			}

			public Throwable getConnectException() {
				return error;
			}

			public IConnectionProfile getConnectionProfile() {
				return profile;
			}
		};
	}
}
