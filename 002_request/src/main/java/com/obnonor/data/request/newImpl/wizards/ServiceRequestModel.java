package com.obnonor.data.request.newImpl.wizards;

/**
 * What the new service request wizard's pages set; the wizard builds the request element from it.
 */
public class ServiceRequestModel {

	public enum AttributeType {
		DATA_REQUEST_ID_ATTR, ID_ATTR, ON_FAILURE_ATTR, ON_SUCCESS_ATTR, TARGET_ATTR
	}
}
