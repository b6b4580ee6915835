/*
 * First wizard page for creating a service request. It lists the configured request types and
 * gives each one a node that builds the matching wizard only when asked.
 */
package com.obnonor.data.request.wizards;

import com.obnonor.common.constants.XmlConstants;
import com.obnonor.plugin.common.wizards.TypeSelectionPage;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.graphics.Point;

public class ServiceRequestTypeSelectionPage extends TypeSelectionPage {

	private Designer designer;

	public ServiceRequestTypeSelectionPage(Designer designer) {
		this.designer = designer;
		setTitle("Create Service Request");
		setDescription("Select the type of service request to be created.");
	}

	protected String[] getTypes() {
		return XmlConstants.SERVICE_REQUEST_TYPES;
	}

	/**
	 * A fresh node for each type; its wizard is not created here.
	 */
	protected IWizardNode getWizardNode(final String type) {
		return new ServiceRequestWizardNode(type);
	}

	class ServiceRequestWizardNode implements IWizardNode {

		Wizard wizard;

		String type;

		public ServiceRequestWizardNode(String type) {
			this.type = type;
		}

		public void dispose() {
			if (wizard != null) {
				wizard.dispose();
			}
		}

		public Point getExtent() {
			return null;
		}

		public IWizard getWizard() {
			if (wizard == null) {
				// Only the type "serviceRequest" gives a standalone wizard; every other type
				// string is treated as embedded.
				boolean isEmbedded = true;
				if (type.equals("serviceRequest")) {
					isEmbedded = false;
				}
				wizard = new ServiceRequestWizard(designer, isEmbedded);
			}
			return wizard;
		}

		/**
		 * True once getWizard has run, which is also the only case where dispose has a wizard to
		 * release.
		 */
		public boolean isContentCreated() {
			return wizard != null;
		}
	}
}
