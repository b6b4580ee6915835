/*
 * Opens error and question dialogs on the UI thread by passing them to the default display, so
 * callers on any thread can use them.
 */
package com.obnonor.common.utils;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Message dialogs that may be opened from any thread; they run on the UI thread.
 */
public class SafeMessageDialog {

	public static void asyncErrorMessage(String title, String message) {
		// asyncExec returns at once, and the dialog appears later.
		Display.getDefault().asyncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), title, message));
	}

	public static void errorMessage(String title, String message) {
		Display.getDefault().syncExec(() -> MessageDialog.openError(Display.getDefault().getActiveShell(), title, message));
	}

	public static boolean questionMessage(String title, String message) {
		boolean[] answer = new boolean[1];
		// syncExec blocks until the dialog closes. The one-element array carries the answer out of
		// the lambda, which cannot assign a local variable.
		Display.getDefault().syncExec(() -> answer[0] = MessageDialog.openQuestion(Display.getDefault().getActiveShell(), title, message));
		return answer[0];
	}
}
