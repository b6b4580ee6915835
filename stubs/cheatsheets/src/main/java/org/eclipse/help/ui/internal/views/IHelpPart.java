package org.eclipse.help.ui.internal.views;

/** Stand-in (see HelpTray): the cheat sheets' help part implements it. */
public interface IHelpPart {
}
