/*
 * Drives two older editor wizards through SWT events, as a user would. Each test uses open to make
 * a project and a UI file with a document data source named ds, then opens the editor and selects
 * an element in the Outline view. It then runs a Service Requests menu action and hands the wizard
 * dialog to a lambda that types, chooses and presses buttons. After Finish, saved stores the
 * editor and reparses the file, so the assertions check the XML the wizard wrote under the
 * selected element. The project, file and editor fields are set by open and used by run and saved,
 * so open must come first in every test.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.outline.StructuralContentOutlineObject;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The older "Create Service Request" wizard and the iterator sub-element page, as the
 * editor's Service Requests menu opens them.
 */
public class OldRequestWizardsTest {

	/**
	 * Namespace that the typed sqlStatement must declare; the first test also checks it on the
	 * saved statement element.
	 */
	private static final String SQL_NS = "http://obnonor.com/service/data/sql";

	/**
	 * Set by open for each test; run needs editor, saved needs editor and file, and one test reads
	 * the SQL XML of project.
	 */
	private IProject project;
	private IFile file;
	private ObnonorXmlEditor editor;

	@After
	public void tearDown() throws Exception {
		// Runs the shared cleanup after every test, so the next test's open starts from its own
		// project.
		TestUtil.cleanUp();
	}

	/**
	 * window is the markup placed in the UI file next to the ds data source; selectedId is the id
	 * of the element that gets selected in the outline.
	 */
	private void open(String window, String selectedId) throws Exception {
		project = TestUtil.project("olderRequests");
		file = TestUtil.uiFile(project, "WebContent/ui.xml", "<data:documentDataSource id=\"ds\" source=\"data.xml\"/>", window);
		editor = TestUtil.open(file);
		Designer designer = TestUtil.designer(editor);
		ContentOutlinePage outline = (ContentOutlinePage) ((ContentOutline) TestUtil.page().showView(IPageLayout.ID_OUTLINE)).getCurrentPage();
		// The outline's tree viewer is not public on ContentOutlinePage, so it is reached by
		// reflection and expanded before the selection is set.
		java.lang.reflect.Method viewer = ContentOutlinePage.class.getDeclaredMethod("getTreeViewer");
		viewer.setAccessible(true);
		((org.eclipse.jface.viewers.TreeViewer) viewer.invoke(outline)).expandAll(); // as the user opens the nodes
		// Selects the element's model in the outline as a click would; the assertion fails early
		// if the selection did not take.
		outline.setSelection(new StructuredSelection(new StructuralContentOutlineObject(designer.getElementModelByFileElement(designer.getElementsByID(selectedId)))));
		assertFalse(outline.getSelection().isEmpty());
	}

	/** Runs the Service Requests menu entry; the driver works the wizard dialog it opens. */
	private void run(String action, Consumer<WizardDialog> driver) {
		// The action id is the fixed prefix plus the given name; a null result means the menu has
		// no such entry.
		IAction item = TestUtil.action(editor.getEditorSite().getActionBars().getMenuManager(), "com.obnonor.data.request." + action);
		assertTrue(action, item != null);
		TestUtil.driveWizard(item::run, driver);
	}

	private static Button button(WizardDialog dialog, String label) {
		return TestUtil.button(dialog.getShell(), label);
	}

	private static void press(WizardDialog dialog, String label) {
		Button button = button(dialog, label);
		// Checking the button is enabled before firing it makes a disabled button fail with the
		// page's error message in the text. spin then lets the page react before the next step.
		assertTrue(label + " enabled: " + dialog.getCurrentPage().getErrorMessage(), button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
		TestUtil.spin();
	}

	private static Control page(WizardDialog dialog) {
		return dialog.getCurrentPage().getControl();
	}

	/** Chooses the radio button or check box as a click does. */
	private static void choose(WizardDialog dialog, String label) {
		// Button.setSelection neither clears sibling radios nor sends events, so every radio on
		// the page is cleared first and the chosen button is then notified. A check box is just
		// set and notified.
		for (Button button : TestUtil.controls(page(dialog), Button.class))
			if ((button.getStyle() & SWT.RADIO) != 0)
				button.setSelection(false);
		Button chosen = button(dialog, label);
		chosen.setSelection(true);
		chosen.notifyListeners(SWT.Selection, new Event());
	}

	/** The type page: picks the embedded request and goes on to its init page. */
	private static void embeddedType(WizardDialog dialog) {
		// The first table on the type page lists the request types. Row 1 must be
		// embeddedServiceRequest, and the Selection event carries that item as a real click would.
		Table types = TestUtil.controls(page(dialog), Table.class).get(0);
		Event event = new Event();
		event.item = types.getItem(1);
		assertEquals("embeddedServiceRequest", types.getItem(1).getText());
		types.setSelection(1);
		types.notifyListeners(SWT.Selection, event);
		press(dialog, "Next");
	}

	private Document saved() throws Exception {
		// Saving through the editor first puts the wizard's changes on disk before the file is
		// read and parsed.
		editor.doSave(new NullProgressMonitor());
		return XmlParser.parseString(TestUtil.read(file));
	}

	/**
	 * Returns the first direct child element with this local name, whatever its namespace. The
	 * failure message holds the parent's markup, to show what was written instead.
	 */
	private static Element child(Node parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && localName.equals(node.getLocalName()))
				return (Element) node;
		throw new AssertionError("no " + localName + " in " + XmlParser.convertNodeToString(parent));
	}

	@Test
	public void specifiedDataRequestIsValidatedAndEmbedded() throws Exception {
		open("", "main");
		run("createServiceRequest", dialog -> {
			embeddedType(dialog);
			choose(dialog, "Specify Data Request");
			Text request = TestUtil.controls(page(dialog), Text.class).get(1);
			// An unclosed tag must give the error and leave Finish disabled.
			request.setText("<sqlStatement id=\"s1\"");
			assertEquals("Please specify valid data request.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(button(dialog, "Finish").isEnabled());
			// A well-formed statement in the SQL namespace clears the error; Next stays disabled
			// and Finish is used.
			request.setText("<sqlStatement xmlns=\"" + SQL_NS + "\" id=\"s1\" connectionId=\"c\"><sql>select 1</sql></sqlStatement>");
			assertFalse(button(dialog, "Next").isEnabled());
			press(dialog, "Finish");
		});
		// The request must be a child of main in the data namespace with id embeddedRequestID1,
		// and the statement keeps its own namespace and SQL text.
		Element request = child(NodeUtil.getElementById(saved(), "main"), "embeddedServiceRequest");
		assertEquals("http://obnonor.com/service/data", request.getNamespaceURI());
		assertEquals("embeddedRequestID1", request.getAttribute("id"));
		Element statement = child(request, "sqlStatement");
		assertEquals(SQL_NS, statement.getNamespaceURI());
		assertEquals("select 1", NodeUtil.getFirstTextChild(child(statement, "sql")));
	}

	@Test
	public void createdDataRequestIsEmbeddedAndSaved() throws Exception {
		open("", "main");
		run("createServiceRequest", dialog -> {
			embeddedType(dialog);
			// Next on the init page, without choosing Specify Data Request, leads to a page whose
			// first three texts take the connection id, URL and driver class.
			press(dialog, "Next");
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			texts.get(0).setText("legacy");
			texts.get(1).setText("jdbc:postgresql://127.0.0.1:5432/legacy");
			texts.get(2).setText("org.postgresql.Driver");
			press(dialog, "Next");
			// The statement types are in an SWT List, written out in full because java.util.List
			// is imported.
			org.eclipse.swt.widgets.List types = TestUtil.controls(page(dialog), org.eclipse.swt.widgets.List.class).get(0);
			types.setSelection(types.indexOf("sqlStatement"));
			types.notifyListeners(SWT.Selection, new Event());
			press(dialog, "Next");
			TestUtil.controls(page(dialog), Text.class).get(1).setText("select count(*) from orders");
			press(dialog, "Finish");
		});
		Element statement = child(child(NodeUtil.getElementById(saved(), "main"), "embeddedServiceRequest"), "sqlStatement");
		assertEquals("legacy", statement.getAttribute("connectionId"));
		// The connection goes to the project's SQL XML, not the UI file; that XML must hold the
		// typed URL and a statement whose id matches the embedded one.
		String sql = TestUtil.read(FileUtil.getObnonorSqlXml(project));
		assertTrue(sql, sql.contains("url=\"jdbc:postgresql://127.0.0.1:5432/legacy\"") && sql.contains("id=\"" + statement.getAttribute("id") + "\""));
	}

	/** Clicks the tree item (in its first column) as the mouse does, which also enables the buttons. */
	private static void click(Tree tree, TreeItem item) {
		// tree.setSelection sends no event, so a MouseUp is sent at x = 5 and one pixel below the
		// item's top, which is inside column 0. The query step below instead aims at column 3.
		tree.setSelection(item);
		Event event = new Event();
		event.x = 5;
		event.y = item.getBounds(0).y + 1;
		tree.notifyListeners(SWT.MouseUp, event);
	}

	/**
	 * Joins column 3 of each child row with '|'. An empty cell gives an empty part, so
	 * "{*('name')}|" means a bound first cell and a blank second one.
	 */
	private static String cells(TreeItem row) {
		List<String> texts = new ArrayList<String>();
		for (TreeItem cell : row.getItems())
			texts.add(cell.getText(3));
		return String.join("|", texts);
	}

	/**
	 * Renders the tree from column 1 as names, with children in parentheses and siblings separated
	 * by spaces; a row holding one cell gives row(cell).
	 */
	private static String rows(TreeItem[] items) {
		StringBuilder text = new StringBuilder();
		for (TreeItem item : items)
			text.append(item.getText(1)).append(item.getItemCount() > 0 ? "(" + rows(item.getItems()) + ")" : "").append(" ");
		return text.toString().trim();
	}

	@Test
	public void tableIteratorGetsRowOfCells() throws Exception {
		// The iterator sits in a table with one column, and the page starts with row(cell).
		open("<table id=\"t\"><column/><data:iterator id=\"it\" name=\"rows\" dataSource=\"ds\" select=\"/x\"/></table>", "it");
		run("iteratorSubElements", dialog -> {
			Tree tree = TestUtil.controls(page(dialog), Tree.class).get(0);
			assertEquals("row(cell)", rows(tree.getItems()));
			// a query typed into the cell's "Binding Query String" outlives the redraw of Insert
			TreeItem row = tree.getItem(0);
			click(tree, row.getItem(0));
			Event query = new Event();
			// A MouseUp inside column 3 of the cell opens the inline Text found next, in which the
			// query is typed.
			query.x = row.getItem(0).getBounds(3).x + 5;
			query.y = row.getItem(0).getBounds(0).y + 1;
			tree.notifyListeners(SWT.MouseUp, query);
			TestUtil.controls(tree, Text.class).get(0).setText("{*('name')}");
			// Selecting the row moves away from the cell editor. Insert then adds a second, empty
			// cell after the bound one.
			click(tree, row);
			press(dialog, "Insert");
			assertEquals("{*('name')}|", cells(row));
			press(dialog, "Finish");
		});
		Element row = child(NodeUtil.getElementById(saved(), "it"), "row");
		assertEquals("{*('name')}", child(row, "cell").getAttribute("text"));
	}

	@Test
	public void comboBoxIteratorGetsNestedIteratorOfListItems() throws Exception {
		open("<comboBox id=\"c\"><listBox><data:iterator id=\"it\" name=\"items\" dataSource=\"ds\" select=\"/x\"/></listBox></comboBox>", "it");
		run("iteratorSubElements", dialog -> {
			Tree tree = TestUtil.controls(page(dialog), Tree.class).get(0);
			// The page starts with a bare listItem; the nested-iterator radio wraps it as
			// data:iterator(listItem).
			assertEquals("listItem", rows(tree.getItems()));
			choose(dialog, "Populate with nested Iterator");
			assertEquals("data:iterator(listItem)", rows(tree.getItems()));
			press(dialog, "Finish");
		});
		// The nested iterator takes the outer iterator's name as its data source and * as select,
		// and its listItem binds text to {*('.')}.
		Element iterator = child(NodeUtil.getElementById(saved(), "it"), "iterator");
		assertEquals(TestUtil.DATA_NS, iterator.getNamespaceURI());
		assertEquals("items", iterator.getAttribute("dataSource"));
		assertEquals("*", iterator.getAttribute("select"));
		assertEquals("{*('.')}", child(iterator, "listItem").getAttribute("text"));
	}

	/** Insert adds the first child type the schema allows, or says none is; Move Up/Down wrap at the ends. */
	@Test
	public void insertAndMoveRules() throws Exception {
		open("<table id=\"t\"><data:iterator id=\"it\" name=\"rows\" dataSource=\"ds\" select=\"/x\"/></table>", "it");
		run("iteratorSubElements", dialog -> {
			Tree tree = TestUtil.controls(page(dialog), Tree.class).get(0);
			TreeItem row = tree.getItem(0);
			click(tree, row.getItem(0));
			press(dialog, "Insert");
			// Insert with a cell selected is refused, because a cell takes no children.
			assertEquals("The selected element cannot have any child.", dialog.getCurrentPage().getErrorMessage());
			click(tree, row);
			press(dialog, "Insert");
			// Insert on the row puts a cell bound to {*('.')} before the existing blank one.
			assertEquals("{*('.')}|", cells(row));
			click(tree, row.getItem(0));
			// Wrap trace: "{*('.')}|" becomes "|{*('.')}" after Move Down on item 0; Move Down on
			// the last item, item 1, wraps it back to the top; Move Up on item 0 wraps it to the
			// bottom.
			press(dialog, "Move Down");
			assertEquals("|{*('.')}", cells(row));
			click(tree, row.getItem(1));
			press(dialog, "Move Down");
			assertEquals("{*('.')}|", cells(row));
			click(tree, row.getItem(0));
			press(dialog, "Move Up");
			assertEquals("|{*('.')}", cells(row));
			press(dialog, "Finish");
		});
		// The saved order matches the last move: first the blank cell without a text attribute,
		// then the bound one.
		Element row = child(NodeUtil.getElementById(saved(), "it"), "row");
		Element first = child(row, "cell");
		assertFalse(first.hasAttribute("text"));
		Node second = first.getNextSibling();
		assertEquals("{*('.')}", ((Element) second).getAttribute("text"));
	}
}
