/*
 * Exercises the "New Service Request" wizard opened from the editor's Service Requests menu, and
 * checks the request element it writes. Each test calls open, which writes a data service
 * configuration defining findOrders and a UI file with an orders document data source, then opens
 * the file. run finds the menu action and hands the dialog it opens to a driver lambda; because
 * the driver is a Consumer, checked exceptions from edit are wrapped in RuntimeException. After
 * the wizard closes, written looks the element up in the designer and checks that the Data view
 * lists it under the given category.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.views.DataViewPage;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The "New Service Request" wizard as the editor's Service Requests menu opens it: an
 * embedded request and a service request reusing a data request definition of the data XML.
 */
public class NewServiceRequestWizardTest {

	/**
	 * The namespace the written request element must have.
	 */
	private static final String SR_NS = "http://obnonor.com/service/data";

	private ObnonorXmlEditor editor;

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	private void open() throws Exception {
		IProject project = TestUtil.project("NewRequests");
		// This configuration defines the findOrders data request definition that toAttributes
		// picks.
		TestUtil.file(project, "WebContent/WEB-INF/conf/obnonor-data.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<dataService xmlns=\"http://obnonor.com/service/data/manager\"><dataRequestDefinition id=\"findOrders\"><query table=\"orders\"/></dataRequestDefinition></dataService>\n");
		// The document data source with id "orders" is the target picked in the embedded test, and
		// its id makes "orders" a duplicate ID in the validation test.
		editor = TestUtil.open(TestUtil.uiFile(project, "WebContent/main.xml", "<data:documentDataSource id=\"orders\" source=\"orders.xml\"/>", ""));
	}

	/** Runs "New Service Request..." of the editor's menu; the driver works the wizard dialog it opens. */
	private void run(Consumer<WizardDialog> driver) {
		// The action is found by its id in the editor's menu; if it is missing, the assertion
		// below fails.
		IAction item = TestUtil.action(editor.getEditorSite().getActionBars().getMenuManager(), "com.obnonor.data.request.newServiceRequest");
		assertTrue(item != null);
		// driveWizard runs the action and works the wizard it opens through the driver.
		TestUtil.driveWizard(item::run, driver);
	}

	/** Selects the item of the current page's tree whose label starts with the text, as a click does. */
	private static void select(WizardDialog dialog, String text) {
		Tree tree = TestUtil.controls(dialog.getCurrentPage().getControl(), Tree.class).get(0);
		// Matches the item whose label starts with the text, so a short label reaches items that
		// show more after it.
		TreeItem item = TestUtil.item(tree.getItems(), text);
		assertNotNull(text, item);
		tree.setSelection(item);
		Event event = new Event();
		event.item = item;
		tree.notifyListeners(SWT.Selection, event);
	}

	/** Types the value into the Value cell of the attribute's row on the attributes page. */
	private static void edit(WizardDialog dialog, String attribute, String value) throws Exception {
		Table table = TestUtil.controls(dialog.getCurrentPage().getControl(), Table.class).get(0);
		// Cell editing only happens through the viewer, which the page keeps in a private field,
		// so reflection reads that field. If the page class has no such field, getDeclaredField
		// throws NoSuchFieldException.
		java.lang.reflect.Field field = dialog.getCurrentPage().getClass().getDeclaredField("attributeTableViewer");
		field.setAccessible(true);
		TableViewer viewer = (TableViewer) field.get(dialog.getCurrentPage());
		for (TableItem row : table.getItems()) {
			if (row.getText(0).equals(attribute)) {
				// Column 1 is the Value column.
				viewer.editElement(row.getData(), 1);
				assertTrue(viewer.isCellEditorActive());
				Control editor = viewer.getCellEditors()[1].getControl(); // a text, or the event editor's text and button
				Text text = editor instanceof Text ? (Text) editor : TestUtil.controls(editor, Text.class).get(0);
				text.setText(value);
				Event enter = new Event();
				enter.character = '\r';
				// A plain text editor applies its value on default selection (Enter), while the
				// composite editor's text applies it on a key-up of a carriage return.
				text.notifyListeners(editor instanceof Text ? SWT.DefaultSelection : SWT.KeyUp, enter);
				return;
			}
		}
		throw new AssertionError("no attribute " + attribute);
	}

	/** Chooses the kind and "Existing Data Request", the data request definition, and goes on to the attributes. */
	private static void toAttributes(WizardDialog dialog, boolean embedded) {
		List<Button> radios = TestUtil.controls(dialog.getCurrentPage().getControl(), Button.class);
		// The first two buttons are the radio buttons for the two kinds: the first for an embedded
		// request, the second for a service request.
		radios.get(0).setSelection(embedded);
		radios.get(1).setSelection(!embedded);
		radios.forEach(b -> b.notifyListeners(SWT.Selection, new Event())); // a click notifies both radios
		select(dialog, "Existing Data Request");
		TestUtil.press(dialog.getShell(), "Next >");
		select(dialog, "findOrders - dataRequestDefinition");
		TestUtil.press(dialog.getShell(), "Next >");
		// The page reached after the definition is named "Attribute".
		assertEquals("Attribute", dialog.getCurrentPage().getName());
	}

	/** The request element in the open file and in the Data view's category. */
	private Element written(String category, String id) throws Exception {
		Designer designer = TestUtil.designer(editor);
		Element request = designer.getElementsByID(id);
		// Shows the Data view and reads its current page, which lists the open file's data.
		DataViewPage page = (DataViewPage) ((DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW)).getCurrentPage();
		// Lets the view refresh before its tree is read.
		TestUtil.spin();
		boolean listed = false;
		// Looks through the root categories for the one with the given label, and records whether
		// any child element in it has the ID.
		for (Object root : ((ITreeContentProvider) page.getTreeViewer().getContentProvider()).getElements(null))
			if (((AbstractNxTreeViewObject) root).getText().equals(category))
				for (Object child : ((AbstractNxTreeViewObject) root).getChildren(null))
					listed |= id.equals(((AbstractNxTreeViewObject) child).getElement().getAttribute("id"));
		assertTrue(id + " under " + category, listed);
		return request;
	}

	@Test
	public void embeddedRequestTargetsTheChosenDataSource() throws Exception {
		open();
		run(dialog -> {
			toAttributes(dialog, true);
			try {
				edit(dialog, "id", "loadOrders");
				edit(dialog, "onSuccess", "ordersLoaded");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The next page chooses the target data source.
			TestUtil.press(dialog.getShell(), "Next >");
			select(dialog, "orders");
			// The Finish press must succeed.
			assertTrue(TestUtil.press(dialog.getShell(), "Finish"));
		});
		Element request = written("Embedded Service Requests", "loadOrders");
		assertEquals(SR_NS, request.getNamespaceURI());
		assertEquals("embeddedServiceRequest", request.getLocalName());
		assertEquals("dataSource://orders", request.getAttribute("target"));
		assertEquals("ordersLoaded", request.getAttribute("onSuccess"));
		// The embedded request holds its own dataRequestDefinition element, copied from the chosen
		// service.
		assertEquals("a copy of the chosen service", "dataRequestDefinition", ((Element) request.getElementsByTagNameNS("*", "dataRequestDefinition").item(0)).getLocalName());
		// Saving writes the new element to the file, which is then read back.
		editor.doSave(null);
		assertTrue(TestUtil.read(editor.getEditorInput().getAdapter(org.eclipse.core.resources.IFile.class)).contains("id=\"loadOrders\""));
	}

	@Test
	public void serviceRequestReusesTheExistingService() throws Exception {
		open();
		run(dialog -> {
			toAttributes(dialog, false);
			// The attributes are left unchanged, so the request keeps the default ID checked
			// below, requestID1.
			TestUtil.press(dialog.getShell(), "Next >");
			// a new data source on a new XML file
			select(dialog, "Add new data source...");
			TestUtil.press(dialog.getShell(), "Next >");
			select(dialog, "Document Data Source");
			TestUtil.press(dialog.getShell(), "Next >");
			select(dialog, "XML File");
			FormatterTest.select(TestUtil.controls(dialog.getCurrentPage().getControl(), Table.class).get(0), "New XML File from Template...");
			TestUtil.press(dialog.getShell(), "Next >");
			((WizardNewFileCreationPage) dialog.getCurrentPage()).setFileName("orderResult.xml");
			TestUtil.press(dialog.getShell(), "Next >");
			assertTrue(TestUtil.press(dialog.getShell(), "Finish"));
		});
		Element request = written("Service Requests", "requestID1");
		assertEquals("serviceRequest", request.getLocalName());
		// A service request names the reused definition instead of holding a copy of it.
		assertEquals("findOrders", request.getAttribute("dataRequestId"));
		// The data source created in the wizard received the id ds, which the request targets.
		assertEquals("dataSource://ds", request.getAttribute("target"));
		// The new XML file is created in the same folder as the UI file.
		assertTrue(editor.getFile().getParent().getFile(new Path("orderResult.xml")).exists());
		assertEquals("parameters", ((Element) request.getFirstChild()).getLocalName());
	}

	@Test
	public void theIdMustBeFilledInUniqueAndWithoutSpaces() throws Exception {
		open();
		List<String> errors = new ArrayList<>();
		run(dialog -> {
			toAttributes(dialog, true);
			WizardPage attributes = (WizardPage) dialog.getCurrentPage();
			try {
				// The IDs tried are empty, containing a space, the same as the existing data
				// source, and valid.
				for (String id : new String[] { "", "load orders", "orders", "loadOrders" }) {
					edit(dialog, "id", id);
					// Records the message together with the page's completeness, so a valid ID
					// shows up as "null true".
					errors.add(attributes.getErrorMessage() + " " + attributes.isPageComplete());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Closing the wizard cancels it without writing anything.
			dialog.close();
		});
		// The second message contains two spaces before "is", which is how the page produces it.
		assertEquals(List.of("Please specify a valid ID. false", "ID 'load orders'  is not a valid string, contains invalid white space. false",
				"ID 'orders' is already defined, please specify different ID. false", "null true"), errors);
		// After the cancel, nothing with the valid ID may exist in the file.
		assertNull("cancelled", TestUtil.designer(editor).getElementsByID("loadOrders"));
	}
}
