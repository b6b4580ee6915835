/*
 * Stand-in for the product's client runtime XML parse failure (the runtime can't be had).
 */
package com.obnonor.xml;

public class ParserException extends Exception {

	public ParserException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
