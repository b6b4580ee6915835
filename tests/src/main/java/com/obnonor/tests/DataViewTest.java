/*
 * Drives the Data view of an open UI file through its tree viewer, toolbar actions and context
 * menu, and checks the labels it lists. Each test first calls openDataView, which writes an XML
 * document, Java classes and a UI file into a fresh project, opens the file, shows the view and
 * stores the view's current page in the page field that every helper reads. node walks the content
 * provider's model two levels deep, while items reads only the SWT items already created. toolbar
 * and popup run an action by its label and spin the event loop so its effects show before the next
 * assertion.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Test;

import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.views.DataSourceDataViewOutlineObject;
import com.obnonor.data.views.DataViewPage;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;

/**
 * The Data view on a UI file: listing, expand/collapse, Open Source, Connect/Disconnect All.
 */
public class DataViewTest {

	private static final String ORDERS = "<orders><order id=\"7\"><total>12</total></order></orders>";

	private IProject project;
	/**
	 * Page of the Data view for the active UI file; it is set by openDataView and must be read
	 * again whenever another UI file becomes active.
	 */
	private DataViewPage page;

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	/** A UI file with a document data source on a project file, an mco object data source, a binding and a formatter chain, plus extra data elements; opens it and the Data view. */
	private void openDataView(String extra) throws Exception {
		project = TestUtil.project("DataView");
		TestUtil.file(project, "WebContent/orders.xml", ORDERS);
		// Person has a getter, a primitive field and two fields typed by the user classes below,
		// whose own fields size and rank the expanded tree must list.
		TestUtil.file(project, "src-client/demo/Person.java",
				"package demo;\npublic class Person {\n\tpublic String getName() { return null; }\n\tpublic int age;\n"
						+ "\tpublic NameString nick;\n\tpublic ListEntry entry;\n}\n");
		// user classes named like a primitive or a collection
		TestUtil.file(project, "src-client/demo/NameString.java", "package demo;\npublic class NameString {\n\tpublic int size;\n}\n");
		TestUtil.file(project, "src-client/demo/ListEntry.java", "package demo;\npublic class ListEntry {\n\tpublic int rank;\n}\n");
		// Defines data sources on a project file and on an mco of demo.Person, a binding into the
		// orders document, and a currency formatter referenced by a formatter chain; extra goes
		// last so a test can add elements.
		IFile ui = TestUtil.uiFile(project, "WebContent/main.xal",
				"<data:documentDataSource id=\"orders\" source=\"orders.xml\"/>\n"
						+ "<data:mco id=\"personMco\" src=\"demo.Person\"/>\n"
						+ "<data:objectDataSource id=\"person\" source=\"mco://personMco\"/>\n"
						+ "<data:binding id=\"orderId\" dataSource=\"orders\" select=\"orders/order/@id\"/>\n"
						+ "<data:currencyFormatter id=\"cur\"/>\n"
						+ "<data:formatterChain id=\"money\"><data:formatterReference ref=\"cur\"/></data:formatterChain>\n" + extra,
				"");
		TestUtil.open(ui);
		DataPageBookView view = (DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW);
		// Lets the view create its page for the newly active editor before getCurrentPage is read.
		TestUtil.spin();
		page = (DataViewPage) view.getCurrentPage();
	}

	private AbstractNxTreeViewObject node(String label) {
		// Searches only the categories and their direct children, so it finds data sources,
		// bindings and formatters but never nodes inside a document, and returns null when no
		// label matches; it asks the model, so it works on collapsed items too.
		for (Object category : ((ITreeContentProvider) page.getTreeViewer().getContentProvider()).getElements(null)) {
			for (Object child : ((AbstractNxTreeViewObject) category).getChildren(null)) {
				if (label.equals(((AbstractNxTreeViewObject) child).getText()))
					return (AbstractNxTreeViewObject) child;
			}
		}
		return null;
	}

	/** The labels of the tree's items (those created, i.e. shown or expanded), depth first. */
	private List<String> items() {
		List<String> labels = new ArrayList<>();
		collect(page.getTreeViewer().getTree().getItems(), labels);
		return labels;
	}

	private void collect(TreeItem[] items, List<String> labels) {
		for (TreeItem item : items) {
			// Items with null data are the viewer's placeholders for unexpanded nodes; skipping
			// them makes the list show only what was really expanded, which is how Collapse All is
			// checked by absence.
			if (item.getData() == null)
				continue;
			labels.add(item.getText());
			collect(item.getItems(), labels);
		}
	}

	private void toolbar(String label) {
		// Matches the action text exactly and runs the action directly; an unknown label fails the
		// test instead of doing nothing.
		for (IContributionItem item : page.getSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof ActionContributionItem && ((ActionContributionItem) item).getAction().getText().equals(label)) {
				((ActionContributionItem) item).getAction().run();
				TestUtil.spin();
				return;
			}
		}
		throw new AssertionError("no toolbar action " + label);
	}

	/** Selects the node and runs the item of the tree's context menu. */
	private void popup(AbstractNxTreeViewObject node, String label) {
		// The selection must be set first, because the menu is filled for the current selection
		// when it receives SWT.Show below.
		page.getTreeViewer().setSelection(new StructuredSelection(node), true);
		Menu menu = page.getTreeViewer().getTree().getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem item : menu.getItems()) {
			// Mnemonic ampersands are removed, so an item text such as "Open &Source" matches
			// "Open Source".
			if (item.getText().replace("&", "").equals(label)) {
				item.notifyListeners(SWT.Selection, new Event());
				menu.notifyListeners(SWT.Hide, new Event());
				TestUtil.spin();
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	private String activeFile() {
		// Project-relative path of the active editor's file, such as WebContent/orders.xml.
		return ((IFileEditorInput) TestUtil.page().getActiveEditor().getEditorInput()).getFile().getProjectRelativePath().toString();
	}

	@Test
	public void openSourceOpensTheDataSourcesFile() throws Exception {
		openDataView("");
		popup(node("orders"), "Open Source");
		assertEquals("WebContent/orders.xml", activeFile());
		// Reactivates main.xal so the view shows its page again before the second Open Source.
		TestUtil.page().activate(TestUtil.page().findEditor(new FileEditorInput(project.getFile("WebContent/main.xal"))));
		TestUtil.spin();
		popup(node("person"), "Open Source");
		assertEquals("src-client/demo/Person.java", activeFile());
		// another UI file's Data view lists main.xal's data too
		TestUtil.open(TestUtil.uiFile(project, "WebContent/second.xal", "", ""));
		// Opening second.xal gives the view a new current page, so page is read again before node
		// is used.
		page = (DataViewPage) ((DataPageBookView) TestUtil.page().findView(DataPageBookView.ID_DATA_VIEW)).getCurrentPage();
		assertTrue(node("orders") != null && node("orderId") != null && node("money") != null);
	}

	@Test
	public void connectAllShowsTheSourcesDataAndDisconnectAllRemovesIt() throws Exception {
		List<String> listed;
		// a second document data source read over HTTP from a URL source
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				while (!server.isClosed()) {
					try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
						// The request is read once and not parsed; every connection gets the same
						// HTTP/1.0 XML body, and exceptions, including the one accept throws on
						// close, are swallowed.
						socket.getInputStream().read(new byte[4096]);
						byte[] body = "<feed><entry>news</entry></feed>".getBytes(StandardCharsets.UTF_8);
						out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
						out.write(body);
					} catch (Exception e) {
					}
				}
			}).start();
			openDataView("<data:documentDataSource id=\"feed\" source=\"http://127.0.0.1:" + server.getLocalPort() + "/feed.xml\"/>\n");
			toolbar("Expand All");
			listed = items();
			assertTrue(listed.toString(), listed.containsAll(List.of("Data Sources", "orders", "person", "feed", "Bindings", "orderId",
					"Formatter Chains", "cur", "money")));
			// Unconnected, the object data source already lists Person's members, including the
			// fields of NameString and ListEntry, while the orders document's content is not
			// listed yet.
			assertTrue(listed.toString(), listed.stream().anyMatch(s -> s.contains("getName")));
			assertTrue(listed.toString(), listed.stream().anyMatch(s -> s.contains("size")) && listed.stream().anyMatch(s -> s.contains("rank")));
			assertFalse(listed.toString(), listed.contains("order"));
			toolbar("Collapse All");
			listed = items();
			assertTrue(listed.toString(), listed.contains("Data Sources") && !listed.contains("orders"));

			// Connecting reads every source, the URL one from the local server, and the following
			// Expand All shows their content.
			toolbar("Connect All DataSources to Sources");
			toolbar("Expand All");
			listed = items();
			assertTrue(listed.toString(), listed.containsAll(List.of("orders", "order", "@id = 7", "total = 12", "feed", "entry = news")));

			// Open Source on the URL source shows the served document read-only
			for (String id : new String[] { "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart", "org.eclipse.wst.javascript.ui.internal.editor.JSMultiPageEditorPart" })
				assertTrue(id, PlatformUI.getWorkbench().getEditorRegistry().findEditor(id) != null);
			popup(node("feed"), "Open Source");
			ITextEditor source = (ITextEditor) TestUtil.page().getActiveEditor();
			// The editor holds exactly the served body and cannot be edited.
			assertEquals("<feed><entry>news</entry></feed>", source.getDocumentProvider().getDocument(source.getEditorInput()).get());
			assertFalse(source.isEditable());

			// back in main.xal the rebuilt tree is connected again
			TestUtil.page().activate(TestUtil.page().findEditor(new FileEditorInput(project.getFile("WebContent/main.xal"))));
			TestUtil.spin();
			// Returning to main.xal rebuilds the tree; its new nodes for orders and feed must
			// still report connected.
			assertTrue(((DataSourceDataViewOutlineObject) node("orders")).isConnected() && ((DataSourceDataViewOutlineObject) node("feed")).isConnected());
		}
		// Runs after the server is closed; the items are read without expanding again.
		toolbar("Disconnect All DataSources from Sources");
		listed = items();
		assertFalse(listed.toString(), listed.contains("order"));
		assertFalse(listed.toString(), listed.contains("entry = news"));

		// expanding an unconnected data source connects it and shows the document's root
		toolbar("Collapse All");
		AbstractNxTreeViewObject orders = node("orders");
		assertFalse(((DataSourceDataViewOutlineObject) orders).isConnected());
		// The category is expanded first so testFindItem can find a created item for orders; that
		// item is then marked expanded and an SWT.Expand event naming it is sent, so the tree's
		// expand listeners run as on a user click.
		page.getTreeViewer().setExpandedState(orders.getParent(), true);
		Event expand = new Event();
		expand.item = page.getTreeViewer().testFindItem(orders);
		((TreeItem) expand.item).setExpanded(true);
		page.getTreeViewer().getTree().notifyListeners(SWT.Expand, expand);
		TestUtil.spin();
		assertTrue(((DataSourceDataViewOutlineObject) orders).isConnected());
		// After connecting, the first child item of orders is the document's root element, whose
		// label is also orders.
		assertEquals("orders", ((TreeItem) expand.item).getItem(0).getText());
	}
}
