/*
 * Exercises the shared layer against real workspace projects and parsed documents: project
 * settings read and written through preferences, queries on the shipped XML schemas, generation
 * and checking of element ids, and namespace-aware XML parsing, serializing and saving. Each test
 * builds its own fixtures through TestUtil, and TestUtil.cleanUp runs after every test. The
 * settings test depends on call order, because each value written to the preferences is only seen
 * through a fresh getInstance.
 */
package com.obnonor.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAttributeUse;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.obnonor.common.natures.ObnonorProject;
import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.common.xml.XmlParser;

/** The common layer's rules: project settings, schema queries, ids, XML read and save. */
public class CommonLayerTest {

	/**
	 * JUnit runs this even when a test fails, so a failed assertion still gets its cleanup.
	 */
	@After
	public void tearDown() throws Exception {
		TestUtil.cleanUp();
	}

	@Test
	public void settingsRoundTripThroughTheProjectPreferences() throws Exception {
		IProject project = TestUtil.project("settings");
		ObnonorProjectSettings settings = ObnonorProjectSettings.getInstance(project);
		// A newly made project is expected to start with data binding on, jRex off and the NXML
		// syntax.
		assertTrue(settings.hasDataBindingSupport());
		assertFalse(settings.getjRexSupport());
		assertEquals(UISyntaxType.NXML, ObnonorProjectSettings.getProjectUiSyntaxType(project));
		assertTrue(ObnonorProject.isJavaPlatformProject(project));
		assertEquals(project.getFolder("src-client"), settings.getClientSource());

		// A change made through the API must show on a new getInstance and also be written into
		// the project's prefs file under .settings.
		settings.addDataRequestSupport(false);
		assertFalse(ObnonorProjectSettings.getInstance(project).hasDataRequestSupport());
		assertTrue(TestUtil.read(project.getFile(".settings/com.obnonor.designer.prefs")).contains("dataRequestSupport=false"));

		// Values written straight into the preferences switch the project to the XAL_JAVA toolkit
		// type, move the web folder and set the stored version.
		TestUtil.settings(project, "uiSyntax", "XAL_JAVA");
		TestUtil.settings(project, "webApplicationFolder", "web");
		TestUtil.settings(project, "version", "4.10.1");
		settings = ObnonorProjectSettings.getInstance(project);
		assertTrue(ObnonorProject.isJavaToolkitProject(project));
		assertEquals("XAL_JAVA", ObnonorProject.create(project).getApplicationType());
		// The WEB-INF directory is the webApplicationFolder value with /WEB-INF appended: "web"
		// gives "web/WEB-INF".
		assertEquals("web/WEB-INF", settings.getWebInfDirectory());
		// versions compare by number, not by text
		assertTrue(settings.compareVersion("4", "2", "0") > 0);
		// The sign compares the stored 4.10.1 against the arguments: 4.2.0 is older so the result
		// is positive, 4.10.2 is newer so it is negative, and equal parts give 0.
		assertTrue(settings.compareVersion("4", "10", "2") < 0);
		assertEquals(0, settings.compareVersion("4", "10", "1"));
	}

	@Test
	public void schemaQueriesOnTheShippedSchemas() throws Exception {
		SchemaManager schemas = SchemaManager.getSchemaRepository(TestUtil.project("schemas"));
		// The data schema parser is looked up by its namespace URI.
		SchemaParser data = schemas.getSchemaParser(TestUtil.DATA_NS);
		// inherited attributes come along; the list is the caller's own
		EList<XSDAttributeUse> props = data.getProperties("dateFormatter");
		List<String> names = Arrays.asList(data.getAttributeNames("dateFormatter", new ArrayList<String>()));
		assertTrue(names.toString(), names.containsAll(Arrays.asList("id", "format", "locale", "dateStyle")));
		// Clearing the returned list must leave the parser's own copy intact, so a second call
		// still has one entry per attribute name.
		props.clear();
		assertEquals(names.size(), data.getProperties("dateFormatter").size());
		// Descriptions are found by element name; a null name yields null rather than an
		// exception.
		assertTrue(data.getXsdDescription("documentDataSource").startsWith("A document data source"));
		assertTrue(data.getXsdDescription("dataSource").startsWith("A data source"));
		assertNull(data.getXsdDescription(null));
		assertEquals("The unique id of the element in the file.", data.getDataAttributeDescription("id"));
		// The openxal data namespace also resolves to a parser, while an unknown URI gives null.
		assertTrue(schemas.getSchemaParser("http://openxal.org/core/data").getProperties("dateFormatter").size() > 0);
		assertNull(schemas.getSchemaParser("http://unknown"));

		// A null namespace selects the UI schema parser.
		SchemaParser ui = schemas.getSchemaParser(null);
		// table and treeTable report the same child elements, in the same order.
		assertEquals(Arrays.asList("column", "row"), ui.getChildElements("table"));
		assertEquals(Arrays.asList("column", "row"), ui.getChildElements("treeTable"));
		assertTrue(ui.containsElement("listBox", "listItem", null));
		assertFalse(ui.containsElement("listBox", "row", null));
		// data:binding in the data namespace is not allowed as a child of window, so the check is
		// false.
		assertFalse(ui.containsElement("window", "data:binding", TestUtil.DATA_NS));
		assertTrue(Arrays.asList(ui.getTagNames("window", null)).containsAll(Arrays.asList("listBox", "table", "treeTable")));
	}

	@Test
	public void idsAreGeneratedUnusedAndValidated() throws Exception {
		Document doc = XmlParser.parseString("<xal xmlns:data=\"" + TestUtil.DATA_NS + "\"><data:mco id=\"request1\"/>"
				+ "<window id=\"request2\"><button id=\"b\"/><label/></window></xal>");
		// request1 and request2 are taken, one by a data element and one by a window, so the next
		// number is 3: ids are counted across namespaces.
		assertEquals("request3", IDGenerator.getID("request", doc));
		// No existing id starts with button, so numbering starts at 1.
		assertEquals("button1", IDGenerator.getID("button", doc));
		// An id already used in the document is invalid; an unused one is valid.
		assertFalse(IDGenerator.isValidID("b", doc));
		assertTrue(IDGenerator.isValidID("c", doc));
		assertTrue(IDGenerator.isValidStringValue("a1"));
		// A space or an empty string makes a value invalid.
		assertFalse(IDGenerator.isValidStringValue("a 1"));
		assertFalse(IDGenerator.isValidStringValue(""));
		// Only ids of the direct children of xal are listed, in document order; the nested
		// button's id b is left out.
		assertEquals(Arrays.asList("request1", "request2"), IDGenerator.geChildrenIDs(doc, "xal"));
		// A null document gives an empty list rather than an exception.
		assertTrue(IDGenerator.geChildrenIDs(null, "xal").isEmpty());
	}

	@Test
	public void xmlIsReadAndSavedNamespaceAware() throws Exception {
		IProject project = TestUtil.project("xml");
		IFile file = TestUtil.uiFile(project, "WebContent/a.xml", "<data:mco id=\"m\" class=\"a.B\"/>", "");
		Document doc = XmlParser.read(file.getContents());
		// The mco is found by namespace and local name, so reading must keep the data namespace.
		Element mco = (Element) doc.getDocumentElement().getElementsByTagNameNS(TestUtil.DATA_NS, "mco").item(0);
		assertEquals("m", mco.getAttribute("id"));
		// Serializing one element keeps its prefix and declares the data namespace on it, even
		// though that declaration sits on an ancestor in the document.
		String text = XmlParser.convertNodeToString(mco);
		assertTrue(text, text.startsWith("<data:mco ") && text.contains("xmlns:data=\"" + TestUtil.DATA_NS + "\""));
		// Malformed XML gives null rather than an exception, and so does a path to a missing file.
		assertNull(XmlParser.parseString("<xal><window></xal>"));
		assertNull(XmlParser.read(project.getLocation().append("missing.xml").toOSString()));

		mco.setAttribute("class", "c.D");
		IFile copy = project.getFile("WebContent/b.xml");
		// Saving to a new file and over the existing source must write identical text.
		XmlParser.save(copy, doc, null);
		XmlParser.save(file, doc, null);
		assertEquals(TestUtil.read(file), TestUtil.read(copy));
		// Reading the saved file back by its OS path shows the changed class value.
		Document again = XmlParser.read(file.getLocation().toOSString());
		assertEquals("c.D", ((Element) again.getElementsByTagNameNS(TestUtil.DATA_NS, "mco").item(0)).getAttribute("class"));
	}
}
