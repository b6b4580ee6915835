package com.obnonor.data.wizards.formatter;

/**
 * A wizard page with work of its own to do when the wizard finishes.
 */
public interface IPerformedFinishedPage {

	/**
	 * Implementations create their file here and then open it in an editor.
	 */
	void performFinished();
}
