package com.obnonor.data.request.newImpl.wizards.sql;

import org.w3c.dom.Element;

/**
 * A wizard that makes one SQL statement element for the wizard holding it.
 */
public interface ISQLOperationWizard {

	/** The id of the statement made. */
	String getRequestIDofSubElementCreated();

	/** The statement element made, in a document of its own. */
	Element getSubElementCreated();
}
