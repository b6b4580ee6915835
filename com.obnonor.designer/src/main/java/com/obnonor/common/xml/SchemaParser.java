package com.obnonor.common.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.xsd.XSDAnnotation;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;

/**
 * Answers questions about the elements, attributes and descriptions of one XSD schema.
 */
public class SchemaParser {

	private XSDSchema schema;

	public SchemaParser(XSDSchema schema) {
		this.schema = schema;
	}

	public XSDSchema getSchema() {
		return schema;
	}

	/**
	 * Returns the attribute uses of the element (inherited ones included) in a new list the caller may change.
	 */
	public EList<XSDAttributeUse> getProperties(String elementName) {
		XSDTypeDefinition type = getElementType(elementName);
		EList<XSDAttributeUse> list = new BasicEList<XSDAttributeUse>();
		// An unknown element or a simple type gives an empty list.
		if (type instanceof XSDComplexTypeDefinition)
			list.addAll(((XSDComplexTypeDefinition) type).getAttributeUses());
		return list;
	}

	public String[] getAttributeNames(String elementName, ArrayList<String> names) {
		// Appends to the caller's list and returns all of it, earlier entries included.
		for (XSDAttributeUse use : getProperties(elementName))
			names.add(use.getAttributeDeclaration().getName());
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The description of the element of that name, else of the type of that name; null when there is none.
	 */
	public String getXsdDescription(String name) {
		XSDElementDeclaration element = getElement(name);
		if (element != null && element.getAnnotation() != null)
			return getAnnotationDescription(element.getAnnotation());
		// Reached when the element is unknown or has no annotation; only global named types are
		// searched, and a type without annotation gives null.
		for (XSDTypeDefinition type : schema.getTypeDefinitions())
			if (type.getName().equals(name))
				return getAnnotationDescription(type.getAnnotation());
		return null;
	}

	/**
	 * The description of the first attribute of that name that has one, in any element of the schema.
	 */
	public String getDataAttributeDescription(String attributeName) {
		// The first annotated match wins, even if an earlier element declares the name without
		// one.
		for (XSDElementDeclaration element : schema.getElementDeclarations())
			for (XSDAttributeUse use : getProperties(element.getName()))
				if (use.getAttributeDeclaration().getName().equals(attributeName)
						&& use.getAttributeDeclaration().getAnnotation() != null)
					return getAnnotationDescription(use.getAttributeDeclaration().getAnnotation());
		return null;
	}

	/** The text of the annotation's documentation elements, or null. */
	public String getAnnotationDescription(XSDAnnotation annotation) {
		if (annotation == null || annotation.getUserInformation().isEmpty())
			return null;
		StringBuilder text = new StringBuilder();
		for (Element documentation : annotation.getUserInformation())
			text.append(documentation.getTextContent().trim());
		return text.toString();
	}

	/** The names of the elements the element's content may hold, in schema order. */
	public Vector<String> getChildElements(String elementName) {
		Vector<String> names = new Vector<String>();
		for (XSDElementDeclaration child : getChildDeclarations(elementName))
			if (!names.contains(child.getName()))
				names.add(child.getName());
		return names;
	}

	/** Like getChildElements, limited to the namespace when one is given. */
	public String[] getTagNames(String parentTagName, String namespace) {
		List<String> names = new ArrayList<String>();
		for (XSDElementDeclaration child : getChildDeclarations(parentTagName))
			if ((namespace == null || namespace.equals(child.getTargetNamespace())) && !names.contains(child.getName()))
				names.add(child.getName());
		return names.toArray(new String[names.size()]);
	}

	/** Whether the parent's content may hold the (possibly prefixed) child tag of that namespace. */
	public boolean containsElement(String parentLocalName, String childTagName, String namespaceUri) {
		// The prefix is dropped: "d:field" looks for "field". Null and "" namespaces compare
		// equal.
		String localName = childTagName.substring(childTagName.indexOf(':') + 1);
		String ns = namespaceUri == null ? "" : namespaceUri;
		for (XSDElementDeclaration child : getChildDeclarations(parentLocalName))
			if (child.getName().equals(localName)
					&& ns.equals(child.getTargetNamespace() == null ? "" : child.getTargetNamespace()))
				return true;
		return false;
	}

	/** The name of the global element whose type the type is, else the type's name. */
	public static String getObnonorComponentName(XSDComplexTypeDefinition type) {
		for (XSDElementDeclaration element : type.getSchema().getElementDeclarations())
			if (element.getTypeDefinition() == type)
				return element.getName();
		return type.getName();
	}

	private XSDElementDeclaration getElement(String name) {
		if (name == null)
			return null;
		// Only global declarations are matched, by local name; the first wins whatever its
		// namespace.
		String localName = name.substring(name.indexOf(':') + 1);
		for (XSDElementDeclaration element : schema.getElementDeclarations())
			if (element.getName().equals(localName))
				return element;
		return null;
	}

	private XSDTypeDefinition getElementType(String elementName) {
		XSDElementDeclaration element = getElement(elementName);
		return element == null ? null : element.getTypeDefinition();
	}

	private List<XSDElementDeclaration> getChildDeclarations(String elementName) {
		List<XSDElementDeclaration> children = new ArrayList<XSDElementDeclaration>();
		XSDTypeDefinition type = getElementType(elementName);
		if (type instanceof XSDComplexTypeDefinition
				&& ((XSDComplexTypeDefinition) type).getContentType() instanceof XSDParticle)
			collect((XSDParticle) ((XSDComplexTypeDefinition) type).getContentType(), children);
		return children;
	}

	private static void collect(XSDParticle particle, List<XSDElementDeclaration> children) {
		if (particle.getTerm() instanceof XSDElementDeclaration)
			children.add(((XSDElementDeclaration) particle.getTerm()).getResolvedElementDeclaration());
		else if (particle.getTerm() instanceof XSDModelGroup)
			for (XSDParticle child : ((XSDModelGroup) particle.getTerm()).getContents())
				collect(child, children);
	}
}
