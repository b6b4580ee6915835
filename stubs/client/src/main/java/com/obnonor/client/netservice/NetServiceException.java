/*
 * Stand-in for the product's client runtime network failure (the runtime can't be had).
 */
package com.obnonor.client.netservice;

public class NetServiceException extends Exception {

	public NetServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
