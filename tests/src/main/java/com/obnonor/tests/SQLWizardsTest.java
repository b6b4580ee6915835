/*
 * Runs the editor's SQL menu wizards against a live database at URL. setUp gives every test a
 * fresh project and an open UI file. A test may seed the project's SQL XML with
 * sqlXml(connections, statements), or create a DTP profile with profile. runSqlMenu then sets a
 * timer through onWizard before it runs the action, so the modal dialog is driven from inside its
 * own event loop. A driver exception is kept in failure, the dialog is closed, and the exception
 * is rethrown once the action returns. Results are read by parsing the SQL XML and flattening one
 * element with describe. tearDown deletes the profiles and driver instances the tests made.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.ProfileManager;
import org.eclipse.datatools.connectivity.drivers.DriverManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.obnonor.data.request.newImpl.wizards.sql.SQLOperationPage;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.designer.editors.ObnonorXmlEditor;

/**
 * The editor's SQL menu on the local PostgreSQL (-Dobnonor.test.db.url): the database connection page
 * with a new DTP profile, the New SQL Statement wizard on the live tables or a table typed in, and
 * the id rules of its pages. What Finish writes is read back from the project's SQL XML.
 */
public class SQLWizardsTest {

	/**
	 * The last path segment of this URL also serves as the DTP database name in profile and in the
	 * profile wizard.
	 */
	private static final String URL = System.getProperty("obnonor.test.db.url", "jdbc:postgresql://127.0.0.1:5432/obnonor_test");
	private static final String SQL_NS = "http://obnonor.com/service/data/sql";
	/**
	 * A connection with id shop on URL. Tests seed it to stand for an existing connection; its
	 * user and password match the ones profile uses.
	 */
	private static final String CONNECTION = "<connectionDefinition id=\"shop\" url=\"" + URL + "\" driver=\"org.postgresql.Driver\"><properties>"
			+ "<property name=\"user\">obnonor</property><property name=\"password\">obnonor</property></properties></connectionDefinition>";

	private IProject project;
	private ObnonorXmlEditor editor;
	/**
	 * Set by onWizard's timer when a driver throws, because the driver runs from a timer inside
	 * the dialog's event loop and not in the test method. runSqlMenu clears it before each run and
	 * rethrows it afterwards.
	 */
	private Throwable failure;

	@Before
	public void setUp() throws Exception {
		project = TestUtil.project("sqlwizards");
		editor = TestUtil.open(TestUtil.uiFile(project, "WebContent/ui.xml", "", ""));
	}

	@After
	public void tearDown() throws Exception {
		// Only profiles whose names start with w9 are removed, each together with the driver
		// instance named DriverDefn. plus the profile name.
		for (IConnectionProfile profile : ProfileManager.getInstance().getProfiles())
			if (profile.getName().startsWith("w9")) {
				ProfileManager.getInstance().deleteProfile(profile);
				DriverManager.getInstance().removeDriverInstance("DriverDefn." + profile.getName());
			}
		TestUtil.cleanUp();
	}

	@Test
	public void connectionPageMakesProfileThenWritesDefinitionAndCopiesDriverJar() throws Exception {
		// a connection that can't be written keeps the wizard open
		sqlXml("", "");
		IFile xml = FileUtil.getObnonorSqlXml(project);
		// The read-only flag is set through the workspace resource attributes and is cleared again
		// before the second run.
		ResourceAttributes attributes = xml.getResourceAttributes();
		attributes.setReadOnly(true);
		xml.setResourceAttributes(attributes);
		runSqlMenu("newConnection", "ConnectionWizard", dialog -> {
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			texts.get(0).setText("w9ro");
			texts.get(1).setText(URL);
			texts.get(2).setText("org.postgresql.Driver");
			press(dialog, "Finish");
			assertEquals("The connection could not be written to the SQL XML file.", dialog.getCurrentPage().getErrorMessage());
			press(dialog, "Cancel");
		});
		attributes.setReadOnly(false);
		xml.setResourceAttributes(attributes);
		// w9bare is made with no properties at all, so choosing it later shows an empty URL.
		ProfileManager.getInstance().createProfile("w9bare", "", "org.eclipse.datatools.connectivity.db.generic.connectionProfile", new Properties());
		runSqlMenu("newConnection", "ConnectionWizard", dialog -> {
			// The timer is set before New... is pressed, so it finds the profile wizard once that
			// opens over this dialog. The values fill its first six Text controls in order.
			onWizard("NewConnectionProfileWizard", profileDialog -> {
				String[] values = { "w9pg", URL, "org.postgresql.Driver", "obnonor", "obnonor", URL.substring(URL.lastIndexOf('/') + 1) };
				List<Text> texts = TestUtil.controls(profileDialog.getShell(), Text.class);
				for (int i = 0; i < values.length; i++)
					texts.get(i).setText(values[i]);
				press(profileDialog, "Finish");
			});
			TestUtil.press((Composite) page(dialog), "New...");
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			// The page proposes w9pg1 as the connection id, taken from the new profile, and fills
			// in the profile's URL.
			assertEquals("w9pg1", texts.get(0).getText());
			assertEquals(URL, texts.get(1).getText());
			// a profile without URL and driver leaves them to be filled in
			Combo profiles = TestUtil.controls(page(dialog), Combo.class).get(0);
			select(profiles, "w9bare");
			assertEquals("", texts.get(1).getText());
			assertEquals("Please specify valid database url.", dialog.getCurrentPage().getErrorMessage());
			select(profiles, "w9pg");
			// A blank id disables Next; w9pg1 is restored before going on.
			texts.get(0).setText(" ");
			assertFalse("Next without an id", button(dialog, "Next").isEnabled());
			texts.get(0).setText("w9pg1");
			// the statement pages list the chosen profile's tables
			press(dialog, "Next");
			press(dialog, "Next");
			selectTable(TestUtil.controls(page(dialog), Tree.class).get(0), "public", "customer");
			// Columns of a picked table come up checked, so no (unchecked) marks appear.
			assertEquals("id name city", items(TestUtil.controls(page(dialog), Table.class).get(0)));
			// Two Backs return to the connection page; Finish is pressed from there.
			press(dialog, "Back");
			press(dialog, "Back");
			press(dialog, "Finish");
		});
		// The profile made in the DTP wizard stays registered. The SQL XML holds a definition
		// under the page's id w9pg1, with user and password as property elements.
		assertNotNull(ProfileManager.getInstance().getProfileByName("w9pg"));
		assertEquals("connectionDefinition driver=org.postgresql.Driver url=" + URL + " | property[user]=obnonor; property[password]=obnonor",
				describe(sqlXml(), "w9pg1"));
		// The jar is checked on disk, so the workspace is refreshed before the lib folder is
		// listed; any member whose name contains postgresql and ends in .jar counts.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		boolean copied = false;
		for (IResource jar : project.getFolder("WebContent/WEB-INF/lib").members())
			copied |= jar.getName().contains("postgresql") && jar.getName().endsWith(".jar");
		assertTrue("driver jar in WEB-INF/lib", copied);
	}

	/** A new connection from a profile; a select on a live table, one column unchecked. */
	@Test
	public void selectOnLiveTableWithNewConnectionFromProfile() throws Exception {
		profile("w9shop");
		runSqlMenu("newSQLStatement", "NewSQLStatementWizard", dialog -> {
			// The profile combo is the second Combo on the first page; select plus Selection makes
			// the page take the connection from w9shop.
			Combo profiles = TestUtil.controls(page(dialog), Combo.class).get(1);
			profiles.select(profiles.indexOf("w9shop"));
			profiles.notifyListeners(SWT.Selection, new Event());
			press(dialog, "Next");
			selectTable(TestUtil.controls(page(dialog), Tree.class).get(0), "public", "customer");
			Table columns = TestUtil.controls(page(dialog), Table.class).get(0);
			assertEquals("id name city", items(columns));
			// Unchecking city leaves id and name as column elements. The last Text on the page
			// holds the where clause.
			check(columns, "city", false);
			last(TestUtil.controls(page(dialog), Text.class)).setText("id = {0}");
			press(dialog, "Finish");
		});
		Document sql = sqlXml();
		assertEquals("connectionDefinition driver=org.postgresql.Driver url=" + URL + " | property[user]=obnonor; property[password]=obnonor",
				describe(sql, "w9shop1"));
		// The ids are generated: w9shop1 for the connection and sqlSelect1 for the first select.
		// Each kept column is written as an empty column element.
		assertEquals("sqlSelect connectionId=w9shop1 | table=public.customer; column[id]=; column[name]=; where=id = {0}", describe(sql, "sqlSelect1"));
	}

	/** A connection of the SQL XML (nothing new written); an update on a live table: a value typed, blank ones become parameters. */
	@Test
	public void updateOnLiveTableWithExistingConnection() throws Exception {
		profile("w9shop");
		sqlXml(CONNECTION, "");
		runSqlMenu("newSQLStatement", "NewSQLStatementWizard", dialog -> {
			List<Combo> combos = TestUtil.controls(page(dialog), Combo.class);
			// Typing shop, an id already in the SQL XML, fills the URL from that definition and
			// disables the field.
			combos.get(0).setText("shop");
			Text url = TestUtil.controls(page(dialog), Text.class).get(0);
			assertEquals(URL, url.getText());
			assertFalse(url.getEnabled());
			select(combos.get(2), "sqlUpdate");
			press(dialog, "Next");
			selectTable(TestUtil.controls(page(dialog), Tree.class).get(0), "public", "orders");
			Table columns = TestUtil.controls(page(dialog), Table.class).get(0);
			// customer_id is unchecked. amount gets 10 through the viewer's cell editor in column
			// 1, committed with DefaultSelection. id stays blank and becomes parameter {0}, so the
			// where clause uses {1}.
			check(columns, "customer_id", false);
			CheckboxTableViewer viewer = field(dialog.getCurrentPage(), "columnsCheckboxTableViewer");
			viewer.editElement("amount", 1);
			// Only the visible Text inside the table is the open cell editor.
			for (Text editor : TestUtil.controls(columns, Text.class))
				if (editor.isVisible()) {
					editor.setText("10");
					editor.notifyListeners(SWT.DefaultSelection, new Event());
				}
			last(TestUtil.controls(page(dialog), Text.class)).setText("id = {1}");
			press(dialog, "Finish");
		});
		Document sql = sqlXml();
		// Using an existing connection must not add a second definition.
		assertEquals(1, sql.getElementsByTagNameNS(SQL_NS, "connectionDefinition").getLength());
		assertEquals("sqlUpdate connectionId=shop | table=public.orders; column[id]={0}; column[amount]=10; where=id = {1}", describe(sql, "sqlUpdate1"));
	}

	/** Without a profile for the URL the table is typed in (delete); the free statement keeps its SQL. */
	@Test
	public void deleteOnTypedTableAndFreeStatement() throws Exception {
		runSqlMenu("newSQLStatement", "NewSQLStatementWizard", dialog -> {
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			TestUtil.controls(page(dialog), Combo.class).get(0).setText("legacy");
			texts.get(0).setText("jdbc:postgresql://127.0.0.1:5432/legacy");
			texts.get(1).setText("org.postgresql.Driver");
			select(TestUtil.controls(page(dialog), Combo.class).get(2), "sqlDelete");
			press(dialog, "Next");
			// The tables tree is disabled and the table Text is editable, so public.orders is
			// typed in.
			assertFalse(TestUtil.controls(page(dialog), Tree.class).get(0).getEnabled());
			texts = TestUtil.controls(page(dialog), Text.class);
			assertTrue(texts.get(1).getEditable());
			texts.get(1).setText("public.orders");
			texts.get(2).setText("id = {0}");
			press(dialog, "Finish");
		});
		runSqlMenu("newSQLStatement", "NewSQLStatementWizard", dialog -> {
			// The second run reuses legacy, now in the SQL XML, so only the id is typed before
			// choosing sqlStatement.
			TestUtil.controls(page(dialog), Combo.class).get(0).setText("legacy");
			select(TestUtil.controls(page(dialog), Combo.class).get(2), "sqlStatement");
			press(dialog, "Next");
			TestUtil.controls(page(dialog), Text.class).get(1).setText("select count(*) from orders");
			press(dialog, "Finish");
		});
		Document sql = sqlXml();
		// A connection made only from the page has an empty properties element, shown as
		// properties=.
		assertEquals("connectionDefinition driver=org.postgresql.Driver url=jdbc:postgresql://127.0.0.1:5432/legacy | properties=", describe(sql, "legacy"));
		assertEquals("sqlDelete connectionId=legacy | table=public.orders; where=id = {0}", describe(sql, "sqlDelete1"));
		assertEquals("sqlStatement connectionId=legacy | sql=select count(*) from orders", describe(sql, "sqlStatement1"));
	}

	/** Connection id: no white space; statement id: given, no white space, not used in the SQL XML or the open file; a table. */
	@Test
	public void idRules() throws Exception {
		// The seeded sqlSelect1 makes the page propose sqlSelect2.
		sqlXml(CONNECTION, "<sqlSelect id=\"sqlSelect1\" connectionId=\"shop\"><table>public.customer</table></sqlSelect>");
		runSqlMenu("newSQLStatement", "NewSQLStatementWizard", dialog -> {
			Combo id = TestUtil.controls(page(dialog), Combo.class).get(0);
			id.setText("a b");
			assertEquals("Please specify a valid connection ID.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(button(dialog, "Next").isEnabled());
			id.setText("shop");
			press(dialog, "Next");
			SQLOperationPage page = (SQLOperationPage) dialog.getCurrentPage();
			Text statementId = TestUtil.controls(page(dialog), Text.class).get(0);
			assertEquals("sqlSelect2", statementId.getText());
			// Each pair is an id and the message it must give. pick passes the id checks, so the
			// missing table is reported; the message for 'x y' has two spaces after the quote.
			String[][] rules = { { "", "Please specify valid id." },
					{ "x y", "ID 'x y'  is not a valid string, contains invalid white space." },
					{ "sqlSelect1", "ID 'sqlSelect1' is already defined, please specify different ID." },
					{ "main", "ID 'main' is already defined, please specify different ID." },
					{ "pick", "Please specify valid database table." } };
			for (String[] rule : rules) {
				statementId.setText(rule[0]);
				assertEquals(rule[1], page.getErrorMessage());
				assertFalse(button(dialog, "Finish").isEnabled());
			}
			// With pick still as the id, typing a table enables Finish.
			TestUtil.controls(page(dialog), Text.class).get(1).setText("public.orders");
			assertTrue(button(dialog, "Finish").isEnabled());
			press(dialog, "Cancel");
		});
	}

	/**
	 * Creates a generic DTP profile with the same URL, driver, user and password as CONNECTION;
	 * for the default URL the database name is obnonor_test.
	 */
	private static void profile(String name) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("org.eclipse.datatools.connectivity.db.URL", URL);
		properties.setProperty("org.eclipse.datatools.connectivity.db.driverClass", "org.postgresql.Driver");
		properties.setProperty("org.eclipse.datatools.connectivity.db.username", "obnonor");
		properties.setProperty("org.eclipse.datatools.connectivity.db.password", "obnonor");
		properties.setProperty("org.eclipse.datatools.connectivity.db.databaseName", URL.substring(URL.lastIndexOf('/') + 1));
		ProfileManager.getInstance().createProfile(name, "", "org.eclipse.datatools.connectivity.db.generic.connectionProfile", properties);
	}

	private void sqlXml(String connections, String statements) throws Exception {
		// Wraps the fragments in the configuration root with the SQL namespace as default, so
		// seeded elements need no prefix.
		TestUtil.file(project, FileUtil.getObnonorSqlXml(project).getProjectRelativePath().toString(), "<sqlServiceConfiguration xmlns=\"" + SQL_NS
				+ "\"><connectionDefinitions>" + connections + "</connectionDefinitions><statementDefinitions>" + statements + "</statementDefinitions></sqlServiceConfiguration>");
	}

	private Document sqlXml() throws Exception {
		IFile file = FileUtil.getObnonorSqlXml(project);
		// The refresh makes getContents read the file as it is on disk now. Namespace awareness is
		// needed for describe's NS lookups.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file.getContents());
	}

	/** The element with the id: "tag attr=value ... | leaf[name]=text; ..." (id left out, attributes sorted). */
	private static String describe(Document document, String id) {
		// Searches every element in the SQL namespace for the id and returns null if none has it.
		NodeList all = document.getElementsByTagNameNS(SQL_NS, "*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (!id.equals(element.getAttribute("id")))
				continue;
			TreeMap<String, String> attributes = new TreeMap<String, String>();
			for (int a = 0; a < element.getAttributes().getLength(); a++) {
				Node attribute = element.getAttributes().item(a);
				// id and namespace declarations are skipped. The TreeMap sorts the rest by name,
				// so the text does not depend on attribute order.
				if (!attribute.getNodeName().equals("id") && !attribute.getNodeName().startsWith("xmlns"))
					attributes.put(attribute.getNodeName(), attribute.getNodeValue());
			}
			StringBuilder text = new StringBuilder(element.getLocalName());
			attributes.forEach((name, value) -> text.append(' ').append(name).append('=').append(value));
			text.append(" | ");
			// Lists only leaf descendants. properties is skipped when it has property children,
			// giving property[user]=obnonor; property[password]=obnonor. An empty properties
			// element is itself a leaf and shows as properties=.
			NodeList children = element.getElementsByTagNameNS(SQL_NS, "*");
			String separator = "";
			for (int c = 0; c < children.getLength(); c++) {
				Element child = (Element) children.item(c);
				if (child.getElementsByTagNameNS(SQL_NS, "*").getLength() > 0)
					continue;
				text.append(separator).append(child.getLocalName());
				if (child.hasAttribute("name"))
					text.append('[').append(child.getAttribute("name")).append(']');
				text.append('=').append(child.getTextContent());
				separator = "; ";
			}
			return text.toString();
		}
		return null;
	}

	/** Runs the entry of the editor's SQL menu; the wizard it opens goes to the driver. */
	private void runSqlMenu(String action, String wizardType, Consumer<WizardDialog> driver) {
		IAction item = TestUtil.action(editor.getEditorSite().getActionBars().getMenuManager(), "com.obnonor.data.request.sql." + action);
		// Actions are found under the sql. id prefix of the editor's menu.
		assertTrue(action + " in the SQL menu", item != null);
		failure = null;
		// The timer is set before run, because opening the wizard dialog blocks until it closes;
		// spin then drains pending events.
		onWizard(wizardType, driver);
		item.run();
		TestUtil.spin();
		if (failure != null)
			throw new AssertionError(failure);
	}

	/** Runs the driver on the open dialog of the wizard class so named (within 10 s); a failure closes it and is kept. */
	private void onWizard(String wizardType, Consumer<WizardDialog> driver) {
		Display display = Display.getCurrent();
		// Polls every 100 ms for up to 100 tries, which is the 10 s limit. It looks for a visible
		// shell whose data is a WizardDialog whose current wizard class has the simple name
		// wizardType. The driver runs once and polling stops. If the driver throws, only the first
		// failure is kept and the dialog is closed, so the blocked run returns.
		display.timerExec(100, new Runnable() {
			int tries;

			public void run() {
				for (Shell shell : display.getShells())
					if (shell.isVisible() && shell.getData() instanceof WizardDialog && ((WizardDialog) shell.getData()).getCurrentPage() != null
							&& wizardType.equals(((WizardDialog) shell.getData()).getCurrentPage().getWizard().getClass().getSimpleName())) {
						WizardDialog dialog = (WizardDialog) shell.getData();
						try {
							driver.accept(dialog);
						} catch (Throwable t) {
							if (failure == null)
								failure = t;
							dialog.close();
						}
						return;
					}
				if (++tries < 100)
					display.timerExec(100, this);
			}
		});
	}

	private static Control page(WizardDialog dialog) {
		return dialog.getCurrentPage().getControl();
	}

	private static <T> T last(List<T> list) {
		// An empty list makes this throw IndexOutOfBoundsException.
		return list.get(list.size() - 1);
	}

	private static Button button(WizardDialog dialog, String label) {
		return TestUtil.button(dialog.getShell(), label);
	}

	private static void press(WizardDialog dialog, String label) {
		Button button = button(dialog, label);
		// Checking the button is enabled before firing it makes a disabled button fail with the
		// page's error message; spin lets the page react.
		assertTrue(label + " enabled: " + dialog.getCurrentPage().getErrorMessage(), button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
		TestUtil.spin();
	}

	private static void select(Combo combo, String item) {
		// Combo.select sends no event, so Selection is sent for the page to react. An item that is
		// missing gives index -1, which select ignores.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new Event());
	}

	/** Expands the schema in the tables tree and selects its table, as clicks do. */
	private static void selectTable(Tree tree, String schema, String table) {
		// Expand is sent first so the schema's table items are filled before they are searched.
		// The selection is then set and announced, because setSelection sends no event. The method
		// fails naming schema.table if either one is not found.
		for (TreeItem schemaItem : tree.getItems())
			if (schemaItem.getText().equals(schema)) {
				Event expand = new Event();
				expand.item = schemaItem;
				tree.notifyListeners(SWT.Expand, expand);
				for (TreeItem item : schemaItem.getItems())
					if (item.getText().equals(table)) {
						tree.setSelection(item);
						Event select = new Event();
						select.item = item;
						tree.notifyListeners(SWT.Selection, select);
						return;
					}
			}
		throw new AssertionError(schema + "." + table + " not in the tables tree");
	}

	/**
	 * Item texts separated by spaces, with (unchecked) after any unchecked item.
	 */
	private static String items(Table table) {
		StringBuilder names = new StringBuilder();
		for (TableItem item : table.getItems())
			names.append(names.length() == 0 ? "" : " ").append(item.getText() + (item.getChecked() ? "" : "(unchecked)"));
		return names.toString();
	}

	private static void check(Table table, String name, boolean checked) {
		// Sets the check box and sends the Selection with detail CHECK that a click on a check-box
		// table gives; every item with the name is changed.
		for (TableItem item : table.getItems())
			if (item.getText().equals(name)) {
				item.setChecked(checked);
				Event event = new Event();
				event.item = item;
				event.detail = SWT.CHECK;
				table.notifyListeners(SWT.Selection, event);
			}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object page, String name) {
		try {
			// Reads a private field declared on SQLOperationPage itself; a missing field becomes
			// an assertion failure.
			java.lang.reflect.Field field = SQLOperationPage.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
