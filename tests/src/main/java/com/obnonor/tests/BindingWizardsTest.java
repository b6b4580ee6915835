/*
 * Drives the binding wizards through the context menus of the design page and the outline. Each
 * test works on a UI file holding a data source with id ds, one without id, a formatter fmt and a
 * binding old. After the wizard finishes, the test saves the editor, parses the file and checks
 * what Finish wrote. runMenu and runFromDesignPage start a wizard and hand its dialog to the
 * test's driver, which moves through the pages with select, check and press. Programmatic
 * selection changes fire no SWT events, so these helpers send the Selection events by hand.
 * tearDown runs TestUtil.cleanUp after each test.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.wizards.binding.CreateBindingSummaryWizardPage;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.outline.StructuralContentOutlineObject;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The binding wizards as the context menus of the design page and the outline start them: what
 * Finish writes into the file, the page rules, and the data-support check of the actions.
 */
public class BindingWizardsTest {

	/**
	 * Four data elements in this order: the data source ds, the formatter fmt, a data source with
	 * no id (listed by the pages but rejected as a choice) and the binding old. Its id is reused
	 * to trigger the duplicate-id errors, and new bindings are expected to follow it.
	 */
	private static final String DATA = "<data:documentDataSource id=\"ds\" source=\"data.xml\"/>\n"
			+ "<data:dateFormatter id=\"fmt\" format=\"yyyy\"/>\n<data:documentDataSource source=\"other.xml\"/>\n"
			+ "<data:binding id=\"old\" dataSource=\"ds\" select=\"/x\"/>";

	/**
	 * Set by open and used by runFromDesignPage and saved, so each test must call open before
	 * either of them.
	 */
	private ObnonorXmlEditor editor;
	private IFile file;

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	private void open(IProject project) throws Exception {
		// The file's content holds a label with id name and a textArea with id notes, the two
		// elements the tests bind.
		file = TestUtil.uiFile(project, "WebContent/ui.xml", DATA, "<label id=\"name\"/><textArea id=\"notes\"/>");
		editor = TestUtil.open(file);
	}

	/** Selects the element on the design page and runs its context-menu entry; the wizard it opens goes to the driver. */
	private void runFromDesignPage(String id, String label, Consumer<WizardDialog> driver) {
		Designer designer = TestUtil.designer(editor);
		// The design page is given the element model of the file element with that id, so the
		// context menu acts on it.
		editor.getObnonorVisualEditor().select(Collections.singletonList(designer.getElementModelByFileElement(designer.getElementsByID(id))));
		// The menu hangs on the control of the editor site's selection provider, which is cast to
		// a Viewer here.
		runMenu(((Viewer) editor.getSite().getSelectionProvider()).getControl(), label, driver);
	}

	private void runMenu(Control control, String label, Consumer<WizardDialog> driver) {
		TestUtil.driveWizard(() -> {
			Menu menu = control.getMenu();
			// Show is sent by hand so that any listener filling the menu on show runs before its
			// items are read.
			menu.notifyListeners(SWT.Show, new Event());
			MenuItem entry = null;
			// Mnemonic ampersands are stripped before comparing, and if several items match, the
			// last one is taken.
			for (MenuItem item : menu.getItems())
				if (item.getText().replace("&", "").equals(label))
					entry = item;
			// A missing or disabled entry fails here, before the line below would dereference it.
			assertTrue(label + " in the context menu", entry != null && entry.isEnabled());
			entry.notifyListeners(SWT.Selection, new Event());
			menu.notifyListeners(SWT.Hide, new Event());
		}, driver);
	}

	private static Control page(WizardDialog dialog) {
		return dialog.getCurrentPage().getControl();
	}

	private static Button button(WizardDialog dialog, String label) {
		return TestUtil.button(dialog.getShell(), label);
	}

	private static void press(WizardDialog dialog, String label) {
		Button button = button(dialog, label);
		// The failure message carries the page's current error message, which tells why the button
		// is disabled.
		assertTrue(label + " enabled: " + dialog.getCurrentPage().getErrorMessage(), button.isEnabled());
		// A Selection event runs the button's listeners as a click would.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Selects the tree or table item whose label starts with the text, as a click does. */
	private static void select(Control list, String text) {
		Event event = new Event();
		if (list instanceof Table) {
			// For a table, the loop keeps going, so the last item whose label starts with the text
			// is chosen.
			for (TableItem item : ((Table) list).getItems())
				if (item.getText().startsWith(text))
					event.item = item;
			((Table) list).setSelection((TableItem) event.item);
		} else {
			event.item = TestUtil.item(((Tree) list).getItems(), text);
			((Tree) list).setSelection((TreeItem) event.item);
		}
		// The event carries the chosen item in event.item, as a click's event does, because
		// setSelection alone sends no Selection event.
		assertTrue(text, event.item != null);
		list.notifyListeners(SWT.Selection, event);
	}

	private static void check(Control button, boolean value) {
		((Button) button).setSelection(value);
		// setSelection on a Button sends no event, so the Selection event is sent for the page to
		// see the change.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Saves the editor and reads the file back. */
	private org.w3c.dom.Document saved() throws Exception {
		// Saving first makes the file on disk hold the editor's changes before it is read and
		// parsed.
		editor.doSave(new NullProgressMonitor());
		return XmlParser.parseString(TestUtil.read(file));
	}

	private static Element byId(org.w3c.dom.Document document, String id) {
		return com.obnonor.common.utils.NodeUtil.getElementById(document, id);
	}

	@Test
	public void createBindingWritesBindingElementWithFormatter() throws Exception {
		open(TestUtil.project("createBinding"));
		runFromDesignPage("name", "Create Binding...", dialog -> {
			press(dialog, "Next >"); // the component, preselected
			// The data source tree's entry for ds is picked by its label prefix "ds - ".
			select(TestUtil.controls(page(dialog), Tree.class).get(0), "ds - ");
			press(dialog, "Next >");
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			// The id field starts out as binding, which is kept; the second text is the select
			// expression.
			assertEquals("binding", texts.get(0).getText());
			texts.get(1).setText("/items/item");
			press(dialog, "Next >");
			// This page labels the formatter dateFormatter(fmt) with no space, unlike the
			// definition wizard's table.
			select(TestUtil.controls(page(dialog), Table.class).get(0), "dateFormatter(fmt)");
			press(dialog, "Next >");
			// With a formatter chosen, the page after the formatter page is the summary.
			assertTrue(dialog.getCurrentPage() instanceof CreateBindingSummaryWizardPage);
			press(dialog, "Finish");
		});
		org.w3c.dom.Document document = saved();
		assertEquals("{bind('binding://binding')}", byId(document, "name").getAttribute("text"));
		Element binding = byId(document, "binding");
		// The element is written in the data namespace with the data prefix, and its type is
		// expected to be ONE_WAY although the test never set one.
		assertEquals(TestUtil.DATA_NS, binding.getNamespaceURI());
		assertEquals("data:binding", binding.getTagName());
		assertEquals("/items/item", binding.getAttribute("select"));
		assertEquals("ds", binding.getAttribute("dataSource"));
		assertEquals("ONE_WAY", binding.getAttribute("type"));
		assertEquals("fmt", binding.getAttribute("formatter"));
		// after the existing binding, before the window
		assertEquals(byId(document, "old"), previousElement(binding));
	}

	/**
	 * Skips text and other non-element nodes, such as the whitespace between elements, and gives
	 * null when no element comes before.
	 */
	private static Element previousElement(Element element) {
		org.w3c.dom.Node node = element.getPreviousSibling();
		while (node != null && !(node instanceof Element))
			node = node.getPreviousSibling();
		return (Element) node;
	}

	@Test
	public void configBindingFromTheOutlineWritesInlineBindingWithoutFormatter() throws Exception {
		open(TestUtil.project("configBinding"));
		ContentOutline outline = (ContentOutline) TestUtil.page().showView(IPageLayout.ID_OUTLINE);
		// Pending events are processed so the outline has its page for the editor before it is
		// read.
		TestUtil.spin();
		ContentOutlinePage page = (ContentOutlinePage) outline.getCurrentPage();
		Designer designer = TestUtil.designer(editor);
		// The outline is given a StructuralContentOutlineObject wrapping the element model of
		// name; the assert below checks that the page kept the selection.
		page.setSelection(new StructuredSelection(new StructuralContentOutlineObject(designer.getElementModelByFileElement(designer.getElementsByID("name")))));
		assertFalse(page.getSelection().isEmpty());
		// Configure Binding starts at the data source tree, with no component page, unlike Create
		// Binding.
		runMenu(page.getControl(), "Configure Binding...", dialog -> {
			select(TestUtil.controls(page(dialog), Tree.class).get(0), "ds - ");
			press(dialog, "Next >");
			check(TestUtil.controls(page(dialog), Button.class).get(0), true); // inline
			// Index 1 is the select text, as on the Create Binding page.
			TestUtil.controls(page(dialog), Text.class).get(1).setText("/items/item");
			press(dialog, "Next >");
			press(dialog, "Next >"); // no formatter
			press(dialog, "Finish");
		});
		org.w3c.dom.Document document = saved();
		// The inline binding puts its data source, select and type into the attribute itself, and
		// no element with the default id binding is written.
		assertEquals("{bind('dataSource=ds;select=/items/item;type=ONE_WAY')}", byId(document, "name").getAttribute("text"));
		assertNull(byId(document, "binding"));
	}

	@Test
	public void bindingPageRulesAndShortcutIntoTheTextAreaContent() throws Exception {
		open(TestUtil.project("bindingRules"));
		runFromDesignPage("notes", "Create Binding...", dialog -> {
			press(dialog, "Next >");
			// a group folder is no data source
			select(TestUtil.controls(page(dialog), Tree.class).get(0), "Data Sources");
			// With the group folder selected, Next stays disabled.
			assertFalse(button(dialog, "Next >").isEnabled());
			select(TestUtil.controls(page(dialog), Tree.class).get(0), "ds - ");
			press(dialog, "Next >");
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			texts.get(0).setText("old");
			texts.get(1).setText("/a");
			// With old as the id and a select given, the page reports that the id is already taken
			// by the binding in DATA.
			assertEquals("ID 'old' is already defined, please specify a different ID.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(button(dialog, "Next >").isEnabled());
			texts.get(0).setText("b1");
			texts.get(1).setText("");
			// Once the id is unique, clearing the select gives its own error.
			assertEquals("Please fill in a select statement.", dialog.getCurrentPage().getErrorMessage());
			texts.get(1).setText("/a");
			List<Button> checks = TestUtil.controls(page(dialog), Button.class);
			// Both checks are turned on before Next is pressed.
			check(checks.get(0), true);
			check(checks.get(1), true);
			// an inline binding needs no id; the shortcut skips the formatter page
			texts.get(0).setText("old");
			press(dialog, "Next >");
			// With the shortcut on, Next lands on the summary page directly.
			assertTrue(dialog.getCurrentPage() instanceof CreateBindingSummaryWizardPage);
			press(dialog, "Finish");
		});
		org.w3c.dom.Document document = saved();
		Element notes = byId(document, "notes");
		// For the textArea, the binding goes into the element's text content rather than a text
		// attribute. This expected string has no type part, unlike the one for the label in the
		// outline test.
		assertEquals("{bind('dataSource=ds;select=/a')}", notes.getTextContent());
		assertFalse(notes.hasAttribute("text"));
	}

	@Test
	public void bindingDefinitionAddsBindingElementAfterItsRules() throws Exception {
		open(TestUtil.project("bindingDefinition"));
		runFromDesignPage("name", "New Binding Definition...", dialog -> {
			// Here index 1 is the id and index 2 the select, and the error messages are worded
			// differently from those of Create Binding.
			List<Text> texts = TestUtil.controls(page(dialog), Text.class);
			Text id = texts.get(1), select = texts.get(2);
			// The errors appear one at a time as each field is filled: name, then uniqueness, then
			// data source, then select.
			assertEquals("Please fill in a valid binding name.", dialog.getCurrentPage().getErrorMessage());
			id.setText("old");
			assertEquals("Data binding id already exists!", dialog.getCurrentPage().getErrorMessage());
			id.setText("b2");
			assertEquals("Please select a valid data source.", dialog.getCurrentPage().getErrorMessage());
			List<Table> tables = TestUtil.controls(page(dialog), Table.class);
			// The data source without an id is listed but still counts as invalid.
			select(tables.get(0), "documentDataSource (id not assigned)");
			assertEquals("Please select a valid data source.", dialog.getCurrentPage().getErrorMessage());
			select(tables.get(0), "documentDataSource (ds)");
			assertEquals("Please fill in a valid select statement.", dialog.getCurrentPage().getErrorMessage());
			assertFalse(button(dialog, "Finish").isEnabled());
			select.setText("/items/item");
			// Table 2 lists the formatters, labelled with a space before the parenthesis.
			select(tables.get(2), "dateFormatter (fmt)");
			press(dialog, "Finish");
		});
		org.w3c.dom.Document document = saved();
		Element binding = byId(document, "b2");
		assertEquals("data:binding", binding.getTagName());
		assertEquals("ds", binding.getAttribute("dataSource"));
		assertEquals("/items/item", binding.getAttribute("select"));
		assertEquals("ONE_WAY", binding.getAttribute("type"));
		assertEquals("fmt", binding.getAttribute("formatter"));
		// As with Create Binding, the new definition is placed right after the existing binding
		// old.
		assertEquals(byId(document, "old"), previousElement(binding));
	}

	@Test
	public void withoutDataSupportTheActionOffersThePropertyDialog() throws Exception {
		IProject project = TestUtil.project("noDataSupport");
		// Turns data binding support off in the project's settings before the editor opens.
		TestUtil.settings(project, "dataBindingSupport", "false");
		open(project);
		// The document text is kept so the final assert can show that no path through the dialogs
		// changed it.
		String before = TestUtil.designer(editor).getDocumentText();
		List<Object> opened = new ArrayList<Object>();
		// "No": nothing opens
		TestUtil.onNextDialog(question -> {
			// Records the question dialog's title.
			opened.add(question.getText());
			TestUtil.press(question, "No");
		});
		// A null driver is passed because no wizard is expected to open on this run.
		runFromDesignPage("name", "Create Binding...", null);
		// Only the question opened, so answering No stops the action.
		assertEquals(Collections.singletonList("Data support required"), opened);
		// "Yes": the project's property dialog; support turned on there, the wizard follows
		TestUtil.onNextDialog(question -> {
			// This handler is registered inside the question handler, before Yes is pressed, so it
			// is waiting when the property dialog opens.
			TestUtil.onNextDialog(properties -> {
				opened.add(properties.getData());
				try {
					// Support is turned on while the property dialog is open. The test expects the
					// wizard to follow even though that dialog is then cancelled.
					TestUtil.settings(project, "dataBindingSupport", "true");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				// The wizard handler is set before Cancel is pressed; it records the wizard dialog
				// and closes it without finishing.
				TestUtil.onNextDialog(wizard -> {
					opened.add(wizard.getData());
					((WizardDialog) wizard.getData()).close();
				});
				TestUtil.press(properties, "Cancel");
			});
			TestUtil.press(question, "Yes");
		});
		runFromDesignPage("name", "Create Binding...", null);
		// Three entries are expected: the question's title from the first run, then the property
		// dialog and the wizard dialog from the second run, whose question is not recorded.
		assertEquals(3, opened.size());
		assertTrue(String.valueOf(opened.get(1)), opened.get(1).getClass().getName().endsWith("PropertyDialog"));
		assertTrue(opened.get(2) instanceof WizardDialog);
		assertEquals(before, TestUtil.designer(editor).getDocumentText());
	}
}
