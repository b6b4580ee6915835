package com.obnonor.data.request.wizards;

import com.obnonor.data.request.newImpl.wizards.ServiceRequestModel;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.graphics.Point;

/**
 * Base of the request type nodes: subclasses build their wizard into the field on the first
 * getWizard(). A node created from the serviceRequestType extension point takes its element type
 * from the contribution's "type" attribute.
 */
public abstract class ServiceRequestWizardNode implements IWizardNode, IExecutableExtension {

	/**
	 * Built lazily by the subclass on the first getWizard(); stays null until then.
	 */
	protected IWizard wizard;

	protected ServiceRequestModel requestModel;

	private String elementType;

	/**
	 * Called when the node is created from a serviceRequestType contribution. If the "type"
	 * attribute is absent, the element type is null.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		elementType = config.getAttribute("type");
	}

	public String getElementType() {
		return elementType;
	}

	public void setElementType(String elementType) {
		this.elementType = elementType;
	}

	public ServiceRequestModel getRequestModel() {
		return requestModel;
	}

	public void setRequestModel(ServiceRequestModel requestModel) {
		this.requestModel = requestModel;
	}

	/**
	 * Only disposes a wizard that getWizard has already built.
	 */
	public void dispose() {
		if (wizard != null) {
			wizard.dispose();
		}
	}

	/**
	 * No fixed extent is requested for this node.
	 */
	public Point getExtent() {
		return null;
	}

	/**
	 * True once getWizard has built the wizard.
	 */
	public boolean isContentCreated() {
		return wizard != null;
	}
}
