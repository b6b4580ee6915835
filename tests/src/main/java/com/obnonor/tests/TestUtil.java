package com.obnonor.tests;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Shared steps of the in-host tests: a product project with its settings, UI files, the product
 * editor on them, wizard dialogs that don't block.
 */
public class TestUtil {

	public static final String DATA_NS = "http://obnonor.com/data";

	/** A Java product project (NXML, data binding and data requests on) with src-client and WebContent. */
	public static IProject project(String name) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Starts from an empty project each time so files and settings from earlier tests do not
		// carry over.
		if (project.exists())
			project.delete(true, true, null);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		// Replaces all natures with the Java nature only.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		folder(project, "src-client");
		folder(project, "WebContent/WEB-INF/lib");
		JavaCore.create(project).setRawClasspath(new IClasspathEntry[] {
				JavaCore.newSourceEntry(project.getFullPath().append("src-client")),
				JavaRuntime.getDefaultJREContainerEntry() }, project.getFullPath().append("bin"), null);
		settings(project, "dataBindingSupport", "true");
		settings(project, "dataRequestSupport", "true");
		return project;
	}

	public static void settings(IProject project, String key, String value) throws Exception {
		IEclipsePreferences node = new ProjectScope(project).getNode("com.obnonor.designer");
		node.put(key, value);
		// Writes the values to the project's settings store so later readers see them.
		node.flush();
	}

	public static IFolder folder(IProject project, String path) throws Exception {
		IFolder folder = project.getFolder(path);
		// Missing ancestors are created first, outermost first, because a folder cannot be created
		// under a missing parent.
		if (!folder.getParent().exists())
			folder(project, folder.getParent().getProjectRelativePath().toString());
		if (!folder.exists())
			folder.create(true, true, null);
		return folder;
	}

	public static IFile file(IProject project, String path, String content) throws Exception {
		IFile file = project.getFile(path);
		if (!file.getParent().exists())
			folder(project, file.getParent().getProjectRelativePath().toString());
		ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(in, true, false, null);
		else
			file.create(in, true, null);
		return file;
	}

	/** A UI file: the given body inside a window of the xal root, with the data prefix declared. */
	public static IFile uiFile(IProject project, String path, String dataElements, String window) throws Exception {
		return file(project, path, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xal xmlns:data=\"" + DATA_NS + "\">\n"
				+ dataElements + "\n<window id=\"main\">" + window + "</window>\n</xal>\n");
	}

	public static String read(IFile file) throws Exception {
		// Refreshes first so content changed on disk outside the resource API is read rather than
		// reported out of sync.
		file.refreshLocal(IResource.DEPTH_ZERO, null);
		return new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	public static ObnonorXmlEditor open(IFile file) throws Exception {
		ObnonorXmlEditor editor = (ObnonorXmlEditor) IDE.openEditor(page(), file, ObnonorXmlEditor.ID);
		// Processes the editor's pending UI events before it is handed to the test.
		spin();
		return editor;
	}

	public static Designer designer(ObnonorXmlEditor editor) {
		return editor.getObnonorVisualEditor().getDesigner();
	}

	public static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Opens the wizard in a dialog that does not block; the caller drives its pages and closes it. */
	public static WizardDialog dialog(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(shell(), wizard);
		// Otherwise open would run the dialog's modal loop and not return until the dialog closed.
		dialog.setBlockOnOpen(false);
		dialog.open();
		spin();
		return dialog;
	}

	/** Runs the action on the next modal window that opens (a message or wizard dialog the job opens itself). */
	public static void onNextDialog(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell active = display.getActiveShell();
				// Polls every 100 ms with no limit until a shell other than the workbench window,
				// backed by a JFace Window, is active.
				if (active != null && active != shell() && active.getData() instanceof Window)
					action.accept(active);
				else
					display.timerExec(100, this);
			}
		});
	}

	/** The controls of the type in the control tree (its root included), in the order they were made. */
	public static <T> List<T> controls(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(controls(child, type));
		return found;
	}

	/** The button with the label, mnemonics ignored and the arrows of "< Back" and "Next >" optional; null when none. */
	public static Button findButton(Control parent, String label) {
		for (Button button : controls(parent, Button.class)) {
			String text = button.getText().replace("&", "");
			// Matches exactly first, then with the arrows stripped, so "&Next >" matches "Next".
			if (text.equals(label) || text.replace(" >", "").replace("< ", "").equals(label))
				return button;
		}
		return null;
	}

	public static Button button(Control parent, String label) {
		Button button = findButton(parent, label);
		if (button == null)
			throw new AssertionError("no button " + label);
		return button;
	}

	/** Presses the button with the given label inside the control tree, if there is one. */
	public static boolean press(Composite parent, String label) {
		Button button = findButton(parent, label);
		if (button != null)
			button.notifyListeners(SWT.Selection, new Event());
		return button != null;
	}

	/** The first tree item, depth first, whose label starts with the text, or null. */
	public static TreeItem item(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (item.getText().startsWith(text))
				return item;
			TreeItem child = item(item.getItems(), text);
			if (child != null)
				return child;
		}
		return null;
	}

	/** The action of the contribution so identified in the menu manager or its sub-menus, or null. */
	public static IAction action(IContributionManager manager, String id) {
		for (IContributionItem item : manager.getItems()) {
			if (item instanceof SubContributionItem)
				item = ((SubContributionItem) item).getInnerItem();
			if (id.equals(item.getId()) && item instanceof ActionContributionItem)
				return ((ActionContributionItem) item).getAction();
			// Sub-menus are themselves contribution managers, so the search recurses into them.
			IAction found = item instanceof IContributionManager ? action((IContributionManager) item, id) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/**
	 * Runs the action; the steps work the modal window it opens (none opened after it returned). A
	 * failure inside closes the window and is thrown here.
	 */
	public static void drive(Consumer<Shell> steps, Runnable action) {
		Display display = Display.getCurrent();
		List<Throwable> failure = new ArrayList<Throwable>();
		// Arrays let the timer callback record its outcome from inside the anonymous class.
		boolean[] done = { false };
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell active = display.getActiveShell();
				// After the action has returned, a pending tick does nothing and does not
				// reschedule, so polling stops.
				if (done[0]) {
				} else if (active != null && active != shell() && active.getData() instanceof Window) {
					try {
						// The steps run inside the modal loop of the action, which is still
						// blocked in action.run.
						steps.accept(active);
					} catch (Throwable t) {
						failure.add(t);
						((Window) active.getData()).close();
					}
				} else {
					display.timerExec(100, this);
				}
			}
		});
		try {
			action.run();
		} finally {
			done[0] = true;
		}
		if (!failure.isEmpty())
			throw new AssertionError(failure.get(0));
	}

	/** Runs the opener and lets its events be processed; the driver (if any) works the wizard dialog it opens. */
	public static void driveWizard(Runnable opener, Consumer<WizardDialog> driver) {
		Runnable open = () -> {
			opener.run();
			spin();
		};
		if (driver == null)
			open.run();
		else
			drive(shell -> driver.accept((WizardDialog) shell.getData()), open);
	}

	public static void spin() {
		Display display = Display.getCurrent();
		// Handles only the events already queued and returns once the queue is empty, without
		// waiting for later timers or jobs.
		while (display.readAndDispatch()) {
		}
	}

	/** Closes the editors without saving and deletes the workspace's projects. */
	public static void cleanUp() throws Exception {
		// Editors close without saving, and their events are processed before the projects they
		// show are deleted.
		page().closeAllEditors(false);
		spin();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			project.delete(true, true, null);
	}
}
