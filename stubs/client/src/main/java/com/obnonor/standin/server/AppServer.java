/*
 * Stand-in for the user's web application on its server (which can't be had): a plain HTTP server
 * on 127.0.0.1 answering the service requests ServiceRequestImpl POSTs. The reply is a result
 * document computed from the request: <result request="serviceRequest" dataRequestId=".."> (or
 * request="embeddedServiceRequest") holding a copy of the request's content without namespaces.
 * The WTP server stand-in (stubs/wstserver) starts it on its server's host and port.
 */
package com.obnonor.standin.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {

	private final HttpServer server;
	private volatile int status = 200;

	private AppServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server at host:port. */
	public static AppServer start(String host, int port) throws IOException {
		return new AppServer(host, port);
	}

	/** The HTTP status of the following replies: other than 200, an error reply without result. */
	public void setStatus(int status) {
		this.status = status;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] reply;
		int code = status;
		try (InputStream in = exchange.getRequestBody()) {
			reply = code == 200 ? result(in.readAllBytes()) : ("<error status=\"" + code + "\"/>").getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 400;
			reply = "<error status=\"400\"/>".getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Copies the children of from into to, elements and attributes by local name, without namespaces. */
	private static void copy(Element from, Element to) {
		for (Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = to.getOwnerDocument().createElement(n.getLocalName());
				NamedNodeMap attributes = n.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++)
					if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attributes.item(i).getNamespaceURI()))
						child.setAttribute(attributes.item(i).getLocalName(), attributes.item(i).getNodeValue());
				to.appendChild(child);
				copy((Element) n, child);
			} else if (n.getNodeType() == Node.TEXT_NODE) {
				to.appendChild(to.getOwnerDocument().createTextNode(n.getNodeValue()));
			}
		}
	}

	private static byte[] result(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		if (!"serviceRequest".equals(request.getLocalName()) && !"embeddedServiceRequest".equals(request.getLocalName()))
			throw new IllegalArgumentException(request.getLocalName());
		Document doc = factory.newDocumentBuilder().newDocument();
		Element result = doc.createElement("result");
		doc.appendChild(result);
		result.setAttribute("request", request.getLocalName());
		if (request.hasAttribute("dataRequestId"))
			result.setAttribute("dataRequestId", request.getAttribute("dataRequestId"));
		copy(request, result);
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}
}
