/*
 * Opens UI files in the product editor and checks its design tree, outline, how changes made
 * through the Designer reach the tree and the saved file, and how undo groups them. nxmlFile
 * writes a UI file with two data elements and a window holding a listBox and a table; the design
 * tree, reached through the editor's selection provider, lists only widgets. Tests act on the
 * Designer model, spin the event loop, then compare tree labels, the dirty state or the file read
 * back after doSave. Undo and redo run through the static actions of the editor contributor.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.contentoutline.ContentOutline;
import org.junit.After;
import org.junit.Test;

import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.editors.ObnonorXmlEditorContributor;
import com.obnonor.designer.outline.ContentOutlineObject;
import com.obnonor.designer.outline.ObnonorContentOutlinePage;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/** The product editor on a UI file: design page, outline, changes through the designer, undo. */
public class EditorTest {

	/**
	 * Window content: a listBox with one item and a table with a column and a row, shown as
	 * children of window (main).
	 */
	private static final String WINDOW = "<listBox id=\"list\"><listItem text=\"a\"/></listBox><table id=\"t\"><column/><row/></table>";

	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	private IFile nxmlFile() throws Exception {
		return TestUtil.uiFile(TestUtil.project("p"), "WebContent/main.xml",
				"<data:documentDataSource id=\"ds\" source=\"a.xml\"/><data:mco id=\"m\" class=\"a.B\"/>", WINDOW);
	}

	/** The labels of the tree, depth first, children indented. */
	private static String labels(TreeItem[] items, String indent) {
		// One label per line, each level one space deeper; a listBox with one item gives "listBox
		// (list)", then " listItem" on the next line.
		StringBuilder text = new StringBuilder();
		for (TreeItem item : items)
			text.append(indent).append(item.getText()).append('\n').append(labels(item.getItems(), indent + " "));
		return text.toString();
	}

	private static Tree designTree(ObnonorXmlEditor editor) {
		return ((TreeViewer) editor.getSite().getSelectionProvider()).getTree();
	}

	@Test
	public void uiFileOpensInTheProductEditorWithItsDesignTree() throws Exception {
		IFile file = nxmlFile();
		// Opened without an editor id, so the workbench's default editor for the file is checked.
		IEditorPart part = IDE.openEditor(TestUtil.page(), file);
		TestUtil.spin();
		assertTrue(part.getClass().getName(), part instanceof ObnonorXmlEditor);
		ObnonorXmlEditor editor = (ObnonorXmlEditor) part;
		assertSame(editor, DesignerIDEHelper.getActiveObnonorXmlEditor2());
		assertTrue(DesignerIDEHelper.isObnonorXmlEditorOpen());
		assertEquals(ObnonorXmlEditor.DESIGN_PAGE, editor.getActivePage());
		// the widgets of the file, the data elements left out
		Tree tree = designTree(editor);
		assertEquals("window (main)\n listBox (list)\n  listItem\n table (t)\n  column\n  row\n", labels(tree.getItems(), ""));

		// Item 0 is the window, and its item 1 the table.
		TreeItem table = tree.getItem(0).getItem(1);
		tree.setSelection(table);
		// Setting the selection sends no event, so one is sent to make the designer follow it.
		tree.notifyListeners(SWT.Selection, new Event());
		Designer designer = TestUtil.designer(editor);
		assertSame(designer, DesignerIDEHelper.getActiveDesigner());
		assertEquals("t", designer.getFirstSelectedElement().getAttribute("id"));
		assertSame(designer.getFirstSelectedElement().getFileElement(), designer.getElementsByID("t"));
		assertFalse(editor.isDirty());

		// a XAL project's file, with the XAL data namespace
		IProject xal = TestUtil.project("xal");
		// Setting the project's uiSyntax to XAL_HTML, which the designer reports as its syntax
		// below.
		TestUtil.settings(xal, "uiSyntax", "XAL_HTML");
		IFile xalFile = TestUtil.file(xal, "WebContent/x.xml", "<xal xmlns:data=\"http://openxal.org/core/data\"><data:mco id=\"m\"/>"
				+ "<window id=\"w\"><button id=\"b\"/></window></xal>");
		editor = TestUtil.open(xalFile);
		assertEquals(UISyntaxType.XAL_HTML, TestUtil.designer(editor).getUiSyntax());
		assertEquals("window (w)\n button (b)\n", labels(designTree(editor).getItems(), ""));
		// The mco is found under the XAL data namespace the file declares.
		assertEquals(1, TestUtil.designer(editor).getElementsByTagName("mco", "http://openxal.org/core/data").size());

		// a file that isn't well-formed gets no product editor
		IFile broken = TestUtil.file(xal, "WebContent/broken.xml", "<xal><window></xal>");
		// Opening a broken file by the product editor's id yields some other part.
		assertFalse(IDE.openEditor(TestUtil.page(), broken, ObnonorXmlEditor.ID) instanceof ObnonorXmlEditor);
	}

	@Test
	public void outlineShowsComponentsDataAndMcosAndSelects() throws Exception {
		IFile file = nxmlFile();
		// A second UI file with an mco, which the MCOs category lists after this file's own.
		TestUtil.uiFile(file.getProject(), "WebContent/other.xml", "<data:mco id=\"shared\" class=\"c.D\"/>", "");
		ObnonorXmlEditor editor = TestUtil.open(file);
		ContentOutline view = (ContentOutline) TestUtil.page().showView(IPageLayout.ID_OUTLINE);
		TestUtil.spin();
		ObnonorContentOutlinePage outline = (ObnonorContentOutlinePage) view.getCurrentPage();
		Tree tree = (Tree) outline.getControl();
		// Three categories: components, data and MCOs; the data category lists the data source but
		// not the mco.
		assertEquals(3, tree.getItemCount());
		assertEquals("MCOs", tree.getItem(2).getText());
		List<String> data = new ArrayList<String>(), mcos = new ArrayList<String>();
		for (TreeItem item : tree.getItem(1).getItems())
			data.add(((ContentOutlineObject) item.getData())._element.getLocalName());
		for (TreeItem item : tree.getItem(2).getItems())
			mcos.add(((ContentOutlineObject) item.getData())._element.getAttribute("id"));
		assertEquals(List.of("documentDataSource"), data);
		assertEquals(List.of("m", "shared"), mcos);

		// selecting a component selects it in the designer and on the design page
		Object window = tree.getItem(0).getItem(0).getData();
		// Selecting in the outline must select the same element model in the designer and in the
		// design page.
		outline.setSelection(new StructuredSelection(window));
		TestUtil.spin();
		Designer designer = TestUtil.designer(editor);
		assertEquals("window", designer.getFirstSelectedElement().getLocalName());
		assertSame(designer.getFirstSelectedElement(), ((IStructuredSelection) editor.getSite().getSelectionProvider().getSelection()).getFirstElement());
	}

	@Test
	public void createdElementIsShownAndSavedToTheFile() throws Exception {
		IFile file = nxmlFile();
		ObnonorXmlEditor editor = TestUtil.open(file);
		Designer designer = TestUtil.designer(editor);
		ElementModel list = designer.getElementModelByFileElement(designer.getElementsByID("list"));
		// Index 0 places the new item before the existing one, as the saved text shows;
		// fireElementAdded then updates the tree and marks the editor dirty.
		ElementModel item = designer.createElementModel("listItem", null, null, list, 0);
		item.setAttribute("text", "first");
		designer.fireElementAdded(item, list);
		TestUtil.spin();
		assertEquals(2, designTree(editor).getItem(0).getItem(0).getItemCount());
		assertTrue(editor.isDirty());
		editor.doSave(new NullProgressMonitor());
		assertFalse(editor.isDirty());
		assertTrue(TestUtil.read(file).contains("<listBox id=\"list\"><listItem text=\"first\"/><listItem text=\"a\"/></listBox>"));

		// a change made on the source page reaches the designer and the file
		editor.setActivePage(ObnonorXmlEditor.SOURCE_PAGE);
		String text = editor.getSourceViewer().getDocument().get();
		// The edit is made on the source page's document; switching back to the design page brings
		// it into the model.
		editor.getSourceViewer().getDocument().set(text.replace("text=\"first\"", "text=\"edited\""));
		assertTrue(editor.isDirty());
		editor.setActivePage(ObnonorXmlEditor.DESIGN_PAGE);
		assertEquals("edited", TestUtil.designer(editor).getElementModelByFileElement(designer.getElementsByID("list")).getChildren().get(0).getAttribute("text"));
		editor.doSave(new NullProgressMonitor());
		assertTrue(TestUtil.read(file).contains("<listItem text=\"edited\"/>"));
		// the source edit is an undo step of its own
		TestUtil.designer(editor).getVisualElementModel().setAttributeFire("title", "T");
		// One undo takes back only the title, leaving the state just saved, so the editor is no
		// longer dirty.
		ObnonorXmlEditorContributor._undoAction.run();
		assertFalse(editor.isDirty());
	}

	@Test
	public void undoTrapMakesOneStepAndFreezeDefersUpdates() throws Exception {
		IFile file = nxmlFile();
		ObnonorXmlEditor editor = TestUtil.open(file);
		Designer designer = TestUtil.designer(editor);
		String original = designer.getDocumentText();
		ElementModel window = designer.getVisualElementModel();
		// A one-element array so the listener lambda can count.
		int[] events = { 0 };
		designer.addDesignerListener(model -> events[0]++);

		// The trap groups the following changes into one undo step, and freezing holds back
		// listener notifications and tree updates.
		designer.getUndoRedoAction().setMultipleUndoRedoTrap(true);
		designer.freezeUiUpdates(true);
		for (String id : new String[] { "b1", "b2" }) {
			// Index 99 lies past the two existing children, so each button is appended after the
			// table.
			ElementModel button = designer.createElementModel("button", null, null, window, 99);
			button.setAttributeFire("id", id);
			designer.fireElementAdded(button, window);
		}
		// While frozen no listener ran and the design tree still shows the window's two original
		// children.
		assertEquals(0, events[0]);
		assertEquals(2, designTree(editor).getItem(0).getItemCount());
		designer.freezeUiUpdates(false);
		designer.getUndoRedoAction().setMultipleUndoRedoTrap(false);
		// Unfreezing sends one notification for both buttons, and the tree shows four children.
		assertEquals(1, events[0]);
		assertEquals(4, designTree(editor).getItem(0).getItemCount());
		window.setAttributeFire("title", "T");

		// the first undo takes back the title only, the second both buttons together
		ObnonorXmlEditorContributor._undoAction.run();
		assertNull(designer.getVisualElementModel().getAttribute("title"));
		assertTrue(editor.isDirty());
		ObnonorXmlEditorContributor._undoAction.run();
		// The second undo removes both buttons together, restoring the original text.
		assertEquals(original, designer.getDocumentText());
		assertFalse(editor.isDirty());
		assertEquals(2, designTree(editor).getItem(0).getItemCount());
		ObnonorXmlEditorContributor._redoAction.run();
		// Redo brings back the buttons but not the title.
		assertTrue(designer.getElementsByID("b2") != null && designer.getVisualElementModel().getAttribute("title") == null);
	}
}
