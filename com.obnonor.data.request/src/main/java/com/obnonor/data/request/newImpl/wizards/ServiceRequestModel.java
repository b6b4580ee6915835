package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.xml.XmlParser;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;

/**
 * What the new service request wizard's pages set; the wizard builds the request element from it.
 */
public class ServiceRequestModel {

	public enum AttributeType {
		DATA_REQUEST_ID_ATTR, ID_ATTR, ON_FAILURE_ATTR, ON_SUCCESS_ATTR, TARGET_ATTR
	}

	private static final String NAMESPACE = "http://obnonor.com/service/data";

	private IProject project;
	private boolean embedded = true;
	private boolean createInCurrentDesigner = true;
	private String id;
	private String onSuccess;
	private String onFailure;
	private String target;
	private String existingServiceId;
	private String label;
	private String requestType;
	/** the embeddedServiceRequest and the serviceRequest element, each made once */
	private Element embeddedElement;
	private Element requestElement;

	public ServiceRequestModel(IProject project) {
		this.project = project;
	}

	/**
	 * The request element of the current kind (in a document of its own) with the attributes set
	 * so far; a serviceRequest carries the existing service as dataRequestId and a parameters
	 * child.
	 */
	public Element getRequestElement() {
		// Each kind's element is made once and reused, so switching between embedded and
		// non-embedded keeps both elements. The attributes are rewritten from the fields on every
		// call.
		if (embedded && embeddedElement == null) {
			embeddedElement = XmlParser.createEmptyDocument().createElementNS(NAMESPACE, "embeddedServiceRequest");
		} else if (!embedded && requestElement == null) {
			requestElement = XmlParser.createEmptyDocument().createElementNS(NAMESPACE, "serviceRequest");
			// The parameters child is added only when the element is made, so repeated calls never
			// add a second one.
			requestElement.appendChild(requestElement.getOwnerDocument().createElementNS(NAMESPACE, "parameters"));
		}
		Element element = embedded ? embeddedElement : requestElement;
		setAttribute(element, "id", id);
		setAttribute(element, "onSuccess", onSuccess);
		setAttribute(element, "onFailure", onFailure);
		setAttribute(element, "target", target);
		// dataRequestId is written only on a serviceRequest. The embeddedServiceRequest is a
		// separate element, so it never carries the attribute.
		if (!embedded) {
			setAttribute(element, "dataRequestId", existingServiceId);
		}
		return element;
	}

	private static void setAttribute(Element element, String name, String value) {
		// A null or empty value removes the attribute rather than writing "", so a field cleared
		// since the last call leaves no stale attribute.
		if (value == null || value.length() == 0) {
			element.removeAttribute(name);
		} else {
			element.setAttribute(name, value);
		}
	}

	public IProject getProject() {
		return project;
	}

	public boolean isEmbedded() {
		return embedded;
	}

	public void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	public boolean isCreateInCurrentDesigner() {
		return createInCurrentDesigner;
	}

	public void setCreateInCurrentDesigner(boolean createInCurrentDesigner) {
		this.createInCurrentDesigner = createInCurrentDesigner;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOnSuccess(String onSuccess) {
		this.onSuccess = onSuccess;
	}

	public void setOnFailure(String onFailure) {
		this.onFailure = onFailure;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getExistingServiceId() {
		return existingServiceId;
	}

	public void setExistingServiceId(String existingServiceId) {
		this.existingServiceId = existingServiceId;
	}

	public String getLabel() {
		return label;
	}

	/** the label of the request type chosen on SelectServiceRequestPage */
	public void setLabel(String label) {
		this.label = label;
	}

	public String getRequestType() {
		return requestType;
	}

	/** the type attribute of the request type chosen on SelectServiceRequestPage */
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
}
