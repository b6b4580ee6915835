/*
 * Stand-in for the product's client runtime XML parser factory (the runtime can't be had): parses
 * XML text into an Element tree with the JDK's DOM parser.
 */
package com.obnonor.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class ParserFactory {

	public static Parser getParser() {
		return new Parser();
	}

	/** Parses XML text into an Element tree. */
	public static class Parser {

		public Element parseXml(String xml) throws ParserException {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				builder.setErrorHandler(new DefaultHandler()); // report by exception only, print nothing
				return new Element(builder.parse(new InputSource(new StringReader(xml))).getDocumentElement());
			} catch (Exception e) {
				throw new ParserException(e);
			}
		}
	}
}
