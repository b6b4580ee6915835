/*
 * Wizard page for the statement's database connection. Picking or typing an id that names a
 * connectionDefinition of the project's SQL XML fills the fields from it and locks them. Choosing
 * a connection profile, or making one with New..., derives an id and copies the profile's URL,
 * driver, user and password. Every change goes through validatePage, which writes id, URL and type
 * into the shared SQLWizardModel. createConnectionDefinition later builds the element for a new
 * connection from the same fields.
 */
package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.newImpl.utils.DatabaseUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.db.generic.ui.NewConnectionProfileWizard;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * The connection of the statement: one of the project's SQL XML, or a new one typed in or taken from
 * a connection profile; and the statement type. It keeps the model's connection id, URL and type.
 */
public class NewConnectionConfigurationPage extends WizardPage {

	/**
	 * Shared with the other pages of the SQL wizard, which read the id, URL and type stored here.
	 */
	private SQLWizardModel sqlWizardModel;
	private Combo idCombo;
	private ComboViewer profileViewer;
	private Button newProfileButton;
	private Text urlText;
	private Text driverText;
	private Text userText;
	private Text passwordText;
	private Combo typeCombo;

	public NewConnectionConfigurationPage(SQLWizardModel sqlWizardModel) {
		super("connectionConfigurationPage");
		this.sqlWizardModel = sqlWizardModel;
		setTitle("Database Connection");
		setDescription("Select a connection of the project or define a new one, and the statement type.");
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		new Label(composite, SWT.NONE).setText("Connection ID*:");
		idCombo = new Combo(composite, SWT.BORDER);
		idCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Ids of the existing connectionDefinition elements. When the project's SQL XML can't be
		// read, they come from the template.
		idCombo.setItems(DatabaseUtils.getDataServiceIDsFromTag(sqlWizardModel.getProject(), "connectionDefinition"));

		new Label(composite, SWT.NONE).setText("Profile:");
		profileViewer = new ComboViewer(composite, SWT.READ_ONLY);
		profileViewer.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		profileViewer.setContentProvider(new ArrayContentProvider());
		profileViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((IConnectionProfile) element).getName();
			}
		});
		// Profiles are read once here and reloaded only after New... makes one.
		profileViewer.setInput(ProfileManager.getInstance().getProfiles());
		newProfileButton = new Button(composite, SWT.PUSH);
		newProfileButton.setText("New...");

		urlText = createText(composite, "URL*:", SWT.BORDER);
		driverText = createText(composite, "Driver*:", SWT.BORDER);
		userText = createText(composite, "User:", SWT.BORDER);
		passwordText = createText(composite, "Password:", SWT.BORDER | SWT.PASSWORD);
		new Label(composite, SWT.NONE).setText("Statement type:");
		typeCombo = new Combo(composite, SWT.READ_ONLY);
		typeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		typeCombo.setItems(SQLWizardModel.TYPES);
		// indexOf gives -1 for a type not in TYPES, which falls back to the first type.
		typeCombo.select(Math.max(0, Arrays.asList(SQLWizardModel.TYPES).indexOf(sqlWizardModel.getType())));

		// Fires for typed text and for items picked from the list alike.
		idCombo.addModifyListener(e -> updateFromConnection());
		profileViewer.addSelectionChangedListener(e -> updateFromProfile((IConnectionProfile) ((IStructuredSelection) e.getSelection()).getFirstElement()));
		newProfileButton.addListener(SWT.Selection, e -> createProfile());
		for (Text text : new Text[] { urlText, driverText, userText, passwordText }) {
			// Setting these texts from a connection or a profile also triggers validation.
			text.addModifyListener(e -> validatePage());
		}
		typeCombo.addListener(SWT.Selection, e -> validatePage());
		setControl(composite);
		// The first run stores the initial values in the model and shows the missing-id error.
		validatePage();
	}

	private Text createText(Composite parent, String label, int style) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		return text;
	}

	/** A connection of the project fills the fields, which then can't be changed. */
	private void updateFromConnection() {
		IProject project = sqlWizardModel.getProject();
		String id = idCombo.getText().trim();
		// Null for an empty or unknown id, or for an id of an element that is not a
		// connectionDefinition; null marks a new connection.
		String url = DatabaseUtils.getDatabaseURL(project, id);
		if (url != null) {
			Properties properties = DatabaseUtils.getDatabaseProperties(project, id);
			urlText.setText(url);
			driverText.setText(DatabaseUtils.getDatabaseDriver(project, id));
			// User and password come from the definition's property children, "" when one is
			// absent.
			userText.setText(properties.getProperty("user", ""));
			passwordText.setText(properties.getProperty("password", ""));
		}
		for (Control control : new Control[] { profileViewer.getCombo(), newProfileButton, urlText, driverText, userText, passwordText }) {
			// For a new id the fields unlock but keep their last texts; they are not cleared.
			control.setEnabled(url == null);
		}
		// Still needed when the id matches nothing, since then no text changed to trigger
		// validation.
		validatePage();
	}

	private void updateFromProfile(IConnectionProfile profile) {
		Properties properties = profile.getBaseProperties();
		// Setting the id first runs updateFromConnection before the profile's values are written
		// below, so those values are what the fields end up with.
		idCombo.setText(DatabaseUtils.getIDFromConnectionProfile(sqlWizardModel.getProject(), profile));
		// Standard connectivity property keys of a JDBC profile; a missing key leaves the field
		// empty.
		urlText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.URL", ""));
		driverText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.driverClass", ""));
		userText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.username", ""));
		passwordText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.password", ""));
	}

	/** Opens the generic JDBC profile wizard and selects the profile it made. */
	private void createProfile() {
		// Snapshot used to recognise the profile the wizard adds.
		List<IConnectionProfile> old = Arrays.asList(ProfileManager.getInstance().getProfiles());
		NewConnectionProfileWizard wizard = new NewConnectionProfileWizard();
		// Restricts the wizard to the generic JDBC connection profile type.
		wizard.initProviderID("org.eclipse.datatools.connectivity.db.generic.connectionProfile");
		if (new WizardDialog(getShell(), wizard).open() == Window.OK) {
			IConnectionProfile[] profiles = ProfileManager.getInstance().getProfiles();
			// Reloads the combo so the new profile is listed.
			profileViewer.setInput(profiles);
			for (IConnectionProfile profile : profiles) {
				if (!old.contains(profile)) {
					// Selecting it fires the selection listener, which fills the id and fields
					// from the profile. If several are new, the last one found stays selected.
					profileViewer.setSelection(new StructuredSelection(profile));
				}
			}
		}
	}

	private void validatePage() {
		// The model is updated on every check, even while the page shows an error.
		sqlWizardModel.setConnectionID(idCombo.getText().trim());
		sqlWizardModel.setDataBaseUrl(urlText.getText().trim());
		sqlWizardModel.setType(SQLWizardModel.TYPES[typeCombo.getSelectionIndex()]);
		String error = null;
		// Only the first failing check is reported. With both id and URL empty, the user sees only
		// the connection ID message.
		if (!IDGenerator.isValidStringValue(sqlWizardModel.getConnectionID())) {
			error = "Please specify a valid connection ID.";
		} else if (sqlWizardModel.getDataBaseUrl().length() == 0) {
			error = "Please specify the database URL.";
		} else if (driverText.getText().trim().length() == 0) {
			error = "Please specify the driver class.";
		}
		setErrorMessage(error);
		// Next and Finish stay disabled until all three required fields pass.
		setPageComplete(error == null);
	}

	/** The user and password entered. */
	public Properties getConnectionProperties() {
		Properties properties = new Properties();
		// Kept untrimmed, unlike the URL and driver.
		properties.setProperty("user", userText.getText());
		properties.setProperty("password", passwordText.getText());
		return properties;
	}

	/** The connectionDefinition of a new connection, with user and password when given; null for a connection of the project. */
	public Element createConnectionDefinition() {
		// An id already used in the SQL XML, or one that is not a valid id, yields null, so a
		// connection of the project is never written again.
		if (!DatabaseUtils.isValidConnectionID(sqlWizardModel.getConnectionID(), sqlWizardModel.getProject())) {
			return null;
		}
		// Built in a document of its own. DatabaseUtils.addToSqlXml imports a copy into the SQL
		// XML. The namespace matches the one DatabaseUtils uses for its children.
		Element connection = XmlParser.createEmptyDocument().createElementNS("http://obnonor.com/service/data/sql", "connectionDefinition");
		connection.setAttribute("id", sqlWizardModel.getConnectionID());
		connection.setAttribute("url", sqlWizardModel.getDataBaseUrl());
		connection.setAttribute("driver", driverText.getText().trim());
		// The properties element is added even when it ends up empty.
		Element properties = DatabaseUtils.appendChild(connection, "properties", null);
		for (String name : new String[] { "user", "password" }) {
			String value = getConnectionProperties().getProperty(name);
			// An empty user or password is left out. updateFromConnection then reads it back as
			// "".
			if (value.length() > 0) {
				DatabaseUtils.appendChild(properties, "property", value).setAttribute("name", name);
			}
		}
		return connection;
	}
}
