/*
 * Exercises the Create Iterator wizard, opened on a list box or table, from its page rules to the
 * markup that Finish writes. Each test first calls open, which writes an XML and a JSON data file
 * and a UI file declaring both data sources, then opens that file. The editor, file and project
 * fields it sets are shared by wizard and assertSaved, so those helpers depend on open having run.
 * The wizard is opened without blocking and driven with synthetic tree, table and button events,
 * each followed by a spin. Finish is checked by saving the editor and searching the text with the
 * white space between tags removed.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.After;
import org.junit.Test;

import com.obnonor.data.wizards.iterator.ConfigureTableColumnWizardPage;
import com.obnonor.data.wizards.iterator.CreateIteratorWizard;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The Create Iterator wizard as a drop on a list box or table opens it: what Finish writes into
 * the file, and the rules of its pages (select expressions, iterator position, table columns).
 */
public class IteratorWizardTest {

	/**
	 * The sources are read from the files that open writes: ds from products.xml and ods from
	 * shop.json.
	 */
	private static final String DATA = "<data:documentDataSource id=\"ds\" source=\"data/products.xml\"/>\n"
			+ "<data:objectDataSource id=\"ods\" source=\"data/shop.json\"/>";

	/**
	 * These three fields are set by open and used by the helpers that follow.
	 */
	private ObnonorXmlEditor editor;
	private IFile file;
	private IProject project;

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	private void open(String name, String window) throws Exception {
		project = TestUtil.project(name);
		// Two products, each with an id attribute and name and price children;
		// "/products/product[2]" selects the one with id 2.
		TestUtil.file(project, "WebContent/data/products.xml", "<products><product id=\"1\"><name>Apple</name><price>3</price></product>"
				+ "<product id=\"2\"><name>Pear</name><price>4</price></product></products>");
		// The orders array indexes from zero in the wizard, so "orders[1]" is the second order,
		// whose name is "b".
		TestUtil.file(project, "WebContent/data/shop.json", "{\"orders\":[{\"id\":1,\"name\":\"a\"},{\"id\":2,\"name\":\"b\"}]}");
		file = TestUtil.uiFile(project, "WebContent/ui.xml", DATA, window);
		editor = TestUtil.open(file);
	}

	/** Opens the wizard on the widget as DataVisualEditorDropHandler.bindWidget does. */
	private WizardDialog wizard(String widget, String dataSource, String select) {
		Designer designer = TestUtil.designer(editor);
		ElementModel model = designer.getElementModelByFileElement(designer.getElementsByID(widget));
		// With no data source given the drag model is null, and the wizard's first page asks for
		// the source instead.
		ElementModel dragModel = dataSource == null ? null : designer.getElementModelByFileElement(designer.getElementsByID(dataSource));
		WizardDialog dialog = new ObnonorDataWizardDialog(TestUtil.shell(), new CreateIteratorWizard(model, dragModel, dataSource, select));
		dialog.setBlockOnOpen(false);
		dialog.open();
		// Lets the first page finish building before its controls are looked up.
		TestUtil.spin();
		return dialog;
	}

	private static Control page(WizardDialog dialog) {
		// Control lookups start here, so they only search the page currently shown.
		return dialog.getCurrentPage().getControl();
	}

	private static Tree tree(WizardDialog dialog, int index) {
		return TestUtil.controls(page(dialog), Tree.class).get(index);
	}

	private static StyledText text(WizardDialog dialog, int index) {
		return TestUtil.controls(page(dialog), StyledText.class).get(index);
	}

	private static void press(Control parent, String label) {
		Button button = TestUtil.button(parent, label);
		// A synthetic event would reach a disabled button too, so the check makes a press fail
		// whenever a user could not click it.
		assertTrue(label + " enabled", button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
		TestUtil.spin();
	}

	private static void next(WizardDialog dialog) {
		// The failure message carries the page's error, which shows why Next is disabled.
		assertTrue("Next: " + dialog.getCurrentPage().getErrorMessage(), TestUtil.button(dialog.getShell(), "Next >").isEnabled());
		press(dialog.getShell(), "Next >");
	}

	/**
	 * Searches depth first in tree order and returns the first item labelled with the text, or
	 * with the text followed by a space. So "name" matches "name = a" but not "names", and the
	 * result is null when nothing matches.
	 */
	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (item.getText().equals(text) || item.getText().startsWith(text + " "))
				return item;
			TreeItem child = item(item.getItems(), text);
			if (child != null)
				return child;
		}
		return null;
	}

	private static TreeItem item(Tree tree, String text) {
		TreeItem item = item(tree.getItems(), text);
		assertTrue(text, item != null);
		return item;
	}

	/** Selects (or ticks) the tree item labelled with the text (or the text and " = value"), as a click does. */
	private static void click(Tree tree, String text, boolean check) {
		Event event = new Event();
		event.item = item(tree, text);
		if (check) {
			((TreeItem) event.item).setChecked(true);
			// setChecked fires no event, and the CHECK detail tells the listeners that this is a
			// tick rather than a selection.
			event.detail = SWT.CHECK;
		} else
			tree.setSelection((TreeItem) event.item);
		tree.notifyListeners(SWT.Selection, event);
		TestUtil.spin();
	}

	/** Binds an attribute of the component (its item: the indexes below the iterator) through "Add bound attribute...". */
	private static void bindAttribute(WizardDialog dialog, String attribute, int... path) {
		Tree tree = tree(dialog, 0);
		Event event = new Event();
		// The path starts from the first root item; for example (0, 1) means the root's first
		// child and then that child's second child.
		event.item = tree.getItem(0);
		for (int index : path)
			event.item = ((TreeItem) event.item).getItem(index);
		tree.setSelection((TreeItem) event.item);
		tree.notifyListeners(SWT.Selection, event);
		// The press below opens a dialog, so its driver is registered first; it types the
		// attribute name into the dialog's first text field and presses OK.
		TestUtil.onNextDialog(shell -> {
			TestUtil.controls(shell, Text.class).get(0).setText(attribute);
			press(shell, "OK");
		});
		press(page(dialog), "Add bound attribute...");
	}

	/** Saves the editor and checks the file's text, the white space between tags dropped. */
	private void assertSaved(String xml) throws Exception {
		editor.doSave(new NullProgressMonitor());
		// Removing white space between tags makes the expectations independent of line breaks and
		// indentation in the saved file.
		String text = TestUtil.read(file).replaceAll(">\\s+<", "><");
		assertTrue(text, text.contains(xml));
	}

	@Test
	public void listBoxIteratesXmlNodesWithBoundListItems() throws Exception {
		open("iteratorList", "<listBox id=\"list\"/>");
		WizardDialog dialog = wizard("list", null, null);
		// No data source was passed in, so the first page lists them and one has to be picked.
		click(tree(dialog, 0), "ds - Document Data Source", false);
		next(dialog);
		// The selected node becomes the iterated path, and the ticked child becomes a string
		// relative to it.
		click(tree(dialog, 0), "product", false);
		click(tree(dialog, 1), "name", true);
		next(dialog);
		// Next stays disabled until an iterator is placed in the component tree.
		press(page(dialog), "Add Iterator");
		next(dialog);
		bindAttribute(dialog, "text", 0);
		press(dialog.getShell(), "Finish");
		// The bound text refers to the ticked name relative to each iterated product.
		assertSaved("<listBox id=\"list\"><data:iterator dataSource=\"ds\" select=\"/products/product\">"
				+ "<listItem text=\"{*('name')}\"/></data:iterator></listBox>");
	}

	/** "Add new data source..." makes the data source and its new file, which the next pages read. */
	@Test
	public void newDataSourceOnANewFileIsMadeAndIterated() throws Exception {
		open("iteratorNewSource", "<listBox id=\"list\"/>");
		WizardDialog dialog = wizard("list", null, null);
		// Each Next press below leads on through the chain of pages that set up the new source and
		// its file.
		click(tree(dialog, 0), "Add new data source...", false);
		next(dialog);
		click(tree(dialog, 0), "Document Data Source", false);
		next(dialog);
		click(tree(dialog, 0), "XML File", false);
		FormatterTest.select(TestUtil.controls(page(dialog), Table.class).get(0), "New XML File from Template...");
		next(dialog);
		((WizardNewFileCreationPage) dialog.getCurrentPage()).setFileName("tasks.xml");
		next(dialog);
		next(dialog);
		text(dialog, 0).setText("/data/item");
		click(tree(dialog, 1), "@name", true);
		next(dialog);
		press(page(dialog), "Add Iterator");
		next(dialog);
		bindAttribute(dialog, "text", 0);
		press(dialog.getShell(), "Finish");
		assertTrue(project.getFile("WebContent/tasks.xml").exists());
		// The new source is written with id ds1 and an absolute source path, ahead of the window
		// element.
		assertSaved("<data:documentDataSource id=\"ds1\" source=\"/tasks.xml\"/><window id=\"main\"><listBox id=\"list\">"
				+ "<data:iterator dataSource=\"ds1\" select=\"/data/item\"><listItem text=\"{*('@name')}\"/></data:iterator></listBox>");
	}

	/** Opens the wizard on the table with the JSON data source and reaches the column page. */
	private WizardDialog tableColumns() throws Exception {
		// The table starts with one old column, which Finish replaces.
		open("iteratorTable", "<table id=\"grid\"><column><header text=\"old\"/></column></table>");
		// ods is passed as already chosen, with "orders" as its select.
		WizardDialog dialog = wizard("grid", "ods", "orders");
		click(tree(dialog, 0), "orders", false);
		click(tree(dialog, 1), "id", true);
		// Each ticked member later becomes a column and a row cell.
		click(tree(dialog, 1), "name", true);
		next(dialog);
		press(page(dialog), "Add Iterator");
		next(dialog);
		assertTrue(dialog.getCurrentPage() instanceof ConfigureTableColumnWizardPage);
		return dialog;
	}

	@Test
	public void tableIteratesJsonItemsWithColumnsAndBoundCells() throws Exception {
		WizardDialog dialog = tableColumns();
		next(dialog);
		// The path (0, 0) and then (0, 1) reaches the first and second cell of the row under the
		// iterator, bound to id and name.
		bindAttribute(dialog, "text", 0, 0);
		bindAttribute(dialog, "text", 0, 1);
		press(dialog.getShell(), "Finish");
		// the old columns are replaced
		assertSaved("<table id=\"grid\"><column width=\"100\"><header text=\"id\"/></column>"
				+ "<column width=\"100\"><header text=\"name\"/></column><data:iterator dataSource=\"ods\" select=\"orders\">"
				+ "<row><cell text=\"{*('id')}\"/><cell text=\"{*('name')}\"/></row></data:iterator></table>");
	}

	@Test
	public void selectExpressionsFollowTheTreesAndTheTypedText() throws Exception {
		open("iteratorExpressions", "<listBox id=\"list\"/>");
		WizardDialog dialog = wizard("list", "ds", null);
		click(tree(dialog, 0), "product", false);
		// Selecting a node writes its absolute path into the first text.
		assertEquals("/products/product", text(dialog, 0).getText());
		click(tree(dialog, 1), "price", true);
		click(tree(dialog, 1), "@id", true);
		// relative to the product, in document order
		assertEquals("@id\nprice", text(dialog, 1).getText());
		// an invalid statement keeps Next disabled, whatever the strings
		text(dialog, 0).setText("/products/product[");
		text(dialog, 1).setText("name");
		assertFalse(TestUtil.button(dialog.getShell(), "Next >").isEnabled());
		// A valid positional predicate clears the typed strings and shows values from the selected
		// product, so @id reads 2.
		text(dialog, 0).setText("/products/product[2]");
		assertEquals("", text(dialog, 1).getText());
		assertEquals("@id = 2", item(tree(dialog, 1), "@id").getText());
		text(dialog, 1).setText("name");
		// Typing a string back ticks the matching tree item.
		assertTrue(item(tree(dialog, 1), "name").getChecked());
		dialog.close();

		dialog = wizard("list", "ods", null);
		click(tree(dialog, 0), "[1]", false);
		assertEquals("orders[1]", text(dialog, 0).getText());
		// The second tree labels each member with its value from the selected order.
		assertEquals("name = b", item(tree(dialog, 1), "name").getText());
		// an array gives its first element's members
		text(dialog, 0).setText("orders");
		click(tree(dialog, 1), "name", true);
		// With the whole array selected, the first order's values are shown.
		assertEquals("name = a", item(tree(dialog, 1), "name").getText());
		assertEquals("name", text(dialog, 1).getText());
		dialog.close();
	}

	@Test
	public void iteratorIsPlacedMovedAndRemovedInTheComponentTree() throws Exception {
		open("iteratorPosition", "<listBox id=\"list\"><label id=\"l1\"/></listBox>");
		WizardDialog dialog = wizard("list", "ds", null);
		click(tree(dialog, 0), "product", false);
		click(tree(dialog, 1), "name", true);
		next(dialog);
		// Next stays disabled until an iterator has been placed.
		assertFalse(TestUtil.button(dialog.getShell(), "Next >").isEnabled());
		press(page(dialog), "Add Iterator");
		// Add Iterator is disabled once an iterator exists.
		assertFalse(TestUtil.button(page(dialog), "Add Iterator").isEnabled());
		press(page(dialog), "Remove Iterator");
		assertFalse(TestUtil.button(dialog.getShell(), "Next >").isEnabled());
		// removing the component that holds the iterator removes the iterator too
		click(tree(dialog, 0), "<label>id: l1", false);
		// This places the iterator under the label l1.
		press(page(dialog), "Add Iterator");
		click(tree(dialog, 0), "<label>id: l1", false);
		press(page(dialog), "Remove Component");
		assertFalse(TestUtil.button(dialog.getShell(), "Next >").isEnabled());
		dialog.close();
		// A fresh wizard starts again from an unplaced iterator.
		dialog = wizard("list", "ds", null);
		click(tree(dialog, 0), "product", false);
		click(tree(dialog, 1), "name", true);
		next(dialog);
		click(tree(dialog, 0), "<listBox>id: list", false);
		press(page(dialog), "Add Iterator");
		click(tree(dialog, 0), "iterator", false);
		// Moving the iterator up puts it ahead of the label, which is where the saved markup shows
		// it.
		press(page(dialog), "Move Up");
		next(dialog);
		press(dialog.getShell(), "Finish");
		// No attribute was bound, so the list item is written without one.
		assertSaved("<listBox id=\"list\"><data:iterator dataSource=\"ds\" select=\"/products/product\">"
				+ "<listItem/></data:iterator><label id=\"l1\"/></listBox>");
	}

	@Test
	public void columnsKeepTheirCellsAndWidthsFollowTheUiSyntax() throws Exception {
		WizardDialog dialog = tableColumns();
		ConfigureTableColumnWizardPage page = (ConfigureTableColumnWizardPage) dialog.getCurrentPage();
		// The width accepted depends on the project's uiSyntax setting. With no setting a bare
		// number passes and "120px" fails; XAL_JAVA accepts px but not em; XAL_HTML accepts em and
		// percent but not a word.
		assertTrue(page.validateCell("120"));
		assertFalse(page.validateCell("120px"));
		TestUtil.settings(project, "uiSyntax", "XAL_JAVA");
		assertTrue(page.validateCell("120px"));
		assertFalse(page.validateCell("1.5em"));
		TestUtil.settings(project, "uiSyntax", "XAL_HTML");
		assertTrue(page.validateCell("1.5em") && page.validateCell("50%"));
		assertFalse(page.validateCell("wide"));
		TestUtil.settings(project, "uiSyntax", "NXML");
		Table table = TestUtil.controls(page(dialog), Table.class).get(0);
		Event event = new Event();
		// The table is selected by hand with its first row, id, as the event item, so the page
		// knows which column to remove.
		event.item = table.getItem(0);
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, event);
		press(page(dialog), "Remove column...");
		// The added column is appended after name with the default header "New Column #1".
		press(page(dialog), "Add column...");
		next(dialog);
		bindAttribute(dialog, "text", 0, 1);
		press(dialog.getShell(), "Finish");
		// The cells are kept apart from the header changes, so the row has an empty cell followed
		// by the id binding.
		assertSaved("<table id=\"grid\"><column width=\"100\"><header text=\"name\"/></column>"
				+ "<column width=\"100\"><header text=\"New Column #1\"/></column><data:iterator dataSource=\"ods\" select=\"orders\">"
				+ "<row><cell/><cell text=\"{*('id')}\"/></row></data:iterator></table>");
	}

	/** A cell removed on the children page, then back: the columns still move. */
	@Test
	public void columnsMoveWhenTheRowHasFewerCells() throws Exception {
		WizardDialog dialog = tableColumns();
		next(dialog);
		// Removing the cell leaves the row with fewer cells than the two columns.
		click(tree(dialog, 0), "<cell>", false);
		press(page(dialog), "Remove");
		press(dialog.getShell(), "< Back");
		Table table = TestUtil.controls(page(dialog), Table.class).get(0);
		FormatterTest.select(table, "id");
		// Moving down and then up must still work with the shorter row, ending with the original
		// order; the button label is "Move up" here, in lower case.
		press(page(dialog), "Move Down");
		assertEquals("name", table.getItem(0).getText());
		press(page(dialog), "Move up");
		assertEquals("id", table.getItem(0).getText());
		next(dialog);
		press(dialog.getShell(), "Finish");
		// The columns are written in their restored order, and the row keeps its single empty
		// cell.
		assertSaved("<table id=\"grid\"><column width=\"100\"><header text=\"id\"/></column>"
				+ "<column width=\"100\"><header text=\"name\"/></column><data:iterator dataSource=\"ods\" select=\"orders\"><row><cell/></row>");
	}
}
