/*
 * Tests running service requests from the Data view of the product editor. Each test builds a
 * fresh project whose UI file holds an "orders" data source plus request elements, and attaches
 * the project's module to a new, stopped server. It then picks the "Execute Data Request" menu
 * item for a request node by sending SWT events, and waits for the job. Any parameter dialog is
 * answered by a handler registered beforehand with TestUtil.onNextDialog. The result is checked as
 * the depth-first labels under the "orders" node, and tearDown stops and deletes the server before
 * clearing the workspace.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.junit.After;
import org.junit.Test;

import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.views.DataViewPage;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.standin.wstserver.StandinServerBehaviour;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Service requests in the Data view and "Execute Data Request", against the project's WTP
 * server (the stand-in server type, which runs the stand-in application server).
 */
public class ServiceRequestExecuteTest {

	/**
	 * Namespace declaration put on each request element, since uiFile declares only the data
	 * prefix.
	 */
	private static final String SR = "xmlns:sr=\"http://obnonor.com/service/data\"";

	/**
	 * Stays null if openDataView fails before saving, which is why tearDown checks it.
	 */
	private IServer server;
	private ObnonorXmlEditor editor;
	private DataViewPage page;

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			server.synchronousStop(true);
			server.delete();
		}
		TestUtil.cleanUp();
	}

	/** Opens the file in a new project with a stopped server holding its web module. */
	private void openDataView(String requests) throws Exception {
		IProject project = TestUtil.project("Requests");
		// The new server has no file or runtime passed; adding the project's module gives the
		// executed request a server to start.
		IServerWorkingCopy wc = ServerCore.findServerType("com.obnonor.standin.wstserver.server").createServer(null, null, null);
		wc.modifyModules(new IModule[] { ServerUtil.getModule(project) }, new IModule[0], null);
		server = wc.save(true, null);
		// The data source comes first, then the request elements; the window body is empty.
		editor = TestUtil.open(TestUtil.uiFile(project, "WebContent/main.xml",
				"<data:documentDataSource id=\"orders\" source=\"orders.xml\"/>\n" + requests, ""));
		// The spin lets the tree be filled before node() reads it.
		page = (DataViewPage) ((DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW)).getCurrentPage();
		TestUtil.spin();
	}

	/**
	 * Matches top-level roots by label, then only their direct children by the element's "id"
	 * attribute; returns null when either is missing.
	 */
	private AbstractNxTreeViewObject node(String category, String id) {
		for (Object root : ((ITreeContentProvider) page.getTreeViewer().getContentProvider()).getElements(null)) {
			if (!((AbstractNxTreeViewObject) root).getText().equals(category))
				continue;
			for (Object child : ((AbstractNxTreeViewObject) root).getChildren(null)) {
				if (id.equals(((AbstractNxTreeViewObject) child).getElement().getAttribute("id")))
					return (AbstractNxTreeViewObject) child;
			}
		}
		return null;
	}

	/** The labels under the node, depth first. */
	private List<String> shown(AbstractNxTreeViewObject node, List<String> labels) {
		for (Object child : node.getChildren(null)) {
			labels.add(((AbstractNxTreeViewObject) child).getText());
			shown((AbstractNxTreeViewObject) child, labels);
		}
		return labels;
	}

	/** Runs "Execute Data Request" on the request node and waits for its job. */
	private void execute(AbstractNxTreeViewObject request) throws Exception {
		// Selecting first means the menu item looked up below is the one offered for this node.
		page.getTreeViewer().setSelection(new StructuredSelection(request), true);
		Menu menu = page.getTreeViewer().getTree().getMenu();
		// Sends Show so the menu's show listeners run before its items are read; Hide is sent
		// afterwards to match.
		menu.notifyListeners(SWT.Show, new Event());
		// Mnemonic markers are dropped before comparing; get() throws if the item is absent.
		MenuItem execute = Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").equals("Execute Data Request")).findFirst().get();
		execute.notifyListeners(SWT.Selection, new Event());
		menu.notifyListeners(SWT.Hide, new Event());
		// Waits at most 15000 ms while any job named ServiceRequestExecuteJob exists. Spinning
		// also lets the timer of onNextDialog run, so the parameter dialog is answered during the
		// wait.
		long end = System.currentTimeMillis() + 15000;
		do {
			TestUtil.spin();
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end
				&& Arrays.stream(Job.getJobManager().find(null)).anyMatch(j -> j.getName().equals("ServiceRequestExecuteJob")));
		// Processes UI updates posted as the job finished.
		TestUtil.spin();
	}

	/**
	 * Collects editable Text controls in creation order, recursing into composites; read-only
	 * texts are left out.
	 */
	private static List<Text> fields(Composite parent, List<Text> texts) {
		for (Control control : parent.getChildren()) {
			if (control instanceof Text && (control.getStyle() & SWT.READ_ONLY) == 0)
				texts.add((Text) control);
			else if (control instanceof Composite)
				fields((Composite) control, texts);
		}
		return texts;
	}

	@Test
	public void bothRequestKindsAreListedAndExecuteStartsTheServerAndShowsTheResponseInTheTarget() throws Exception {
		openDataView("<sr:serviceRequest " + SR + " id=\"find\" dataRequestId=\"findOrders\" target=\"dataSource://orders\">"
				+ "<sr:parameters><city>{0}</city></sr:parameters></sr:serviceRequest>\n"
				+ "<sr:embeddedServiceRequest " + SR + " id=\"all\" target=\"dataSource://orders\"><query table=\"orders\"/></sr:embeddedServiceRequest>\n");
		AbstractNxTreeViewObject orders = node("Data Sources", "orders");
		// Registered before execute so the dialog for parameter {0} gets "Oslo" in its first field
		// and is confirmed.
		TestUtil.onNextDialog(shell -> {
			fields(shell, new ArrayList<>()).get(0).setText("Oslo");
			TestUtil.press(shell, "OK");
		});
		assertEquals(IServer.STATE_STOPPED, server.getServerState());
		execute(node("Service Requests", "find"));
		assertEquals(IServer.STATE_STARTED, server.getServerState());
		// {0} in the city element has been replaced by "Oslo" in the response.
		assertEquals(Arrays.asList("result", "@dataRequestId = findOrders", "@request = serviceRequest", "parameters", "city = Oslo"),
				shown(orders, new ArrayList<>()));

		execute(node("Embedded Service Requests", "all"));
		// Only the second response is listed, so a new result replaces the earlier one under the
		// target.
		assertEquals(Arrays.asList("result", "@request = embeddedServiceRequest", "query", "@table = orders"), shown(orders, new ArrayList<>()));
	}

	@Test
	public void parametersMustBeNumberedFromZeroAndAllFilledIn() throws Exception {
		// "gap" uses {0} and {2} with no {1}; "two" writes its second index as "{ 1 }" and carries
		// an apostrophe in another attribute.
		openDataView("<sr:embeddedServiceRequest " + SR + " id=\"gap\" target=\"dataSource://orders\"><query from=\"{0}\" to=\"{2}\"/></sr:embeddedServiceRequest>\n"
				+ "<sr:embeddedServiceRequest " + SR + " id=\"two\" target=\"dataSource://orders\"><query from=\"{0}\" note=\"it's\" to=\"{ 1 }\"/></sr:embeddedServiceRequest>\n");
		List<String> errors = new ArrayList<>();
		TestUtil.onNextDialog(shell -> {
			TitleAreaDialog dialog = (TitleAreaDialog) shell.getData();
			// Fills both fields, which yields two values, so index 2 is out of range and the
			// default button is disabled.
			fields(shell, new ArrayList<>()).forEach(t -> t.setText("x"));
			errors.add(dialog.getErrorMessage());
			errors.add(String.valueOf(shell.getDefaultButton().isEnabled()));
			TestUtil.press(shell, "Cancel");
		});
		execute(node("Embedded Service Requests", "gap"));
		assertEquals(Arrays.asList("Parameter index {2} is out of range of 2 value(s) provided.", "false"), errors);
		AbstractNxTreeViewObject orders = node("Data Sources", "orders");
		// The dialog was cancelled, so nothing appears under the target.
		assertTrue("a cancelled request is not sent", shown(orders, new ArrayList<>()).isEmpty());

		errors.clear();
		TestUtil.onNextDialog(shell -> {
			TitleAreaDialog dialog = (TitleAreaDialog) shell.getData();
			List<Text> texts = fields(shell, new ArrayList<>());
			texts.get(0).setText("1");
			// A blank value counts as missing and produces the error; setting "9" clears it, and
			// String.valueOf turns the null message into "null".
			texts.get(1).setText(" ");
			errors.add(dialog.getErrorMessage());
			texts.get(1).setText("9");
			errors.add(String.valueOf(dialog.getErrorMessage()));
			TestUtil.press(shell, "OK");
		});
		execute(node("Embedded Service Requests", "two"));
		assertEquals(Arrays.asList("Please specify value for parameter {1}", "null"), errors);
		// "{ 1 }" was replaced by 9 and the apostrophe came through unchanged.
		assertEquals(Arrays.asList("result", "@request = embeddedServiceRequest", "query", "@from = 1", "@note = it's", "@to = 9"), shown(orders, new ArrayList<>()));
	}

	@Test
	public void aFailureFromTheServerReloadsTheEditorRetriesAndShowsNothing() throws Exception {
		openDataView("<sr:embeddedServiceRequest " + SR + " id=\"all\" target=\"dataSource://orders\"><query/></sr:embeddedServiceRequest>\n");
		// Kept so a reload can be detected as a different Designer instance.
		Designer before = TestUtil.designer(editor);
		// The server is started first and then set to answer with status 500, so the request
		// fails.
		server.synchronousStart(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		((StandinServerBehaviour) server.loadAdapter(StandinServerBehaviour.class, null)).getAppServer().setStatus(500);
		execute(node("Embedded Service Requests", "all"));
		assertNotSame(before, TestUtil.designer(editor));
		assertTrue(shown(node("Data Sources", "orders"), new ArrayList<>()).isEmpty());
	}
}
