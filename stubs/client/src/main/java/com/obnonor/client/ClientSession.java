/*
 * Stand-in for the product's client runtime session (the runtime can't be had): it holds the
 * server URL of the user's web application, where service requests are sent.
 */
package com.obnonor.client;

public class ClientSession {

	private final String serverUrl;

	public ClientSession(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
