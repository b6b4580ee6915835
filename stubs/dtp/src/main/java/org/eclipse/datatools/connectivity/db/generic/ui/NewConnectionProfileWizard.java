// Stand-in for DTP's org.eclipse.datatools.connectivity.db.generic.ui.NewConnectionProfileWizard (DTP UI is not served).
package org.eclipse.datatools.connectivity.db.generic.ui;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.datatools.connectivity.ConnectionProfileConstants;
import org.eclipse.datatools.connectivity.ConnectionProfileException;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.drivers.DriverManager;
import org.eclipse.datatools.connectivity.drivers.PropertySetImpl;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Creates a JDBC connection profile of the given provider from a name, URL, driver class, user,
 * password and database name. The driver's jar, when this bundle can load the driver class, becomes
 * the profile's driver definition (of the generic JDBC driver template of plugin.xml).
 */
public class NewConnectionProfileWizard extends Wizard {

	private static final String[] LABELS = { "Name*:", "URL*:", "Driver class*:", "User:", "Password:", "Database name*:" };
	private static final String[] KEYS = { null, "org.eclipse.datatools.connectivity.db.URL", "org.eclipse.datatools.connectivity.db.driverClass",
			"org.eclipse.datatools.connectivity.db.username", "org.eclipse.datatools.connectivity.db.password",
			"org.eclipse.datatools.connectivity.db.databaseName" };

	private String providerID;
	private Text[] texts = new Text[LABELS.length];
	private WizardPage page;

	public NewConnectionProfileWizard() {
		setWindowTitle("New Connection Profile");
	}

	public void initProviderID(String providerID) {
		this.providerID = providerID;
	}

	public void addPages() {
		page = new WizardPage("profilePage", "Connection Profile", null) {
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				for (int i = 0; i < LABELS.length; i++) {
					new Label(composite, SWT.NONE).setText(LABELS[i]);
					texts[i] = new Text(composite, SWT.BORDER | (i == 4 ? SWT.PASSWORD : SWT.NONE));
					texts[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					texts[i].addModifyListener(e -> validate());
				}
				setControl(composite);
				validate();
			}

			private void validate() {
				boolean complete = true;
				for (int i : new int[] { 0, 1, 2, 5 })
					complete &= texts[i].getText().trim().length() > 0;
				setErrorMessage(complete ? null : "Please specify the name, URL, driver class and database name.");
				setPageComplete(complete);
			}
		};
		page.setDescription("Specify the JDBC connection of the new profile.");
		addPage(page);
	}

	public boolean performFinish() {
		Properties properties = new Properties();
		for (int i = 1; i < KEYS.length; i++)
			properties.setProperty(KEYS[i], texts[i].getText().trim());
		String name = texts[0].getText().trim();
		try {
			Bundle driverBundle = FrameworkUtil.getBundle(Class.forName(texts[2].getText().trim()));
			File jar = driverBundle == null ? null : FileLocator.getBundleFileLocation(driverBundle).orElse(null);
			if (jar != null) {
				PropertySetImpl driver = new PropertySetImpl(name, "DriverDefn." + name);
				Properties driverProperties = new Properties();
				driverProperties.setProperty("jarList", jar.getAbsolutePath());
				driverProperties.setProperty(KEYS[2], texts[2].getText().trim());
				driverProperties.setProperty("org.eclipse.datatools.connectivity.drivers.defnType", "org.eclipse.datatools.connectivity.db.generic.genericDriverTemplate");
				driver.setBaseProperties(driverProperties);
				DriverManager.getInstance().addDriverInstance(driver);
				properties.setProperty(ConnectionProfileConstants.PROP_DRIVER_DEFINITION_ID, driver.getID());
			}
		} catch (ClassNotFoundException e) {
			// a driver this bundle can't load gets no driver definition
		}
		try {
			ProfileManager.getInstance().createProfile(name, "", providerID, properties);
			return true;
		} catch (ConnectionProfileException e) {
			page.setErrorMessage(e.getMessage());
			return false;
		}
	}
}
