package org.eclipse.help.ui.internal.views;

import org.eclipse.jface.action.IToolBarManager;

/** Stand-in (see HelpTray). */
public interface IHelpPartPage {

	void addPart(String id, boolean flexible);

	IToolBarManager getToolBarManager();

	void setHorizontalMargin(int margin);

	void setVerticalSpacing(int spacing);
}
