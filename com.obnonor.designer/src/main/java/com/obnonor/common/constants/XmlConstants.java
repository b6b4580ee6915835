package com.obnonor.common.constants;

/**
 * Names of the product's XML vocabulary.
 */
public class XmlConstants {

	/** The root element of a UI file. */
	public static final String UI_ROOT = "xal";

	/** The service request elements (namespace http://obnonor.com/service/data). */
	public static final String[] SERVICE_REQUEST_TYPES = { "serviceRequest", "embeddedServiceRequest" };
}
