package com.obnonor.common.utils;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Access to the active workbench page, editor and project.
 */
public class IDEHelper {

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Null when there is no active window, as off the UI thread.
		return window == null ? null : window.getActivePage();
	}

	public static IEditorPart getActiveEditor() {
		IWorkbenchPage page = getActivePage();
		return page == null ? null : page.getActiveEditor();
	}

	/** The project of the file in the active editor, or null. */
	public static IProject getActiveProject() {
		IEditorPart editor = getActiveEditor();
		// Null also when the editor's input does not adapt to a workspace resource.
		IResource resource = editor == null ? null : editor.getEditorInput().getAdapter(IResource.class);
		return resource == null ? null : resource.getProject();
	}
}
