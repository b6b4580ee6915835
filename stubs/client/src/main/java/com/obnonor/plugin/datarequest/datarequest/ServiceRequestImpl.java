/*
 * Stand-in for the product's data-request runtime service request (the runtime can't be had):
 * retrieve() POSTs the request XML to the session's server URL and returns the reply. The body is
 * <serviceRequest dataRequestId="..">parameters</serviceRequest> for a defined request and
 * <embeddedServiceRequest>request</embeddedServiceRequest> for an embedded one.
 */
package com.obnonor.plugin.datarequest.datarequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.obnonor.client.ClientSession;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.xml.Element;

public class ServiceRequestImpl {

	private final String body;
	private ClientSession session;

	public ServiceRequestImpl(String dataRequestId, Element params, ClientSession session) {
		this.body = "<serviceRequest dataRequestId=\"" + dataRequestId.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\">"
				+ params + "</serviceRequest>";
		this.session = session;
	}

	public ServiceRequestImpl(Element request, ClientSession session) {
		this.body = "<embeddedServiceRequest>" + request + "</embeddedServiceRequest>";
		this.session = session;
	}

	public void setSession(ClientSession session) {
		this.session = session;
	}

	/** Sends the request; a transport failure or a reply status other than 2xx throws. */
	public HttpResponse retrieve() throws NetServiceException {
		String url = session == null ? null : session.getServerUrl();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			if (status / 100 != 2)
				throw new NetServiceException("Service request to " + url + " failed: HTTP " + status, null);
			try (InputStream in = con.getInputStream()) {
				return new HttpResponse(in.readAllBytes());
			}
		} catch (java.io.IOException e) {
			throw new NetServiceException("Service request to " + url + " failed: " + e.getMessage(), e);
		}
	}
}
