package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.data.wizards.datasource.DataSourceAttributesWizardPage;
import com.obnonor.data.wizards.datasource.DataSourceSourceSelectionWizardPage;
import com.obnonor.data.wizards.datasource.DataSourceTypeSelectionWizardPage;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * The Create Data Source wizard of a service request: Finish inserts the new data source into the
 * open file and makes it the request's target.
 */
public class RequestDataSourceWizard extends Wizard {

	private ServiceRequestModel requestModel;
	private EventModel eventModel;
	private DataSourceTypeSelectionWizardPage typePage;
	private DataSourceAttributesWizardPage attributesPage;

	public RequestDataSourceWizard(ElementModel selection, ServiceRequestModel requestModel) {
		this.requestModel = requestModel;
		// All three pages share this one EventModel built on the selection, so they read and write
		// the same state.
		eventModel = new EventModel(selection);
		setWindowTitle("Create Data Source");
	}

	public void addPages() {
		typePage = new DataSourceTypeSelectionWizardPage(eventModel);
		addPage(typePage);
		addPage(new DataSourceSourceSelectionWizardPage(eventModel));
		attributesPage = new DataSourceAttributesWizardPage(eventModel);
		addPage(attributesPage);
	}

	/**
	 * A source wizard that led to the attributes page finishes first (e.g. creates its file).
	 */
	public boolean performFinish() {
		IWizardPage previous = attributesPage.getPreviousPage();
		// If the attributes page was reached from another wizard's page, that wizard finishes
		// first. When it returns false, this Finish stops before any data source is inserted.
		if (previous != null && previous.getWizard() != this && !previous.getWizard().performFinish())
			return false;
		// The data source is created here, so getCreatedDataSource is read only after this call.
		typePage.performFinish();
		ElementModel dataSource = typePage.getCreatedDataSource();
		// This uses the same target format as the existing-source case in
		// SelectDataSourceWizardPage: "dataSource", the designer's tag delimiter, then the id.
		requestModel.setTarget("dataSource" + dataSource.getDesigner().getTagDelimiter() + dataSource.getAttribute("id"));
		return true;
	}
}
