package com.obnonor.data.wizards.datasource;

import com.obnonor.designer.wizards.event.EventModel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard the source selection page branches to. Its last page leads on to the page after the
 * source selection page, which takes the source from the event model; CreateDataSourceWizard
 * finishes it.
 */
abstract class SourceWizard extends Wizard {

	protected EventModel eventModel;

	SourceWizard(EventModel eventModel) {
		this.eventModel = eventModel;
	}

	/** The value of the data source's "source" attribute. */
	protected abstract String getSource();

	public IWizardPage getNextPage(IWizardPage page) {
		IWizardPage next = super.getNextPage(page);
		// A null page marks this wizard's last page. The source is stored in the event model
		// first, because the page reached next reads it from there.
		if (next == null) {
			eventModel.setHandlerText(getSource());
			// The page before this wizard's start page is the outer source selection page; asking
			// its wizard for the next page moves the flow out of this wizard.
			IWizardPage sourcePage = getStartingPage().getPreviousPage();
			next = sourcePage.getWizard().getNextPage(sourcePage);
		}
		return next;
	}

	public boolean canFinish() {
		return false;
	}
}
