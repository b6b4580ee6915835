/*
 * A wizard page that collects a database connection (ID, URL, driver class and optional JDBC
 * properties), either typed in or filled from a chosen connection profile, and enables Next only
 * when the three required fields are non-blank. The page's single wizard node builds a general SQL
 * statement wizard on demand, and getNextPage passes the current ID and database to that wizard's
 * starting page. createConnConfInSQlXml writes the entered connection into the project's SQL XML
 * file and copies the driver's jars into the lib folder under the WEB-INF directory. The profile,
 * database and driver instance are set by the constructors and replaced whenever a profile is
 * picked. createControl must run before the other methods, because they read its text widgets.
 */
package com.obnonor.data.request.sql.wizards.connection;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.sql.wizards.GeneralSQLStatementWizard;
import com.obnonor.data.request.sql.wizards.SQLStatementTypeSelectionPage;
import com.obnonor.data.request.utils.DataRequestUtils;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.data.request.utils.PreferenceStore;
import com.obnonor.plugin.common.wizards.PropertiesTable;

import java.io.File;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.db.generic.GenericDBPlugin;
import org.eclipse.datatools.connectivity.db.generic.ui.NewConnectionProfileWizard;
import org.eclipse.datatools.connectivity.drivers.DriverInstance;
import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConnectionConfigurationPage extends WizardSelectionPage {
	
	private Text idText;
	private Text urlText;
	private Text driverClassText;
	private PropertiesTable propTable;
	
	/**
	 * Supplies the jar list copied in createConnConfInSQlXml; replaced whenever a profile is
	 * selected.
	 */
	private DriverInstance mDriverInstance;
	/**
	 * Passed to the nested wizard when it is built and to its starting page on each getNextPage.
	 */
	private Database database;
	private IProject project;
	/**
	 * Tracks the ID field through its modify listener and through profile updates.
	 */
	private String connectionID;
	/**
	 * Set as the page's selected node in createControl, so Next leads into this node's wizard.
	 */
	private SQLStatementWizardNode sqlStateWizardNode;
	/**
	 * May be null; when set, createControl prefills the fields from it.
	 */
	private IConnectionProfile profile;
	private ComboViewer connectionProfileComboViewer;


	/**
	 * Constructor from IProject, driver instance and connection profile
	 * @param project IProject
	 * @param driverInstance DriverInstance
	 * @param profile IConnectionProfile
	 */
	public ConnectionConfigurationPage(IProject project, DriverInstance driverInstance, IConnectionProfile profile) {
		// Delegates to the main constructor, then derives the database from the given profile.
		this(project, driverInstance);
		this.profile=profile;
		this.database = DataRequestUtils.getDatabaseFromProfile(profile);
	}
	
	/**
	 * Constructor from IProject, driver instance and database instance
	 * @param project IProject
	 * @param driverInstance DriverInstance
	 * @param database Database
	 */
	public ConnectionConfigurationPage(IProject project, DriverInstance driverInstance, Database database) {
		// Delegates to the main constructor, then looks up the profile that belongs to the given
		// database.
		this(project, driverInstance);
		this.database = database;
		this.profile= DataRequestUtils.getConnectionProfile(database);
	}

	/**
	 * Main constructor
	 * @param project IProject
	 * @param driverInstance DriverInstance
	 */
	private ConnectionConfigurationPage(IProject project, DriverInstance driverInstance) {
		// Private, so every page is built through one of the two constructors above, which also
		// set the profile and database.
		super("ConnectionConfigurationPage");
		this.project = project;
		mDriverInstance = driverInstance;  
		
		setTitle("Create Database Connection");
		setDescription("Select a driver from the drop-down or fill in required information.");
	}

	/**
	 * Builds the page's widgets, installs the wizard node, prefills the fields from any profile
	 * and sets the initial validation state.
	 */
	public void createControl(Composite parent) {
		Composite pageComposite = new Composite(parent,SWT.NONE);
		pageComposite.setLayout(new GridLayout(2, false));

		//Select Profile
		Composite composite = new Composite(pageComposite, SWT.NONE);
		GridData data = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		composite.setLayoutData(data);
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		
		Label profileLabel = new Label(composite, SWT.NONE);
		profileLabel.setText("Select a connection profile from the drop-down:");
		data = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		profileLabel.setLayoutData(data);
		
		//		Add combo box for profiles
		connectionProfileComboViewer = new ComboViewer(composite,SWT.READ_ONLY);
		GridData profileComboData = new GridData(GridData.FILL_HORIZONTAL);
		connectionProfileComboViewer.getCombo().setLayoutData(profileComboData);
		connectionProfileComboViewer.setLabelProvider(new LabelProvider(){
			public String getText(Object element) {
				if(element instanceof IConnectionProfile)
					return ((IConnectionProfile)element).getName();
				
				return super.getText(element);
			}
		});
		connectionProfileComboViewer.setContentProvider(new ArrayContentProvider());
		
		Button newButton = new Button(composite, SWT.NONE);
		newButton.setText("New...");
		newButton.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				NewConnectionProfileWizard wizard = new NewConnectionProfileWizard();				
				// Opens the new-profile wizard preset to the generic JDBC connection profile
				// provider.
				wizard.initProviderID("org.eclipse.datatools.connectivity.db.generic.connectionProfile");
				WizardDialog wizardDialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
				wizardDialog.setBlockOnOpen(true);
				// The dialog blocks until it closes; on OK, the combo is reloaded and the last
				// element of the profile array is selected, and that selection change refills the
				// fields through the listener below.
				if(wizardDialog.open()==Window.OK){
					//New profile is created
					IConnectionProfile[] profiles = ProfileManager.getInstance().getProfiles();
					connectionProfileComboViewer.setInput(ProfileManager.getInstance().getProfiles());
					connectionProfileComboViewer.setSelection(new StructuredSelection(profiles[profiles.length-1]));
				}
			}
		
		});
		
		// Fill the contents
		connectionProfileComboViewer.setInput(ProfileManager.getInstance().getProfiles());
		// Listener for selection
		connectionProfileComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection gives a null first element, which is skipped so the fields
				// keep their values.
				IStructuredSelection currentSelection = (IStructuredSelection)connectionProfileComboViewer.getSelection();
				if(currentSelection!=null && currentSelection.getFirstElement()!=null){
					updateFieldsFromtProfile((IConnectionProfile) currentSelection.getFirstElement());
				}
			}
		});
		
		//Connection ID  
		Label idLabel = new Label(pageComposite, SWT.NONE);
		idLabel.setLayoutData(new GridData());
		idLabel.setText("ID*:");  
  
		idText = new Text(pageComposite, SWT.BORDER);
		idText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		//  default ID
		String defaultID = DatabaseUtils.getIDFromConnectionProfile(project, profile);
		idText.setText(defaultID);
		// Set directly because the modify listener is attached only after this first setText.
		this.connectionID=defaultID;
		// Attached after the initial text is set, so validatePage, which reads urlText and
		// driverClassText, does not run before those fields exist.
		idText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				connectionID=idText.getText();
				validatePage();
				}
		});

		Label urlLabel = new Label(pageComposite, SWT.NONE);
		urlLabel.setLayoutData(new GridData());
		urlLabel.setText("URL*:");

		urlText = new Text(pageComposite, SWT.BORDER);
		urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Every edit re-validates, so Next follows the field's content.
		urlText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});

		Label driverLabel = new Label(pageComposite, SWT.NONE);
		driverLabel.setLayoutData(new GridData());
		driverLabel.setText("Driver*:"); 

		driverClassText = new Text(pageComposite, SWT.BORDER);
		driverClassText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		driverClassText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
		//  Separator
		Composite separator = new Composite(pageComposite, SWT.NONE);
		data = new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		data.heightHint = 20;
		separator.setLayoutData(data);		
  
		//  Optional properties
		Group optionalGroup = new Group(pageComposite, SWT.NO_RADIO_GROUP);
		optionalGroup.setLayout(new GridLayout());
		optionalGroup.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true,2,1));
		// The group label is taken from the generic database plugin's resource strings.
		optionalGroup.setText(GenericDBPlugin.getDefault().getResourceString("GenericDBProfileDetailsWizardPage.optionalProps.label"));
  
		// Rows are name/value pairs; createConnConfInSQlXml reads column 0 as the name and column
		// 1 as the value.
		propTable = new PropertiesTable(optionalGroup, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		propTable.setLayoutData(layoutData);
  
		setControl(pageComposite);
		
		//	initialize wizard nodes
		sqlStateWizardNode= new SQLStatementWizardNode();
		setSelectedNode(sqlStateWizardNode);
		
		//initialize defaults
		if(profile!=null)
			updateFieldsFromtProfile(profile);
		
		// Sets the initial error message and completion state for whatever the fields hold now.
		validatePage();
	}
	
	/**
	 * Update the default connection configuration from Profile
	 * @param profile IConnectionProfile
	 */
	private void updateFieldsFromtProfile(IConnectionProfile profile) {
		// Setting idText also fires its modify listener, which updates connectionID and validates
		// while the URL and driver still hold the previous values; the later setText calls
		// validate again with the new ones.
		String connectionID = DatabaseUtils.getIDFromConnectionProfile(project, profile);
		idText.setText(connectionID);
		this.connectionID=connectionID;
		
		Properties properties = profile.getBaseProperties();
		// A profile missing the URL or driver-class property leaves that field empty.
		urlText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.URL", ""));
		driverClassText.setText(properties.getProperty("org.eclipse.datatools.connectivity.db.driverClass", ""));
		// Clears the previous profile's rows so switching profiles does not stack properties; user
		// and password rows are added only when the profile has non-blank values for them.
		propTable.getTable().removeAll();
		String userName = properties.getProperty("org.eclipse.datatools.connectivity.db.username");
		if(userName!=null && userName.trim().length()>0)
			propTable.addProperty("user",userName);
		
		String password = properties.getProperty("org.eclipse.datatools.connectivity.db.password");
		if(password!=null && password.trim().length()>0)
			propTable.addProperty("password", password);
		
		// Replaced so that the jars copied later match the selected profile's driver.
		this.mDriverInstance=DataRequestUtils.getDriverInstance(profile);
		// the statement pages work on the chosen profile's database
		this.profile=profile;
		this.database=DataRequestUtils.getDatabaseFromProfile(profile);
	}

	/**
	 * Create the connection configuration in SQL.XML file
	 * @return true once it is written and the driver jars are copied
	 */
	public boolean createConnConfInSQlXml() {
		if(project!=null){
			IFile obnonorSqlXml=FileUtil.getObnonorSqlXml(project);
			try {
				if(obnonorSqlXml!=null){
					//Parse the existing xml or create a default one
					Document document = XmlParser.read(obnonorSqlXml.getContents());
					if(document==null)
						document = XmlParser.parseString(PreferenceStore.getObnonorSqlXmlTemplate());
					
					Element connectionDefEl;
					//check the availability of connectionDefinitions element
					NodeList connectionDefinitionList = document.getElementsByTagName("connectionDefinitions");
					// Reuses the first connectionDefinitions element; otherwise one is created
					// under the first sqlServiceConfiguration, which is itself created under the
					// root element when absent.
					if(connectionDefinitionList!=null && connectionDefinitionList.getLength()>0){
						connectionDefEl=(Element) connectionDefinitionList.item(0);
					}else{
						connectionDefEl=document.createElementNS("http://obnonor.com/service/data/sql", "connectionDefinitions");
						
						//check the availability of sqlServiceConfiguration element
						Element sqlServiceConfEl;
						NodeList sqlServiceConfigurationList = document.getElementsByTagName("sqlServiceConfiguration");
						if(sqlServiceConfigurationList!=null && sqlServiceConfigurationList.getLength()>0){
							sqlServiceConfEl= (Element) sqlServiceConfigurationList.item(0);
						}else{
							sqlServiceConfEl = document.createElementNS("http://obnonor.com/service/data/sql", "sqlServiceConfiguration");
							document.getDocumentElement().appendChild(sqlServiceConfEl);
						}
						sqlServiceConfEl.appendChild(connectionDefEl);
					}
					
					// Each call appends a new definition, so a definition already present with the
					// same id stays and a second one is added.
					Element connectionDeffinitionEl = document.createElementNS("http://obnonor.com/service/data/sql", "connectionDefinition");
					connectionDeffinitionEl.setAttribute("id",idText.getText());
					connectionDeffinitionEl.setAttribute("url",urlText.getText());
					connectionDeffinitionEl.setAttribute("driver",driverClassText.getText());
					
					//Other JDBC properties
					TableItem[] items = propTable.getTable().getItems();
					// The properties element is written only when the table has rows; each row
					// becomes a property whose name attribute is column 0 and whose text is column
					// 1.
					if(items.length>0){
						Element propertiesElement = document.createElementNS("http://obnonor.com/service/data/sql", "properties");
						connectionDeffinitionEl.appendChild(propertiesElement);
						for (TableItem tableItem : items) {
							Element propertyElement = document.createElementNS("http://obnonor.com/service/data/sql", "property");
							propertyElement.setAttribute("name",tableItem.getText());
							propertyElement.appendChild(document.createTextNode(tableItem.getText(1)));
							propertiesElement.appendChild(propertyElement);
						}
					}
					
					connectionDefEl.appendChild(connectionDeffinitionEl);
					// The XML is saved before the jars are copied, so a failed copy still leaves
					// the new definition in the file while the method returns false.
					XmlParser.save(obnonorSqlXml, document, null);
					
					String[] jarLocations = mDriverInstance.getJarListAsArray();
					//Add driver dependencies to the lib folder under the web-inf directory
					for (String eachLoc : jarLocations) {
						// Keeps the text after the last separator; for "/opt/drivers/db.jar" on a
						// system using '/' this gives "db.jar", and a path with no separator is
						// kept whole because lastIndexOf returns -1.
						String fileName = eachLoc.substring(eachLoc.lastIndexOf(File.separator)+1);
						String targetLocation = project.getFolder(ObnonorProjectSettings.getInstance(this.project).getWebInfDirectory()+File.separator+"lib"+File.separator+fileName).getLocation().toOSString();
						
						File targetFile= new File(targetLocation);
						// Jars already present in the target folder are not overwritten, and the
						// workspace is refreshed after each copy so the new file becomes visible
						// to the workspace.
						if(!targetFile.exists()){
							com.obnonor.common.utils.FileUtil.copy(eachLoc, targetLocation);
							project.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
						}
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				setErrorMessage("The connection could not be written to the SQL XML file.");
			}
		}
		
		return false;
	}

	/**
	 * Checks ID, URL and driver in that order, and the first blank one (whitespace-only counts as
	 * blank) sets its message and marks the page incomplete; only when all three pass is the error
	 * message cleared.
	 */
	private void validatePage(){
		if(idText.getText().trim().length()==0){
			setErrorMessage("Please specify valid ID.");
			setPageComplete(false);
			return;
		}
		
		if(urlText.getText().trim().length()==0){
			setErrorMessage("Please specify valid database url.");
			setPageComplete(false);
			return;
		}
		
		if(driverClassText.getText().trim().length()==0){
			setErrorMessage("Please specify valid driver for the database.");
			setPageComplete(false);
			return;
		}
		setPageComplete(true);
		setErrorMessage(null);
	}

	/**
	 * Next needs the page's fields filled in too.
	 */
	public boolean canFlipToNextPage() {
		// WizardSelectionPage allows Next only with a selected node; this also requires the three
		// required fields.
		return isPageComplete() && super.canFlipToNextPage();
	}

	public IWizardPage getNextPage() {
		// WizardSelectionPage's getNextPage asks the selected node for its wizard and adds that
		// wizard's pages the first time, so the nested wizard exists after this call.
		IWizardPage nextPage = super.getNextPage();
		// The next page's connection ID and database are updated only once the nested wizard
		// exists; before then the wizard is not created here.
		if(sqlStateWizardNode.isContentCreated()){
			// Runs on every call, so the starting page always gets the current ID text and the
			// database of the latest selected profile, even though the nested wizard was built
			// with the database current at its creation.
			SQLStatementTypeSelectionPage selPage = (SQLStatementTypeSelectionPage) sqlStateWizardNode.getWizard().getStartingPage();
			selPage.setConnectionID(idText.getText());
			selPage.setDatabase(database);
		}
		return nextPage;
	}

	/**
	 * Returns the last ID tracked from the ID field, which is the default ID if it was never
	 * edited.
	 */
	public String getNewConnectionID() {
		return connectionID;
	}

	/**
	 * Holds at most one wizard, built on the first getWizard call from the page's project and its
	 * database at that moment.
	 */
	class SQLStatementWizardNode implements IWizardNode {
		GeneralSQLStatementWizard wizard;

		/**
		 * Disposes the wizard only if it was ever created.
		 */
		public void dispose() {
			if(wizard!=null)
				wizard.dispose();
		}

		public Point getExtent() {
			return null;
		}

		public IWizard getWizard() {			
			if (wizard==null)				
				this.wizard = new GeneralSQLStatementWizard(project,database,true);
			
			return wizard;
		}

		public boolean isContentCreated() {
			// True once getWizard has run at least once.
			return (wizard!=null);
		}		
	}
	
}
