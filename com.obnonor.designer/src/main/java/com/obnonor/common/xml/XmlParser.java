/*
 * Wraps the JAXP DOM parser and transformer. The three readers turn a stream, a file path or a
 * string into a namespace-aware Document, each through a fresh builder from builder(), and return
 * null on any failure. createEmptyDocument and the two string converters throw
 * IllegalStateException instead. save goes the other way: it serializes the document through
 * toString into UTF-8 bytes and hands them to the workspace file.
 */
package com.obnonor.common.xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads and writes namespace-aware DOM documents. The readers return null when the XML can't be read.
 */
public class XmlParser {

	/**
	 * A new factory and builder are made on every call, so callers share no parser state.
	 * DefaultHandler ignores warnings and recoverable errors but rethrows fatal ones, so malformed
	 * input still makes parse throw and the readers return null.
	 */
	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	public static Document read(InputStream in) {
		// The try-with-resources closes the caller's stream whether or not parsing succeeds.
		try (InputStream stream = in) {
			return builder().parse(stream);
		} catch (Exception e) {
			return null;
		}
	}

	public static Document read(String fileName) {
		try {
			return builder().parse(new File(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	public static Document parseString(String xml) {
		try {
			return builder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			return null;
		}
	}

	public static Document createEmptyDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the document to the file as UTF-8, creating the file if needed.
	 */
	public static void save(IFile file, Document document, IProgressMonitor monitor) throws CoreException {
		// The whole document is held in memory as bytes. The true flags force the write when the
		// file is out of sync with the file system, and for setContents they also keep the old
		// content in local history.
		InputStream in = new ByteArrayInputStream(convertDocumentToString(document).getBytes(StandardCharsets.UTF_8));
		if (file.exists())
			file.setContents(in, true, true, monitor);
		else
			file.create(in, true, monitor);
	}

	public static String convertDocumentToString(Document document) {
		return toString(document, false);
	}

	/** The node's XML without an XML declaration. */
	public static String convertNodeToString(Node node) {
		return toString(node, true);
	}

	private static String toString(Node node, boolean omitDeclaration) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
