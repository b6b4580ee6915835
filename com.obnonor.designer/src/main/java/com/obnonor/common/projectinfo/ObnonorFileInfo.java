package com.obnonor.common.projectinfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One UI file of a project and its parsed document.
 */
public class ObnonorFileInfo {

	/**
	 * The DOM call takes the namespace first, the reverse of this method's parameters; "*" in
	 * either matches any.
	 */
	private final IFile file;

	private final Document document;

	ObnonorFileInfo(IFile file, Document document) {
		this.file = file;
		this.document = document;
	}

	/** The workspace path, e.g. "/proj/WebContent/main.xml". */
	public String filePath() {
		return file.getFullPath().toString();
	}

	public String fileName() {
		return file.getName();
	}

	/** The file's elements of that name and namespace, in a new list the caller may change. */
	public List<Element> getContributedElements(String localName, String namespace) {
		return toList(document.getElementsByTagNameNS(namespace, localName));
	}

	/** The file's mco elements, in any namespace. */
	public List<Element> getMcos() {
		return toList(document.getElementsByTagNameNS("*", "mco"));
	}

	private static List<Element> toList(NodeList nodes) {
		// Copying the live NodeList keeps the result fixed when the document changes later.
		List<Element> list = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}
}
