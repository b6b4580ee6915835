/*
 * Stand-in for the product's client runtime HTTP response (the runtime can't be had): the body
 * of a server reply, read in full.
 */
package com.obnonor.client.netservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class HttpResponse {

	private final byte[] body;

	public HttpResponse(byte[] body) {
		this.body = body;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(body);
	}
}
