package com.obnonor.designer.utils;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Finds the product editors and their designers in the workbench.
 */
public class DesignerIDEHelper {

	/** The active editor of the active page when it is a product editor, else null. */
	public static ObnonorXmlEditor getActiveObnonorXmlEditor2() {
		IWorkbenchPage page = getActivePage();
		// Null when no window or page is active, for example when called off the UI thread.
		IEditorPart editor = page == null ? null : page.getActiveEditor();
		return editor instanceof ObnonorXmlEditor ? (ObnonorXmlEditor) editor : null;
	}

	public static Designer getActiveDesigner() {
		ObnonorXmlEditor editor = getActiveObnonorXmlEditor2();
		return editor == null ? null : editor.getObnonorVisualEditor().getDesigner();
	}

	/** The open product editor that shows the designer, or null. */
	public static ObnonorXmlEditor getEditorForDesigner(Designer designer) {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					// getEditor(false) does not restore editors, so editors that have not been
					// restored yet are skipped.
					IEditorPart editor = reference.getEditor(false);
					// The designer is matched by identity, not by equality.
					if (editor instanceof ObnonorXmlEditor && ((ObnonorXmlEditor) editor).getObnonorVisualEditor().getDesigner() == designer) {
						return (ObnonorXmlEditor) editor;
					}
				}
			}
		}
		return null;
	}

	/** Whether a product editor is open in any workbench page. */
	public static boolean isObnonorXmlEditorOpen() {
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			for (IWorkbenchPage page : window.getPages()) {
				for (IEditorReference reference : page.getEditorReferences()) {
					// Matching by id also counts editors that have not been restored, unlike
					// getEditorForDesigner.
					if (ObnonorXmlEditor.ID.equals(reference.getId())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** The view of the active page with that id, or null when it isn't open. */
	public static IViewPart findView(String id) {
		IWorkbenchPage page = getActivePage();
		// findView does not open the view, so a closed view gives null.
		return page == null ? null : page.findView(id);
	}

	private static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}
}
