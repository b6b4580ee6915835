/*
 * Checks two ways of adding data support to a project through the running UI: installing the
 * data-request facet, and running a step of the Add Data Support cheat sheet. The facet test reads
 * the Data view's top-level categories before and after the install. The cheat sheet test presses
 * the step's link through perform, which registers a handler for the next dialog before sending
 * the key, and checks both the dialog's title and whether the step is marked done. tearDown hides
 * the cheat sheet view before the shared cleanup.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.cheatsheets.OpenCheatSheetAction;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetView;
import org.eclipse.ui.internal.cheatsheets.views.CheatSheetViewer;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.junit.After;
import org.junit.Test;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.PluginPreferenceStore;
import com.obnonor.data.views.DataPageBookView;
import com.obnonor.data.views.DataViewPage;

/**
 * Adding data support: the data-request facet install and the cheat-sheet step that opens
 * the project's properties.
 */
public class DataSupportTest {

	@After
	public void tearDown() throws Exception {
		TestUtil.page().hideView(TestUtil.page().findView("org.eclipse.ui.cheatsheets.views.CheatSheetView"));
		TestUtil.cleanUp();
	}

	private static List<String> categories(DataPageBookView view) {
		List<String> labels = new ArrayList<String>();
		// Only the top-level items, the categories, are read.
		for (TreeItem item : ((DataViewPage) view.getCurrentPage()).getTreeViewer().getTree().getItems())
			labels.add(item.getText());
		return labels;
	}

	@Test
	public void facetInstallCopiesRuntimeAndShowsServiceRequests() throws Exception {
		IProject project = TestUtil.project("facet");
		// With data request support off, the Service Requests category is absent before the
		// install.
		TestUtil.settings(project, "dataRequestSupport", "false");
		TestUtil.open(TestUtil.uiFile(project, "WebContent/ui.xml", "", ""));
		DataPageBookView view = (DataPageBookView) TestUtil.page().showView(DataPageBookView.ID_DATA_VIEW);
		TestUtil.spin();
		assertFalse(categories(view).contains("Service Requests"));
		// The install is expected to turn the setting on, copy the runtime jar into WEB-INF/lib
		// and make the Data view show the category.
		ProjectFacetsManager.create(project, true, null).installProjectFacet(
				ProjectFacetsManager.getProjectFacet("obnonor.datarequest").getVersion("1.0"), null, null);
		TestUtil.spin();
		assertTrue(ObnonorProjectSettings.getInstance(project).hasDataRequestSupport());
		assertTrue(project.getFile("WebContent/WEB-INF/lib/" + PluginPreferenceStore.getDataRequestPluginJarFileName()).exists());
		assertTrue(categories(view).toString(), categories(view).contains("Service Requests"));
	}

	/** Presses the step's "Click to perform" link; returns the title of the dialog it opened, which is closed after the answer. */
	private static String perform(CheatSheetViewer viewer, Consumer<Shell> answer) {
		// A one-element array lets the handler lambda hand the title back.
		String[] title = new String[1];
		// The handler is registered before the key event, because the dialog opens while that
		// event is handled.
		TestUtil.onNextDialog(shell -> {
			title[0] = shell.getText();
			try {
				answer.accept(shell);
			} finally {
				if (!shell.isDisposed())
					shell.close();
			}
		});
		Event enter = new Event();
		// Enter on the link acts as a click.
		enter.character = '\r';
		link(viewer.getControl(), "Click to perform").notifyListeners(SWT.KeyDown, enter);
		// Spins the event loop for up to 5000 ms until the handler has recorded a title; on
		// timeout null is returned.
		for (long end = System.currentTimeMillis() + 5000; title[0] == null && System.currentTimeMillis() < end;)
			TestUtil.spin();
		return title[0];
	}

	private static Control link(Control control, String tooltip) {
		// Only visible controls match; the search is depth first and returns the first hit, or
		// null.
		if (control.isVisible() && tooltip.equals(control.getToolTipText()))
			return control;
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren()) {
				Control found = link(child, tooltip);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void cheatSheetStepOpensProjectPropertiesOnlyWithAnOpenFile() throws Exception {
		IProject project = TestUtil.project("cheat");
		// With data binding support off, the step has something to do.
		TestUtil.settings(project, "dataBindingSupport", "false");
		new OpenCheatSheetAction("com.obnonor.data.cheatsheets.addDataSupport").run();
		CheatSheetViewer viewer = ((CheatSheetView) TestUtil.page().findView("org.eclipse.ui.cheatsheets.views.CheatSheetView")).getCheatSheetViewer();
		// Moves past the intro to the first step so its link exists.
		viewer.advanceIntroItem();
		TestUtil.spin();
		// With no file open there is no project to work on, so the step only shows a message and
		// stays to do.
		assertEquals("Please select a Obnonor Application first", perform(viewer, shell -> {}));
		assertTrue("step still to do", link(viewer.getControl(), "Click to perform") != null);
		TestUtil.open(TestUtil.uiFile(project, "WebContent/ui.xml", "", ""));
		// the project's page turns data binding support on
		assertEquals("Properties for cheat", perform(viewer, shell -> {
			TreeViewer pages = ((PreferenceDialog) shell.getData()).getTreeViewer();
			// The Obnonor page is chosen through the data of the tree item with that label.
			pages.setSelection(new StructuredSelection(TestUtil.item(pages.getTree().getItems(), "Obnonor").getData()));
			TestUtil.button(shell, "Data binding support").setSelection(true);
			TestUtil.press(shell, "Apply and Close");
		}));
		// Once the properties are applied, the link is gone and the step counts as done.
		assertTrue("step done", link(viewer.getControl(), "Click to perform") == null);
		assertTrue(ObnonorProjectSettings.getInstance(project).hasDataBindingSupport());
	}
}
