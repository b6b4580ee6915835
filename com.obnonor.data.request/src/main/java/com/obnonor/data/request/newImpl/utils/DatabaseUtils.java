package com.obnonor.data.request.newImpl.utils;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.newImpl.wizards.composite.CheckboxTableComposite;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.data.request.utils.PreferenceStore;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Properties;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the connections, statement handlers and statements of the project's SQL XML.
 */
public class DatabaseUtils {

	private static final String NAMESPACE = "http://obnonor.com/service/data/sql";

	/** A new connection id for the project, made from the profile's name ("connection" without one). */
	public static String getIDFromConnectionProfile(IProject project, IConnectionProfile profile) {
		// Non-word characters are stripped from the profile name, so "My DB-1" gives the base
		// "MyDB1".
		return IDGenerator.getID(profile == null ? "connection" : profile.getName().replaceAll("\\W", ""), getSqlDocument(project));
	}

	/** A new statement id made from the type, free in the project's SQL XML and in the designer's file. */
	public static String getSQLIDFromType(IProject project, Designer designer, String type) {
		Document sqlDocument = getSqlDocument(project);
		// Numbering starts at 1 and climbs until the id is free in the SQL XML and, with a
		// designer, also in its file. For type "select" with "select1" and "select2" taken, this
		// gives "select3".
		int i = 1;
		while (!IDGenerator.isValidID(type + i, sqlDocument) || designer != null && !IDGenerator.isValidID(type + i, designer.getFileDocument())) {
			i++;
		}
		return type + i;
	}

	/** Whether no element of the designer's file or of its project's SQL XML has the id; true without a designer. */
	public static boolean isValidSQLID(String id, Designer designer) {
		// && binds tighter than ||, so with a designer the id must be free in both documents.
		return designer == null || IDGenerator.isValidID(id, designer.getFileDocument())
				&& IDGenerator.isValidID(id, getSqlDocument(designer.getProject()));
	}

	/** The ids of the SQL XML's elements with the tag. */
	public static String[] getDataServiceIDsFromTag(IProject project, String tagName) {
		// Only elements in the SQL namespace match; the same tag without that namespace is not
		// counted.
		NodeList elements = getSqlDocument(project).getElementsByTagNameNS(NAMESPACE, tagName);
		String[] ids = new String[elements.getLength()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Element) elements.item(i)).getAttribute("id");
		}
		return ids;
	}

	/** Whether the id can name a new connection: a valid id not used in the SQL XML yet. */
	public static boolean isValidConnectionID(String connectionID, IProject project) {
		return IDGenerator.isValidStringValue(connectionID) && IDGenerator.isValidID(connectionID, getSqlDocument(project));
	}

	/** The URL of the connection definition, or null. */
	public static String getDatabaseURL(IProject project, String connectionID) {
		Element connection = getConnectionDefinition(project, connectionID);
		return connection == null ? null : connection.getAttribute("url");
	}

	/** The driver class of the connection definition, or null. */
	public static String getDatabaseDriver(IProject project, String connectionID) {
		Element connection = getConnectionDefinition(project, connectionID);
		return connection == null ? null : connection.getAttribute("driver");
	}

	/** The JDBC properties (such as user and password) of the connection definition. */
	public static Properties getDatabaseProperties(IProject project, String connectionID) {
		Properties properties = new Properties();
		Element connection = getConnectionDefinition(project, connectionID);
		// A missing definition gives empty Properties, not null.
		NodeList list = connection == null ? null : connection.getElementsByTagNameNS(NAMESPACE, "property");
		for (int i = 0; list != null && i < list.getLength(); i++) {
			Element property = (Element) list.item(i);
			properties.setProperty(property.getAttribute("name"), property.getTextContent());
		}
		return properties;
	}

	/** Appends a copy of the element to the group (connectionDefinitions, statementDefinitions) of the SQL XML and saves it. */
	public static void addToSqlXml(IProject project, String groupTag, Element element) throws CoreException {
		Document document = getSqlDocument(project);
		// The configuration element and the group are created when absent, so the first call on a
		// bare template still has a place to append.
		Element root = (Element) document.getElementsByTagNameNS(NAMESPACE, "sqlServiceConfiguration").item(0);
		if (root == null) {
			root = (Element) document.getDocumentElement().appendChild(document.createElementNS(NAMESPACE, "sqlServiceConfiguration"));
		}
		Element group = (Element) root.getElementsByTagNameNS(NAMESPACE, groupTag).item(0);
		if (group == null) {
			group = (Element) root.appendChild(document.createElementNS(NAMESPACE, groupTag));
		}
		// importNode copies the element into this document; the caller's element stays where it
		// was.
		group.appendChild(document.importNode(element, true));
		XmlParser.save(FileUtil.getObnonorSqlXml(project), document, null);
	}

	/**
	 * Adds the statement's table, checked columns and, when given, where clause (kept as typed). With
	 * values, a column's value is written as its text, and a blank value becomes the next parameter
	 * "{n}" that the request fills in.
	 */
	public static void appendChildren(Element statement, String table, CheckboxTableComposite columns, boolean withValues, String where) {
		appendChild(statement, "table", table);
		if (columns != null) {
			CheckboxTableViewer viewer = columns.getCheckboxTableViewer();
			// Parameters are numbered from 0 in checked order, counting only blank values. Checked
			// columns with values "a", " ", "" give "a", "{0}", "{1}".
			int parameter = 0;
			for (Object column : viewer.getCheckedElements()) {
				String value = columns.getValue(column);
				if (withValues && value.trim().length() == 0) {
					value = "{" + parameter++ + "}";
				}
				// Without values, the column element holds only its name attribute.
				appendChild(statement, "column", withValues ? value : null).setAttribute("name", column.toString());
			}
		}
		if (where != null && where.trim().length() > 0) {
			appendChild(statement, "where", where);
		}
	}

	/** Appends a child in the SQL namespace, with the text when not null. */
	public static Element appendChild(Element parent, String tagName, String text) {
		Element child = parent.getOwnerDocument().createElementNS(NAMESPACE, tagName);
		if (text != null) {
			child.setTextContent(text);
		}
		parent.appendChild(child);
		return child;
	}

	private static Element getConnectionDefinition(IProject project, String connectionID) {
		Element element = connectionID == null ? null : NodeUtil.getElementById(getSqlDocument(project), connectionID);
		// An id used by some other element, such as a statement, does not count as a connection.
		return element != null && "connectionDefinition".equals(element.getLocalName()) ? element : null;
	}

	/** The project's SQL XML, or the template when it can't be read. */
	private static Document getSqlDocument(IProject project) {
		Document document = null;
		try {
			// The file is read anew on every call, so a definition saved by addToSqlXml is seen by
			// later lookups.
			document = XmlParser.read(FileUtil.getObnonorSqlXml(project).getContents());
		} catch (CoreException e) {
			// read from the template below
		}
		// A read failure falls back to the template, so ids are checked against the template when
		// the file is missing or unreadable. The template is not saved here.
		return document != null ? document : XmlParser.parseString(PreferenceStore.getObnonorSqlXmlTemplate());
	}
}
