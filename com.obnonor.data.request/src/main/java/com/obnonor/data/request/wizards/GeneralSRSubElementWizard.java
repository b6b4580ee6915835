package com.obnonor.data.request.wizards;

import com.obnonor.data.request.newImpl.wizards.sql.ISQLOperationWizard;
import com.obnonor.data.request.sql.wizards.connection.ConnectionConfigurationPage;
import com.obnonor.data.request.utils.DataRequestUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * "Create Data Request" of the older service request wizard: a database connection
 * (ConnectionConfigurationPage, saved into the project's SQL XML on Finish), then the SQL statement
 * wizards it opens; the statement made by the innermost one becomes the request's content.
 */
public class GeneralSRSubElementWizard extends Wizard {

	private IProject project;

	private ConnectionConfigurationPage connectionPage;

	/**
	 * @param embedded whether the statement goes into an embedded request, so far always
	 */
	public GeneralSRSubElementWizard(IProject project, boolean embedded) {
		this.project = project;
		setWindowTitle("Create Data Request");
	}

	public void addPages() {
		connectionPage = new ConnectionConfigurationPage(project, DataRequestUtils.getDriverInstance(null), (IConnectionProfile) null);
		addPage(connectionPage);
	}

	/** Finishing is done in the statement wizards. */
	public boolean canFinish() {
		return false;
	}

	public boolean performFinish() {
		// The wizard closes whatever saving the connection returns.
		connectionPage.createConnConfInSQlXml();
		return true;
	}

	/** The statement of the wizard on whose page Finish was pressed, or null. */
	public Element getSubElementCreated() {
		// Asks the container rather than this wizard, because the page in view may belong to a
		// nested statement wizard. Returns null while the connection page is showing.
		IWizard current = getContainer().getCurrentPage().getWizard();
		return current instanceof ISQLOperationWizard ? ((ISQLOperationWizard) current).getSubElementCreated() : null;
	}
}
