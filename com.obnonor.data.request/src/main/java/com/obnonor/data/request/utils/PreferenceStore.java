/*
 * Reads the plug-in's settings from the "request" resource bundle through static lookups. init
 * loads the bundle once into a shared field, and each named getter passes a fixed key to the
 * string lookup. init must run first and must find the bundle; until then the field is null and
 * every getter fails on it.
 */
package com.obnonor.data.request.utils;

import com.obnonor.data.request.newImpl.wizards.ServiceRequestModel;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PreferenceStore {
	
	private static ResourceBundle _resourceBundle = null;
	
	/**
	 * A missing bundle leaves the field null instead of throwing, so the problem only surfaces at
	 * the first lookup.
	 */
	public static void init() {
		try {
			_resourceBundle = ResourceBundle.getBundle("request");    
		} catch(MissingResourceException ex) {
				_resourceBundle = null;
		}
	}

	public static String getReadOnlyPreferenceString(String key) {
		return _resourceBundle.getString(key);
	}
	
	/**
	 * Only the exact text "true" gives true; "TRUE", "yes" or "1" all give false, and an absent
	 * key throws MissingResourceException from getString.
	 */
	public static boolean getReadOnlyPreferenceBoolean(String key) {
		String value = _resourceBundle.getString(key);
		return Boolean.TRUE.toString().equals(value);
	}
	

	public static String getStatementHandlerInterface() {
		return getReadOnlyPreferenceString("statement_handler_interface");
	}

	
	public static String getObnonorSqlXmlTemplate() {
		return getReadOnlyPreferenceString("obnonor_sql_xml_template");
	}

	public static String getObnonorDataXmlTemplate() {
		return getReadOnlyPreferenceString("obnonor_data_xml_template");
	}
	
	public static String getObnonorSqlXmlLocation() {
		return getReadOnlyPreferenceString("obnonor_sql_xml_location");
	}
	
	public static String getObnonorDataXmlLocation() {
		return getReadOnlyPreferenceString("obnonor_data_xml_location");
	}
	
	public static String getObnonorSqlXmlFile() {
		return getReadOnlyPreferenceString("obnonor_sql_xml_file");
	}
	
	public static String getObnonorDataXmlFile() {
		return getReadOnlyPreferenceString("obnonor_data_xml_file");
	}
	
	/**
	 * Maps each of the five listed attribute kinds to its own description key; a constant not
	 * listed here falls out of the switch and gets the fixed text "No Description".
	 */
	public static String getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType attr) {
		
		switch (attr) {
			case DATA_REQUEST_ID_ATTR:
				return getReadOnlyPreferenceString("data_request_id_description");
			case ID_ATTR:
				return getReadOnlyPreferenceString("id_description");
			case ON_FAILURE_ATTR:
				return getReadOnlyPreferenceString("on_failure_description");
			case ON_SUCCESS_ATTR:
				return getReadOnlyPreferenceString("on_success_description");
			case TARGET_ATTR:	
				return getReadOnlyPreferenceString("target_description");
		}
		return "No Description";		
	}
	
}
