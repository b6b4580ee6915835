/*
 * Checks what the Data view, the designer's outline and the design page accept when objects are
 * dropped on them, and what accepted drops write into the UI file. drop puts the dragged objects
 * into LocalSelectionTransfer and feeds a hand-built DropTargetEvent through the drop listeners of
 * the tree's DropTarget, returning whether the drop was accepted. A drop that opens a modal wizard
 * or dialog is handled by a driver registered beforehand with answer, which records the window in
 * opened and any error in failures for drop to rethrow. saved writes the editor and parses the
 * file, so assertions check the stored XML.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.datatools.modelbase.sql.schema.SQLSchemaFactory;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.dialogs.DataBindPropertyDialog;
import com.obnonor.data.utils.PreferenceStore;
import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.views.DataViewPage;
import com.obnonor.data.views.XMLDataViewOutlineObject;
import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.data.wizards.iterator.CreateIteratorWizard;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.outline.ContentOutlineObject;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Drag and drop onto the Data view, the designer's outline and the design page, through
 * the trees' own drop listeners with the selection LocalSelectionTransfer carries.
 */
public class DragAndDropTest {

	private IProject project;
	private IFile ui;
	private ObnonorXmlEditor editor;
	private DataViewPage page;
	/**
	 * Wizards, or other windows, in the order the drops opened them; tests check entries by index,
	 * so every dialog a drop opens counts.
	 */
	private final List<Object> opened = new ArrayList<>();
	/**
	 * Errors thrown by a driver while answering a dialog; drop rethrows the first one after
	 * spinning the event loop.
	 */
	private final List<Throwable> failures = new ArrayList<>();
	/**
	 * Set in tearDown so a dialog that opens after the test has ended is left alone by the driver.
	 */
	private boolean finished;

	@After
	public void tearDown() throws Exception {
		finished = true;
		// Clears the shared transfer so a later test cannot see this test's dragged objects.
		LocalSelectionTransfer.getTransfer().setSelection(null);
		TestUtil.cleanUp();
	}

	private void open() throws Exception {
		project = TestUtil.project("DnD");
		TestUtil.file(project, "WebContent/orders.xml", "<orders><order id=\"7\"><total>12</total></order></orders>");
		// A project file that is not XML, used for a drop the Data view must refuse.
		TestUtil.file(project, "WebContent/notes.txt", "x");
		TestUtil.file(project, "src-client/demo/Person.java", "package demo;\npublic class Person {\n\tpublic int age;\n"
				+ "\tpublic int[] getIds() { return null; }\n}\n");
		// PersonName's name begins with Person's, to check that an mco is matched by the whole
		// class name.
		TestUtil.file(project, "src-client/demo/PersonName.java", "package demo;\npublic class PersonName {\n}\n");
		ui = TestUtil.uiFile(project, "WebContent/main.xml", "<data:documentDataSource id=\"orders\" source=\"orders.xml\"/>\n"
				+ "<data:mco id=\"personMco\" src=\"demo.Person\"/>\n<data:objectDataSource id=\"person\" source=\"mco://personMco\"/>\n"
				+ "<data:binding id=\"orderId\" dataSource=\"orders\" select=\"orders/order/@id\"/>\n<data:currencyFormatter id=\"cur\"/>\n"
				+ "<data:formatterChain id=\"money\"/>", "<label id=\"name\"/><listBox id=\"list\"/>");
		editor = TestUtil.open(ui);
		page = (DataViewPage) ((DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW)).getCurrentPage();
		TestUtil.spin();
	}

	/** Drags the objects over the item of the tree (on its edge or middle) and drops them if the listeners accept; returns the acceptance. */
	private boolean drop(Tree tree, TreeItem item, boolean edge, Object... dragged) throws Exception {
		// The listeners read the dragged objects from the transfer's selection.
		LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(dragged));
		DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		// DropTargetEvent's constructor takes SWT's non-public DNDEvent, so one is made by
		// reflection and given the DropTarget as its widget.
		Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		dndEvent.setAccessible(true);
		org.eclipse.swt.widgets.Event e = (org.eclipse.swt.widgets.Event) dndEvent.newInstance();
		e.widget = target;
		DropTargetEvent event = DropTargetEvent.class.getConstructor(dndEvent.getDeclaringClass()).newInstance(e);
		Rectangle bounds = item.getBounds();
		// Aims at the item's horizontal middle and either one pixel below its top edge, a drop
		// beside the item, or its vertical middle, a drop onto it; for bounds (10, 40, 100, 20)
		// without edge the tree point is (60, 50), then converted to display coordinates.
		Point point = tree.toDisplay(bounds.x + bounds.width / 2, edge ? bounds.y + 1 : bounds.y + bounds.height / 2);
		event.x = point.x;
		event.y = point.y;
		event.item = item;
		event.operations = DND.DROP_COPY | DND.DROP_MOVE;
		event.currentDataType = LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		event.dataTypes = LocalSelectionTransfer.getTransfer().getSupportedTypes();
		for (DropTargetListener listener : target.getDropListeners()) {
			// as SWT does: the operation of no modifier key on entering, the last accepted one on moving
			event.detail = (target.getStyle() & DND.DROP_DEFAULT) != 0 ? DND.DROP_DEFAULT : DND.DROP_MOVE;
			listener.dragEnter(event);
			listener.dragOver(event);
			// A listener that refuses in dragOver ends the drop at once, so drop is never called
			// and false is returned.
			if (event.detail == DND.DROP_NONE)
				return false;
			listener.dropAccept(event);
			// data is filled only right before drop.
			event.data = LocalSelectionTransfer.getTransfer().getSelection();
			listener.drop(event);
		}
		TestUtil.spin();
		// A failure from a dialog the drop opened is rethrown here, so the test fails at the drop
		// that caused it.
		if (!failures.isEmpty())
			throw new AssertionError(failures.get(0));
		// a drop reported as failed
		return event.detail != DND.DROP_NONE;
	}

	/** The next modal window the drop opens: its wizard (or the dialog) is recorded, then the driver answers it. */
	private void answer(Consumer<Window> driver) {
		// Covers only the next dialog; a drop that opens two windows needs another answer call, as
		// the nested driver in the design page test shows.
		TestUtil.onNextDialog(shell -> {
			if (finished)
				return;
			Window window = (Window) shell.getData();
			// A wizard dialog is recorded by its wizard so tests can check the wizard's class.
			opened.add(window instanceof WizardDialog ? ((WizardDialog) window).getCurrentPage().getWizard() : window);
			try {
				driver.accept(window);
			} catch (Throwable t) {
				failures.add(t);
				// Closing the window ends its modal loop so the drop can return and the failure
				// can be reported.
				window.close();
			}
		});
	}

	/** Presses the enabled button of the window. */
	private static Consumer<Window> press(String label) {
		return window -> {
			Button button = TestUtil.findButton(window.getShell(), label);
			// The message carries the wizard page's error message, so a disabled button shows why
			// it was disabled.
			assertTrue(label + " enabled: " + (window instanceof WizardDialog ? ((WizardDialog) window).getCurrentPage().getErrorMessage() : ""),
					button != null && button.isEnabled());
			button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		};
	}

	/** Goes on with Next until Finish is enabled, then presses it. */
	private static Consumer<Window> finish() {
		return window -> {
			// Presses Next at most five times; if Finish is still disabled, press fails its
			// assertion.
			for (int i = 0; i < 5 && !TestUtil.findButton(window.getShell(), "Finish").isEnabled(); i++)
				press("Next >").accept(window);
			press("Finish").accept(window);
		};
	}

	/** The created item of the tree whose label is the text or starts with it and a space or bracket. */
	private static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			String label = item.getText();
			// Depth first, first match wins, placeholders skipped; "order" matches "order" but not
			// "orders", while "label" matches "label (name)" and "getIds" a label starting
			// "getIds(".
			if (item.getData() != null && (label.equals(text) || label.startsWith(text + " ") || label.startsWith(text + "(")))
				return item;
			TreeItem found = item(item.getItems(), text);
			if (found != null)
				return found;
		}
		return null;
	}

	private TreeItem dataItem(String text) {
		// Expands everything first so each node has a created item to search.
		page.getTreeViewer().expandAll();
		TreeItem item = item(page.getTreeViewer().getTree().getItems(), text);
		// On a miss the message shows the whole tree, children in brackets after each label.
		assertTrue(text + " in " + labels(page.getTreeViewer().getTree().getItems()), item != null);
		return item;
	}

	private static String labels(TreeItem[] items) {
		String labels = "";
		for (TreeItem item : items)
			labels += item.getText() + "[" + labels(item.getItems()) + "] ";
		return labels;
	}

	private Object dataNode(String text) {
		return dataItem(text).getData();
	}

	private Tree design() {
		// The design page's selection provider is a viewer whose control is the design tree.
		return (Tree) ((Viewer) editor.getSite().getSelectionProvider()).getControl();
	}

	private TreeItem widget(String label) {
		return item(design().getItems(), label);
	}

	private Element saved(String id) throws Exception {
		// Saves first so the file holds the designer's latest changes; each call saves again.
		editor.doSave(new NullProgressMonitor());
		return NodeUtil.getElementById(XmlParser.parseString(TestUtil.read(ui)), id);
	}

	@Test
	public void projectXmlFileAndJavaTypeOnDataSourcesCreateDataSources() throws Exception {
		open();
		// Registered before the drop, because the wizard opens modally while drop runs.
		answer(finish());
		assertTrue(drop(page.getTreeViewer().getTree(), dataItem("Data Sources"), false, project.getFile("WebContent/orders.xml")));
		answer(finish());
		assertTrue(drop(page.getTreeViewer().getTree(), dataItem("Data Sources"), false, JavaCore.create(project).findType("demo.Person")));
		// New data sources get ids ds, ds1 and ds2 in the order they are created; the document
		// source keeps the file's path as /orders.xml.
		assertEquals("/orders.xml", saved("ds").getAttribute("source"));
		assertEquals("objectDataSource", saved("ds1").getLocalName());
		assertEquals("demo.Person", saved("ds1").getAttribute("class"));
		// The new object data source reuses the existing mco whose class is demo.Person.
		assertEquals("mco://personMco", saved("ds1").getAttribute("source"));
		// a class whose name only begins with the mco's class gets its own mco
		answer(finish());
		assertTrue(drop(page.getTreeViewer().getTree(), dataItem("Data Sources"), false, JavaCore.create(project).findType("demo.PersonName")));
		assertEquals("demo.PersonName", saved("ds2").getAttribute("class"));
		assertFalse(saved("ds2").getAttribute("source").equals("mco://personMco"));
	}

	@Test
	public void dataSourceOnBindingsStartsBindingAndFormatterOnBindingSetsIt() throws Exception {
		open();
		List<String> selected = new ArrayList<>();
		// Collects the items selected in the wizard's trees, then cancels, so only what the wizard
		// preselects for the dropped data source is checked.
		answer(window -> {
			for (Tree tree : TestUtil.controls(window.getShell(), Tree.class))
				for (TreeItem item : tree.getSelection())
					selected.add(item.getText());
			press("Cancel").accept(window);
		});
		assertTrue(drop(page.getTreeViewer().getTree(), dataItem("Bindings"), false, dataNode("orders")));
		assertTrue(opened.toString(), opened.get(0) instanceof CreateBindingWizard);
		assertTrue(selected.toString(), selected.contains("orders - Document Data Source"));
		// A formatter dropped onto a binding opens no dialog and sets the binding's formatter
		// attribute.
		assertTrue(drop(page.getTreeViewer().getTree(), dataItem("orderId"), false, dataNode("cur")));
		assertEquals("cur", saved("orderId").getAttribute("formatter"));
	}

	@Test
	public void dataViewRefusesWhatItsRulesExclude() throws Exception {
		open();
		Tree tree = page.getTreeViewer().getTree();
		// two files at once, a file of another type, a package
		assertFalse(drop(tree, dataItem("Data Sources"), false, project.getFile("WebContent/orders.xml"), project.getFile("WebContent/main.xml")));
		assertFalse(drop(tree, dataItem("Data Sources"), false, project.getFile("WebContent/notes.txt")));
		assertFalse(drop(tree, dataItem("Data Sources"), false, JavaCore.create(project).findType("demo.Person").getPackageFragment()));
		// a data source on the formatter chains, a formatter on a data source, a formatter beside a binding
		assertFalse(drop(tree, dataItem("Formatter Chains"), false, dataNode("orders")));
		assertFalse(drop(tree, dataItem("orders"), false, dataNode("cur")));
		// edge makes this a drop on the binding item's top edge, beside it rather than onto it.
		assertFalse(drop(tree, dataItem("orderId"), true, dataNode("cur")));
		// None of the refused drops opened a dialog.
		assertTrue(opened.isEmpty());
	}

	@Test
	public void dataElementsMoveInTheOutline() throws Exception {
		open();
		ContentOutline outline = (ContentOutline) TestUtil.page().showView(IPageLayout.ID_OUTLINE);
		Tree tree = (Tree) outline.getCurrentPage().getControl();
		Designer designer = TestUtil.designer(editor);
		TreeItem binding = outlineItem(tree, "orderId");
		// Drops in the outline carry the designer's element models, looked up from the file
		// elements by id.
		Object formatter = designer.getElementModelByFileElement(designer.getElementsByID("cur"));
		Object dataSource = designer.getElementModelByFileElement(designer.getElementsByID("orders"));
		// an SQL object on a component, a formatter on a data source
		assertFalse(drop(tree, outlineItem(tree, "main"), false, SQLSchemaFactory.eINSTANCE.createSchema()));
		assertFalse(drop(tree, outlineItem(tree, "orders"), false, formatter));
		assertTrue(drop(tree, binding, false, formatter));
		// The formatter became a child element of the binding in the saved file.
		assertEquals("orderId", ((Element) saved("cur").getParentNode()).getAttribute("id"));
		assertTrue(drop(tree, outlineItem(tree, "money"), false, dataSource));
		assertEquals("money", ((Element) saved("orders").getParentNode()).getAttribute("id"));
	}

	private static TreeItem outlineItem(Tree tree, String id) {
		for (TreeItem root : tree.getItems()) {
			for (TreeItem item : root.getItems()) {
				// Only the outline's categories and their direct children are searched, matched by
				// the element's id attribute.
				if (item.getData() instanceof ContentOutlineObject && id.equals(((ContentOutlineObject) item.getData())._element.getAttribute("id")))
					return item;
			}
		}
		throw new AssertionError("no outline item " + id);
	}

	@Test
	public void dropsOnTheDesignPageOpenTheBindingIteratorAndPropertyDialogs() throws Exception {
		open();
		// Connecting first makes the orders document's nodes appear in the Data view.
		for (IContributionItem item : page.getSite().getActionBars().getToolBarManager().getItems())
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().startsWith("Connect All"))
				((ActionContributionItem) item).getAction().run();
		Object total = dataNode("total = 12");
		// The order node is dragged as its XML element rather than as the view object.
		Object order = ((XMLDataViewOutlineObject) dataNode("order")).getXmlElement();
		// an XML node and a Java field on a label: the binding wizard
		answer(finish());
		assertTrue(drop(design(), widget("label"), false, total));
		Element binding = saved("binding");
		assertEquals("orders", binding.getAttribute("dataSource"));
		// The binding wizard keeps the dropped node's data source and its path from the document
		// root.
		assertEquals("orders/order/total", binding.getAttribute("select"));
		answer(finish());
		assertTrue(drop(design(), widget("label"), false, dataNode("age")));
		assertEquals("age", saved("binding1").getAttribute("select"));
		assertEquals("person", saved("binding1").getAttribute("dataSource"));
		// a node set on a listBox: the iterator wizard
		answer(press("Cancel"));
		assertTrue(drop(design(), widget("listBox"), false, order));
		// Index 2 because the two binding wizards before it were recorded first.
		assertTrue(opened.toString(), opened.get(2) instanceof CreateIteratorWizard);
		// a method of an array type on a listBox: asks, then the iterator wizard
		answer(window -> {
			answer(press("Cancel"));
			press("Yes").accept(window);
		});
		assertTrue(drop(design(), widget("listBox"), false, dataNode("getIds")));
		assertTrue(opened.toString(), opened.size() == 5 && opened.get(4) instanceof CreateIteratorWizard);
		// a binding on a widget: the bind property dialog
		answer(press("OK"));
		assertTrue(drop(design(), widget("label"), false, dataNode("orderId")));
		assertTrue(opened.toString(), opened.get(5) instanceof DataBindPropertyDialog);
		// The label's text becomes the bind-by-id pattern filled with the binding's id.
		assertEquals(PreferenceStore.getBindById().format(new Object[] { "orderId" }), saved("name").getAttribute("text"));
		// an XML attribute on a label: the binding wizard
		answer(press("Cancel"));
		// An attribute node of the order element is dragged directly.
		assertTrue(drop(design(), widget("label"), false, ((Element) order).getAttributeNode("id")));
		assertTrue(opened.toString(), opened.get(6) instanceof CreateBindingWizard);
	}
}
