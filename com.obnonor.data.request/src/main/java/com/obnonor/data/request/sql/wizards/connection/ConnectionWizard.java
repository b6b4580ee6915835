package com.obnonor.data.request.sql.wizards.connection;

import com.obnonor.data.request.utils.DataRequestUtils;

import org.eclipse.core.resources.IProject;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.jface.wizard.Wizard;

/**
 * New Database Connection: ConnectionConfigurationPage, then the SQL statement wizards it opens.
 * Finish writes the connection into the project's SQL XML (and the statement wizard its statement).
 */
public class ConnectionWizard extends Wizard {

	private IProject project;
	private ConnectionConfigurationPage page;

	public ConnectionWizard(IProject project) {
		this.project = project;
		setWindowTitle("New Database Connection");
		// Forced so Previous and Next show although this wizard has only one page; the page leads
		// on into the statement wizards it opens.
		setForcePreviousAndNextButtons(true);
	}

	public void addPages() {
		// With no profile yet, the driver is a definition without jars.
		page = new ConnectionConfigurationPage(project, DataRequestUtils.getDriverInstance(null), (IConnectionProfile) null);
		addPage(page);
	}

	public boolean performFinish() {
		return page.createConnConfInSQlXml();
	}
}
