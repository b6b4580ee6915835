package com.obnonor.common.utils;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * SWT widget helpers.
 */
public class SWTUtil {

	public static void setBold(Control control) {
		control.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));
	}

	/** Shows the vertical scroll bar of a multi-line text only while its text does not fit. */
	public static void autoHideVerticalScrollBar(Text text) {
		// The text needs SWT.V_SCROLL, else getVerticalBar is null. Runs on modify and on resize,
		// since either changes whether the lines fit.
		Listener update = e -> text.getVerticalBar().setVisible(text.getLineCount() * text.getLineHeight() > text.getClientArea().height);
		text.addListener(SWT.Modify, update);
		text.addListener(SWT.Resize, update);
	}

	/** The height that shows the header and the given number of rows. */
	public static int getTableHeightHint(Table table, int rows) {
		// E.g. header 20, item height 18, 5 rows: 20 + 5 × 18 = 110; trim is not included.
		return table.getHeaderHeight() + rows * table.getItemHeight();
	}
}
