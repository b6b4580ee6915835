package org.eclipse.help.ui.internal.views;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.ManagedForm;

/** Stand-in for the help part of org.eclipse.help.ui's dialog tray (see HelpTray): the members the cheat sheets name. */
public abstract class ReusableHelpPart {

	public abstract void addPage(IHelpPartPage page);

	public abstract void addPart(String id, IHelpPart part);

	public abstract IHelpPartPage createPage(String id, String title, String iconId);

	public abstract Control getControl();

	public abstract ManagedForm getForm();

	public abstract HelpPartPage showPage(String id);

	public abstract static class HelpPartPage implements IHelpPartPage {
	}
}
