package com.obnonor.data.utils;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.designer.json.JSONItem;
import com.obnonor.visualeditor.element.ElementModel;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Reads the data behind data sources: the XML of document data sources and the JSON of object
 * data sources, from the project's files or from template files.
 */
public class DataSourceHelper {

	/**
	 * The "type" of the com.obnonor.data.dataWizardSelectSource sourceGroup a source value belongs
	 * to: "mco" (mco://id, mco:id), "url" (http://, https://) or "document" (a file path); null
	 * without a source.
	 */
	public static String getDataSourceGroupType(IProject project, String source) {
		if (source == null || source.length() == 0)
			return null;
		if (source.startsWith("mco:"))
			return "mco";
		if (source.startsWith("http://") || source.startsWith("https://"))
			return "url";
		return "document";
	}

	/** The document read from the stream, or null when it is not XML. */
	public static Document getDocumentDataSourceDocument(InputStream in) {
		return XmlParser.read(in);
	}

	/** The root element of the XML file at the file system path, or null. */
	public static Element getDocumentDataSourceElement(String templateFilePath) {
		Document document = templateFilePath == null ? null : XmlParser.read(templateFilePath);
		return document == null ? null : document.getDocumentElement();
	}

	/** The root element of the project file the document data source reads, or null. */
	public static Element getDocumentDataSourceElement(ElementModel dataSource) {
		IFile file = getSourceFile(dataSource);
		return file == null ? null : getDocumentDataSourceElement(file.getLocation().toOSString());
	}

	/** The JSON value of the file at the file system path as a tree, or null. */
	public static JSONItem getJSONItemFromSystemFile(String path) {
		// The whole file is read as UTF-8; a missing file, a read error or malformed JSON all give
		// null.
		try {
			String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
			return new JSONItem(new File(path).getName(), new JSONTokener(text).nextValue(), null);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The JSONItem of the project file (a JSON sample of the object) the object data source reads;
	 * null for an mco source, which has no file.
	 */
	public static Object getObjectDataSourceElement(ElementModel dataSource) {
		IFile file = getSourceFile(dataSource);
		return file == null ? null : getJSONItemFromSystemFile(file.getLocation().toOSString());
	}

	/**
	 * What the children of an iterator over the item select from: the first element of an array,
	 * else the item itself.
	 */
	public static JSONItem getJSONItemForSubSelection(JSONItem item) {
		JSONItem[] children = item.getChildren();
		// For an array such as [{"a":1},{"a":2}] this gives the item of {"a":1}; an empty array or
		// a non-array value gives the item itself.
		return item.getValue() instanceof org.json.JSONArray && children.length > 0 ? children[0] : item;
	}

	/**
	 * The existing project file of the data source's "source", a path relative to the web
	 * application folder; null for other sources.
	 */
	private static IFile getSourceFile(ElementModel dataSource) {
		String source = dataSource.getAttribute("source");
		// Only "document" sources have a file, so mco and http(s) sources give null here.
		if (!"document".equals(getDataSourceGroupType(null, source)))
			return null;
		IProject project = dataSource.getDesigner().getProject();
		IFile file = project.getFolder(ObnonorProjectSettings.getInstance(project).getWebApplicationFolder()).getFile(source);
		// A missing file gives null, so callers never try to read a file that does not exist.
		return file.exists() ? file : null;
	}
}
