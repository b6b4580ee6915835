/*
 * Stand-in for the product's data-request runtime exception (the runtime can't be had): a request
 * element that can't be made into a service request.
 */
package com.obnonor.plugin.datarequest.exceptions;

import java.util.Arrays;

public class DataRequestInitializationException extends Exception {

	public DataRequestInitializationException(String messageKey, String[] args) {
		super(messageKey + " " + Arrays.toString(args));
	}
}
