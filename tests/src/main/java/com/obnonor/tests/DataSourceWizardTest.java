/*
 * Drives the Create Data Source wizard through its real SWT dialogs, pressing buttons, selecting
 * tree and table items and editing cells the way a user does, then saves the editor and checks the
 * XML it wrote. The wizard is reached in three ways: from the binding wizard's "Add New Data
 * Source..." item, from a Java file dropped on the Data view, and built directly. The static
 * helpers at the end find controls by their text or by the label in front of them. They walk trees
 * breadth first and read the attributes page's private table through reflection. After each widget
 * event they call TestUtil.spin before the next check runs.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PartInitException;
import org.junit.After;
import org.junit.Test;

import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.data.views.DataViewDnDContributor;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.data.wizards.datasource.DataSourceAttributesWizardPage;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewPage;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The Create Data Source wizard, started from the binding wizard and by a drop on the Data view.
 */
public class DataSourceWizardTest {

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	/** Opened from the binding wizard's "Add New Data Source...", the new data source is made and bound. */
	@Test
	public void bindingWizardAddsDocumentDataSourceAfterTheMco() throws Exception {
		IProject project = TestUtil.project("dsDocument");
		TestUtil.file(project, "WebContent/orders.xml", "<orders/>");
		// The UI file holds an mco and a text field t; the binding is made for t.
		IFile ui = TestUtil.uiFile(project, "WebContent/main.xal", "<data:mco id=\"m\" src=\"a.M\"/>", "<textField id=\"t\"/>");
		ObnonorXmlEditor editor = TestUtil.open(ui);
		Designer designer = TestUtil.designer(editor);
		// The wizard is given the element model behind the field with id t.
		CreateBindingWizard wizard = new CreateBindingWizard(designer.getElementModelByFileElement(designer.getElementsByID("t")), false, false);
		WizardDialog dialog = new ObnonorDataWizardDialog(TestUtil.shell(), wizard);
		// Without blocking, open returns at once so the test can drive the dialog itself; a
		// blocking open would not return until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		// Picking "Add New Data Source..." and pressing Next twice leads to the page whose tree
		// lists the data source types.
		select(TestUtil.controls(shell, Tree.class).get(0), "Add New Data Source...");
		press(shell, "Next >");
		press(shell, "Next >");
		select(TestUtil.controls(page(shell).getControl(), Tree.class).get(0), "XML File");
		Table files = TestUtil.controls(page(shell).getControl(), Table.class).get(0);
		// The file table must have been laid out with real height, not collapsed to a line.
		assertTrue(files.getSize().toString(), files.getSize().y > 1);
		FormatterTest.select(files, "/orders.xml");
		press(shell, "Next >");
		// documentName is set on the attributes page; the next page takes the select expression
		// for the binding.
		edit(attributeTable(page(shell)), "documentName", "orders");
		press(shell, "Next >");
		field(shell, "Select:", Text.class).setText("/orders");
		press(shell, "Finish");

		// The new data source goes after the mco and before the binding, and the binding points at
		// its generated id ds; attributes are written in alphabetical order.
		assertContains(saved(editor), "<data:mco id=\"m\" src=\"a.M\"/>"
				+ "<data:documentDataSource documentName=\"orders\" id=\"ds\" source=\"/orders.xml\"/>"
				+ "<data:binding dataSource=\"ds\" id=\"binding\" select=\"/orders\"");
	}

	@Test
	public void droppedJavaClassBecomesObjectDataSourceWithItsNewMco() throws Exception {
		IProject project = TestUtil.project("dsObject");
		IFile java = TestUtil.file(project, "src-client/com/acme/Order.java", "package com.acme;\npublic class Order {}\n");
		IFile ui = TestUtil.uiFile(project, "WebContent/main.xal", "<data:decimalFormatter id=\"f\"/>", "");
		ObnonorXmlEditor editor = TestUtil.open(ui);

		// The first lambda works the wizard shell; the second is the drop that opens it.
		TestUtil.drive(shell -> {
			press(shell, "Next >");
			press(shell, "Next >");
			// For an object data source only refreshOnPropertyChange is left to edit on the
			// attributes page.
			assertEquals(List.of("refreshOnPropertyChange"), rows(attributeTable(page(shell))));
			press(shell, "Finish");
		}, () -> dataViewDrop(java, "Data Sources"));

		assertContains(saved(editor), "<data:mco id=\"order\" src=\"com.acme.Order\"/>"
				+ "<data:objectDataSource class=\"com.acme.Order\" id=\"ds\" source=\"mco://order\"/>"
				+ "<data:decimalFormatter id=\"f\"/>");
	}

	/** Only the other attributes are listed; text rows take text, true/false rows an item, none keeps the value. */
	@Test
	public void attributeTableEditRules() throws Exception {
		IProject project = TestUtil.project("dsAttributes");
		TestUtil.file(project, "WebContent/a.xml", "<a/>");
		ObnonorXmlEditor editor = TestUtil.open(TestUtil.uiFile(project, "WebContent/main.xal", "", ""));
		ElementModel root = TestUtil.designer(editor).getRootElement();
		// Built directly with the type and the file, the wizard still needs two Next presses to
		// reach the attributes page.
		CreateDataSourceWizard wizard = new CreateDataSourceWizard(root, "documentDataSource", "/a.xml");
		WizardDialog dialog = TestUtil.dialog(wizard);
		try {
			press(dialog.getShell(), "Next >");
			press(dialog.getShell(), "Next >");
			TableViewer table = attributeTable(dialog.getCurrentPage());
			assertEquals(List.of("documentName", "refreshOnAttributeChange", "refreshOnStructureChange"), rows(table));
			// The Property column holds the names and cannot be edited.
			assertFalse(table.getCellModifier().canModify(table.getElementAt(0), "Property"));
			edit(table, "documentName", "orders");
			// True/false cells take an item index: 1 sets "true", the following -1 selects nothing
			// and leaves "true" in place, and 2 sets "false" on the other row, as the assertions
			// below show.
			edit(table, "refreshOnAttributeChange", 1);
			edit(table, "refreshOnAttributeChange", -1);
			edit(table, "refreshOnStructureChange", 2);
			ElementModel dataSource = wizard.getCreatedDataSource();
			assertEquals("orders", dataSource.getAttribute("documentName"));
			assertEquals("true", dataSource.getAttribute("refreshOnAttributeChange"));
			assertEquals("false", dataSource.getAttribute("refreshOnStructureChange"));
			// The value column of the table shows what was written into the model.
			assertEquals("true", table.getTable().getItem(1).getText(1));
		} finally {
			// The dialog is closed even when an assertion fails, so it does not stay open into
			// later tests.
			dialog.close();
		}
	}

	static void assertContains(String text, String part) {
		// The whole text is the failure message, so a mismatch shows what was saved.
		assertTrue(text, text.contains(part));
	}

	/** Selects the tree item with the text as a click does. */
	static void select(Tree tree, String text) {
		// Children are appended while the loop runs, so the walk visits every item breadth first
		// and the first match in that order wins.
		List<TreeItem> items = new ArrayList<TreeItem>(List.of(tree.getItems()));
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getText().equals(text)) {
				// setSelection alone fires no event, so a Selection event carrying the item is
				// sent by hand for listeners that read event.item.
				tree.setSelection(items.get(i));
				Event event = new Event();
				event.item = items.get(i);
				tree.notifyListeners(SWT.Selection, event);
				TestUtil.spin();
				return;
			}
			items.addAll(List.of(items.get(i).getItems()));
		}
		throw new AssertionError("no item " + text);
	}

	/** Saves the editor and returns its file without the white space between elements. */
	static String saved(ObnonorXmlEditor editor) {
		// The editor's content is written to its file before that file is read.
		editor.doSave(new NullProgressMonitor());
		try {
			// Only white space between a closing > and the next < is removed, so expected
			// fragments can be written as one line.
			return TestUtil.read(editor.getFile()).replaceAll(">\\s+<", "><");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Drops the object (a file or a Data view node) on the category of the Data view of the active editor. */
	static void dataViewDrop(Object dragged, String category) {
		// A category node is the one with the matching label and no element behind it.
		AbstractNxTreeViewObject target = dataViewNode(node -> category.equals(node.getElementLabel()) && node.getElement() == null);
		// The selection stands for what was dragged; the drop must report success.
		assertTrue(new DataViewDnDContributor().performDrop(new StructuredSelection(dragged), DND.DROP_COPY, DND.DROP_COPY, target));
	}

	static AbstractNxTreeViewObject dataViewNode(Predicate<AbstractNxTreeViewObject> test) {
		DataPageBookView view;
		try {
			view = (DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW);
		} catch (PartInitException e) {
			throw new AssertionError(e);
		}
		TestUtil.spin();
		TreeViewer tree = ((NxTreeViewPage) view.getCurrentPage()).getTreeViewer();
		// Items are only built for expanded nodes, so the whole tree is expanded before the walk.
		tree.expandAll();
		List<TreeItem> items = new ArrayList<TreeItem>(List.of(tree.getTree().getItems()));
		for (int i = 0; i < items.size(); i++) {
			// Items whose data is not a tree view object are skipped, but their children are still
			// searched.
			if (items.get(i).getData() instanceof AbstractNxTreeViewObject && test.test((AbstractNxTreeViewObject) items.get(i).getData()))
				return (AbstractNxTreeViewObject) items.get(i).getData();
			items.addAll(List.of(items.get(i).getItems()));
		}
		throw new AssertionError("no such Data view node");
	}

	/** The control right after the label with the text. */
	static <T extends Control> T field(Composite parent, String label, Class<T> type) {
		for (Label candidate : TestUtil.controls(parent, Label.class)) {
			if (candidate.getText().equals(label)) {
				// The field is the label's next sibling in its parent's child order; a wrong
				// control type fails in type.cast.
				Control[] siblings = candidate.getParent().getChildren();
				return type.cast(siblings[List.of(siblings).indexOf(candidate) + 1]);
			}
		}
		throw new AssertionError("no field " + label);
	}

	/** Presses the button, which has to be enabled. */
	static void press(Shell shell, String label) {
		Button button = TestUtil.button(shell, label);
		// Listeners would run on a disabled button too, so the check keeps the test to what a user
		// could press.
		assertTrue(label + " is disabled", button.isEnabled());
		button.notifyListeners(SWT.Selection, new Event());
		TestUtil.spin();
	}

	static IWizardPage page(Shell shell) {
		// JFace windows store themselves as their shell's data, which gives the dialog and so its
		// current page.
		return ((WizardDialog) shell.getData()).getCurrentPage();
	}

	static TableViewer attributeTable(IWizardPage page) {
		assertTrue(String.valueOf(page), page instanceof DataSourceAttributesWizardPage);
		try {
			// The table viewer is only held in a private field, so it is read by reflection; a
			// renamed field ends in an AssertionError.
			Field field = DataSourceAttributesWizardPage.class.getDeclaredField("attributeTable");
			field.setAccessible(true);
			return (TableViewer) field.get(page);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static List<String> rows(TableViewer table) {
		List<String> rows = new ArrayList<String>();
		for (TableItem item : table.getTable().getItems())
			rows.add(item.getText(0));
		return rows;
	}

	/** Edits the value cell of the row through its cell editor, as a user does. */
	static void edit(TableViewer table, String row, Object value) {
		Object element = table.getElementAt(rows(table).indexOf(row));
		// Column 1 is the value column; editing opens its cell editor, which must then be active.
		table.editElement(element, 1);
		assertTrue(row, table.isCellEditorActive());
		table.getCellEditors()[1].setValue(value);
		// Applying the editor's value goes through the cell modifier, as a user's edit does.
		table.applyEditorValue();
		TestUtil.spin();
	}
}
