/*
 * Drives the formatter-creation user interfaces inside a running workbench and checks the markup
 * they save. Each test creates a project holding a UI file (most seed it with FORMATTERS), opens
 * it in the editor, and opens a wizard or dialog without blocking. It then presses buttons and
 * fills fields through helpers shared with DataSourceWizardTest, saves, and matches fragments of
 * the saved text. Dialogs opened by an action or a drop are worked through TestUtil.drive, which
 * takes a driver for the dialog's shell and the code that opens it. The select helper here is also
 * reused by the iterator and service-request tests.
 */
package com.obnonor.tests;

import static com.obnonor.tests.DataSourceWizardTest.assertContains;
import static com.obnonor.tests.DataSourceWizardTest.dataViewDrop;
import static com.obnonor.tests.DataSourceWizardTest.dataViewNode;
import static com.obnonor.tests.DataSourceWizardTest.field;
import static com.obnonor.tests.DataSourceWizardTest.page;
import static com.obnonor.tests.DataSourceWizardTest.press;
import static com.obnonor.tests.DataSourceWizardTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Test;

import com.obnonor.data.actions.DataBindingAction;
import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.data.wizards.formatter.CreateFormatterWizard;
import com.obnonor.data.wizards.formatter.FormatterWizardBundle;
import com.obnonor.data.wizards.formatter.NewFormatterClassWizardPage;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Formatters: the Create Formatter wizard, the Create Formatter dialog and the formatter chain dialog.
 */
public class FormatterTest {

	/**
	 * Declares a data source, two formatters (f1 and f2) and a binding b. The expected strings
	 * show that new formatters are inserted after f2 and before the binding. In the saved text the
	 * attributes appear in a different order (format before id), and the expectations follow that
	 * order.
	 */
	private static final String FORMATTERS = "<data:documentDataSource id=\"ds\" source=\"/a.xml\"/>"
			+ "<data:decimalFormatter id=\"f1\" format=\"0\"/>\n<data:messageFormatter id=\"f2\" format=\"{0}\"/>"
			+ "<data:binding id=\"b\" dataSource=\"ds\" select=\"/a\"/>";

	@After
	public void tearDown() throws Exception {
		// Runs after each test, whether it passed or failed.
		TestUtil.cleanUp();
	}

	@Test
	public void bindingWizardCreatesNewFormatterAtInjectorIndex() throws Exception {
		IFile ui = TestUtil.uiFile(TestUtil.project("fmtWizard"), "WebContent/main.xal", FORMATTERS, "<textField id=\"t\"/>");
		ObnonorXmlEditor editor = TestUtil.open(ui);
		Designer designer = TestUtil.designer(editor);
		// The wizard is built on the element model of the text field t, looked up through its file
		// element.
		CreateBindingWizard wizard = new CreateBindingWizard(designer.getElementModelByFileElement(designer.getElementsByID("t")), false, true);
		wizard.setDataSourceId("ds");
		wizard.setSelectString("/orders/total");
		WizardDialog dialog = new ObnonorDataWizardDialog(TestUtil.shell(), wizard);
		// Without this, open() would block until the dialog closed, and the test could not drive
		// it from the same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell shell = dialog.getShell();
		press(shell, "Next >");
		// Choosing this row instead of an existing formatter makes the later pages define a new
		// one, whose Format field is reached after two more Next presses.
		select(TestUtil.controls(shell, Table.class).get(0), "Create New Formatter...");
		press(shell, "Next >");
		press(shell, "Next >");
		field(shell, "Format:", Text.class).setText("#,##0.00");
		press(shell, "Finish");

		// The expectations below check both where the new formatter went and what refers to it. It
		// is given the default id "formatter", sits between f2 and the binding, and the new
		// binding names it in its formatter attribute.
		String text = saved(editor);
		assertContains(text, "<data:messageFormatter format=\"{0}\" id=\"f2\"/>"
				+ "<data:decimalFormatter format=\"#,##0.00\" id=\"formatter\"/><data:binding");
		assertContains(text, "<data:binding dataSource=\"ds\" formatter=\"formatter\" id=\"binding\" select=\"/orders/total\"");
	}

	/** A custom formatter gets a Java class in a Java project (which compiles), else a JS file. */
	@Test
	public void customFormatterGetsJavaClassOrJsFile() throws Exception {
		IProject java = TestUtil.project("fmtJava");
		IFile ui = TestUtil.uiFile(java, "WebContent/main.xal", "", "");
		// Leaves the wizard on the page where the package or file is chosen.
		WizardDialog dialog = customFormatterWizard(ui);
		((NewFormatterClassWizardPage) page(dialog.getShell())).setPackageFragment(
				JavaCore.create(java).getPackageFragmentRoot(java.getFolder("src-client")).getPackageFragment("com.acme"), true);
		// The package fragment set just above is com.acme under the src-client source folder, so
		// Finish writes the class there.
		press(dialog.getShell(), "Finish");
		assertContains(save(), "<data:formatter class=\"com.acme.MyFormatter\" id=\"formatter\"/>");
		IFile type = java.getFile("src-client/com/acme/MyFormatter.java");
		assertTrue(TestUtil.read(type).contains("implements Formatter"));
		// A full build must end without any error marker. Each marker's message is passed as the
		// failure text, and a marker with no severity reads as 0, which is not an error.
		java.build(IncrementalProjectBuilder.FULL_BUILD, null);
		for (IMarker marker : java.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
			assertFalse(String.valueOf(marker.getAttribute(IMarker.MESSAGE)), marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR);

		IProject web = TestUtil.project("fmtJs");
		// Setting an empty nature list removes the Java nature, so for this project the same
		// wizard writes a JavaScript file instead of a class.
		IProjectDescription description = web.getDescription();
		description.setNatureIds(new String[0]);
		web.setDescription(description, null);
		ui = TestUtil.uiFile(web, "WebContent/main.xal", "", "");
		dialog = customFormatterWizard(ui);
		press(dialog.getShell(), "Finish");
		// Here the class attribute holds the script's file name rather than a qualified Java name.
		assertContains(save(), "<data:formatter class=\"formatter.js\" id=\"formatter\"/>");
		assertTrue(TestUtil.read(web.getFile("WebContent/formatter.js")).contains("formatter.prototype.format = function (object)"));
	}

	@Test
	public void formatterPageValidatesIdLocaleAndPattern() throws Exception {
		ObnonorXmlEditor editor = TestUtil.open(TestUtil.uiFile(TestUtil.project("fmtRules"), "WebContent/main.xal", FORMATTERS, "<textField id=\"t\"/>"));
		WizardDialog dialog = TestUtil.dialog(new CreateFormatterWizard(TestUtil.designer(editor).getRootElement()));
		try {
			Shell shell = dialog.getShell();
			// Each row holds the formatter type, ID, locale, format and expected message key. A
			// null key means the invalid-string message formatted with the ID, and an empty key
			// means no error at all. For example, row two ("a b") expects ERROR_INVALID_STRING
			// with "a b" filled in, while the last row expects a null message and a complete page.
			String[][] cases = { { "decimalFormatter", "", "", "", "ERROR_ID_EMPTY" }, { "decimalFormatter", "a b", "", "", null },
					{ "decimalFormatter", "t", "", "", "ERROR_ID_DEFINED" }, { "decimalFormatter", "x", "e n", "0", "ERROR_LOCALE_INVALID" },
					{ "decimalFormatter", "x", "de_DE", "#.#.#", "ERROR_DECIMALFORMAT_INVALID" },
					{ "messageFormatter", "x", "", "{0", "ERROR_MESSAGEFORMAT_INVALID" },
					{ "dateFormatter", "x", "", "qq", "ERROR_DATEFORMAT_INVALID" }, { "dateFormatter", "x", "de_DE", "dd.MM.yyyy", "" } };
			for (String[] c : cases) {
				select(TestUtil.controls(shell, Table.class).get(0), c[0]);
				press(shell, "Next >");
				Composite page = (Composite) page(shell).getControl();
				field(page, "Locale:", Text.class).setText(c[2]);
				field(page, "Format:", Text.class).setText(c[3]);
				// The ID is typed last, so the message checked is the one shown with all three
				// fields filled in.
				field(page, "ID:", Text.class).setText(c[1]);
				String expected = c[4] == null ? FormatterWizardBundle.getString("FormatterPage.ERROR_INVALID_STRING", new Object[] { c[1] })
						: c[4].isEmpty() ? null : FormatterWizardBundle.getString("FormatterPage." + c[4]);
				assertEquals(String.join(" ", c), expected, page(shell).getErrorMessage());
				// The page must count as complete exactly when it shows no error.
				assertEquals(expected == null, page(shell).isPageComplete());
				// Going back returns to the type table, so every case starts again from choosing
				// its type.
				press(shell, "< Back");
			}
		} finally {
			// Closing in finally keeps a failed case from leaving the dialog open for later tests.
			dialog.close();
		}
	}

	/** The Create Formatter action of an element opens the dialog; OK waits for a new id, a locale and a pattern. */
	@Test
	public void createFormatterActionAddsFormatterThroughDialog() throws Exception {
		IFile ui = TestUtil.uiFile(TestUtil.project("fmtDialog"), "WebContent/main.xal", FORMATTERS, "<textField id=\"t\"/>");
		ObnonorXmlEditor editor = TestUtil.open(ui);
		Designer designer = TestUtil.designer(editor);
		DataBindingAction action = null;
		// Finds the popup-menu contribution with this action id and instantiates its class as the
		// workbench would. If no contribution matches, action stays null and the next statement
		// fails.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			for (IConfigurationElement child : element.getChildren("action"))
				if ("com.obnonor.data.actions.createFormatter".equals(child.getAttribute("id")))
					action = (DataBindingAction) child.createExecutableExtension("class");
		// The action acts on a selection made of the text field's element model.
		action.selectionChanged(null, new StructuredSelection(designer.getElementModelByFileElement(designer.getElementsByID("t"))));

		// action is assigned inside the loop, so it is not effectively final; this copy lets the
		// lambda below use it.
		DataBindingAction run = action;
		TestUtil.drive(shell -> {
			Combo type = TestUtil.controls(shell, Combo.class).get(0);
			type.select(type.indexOf("currencyFormatter"));
			// Combo.select does not fire a selection event, so one is sent by hand as a user's
			// choice would.
			type.notifyListeners(SWT.Selection, new Event());
			// Each step gives an ID, a locale and an expected message fragment, where null means
			// no error. "f1" collides with an existing formatter, an empty locale is accepted, "e
			// n" is rejected as a locale, and en_US passes.
			String[][] steps = { { "f1", "", "already exists" }, { "money", "", null }, { "money", "e n", "locale" }, { "money", "en_US", null } };
			for (String[] step : steps) {
				field(shell, "Locale:", Text.class).setText(step[1]);
				field(shell, "*ID:", Text.class).setText(step[0]);
				// A JFace window stores itself as its shell's data, which gives access to the
				// dialog's error message.
				String message = ((org.eclipse.jface.dialogs.TitleAreaDialog) shell.getData()).getErrorMessage();
				assertTrue(String.join(" ", step) + ": " + message, step[2] == null ? message == null : message.contains(step[2]));
			}
			press(shell, "OK");
		}, () -> run.run(new Action() {
		}));

		// The currency formatter is inserted after f2 and before the binding, like the formatters
		// made by the wizard.
		assertContains(save(), "<data:messageFormatter format=\"{0}\" id=\"f2\"/>"
				+ "<data:currencyFormatter id=\"money\" locale=\"en_US\"/><data:binding");
	}

	@Test
	public void formatterDroppedOnFormatterChainsBuildsChain() throws Exception {
		IFile ui = TestUtil.uiFile(TestUtil.project("fmtChain"), "WebContent/main.xal", FORMATTERS, "");
		TestUtil.open(ui);
		// Dropping f1 onto the Formatter Chains category opens the chain dialog that this driver
		// works.
		TestUtil.drive(shell -> {
			List<org.eclipse.swt.widgets.List> lists = TestUtil.controls(shell, org.eclipse.swt.widgets.List.class);
			// The second list holds the chain, which starts with the dropped f1; the first list
			// offers the formatters that can be added.
			assertEquals(List.of("f1"), List.of(lists.get(1).getItems()));
			lists.get(0).setSelection(new String[] { "f2" });
			press(shell, "Add >");
			press(shell, "OK");
		}, () -> dataViewDrop(dataViewNode(node -> node.getElement() != null && "f1".equals(node.getElement().getAttribute("id"))),
				"Formatter Chains"));

		// The chain gets the default id formatterChain and references f1 and then f2, in the order
		// they were added.
		assertContains(save(), "<data:messageFormatter format=\"{0}\" id=\"f2\"/><data:formatterChain id=\"formatterChain\">"
				+ "<data:formatterReference formatter=\"f1\"/><data:formatterReference formatter=\"f2\"/></data:formatterChain><data:binding");
	}

	/** Opens the wizard on the file and goes to its file page with a "formatter" of the default id. */
	private static WizardDialog customFormatterWizard(IFile ui) throws Exception {
		ObnonorXmlEditor editor = TestUtil.open(ui);
		WizardDialog dialog = TestUtil.dialog(new CreateFormatterWizard(TestUtil.designer(editor).getRootElement()));
		// The "formatter" row is the custom formatter type, whose pages lead to a class or a
		// script file.
		select(TestUtil.controls(dialog.getShell(), Table.class).get(0), "formatter");
		press(dialog.getShell(), "Next >");
		press(dialog.getShell(), "Next >");
		return dialog;
	}

	/** Selects the row with the text as a click does. */
	static void select(Table table, String text) {
		for (int i = 0; i < table.getItemCount(); i++) {
			if (table.getItem(i).getText().equals(text)) {
				// setSelection alone fires no event, so the listeners are notified by hand with
				// the row as the event item.
				table.setSelection(i);
				Event event = new Event();
				event.item = table.getItem(i);
				table.notifyListeners(SWT.Selection, event);
				// Processes pending UI events, so the page has reacted to the choice before the
				// caller continues.
				TestUtil.spin();
				return;
			}
		}
		// Rows are matched by exact text, so a near match also ends up here.
		throw new AssertionError("no row " + text);
	}

	private static String save() {
		// Uses the active editor, which is the one the test opened last.
		return saved((ObnonorXmlEditor) TestUtil.page().getActiveEditor());
	}
}
