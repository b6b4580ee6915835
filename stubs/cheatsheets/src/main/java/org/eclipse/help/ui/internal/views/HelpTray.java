package org.eclipse.help.ui.internal.views;

import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for org.eclipse.help.ui's dialog tray, which is not in the host: the cheat sheets name it
 * for cheat sheets opened over a dialog, which is not supported here.
 */
public class HelpTray extends DialogTray {

	protected Control createContents(Composite parent) {
		// Unlike the real HelpTray, always throws.
		throw new UnsupportedOperationException("org.eclipse.help.ui is not installed");
	}

	public ReusableHelpPart getHelpPart() {
		throw new UnsupportedOperationException("org.eclipse.help.ui is not installed");
	}
}
