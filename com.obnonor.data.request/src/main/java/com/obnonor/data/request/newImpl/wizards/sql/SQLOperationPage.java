/*
 * Abstract wizard page that collects an SQL statement's id and optional statement handler id, plus
 * table, column and where settings in subclasses, and then builds a statement XML element from
 * them. getInstanceFromType picks the concrete subclass from the model's type. createControl
 * builds the shared attribute group and lets the subclass add its own child controls. Each time
 * the page becomes visible it resolves a database, either from the model or from a matching
 * connection profile. It then switches between picking a table from a schema tree and typing a
 * table name by hand. Profiles that lack credentials are connected in the background, and the
 * isConnecting flag holds off table validation until the connection listener fills the tree on the
 * UI thread.
 */
package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.composite.CheckboxTableComposite;
import com.obnonor.data.request.newImpl.wizards.sql.types.SQDeletePage;
import com.obnonor.data.request.newImpl.wizards.sql.types.SQLInsertPage;
import com.obnonor.data.request.newImpl.wizards.sql.types.SQLSelectPage;
import com.obnonor.data.request.newImpl.wizards.sql.types.SQLStatementPage;
import com.obnonor.data.request.newImpl.wizards.sql.types.SQLUpdatePage;
import com.obnonor.data.request.sql.wizards.statementHandler.NewStatementHandlerWizard;
import com.obnonor.designer.utils.DesignerIDEHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.sqm.core.ui.services.IDataToolsUIServiceManager;
import org.eclipse.datatools.modelbase.sql.schema.Catalog;
import org.eclipse.datatools.modelbase.sql.schema.Database;
import org.eclipse.datatools.modelbase.sql.schema.SQLObject;
import org.eclipse.datatools.modelbase.sql.schema.Schema;
import org.eclipse.datatools.modelbase.sql.tables.Column;
import org.eclipse.datatools.modelbase.sql.tables.Table;
import org.eclipse.datatools.sqltools.core.DatabaseIdentifier;
import org.eclipse.datatools.sqltools.core.profile.ProfileUtil;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class SQLOperationPage extends WizardPage {
	protected SQLWizardModel sqlWizardModel;

	/**
	 * True from the start of a background profile connection until its listener refreshes the
	 * tree; while it is set, edits of the table text do not re-validate the page.
	 */
	private boolean isConnecting = false;

	private Text idText;
	private Combo statementHandlerIDCombo;

	/**
	 * Stays null unless a subclass calls createTableControl, and validatePage only requires a
	 * table when it exists; the viewers and the where text below are likewise only created by
	 * their create methods.
	 */
	protected Text tableText;
	protected TreeViewer databaseTablesTreeViewer;
	
	protected CheckboxTableViewer columnsCheckboxTableViewer;
	protected CheckboxTableComposite checkboxTableComposite;
	protected Text whereText;

	
	/**
	 * 
	 * @param pageName
	 * @param sqlWizardModel
	 */
	protected SQLOperationPage(String pageName, SQLWizardModel sqlWizardModel) {
		super(pageName);
		this.sqlWizardModel = sqlWizardModel;
		// Title and description are built from the type at construction, so the model's type must
		// be set before the page is created; for type sqlSelect the title reads Create sqlSelect
		// Statement.
		String elementType = sqlWizardModel.getType();
		setTitle ("Create "+elementType+" Statement");
		setDescription("Specify attributes and child components for " +
				       elementType+".");
	}
	
	/**
	 * Maps the model's type to its page subclass by exact, case-sensitive string match; any other
	 * type yields null, and a null type throws a NullPointerException at the first equals.
	 */
	public static SQLOperationPage getInstanceFromType(String pageName, SQLWizardModel sqlWizardModel) {
		
		String elementKey = sqlWizardModel.getType();
		if (elementKey.equals("sqlInsert")) {
			return new SQLInsertPage(pageName, sqlWizardModel);
		} else if (elementKey.equals("sqlDelete")) {
			return new SQDeletePage(pageName, sqlWizardModel);
		} else if (elementKey.equals("sqlUpdate")) {
			return new SQLUpdatePage(pageName, sqlWizardModel);
		} else if (elementKey.equals("sqlSelect")) {
			return new SQLSelectPage(pageName, sqlWizardModel);
		} else if (elementKey.equals("sqlStatement")) {
			return new SQLStatementPage(pageName, sqlWizardModel);
		}

		return null;
	}
	

	/**
	 * 
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		// Attribute controls are created before the subclass children, so the id and handler rows
		// sit above the operation-specific groups.
		createAttributeSettingControls(composite);
		createChildrenSettingControls(composite);

		setControl(composite);

	}

	/**
	 * 
	 * @see org.eclipse.jface.wizard.IWizardPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The database is resolved again on every show, so changes to the model's database, URL or
		// connection ID since the last show are picked up.
		if (visible) {
			updateWhenVisible();
		}
	}
	
	/**
	 * Create attribute setting UI
	 * 
	 * @param parent
	 */
	private void createAttributeSettingControls(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Attribute Settings:");
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Three columns: the id row is a label and a field spanning two columns; the handler row
		// is a label, a combo and a New button.
		group.setLayout(new GridLayout(3, false));

		createIDAttrControl(group);
		
		createStatementHandlerIDControl(group);
	}

	
	/**
	 * Create children controls in subclass dependent on concrete database operation
	 * 
	 * @param parent
	 */
	protected abstract void createChildrenSettingControls(Composite parent);
	
	
	/**
	 * Create Table Control
	 * 
	 * @param parent
	 */
	protected void createTableControl(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText("Table");
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		tableText = new Text(group, SWT.BORDER);
		tableText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tableText.addModifyListener(new ModifyListener(){

			/**
			 * 
			 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
			 */
			public void modifyText(ModifyEvent e) {
				// Add and remove buttons of the columns table show only while the table name is
				// non-blank and typed by hand; a read-only field means the name came from the
				// tree, whose columns come from the schema.
				if (checkboxTableComposite != null) {
					// the add and remove buttons are disabled in database mode.
					if (tableText.getText().trim().length() > 0 && tableText.getEditable()) {
						checkboxTableComposite.setShowAddRemoveButton(true);
					} else {
						checkboxTableComposite.setShowAddRemoveButton(false);
					}
					checkboxTableComposite.updatePropertyButtons();
				}
				// During a pending connection, clearing the text does not put a missing-table
				// error in place of the connecting warning.
				if (!isConnecting) {
					validatePage();
				}
			}});

		// create tables tree viewer as next control		
		databaseTablesTreeViewer = new TreeViewer(group, SWT.BORDER);

		GridData gd = new GridData(GridData.FILL_BOTH);
		// Keeps the tree at least 60 pixels high when the dialog is small.
		gd.minimumHeight = 60;

		final Tree tree = databaseTablesTreeViewer.getTree();
		tree.setLayoutData(gd);

		databaseTablesTreeViewer.setContentProvider(new DatabaseTreeContentProvider());

		databaseTablesTreeViewer.setLabelProvider(new LabelProvider() {

			public Image getImage(Object element) {
				// Icons come from the Data Tools label service for whatever schema object the node
				// holds.
				return IDataToolsUIServiceManager.INSTANCE.getLabelService(element).getIcon();
			}

			public String getText(Object element) {
				// Only SQL schema objects get a label; any other element shows no text.
				if (element == null) {
					return null;
				} else if (element instanceof SQLObject) {
					return ((SQLObject) element).getName();
				}
				return null;
			}
		});

		// The model's database may be null here; the tree then stays empty and the field stays
		// editable until updateWhenVisible resolves a database.
		databaseTablesTreeViewer.setInput(sqlWizardModel.getDataBase());
		
		// the table is picked from the tree when the database shows tables
		if (sqlWizardModel.getDataBase() != null && tree.getItemCount() > 0) {
			tableText.setEditable(false);
		}

		databaseTablesTreeViewer.addSelectionChangedListener(new ISelectionChangedListener(){

			/**
			 * 
			 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
			 */
			public void selectionChanged(SelectionChangedEvent arg0) {
				// A selected table fills the field with schema.table and lists its columns, while
				// a schema or catalog node clears both; an empty selection leaves them untouched
				// but still re-validates.
				IStructuredSelection selection = (IStructuredSelection)databaseTablesTreeViewer.getSelection();
				if (selection != null && selection.size() > 0) {
					Object selectedElement = selection.getFirstElement();
					
					if (selectedElement instanceof Table) {
						updateColumnsFromInput((Table)selectedElement);
					} else {
						updateColumnsFromInput(null);
					}
				}
				
				validatePage();
			}});
		
		
	}

	
	/**
	 * Create Columns Control
	 * 
	 * @param parent
	 */
	protected void createColumnsControl(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Columns");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Insert and update pages get a Value column next to Name; every other type lists names
		// only.
		String elementKey = sqlWizardModel.getType();
		if (!elementKey.equals("sqlInsert") && !elementKey.equals("sqlUpdate")) {
			checkboxTableComposite = new CheckboxTableComposite(group, SWT.NONE, new String[]{"Name"});
		} else {
			checkboxTableComposite = new CheckboxTableComposite(group, SWT.NONE, new String[]{"Name", "Value"});
		}
		
		columnsCheckboxTableViewer = checkboxTableComposite.getCheckboxTableViewer();
		
		// Layout the viewer
		GridData gridData = new GridData();
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		// Keeps the columns table at least 80 pixels high.
		gridData.minimumHeight = 80;
		checkboxTableComposite.setLayoutData(gridData);

		// The input is a plain list of column names, set in updateColumnsFromInput.
		columnsCheckboxTableViewer.setContentProvider(new ArrayContentProvider());
		group.setLayoutData(new GridData(GridData.FILL_BOTH));
	}


	/**
	 * Create Where Control
	 * 
	 * @param parent
	 */
	protected void createWhereControl(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Where");
		group.setLayout(new GridLayout(2, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Multi-line, wrapping, scrollable text for the condition, spanning both columns of its
		// group and at least 40 pixels high.
		whereText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_FILL);
		gridData.verticalAlignment = GridData.FILL;
		gridData.horizontalSpan = 2;
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		gridData.grabExcessHorizontalSpace = true;
		gridData.minimumHeight = 40;
		whereText.setLayoutData(gridData);

	}

	
	/**
	 * Create ID Attribute ControlS
	 * 
	 * @param parent
	 */
	private void createIDAttrControl(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Id*:");
		
		idText = new Text(parent, SWT.BORDER);

		// The field is pre-filled with an id derived from the project, the active designer and the
		// statement type; every later edit re-runs validatePage.
		final String sqlID = DatabaseUtils.getSQLIDFromType(sqlWizardModel.getProject(), DesignerIDEHelper.getActiveDesigner(), sqlWizardModel.getType());
		idText.setText(sqlID);
		idText.addModifyListener(new ModifyListener(){

			public void modifyText(ModifyEvent e) {
				validatePage();
			}});
		// The text spans the remaining two of the group's three columns.
		idText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false,
				2, 1));

	}

	
	private void createStatementHandlerIDControl(Composite parent) {
		// Statement Handler ID
		Label label = new Label(parent, SWT.NONE);
		label.setText("StatementHandlerId");

		// Read-only, so the handler id is either one defined in the project or blank; a blank one
		// omits the attribute in createStatementElement.
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Button button = new Button(parent, SWT.PUSH);
		button.setText("New...");
		
		statementHandlerIDCombo = combo;
		statementHandlerIDCombo.removeAll();
		final IProject project = sqlWizardModel.getProject();
		// Items are the ids of the project's statementHandlerDefinition entries.
		statementHandlerIDCombo.setItems(DatabaseUtils.getDataServiceIDsFromTag(project, "statementHandlerDefinition"));
		button.addSelectionListener(
				new SelectionAdapter(){
					public void widgetSelected(SelectionEvent e) {
						// After a handler is created, the list is reloaded from the project and
						// the new id is selected; if the id is not in the reloaded list, indexOf
						// returns -1, which select ignores.
						NewStatementHandlerWizard wizard = new NewStatementHandlerWizard(project);
						WizardDialog dialog = new WizardDialog(Display.getCurrent().getActiveShell(), wizard);
						if (dialog.open() == WizardDialog.OK) {
							String id = wizard.getStatementHandlerID();
							statementHandlerIDCombo.removeAll();
							statementHandlerIDCombo.setItems(DatabaseUtils.getDataServiceIDsFromTag(project, "statementHandlerDefinition"));
							statementHandlerIDCombo.select(statementHandlerIDCombo.indexOf(id));
						}
						// Validation runs whether the dialog was finished or cancelled.
						validatePage();
					}});
	}
	
	/**
	 * whenever the UI is visible, need update table control content
	 *
	 */
	private void updateWhenVisible() {
		// Pages without a table control have nothing to refresh.
		if (databaseTablesTreeViewer == null) {
			return;
		}
		Database dataBase = sqlWizardModel.getDataBase();
		if (dataBase == null) {
			String dataBaseUrl = sqlWizardModel.getDataBaseUrl();
			// A blank model URL falls back to the URL the project stores for the model's
			// connection ID.
			if (dataBaseUrl == null || dataBaseUrl.trim().length() == 0) {
				// Get database URL
				dataBaseUrl = DatabaseUtils.getDatabaseURL(sqlWizardModel.getProject(),
						sqlWizardModel.getConnectionID());
			}
			
			dataBase = getDatabaseFrom(dataBaseUrl);
		}
		
		// A resolved database puts the page in tree mode with a read-only table field; otherwise
		// the field is cleared and made editable, and the tree is emptied and disabled. While a
		// background connection is pending, the page sits in manual mode until the connection
		// listener switches it.
		if (dataBase != null) {
			tableText.setEditable(false);
			databaseTablesTreeViewer.getTree().setEnabled(true);
			databaseTablesTreeViewer.setInput(dataBase);
		} else {
			tableText.setText("");
			tableText.setEditable(true);
			databaseTablesTreeViewer.getTree().setEnabled(false);
			databaseTablesTreeViewer.getTree().removeAll();
		}
		// Clearing the columns and the table field means a table must be picked again after each
		// show.
		updateColumnsFromInput(null);
	}
	
	
	/**
	 * Get database object from specified database URL; a profile that still
	 * lacks credentials is connected asynchronously instead
	 */
	private Database getDatabaseFrom(String dataBaseUrl) {
		// A profile matches when its URL contains the given URL anywhere, so a profile URL with
		// extra options appended still matches; a null URL matches nothing.
		IConnectionProfile[] connectionProfiles = ProfileManager.getInstance().getProfiles();
		for (IConnectionProfile connectionProfile : connectionProfiles) {
			Properties prop = connectionProfile.getBaseProperties();
			String urlStr = prop.getProperty("org.eclipse.datatools.connectivity.db.URL");
			if (dataBaseUrl == null || urlStr == null || urlStr.indexOf(dataBaseUrl) == -1) {
				continue;
			}
			
			String profileName = connectionProfile.getName();
			Properties properties = connectionProfile.getBaseProperties();
			String databaseName = (String)properties.get("org.eclipse.datatools.connectivity.db.databaseName");
			// A profile with missing properties gets credentials before connecting. They come from
			// the previous page's connection settings when the model's connection ID is valid in
			// the project; otherwise they come from the project's stored properties for that ID,
			// defaulting to empty strings.
			if (!connectionProfile.arePropertiesComplete()) {
				
				String connectionID = sqlWizardModel.getConnectionID();
				if (DatabaseUtils.isValidConnectionID(connectionID, sqlWizardModel.getProject())) {
					// Requires this page to have a previous page whose wizard holds a page named
					// connectionConfigurationPage of this type; otherwise the lookup or the cast
					// throws.
					NewConnectionConfigurationPage previousPage = (NewConnectionConfigurationPage) 
						getPreviousPage().getWizard().getPage("connectionConfigurationPage");
					
					Properties connectionProperties = previousPage.getConnectionProperties();
					
					String value = (String)connectionProperties.get("user");
					// A blank user or password leaves the profile's existing value in place.
					if (value != null && value.trim().length() > 0) {
						properties.setProperty("org.eclipse.datatools.connectivity.db.username", value);
					}
					value = (String)connectionProperties.get("password");
					if (value != null && value.trim().length() > 0) {
						properties.setProperty("org.eclipse.datatools.connectivity.db.password", value);
					}
				} else {
					
					Properties databaseProperties = DatabaseUtils.getDatabaseProperties(sqlWizardModel.getProject(), 
							sqlWizardModel.getConnectionID());
					properties.setProperty("org.eclipse.datatools.connectivity.db.username", databaseProperties.getProperty("user", ""));
					properties.setProperty("org.eclipse.datatools.connectivity.db.password", databaseProperties.getProperty("password", ""));

				}
				connectionProfile.setBaseProperties(properties);
				// The connection completes in the background, so no database comes back here; the
				// loop goes on to later profiles, and the method may return null while the
				// listener fills the tree later.
				connectionProfile.connect(new ConnectDatabaseJob(profileName, databaseName));
				setMessage("Connecting to database, please wait a moment.", IMessageProvider.WARNING);
				isConnecting = true;
			} else {
				// A complete profile is looked up by profile name and database name; the first
				// matching profile that yields a database is returned.
				Database database = ProfileUtil.getDatabase(new DatabaseIdentifier(profileName, databaseName));
				if (database != null) {
					return database;
				}
			}
		}
		
		// Returns null when no profile matches or when every match is still connecting.
		return null;
	}


	public String getRequestIDofSubElementCreated() {
		// Returns the raw text of the id field, without trimming.
		return idText.getText();
	}
	
	

	/**
	 * With a null document a new empty one is created, so the element belongs to that document and
	 * must be imported before it is appended elsewhere, as DOM requires. The element's local name
	 * is the model type, for example sqlInsert, in the statement namespace. Attributes id and
	 * connectionId are always set, statementHandlerId only when non-blank, and then the subclass
	 * appends its children.
	 */
	public final Element createStatementElement(Document document) {
		if (document == null) {
			document = XmlParser.createEmptyDocument();
		}
		Element statementElement = document.createElementNS("http://obnonor.com/service/data/sql", 
															sqlWizardModel.getType());
		statementElement.setAttribute("id", idText.getText());


		statementElement.setAttribute("connectionId", sqlWizardModel.getConnectionID());
		
		if (statementHandlerIDCombo.getText().trim().length() > 0) {
			statementElement.setAttribute("statementHandlerId", statementHandlerIDCombo.getText());
		}
		
		
		handleChildrenElement(statementElement);
		
		return statementElement;
	}

	
	/**
	 * Add the operation specific children to the statement element
	 * 
	 * @param statementElement
	 */
	protected abstract void handleChildrenElement(Element statementElement);
	
	/**
	 * Checks run in order and stop at the first failure: a blank id, an id with white space, an id
	 * already defined for the active designer, and then a blank table when a table field exists.
	 * On success the page is marked complete and the error is cleared; the returned flag matches
	 * the completion state.
	 */
	private boolean validatePage() {
		if (idText.getText().trim().length() == 0) {
			setErrorMessage("Please specify valid id.");
			setPageComplete(false);
			return false;
		} else if (!IDGenerator.isValidStringValue(idText.getText())) {
			setErrorMessage("ID '"+idText.getText()+"' "+ " is not a valid string, contains invalid white space.");
			setPageComplete(false);
			return false;
		} else if (!DatabaseUtils.isValidSQLID(idText.getText().trim(), DesignerIDEHelper.getActiveDesigner())) {
			setErrorMessage("ID '"+idText.getText().trim() +"' "+ "is already defined, please specify different ID.");
			setPageComplete(false);
			return false;
		}
		
		if (tableText != null && tableText.getText().trim().length() == 0) {
			setErrorMessage("Please specify valid database table.");
			setPageComplete(false);
			return false;
		}
		
		
		setPageComplete(true);
		setErrorMessage(null);
		return true;
	}

	
	/**
	 * Update the columns control from the input
	 */
	private void updateColumnsFromInput(Table selectedElement) {
		// For a table, the field shows the schema and table names joined by a dot, so schema SALES
		// and table ORDERS give SALES.ORDERS; null clears the field. Either way the field's modify
		// listener runs.
		if (selectedElement == null) {
			tableText.setText("");
		} else {
			Table table = selectedElement;
			tableText.setText(table.getSchema().getName() + "." + table.getName());
		}
		
		// Skips pages that have no columns table or whose table is already disposed.
		if (columnsCheckboxTableViewer != null && !columnsCheckboxTableViewer.getTable().isDisposed()) {
			columnsCheckboxTableViewer.getTable().removeAll();
			if (selectedElement != null) {
				Table table = selectedElement;
				List columns = new ArrayList();
				for (Iterator iter = table.getColumns().iterator(); iter.hasNext();) {
					Column column = (Column) iter.next();
					columns.add(column.getName());
				}
				columnsCheckboxTableViewer.setInput(columns);
				// Every column of a newly picked table starts checked, and add and remove are
				// hidden because the columns come from the schema.
				columnsCheckboxTableViewer.setAllChecked(true);
				checkboxTableComposite.setShowAddRemoveButton(false);
				checkboxTableComposite.updatePropertyButtons();
				
			} else {
				columnsCheckboxTableViewer.setInput(null);
			}
		}
	}
	
	
	/**
	 * Waits for the profile connection and then fills the tables tree
	 * with the connected database
	 */
	private class ConnectDatabaseJob implements IJobChangeListener {

		private String profileName;
		private String databaseName;
		
		public ConnectDatabaseJob(String profileName, String databaseName) {
			this.profileName = profileName;
			this.databaseName = databaseName;
		}
		
		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#aboutToRun(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void aboutToRun(IJobChangeEvent event) {
			// do nothing now
		}

		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#awake(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void awake(IJobChangeEvent event) {
			// do nothing now
		}

		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#done(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void done(IJobChangeEvent event) {
			// Called on the job's thread once the connection attempt ends; without a database the
			// page is left as it is, including the connecting warning and the isConnecting flag.
			final Database db = ProfileUtil.getDatabase(new DatabaseIdentifier(profileName, databaseName));
			if (db == null) {
				return;
			}
			// Widget changes are posted to the UI thread, since SWT widgets may only be touched
			// there.
			Display.getDefault().asyncExec(new Runnable(){
				public void run() {
					// the wizard may have been closed meanwhile
					if (tableText.isDisposed()) {
						return;
					}
					// Clearing the flag before updateColumnsFromInput lets any table text change
					// it causes re-validate the page.
					isConnecting = false;
					setMessage(null, IMessageProvider.WARNING);
					
					tableText.setEditable(false);
					databaseTablesTreeViewer.getTree().setEnabled(true);
					databaseTablesTreeViewer.setInput(db);
					updateColumnsFromInput(null);

				}});
				
		}

		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#running(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void running(IJobChangeEvent event) {
			// do nothing now
		}

		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#scheduled(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void scheduled(IJobChangeEvent event) {
			// do nothing now
		}

		/**
		 * 
		 * @see org.eclipse.core.runtime.jobs.IJobChangeListener#sleeping(org.eclipse.core.runtime.jobs.IJobChangeEvent)
		 */
		public void sleeping(IJobChangeEvent event) {
			// do nothing now
		}
		
	}
	

	/**
	 * Makes schemas the tree's top level: a database's own schemas when it has no catalogs,
	 * otherwise the schemas of all catalogs merged in catalog order. Schemas expand to their
	 * tables, and tables are leaves.
	 */
	private class DatabaseTreeContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object element) {
			if (element == null) {
				return new Object[0];
				
			} else if (element instanceof Database) {
				Database database = (Database) element;
				EList childList = database.getCatalogs();
				if (childList.size() == 0) {
					return database.getSchemas().toArray();
				} else {
					List result = new ArrayList();
					
					for (Iterator iter = childList.iterator(); iter.hasNext();) {
						Catalog catalog = (Catalog) iter.next();
						result.addAll(catalog.getSchemas());
					}
					return result.toArray();
				}
			} else if (element instanceof Catalog) {
				Catalog catalog = (Catalog) element;
				return catalog.getSchemas().toArray();
			} else if (element instanceof Schema) {
				Schema schema = (Schema) element;
				return schema.getTables().toArray();
			} else {
				return new Object[0];
			}
		}

		public Object getParent(Object element) {
			if (element == null) {
				return null;
			} else if (element instanceof Database) {
				return null;
			} else if (element instanceof Schema) {
				// A table's parent is its schema and a schema's parent is the database it reports;
				// any other object has no parent.
				return ((Schema) element).getDatabase();
			} else if (element instanceof Table) {
				return ((Table) element).getSchema();
			} else {
				return null;
			}
		}

		public boolean hasChildren(Object element) {
			// Builds the full child array just to test whether it is empty, so a schema with no
			// tables shows no expand arrow.
			if (getChildren(element).length > 0) {
				return true;
			}
			return false;
		}

		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

		}
	}
	
}
