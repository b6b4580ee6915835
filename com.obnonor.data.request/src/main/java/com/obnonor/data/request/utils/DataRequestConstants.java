package com.obnonor.data.request.utils;

/**
 * Names shared by the data request plug-in.
 */
public class DataRequestConstants {

	/** The tags the data view's request contributor shows, each under its own category. */
	public static final String[] DATA_REQUEST_COMPONENT_TYPES = { "serviceRequest", "embeddedServiceRequest" };
}
