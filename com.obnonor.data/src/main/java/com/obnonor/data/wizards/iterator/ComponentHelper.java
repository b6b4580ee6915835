/*
 * Builds short display labels for component tree nodes and lists palette component names. The
 * constructor reads the palette XML file configured for the given UI syntax type into a DOM
 * document, which getUIComponentsTagName searches for the "Components" drawer. The static methods
 * work on ComponentNode: getComponentLabel tries id, name, model text and then a tag-specific
 * attribute, reading each through getProperAttribute, which falls back to the node's element
 * model. getUIElement climbs node and model parents to the nearest model that has a screen
 * element.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.utils.PluginPreferenceStore;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.visualeditor.element.ElementModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Util class for component
 */
public class ComponentHelper
{
	/**
	 * Maximum characters kept from a value before "..." is appended in getEllipticLabel.
	 */
	private static final int LABEL_LENGTH = 20;
	/**
	 * Remains null when no file is configured for the type or reading failed.
	 */
	private Document paletteDocument = null;
	private String paletteDocFileName;
	public static final String Components = "Components";
	
	public ComponentHelper(UISyntaxType type)
	{
		openPaletteDocument(type);
	}
	
	/**
	 * Returns the component names of the first drawer named "Components". It returns an empty
	 * array when there is no such drawer or no palette was read.
	 */
	public String[] getUIComponentsTagName()
	{
		if (paletteDocument == null)
			return new String[0];
		// Elements come back in document order, so the first drawer named "Components" wins and
		// the loop breaks after it.
		NodeList drawers = paletteDocument.getElementsByTagName("drawer");
		String[] result = new String[0];
		Element drawerElement = null;
		for (int i = 0; i < drawers.getLength(); i++)
		{
			drawerElement = (Element) drawers.item(i);
			String componentName = drawerElement.getAttribute("name");
			if (Components.equals(componentName))
			{
				// Returns all descendant component elements, including ones nested deeper than
				// direct children.
				NodeList components = drawerElement.getElementsByTagName("component");
				result = new String[components.getLength()];
				for (int j = 0; j < components.getLength(); j++)
				{
					result[j] = ((Element) components.item(j)).getAttribute("name");
				}
				break;
			}
		}
		return result;
	}
	
	private void openPaletteDocument(UISyntaxType type)
	{
		try
		{
			paletteDocFileName = null;
			// Types without a case leave the file name null; a null type throws here and is caught
			// below, leaving no document.
			switch (type) 
			{
				case NXML:
					paletteDocFileName = PluginPreferenceStore.getNxmlPaletteFile();
					break;
				case XAL_JAVA:
					paletteDocFileName = PluginPreferenceStore.getXalJavaPaletteFile();
					break;
				case XAL_HTML:
					paletteDocFileName = PluginPreferenceStore.getXalHtmlPaletteFile();
					break;
			}
			if (paletteDocFileName != null)
			{
				paletteDocument = XmlParser.read(paletteDocFileName);
			}
		}
		catch (Exception e)
		{
			// Failures are only printed, so the helper stays usable and reports an empty component
			// list.
			e.printStackTrace();
		}
	}
	
	/**
	 * @param componentNode the component node
	 * @return the label for the component
	 */
	public static String getComponentLabel(ComponentNode componentNode)
	{
		String tagName = componentNode.getTagName();
		String text = "<" + tagName + ">";

		//  use id to name the component
		String id = getProperAttribute(componentNode, "id");
		// ids with an 'nx:' prefix are generated, so they are not used
		if ((id != null) && (id.startsWith("nx:")))
		{
			id = null; 
		}
		// Example: id "okButton" on tag "button" gives "<button>id: okButton".
		if ((id != null) && (id.length() != 0))
		{
			return (text + getEllipticLabel("id", id));
		}
		String name = getProperAttribute(componentNode, "name");
		if ((name != null) && (name.trim().length() > 0)) 
		{
			return (text + getEllipticLabel("name", name));
		}
		ElementModel componentModel = componentNode.getComponentModel();
		if (componentModel != null)
		{
			Element fileElement = componentModel.getFileElement();
			String fileLabel = NodeUtil.getFirstTextChild(fileElement);
			if (fileLabel != null)
			{
				// Newlines are removed before trimming, so text made only of whitespace and line
				// breaks falls through to the tag-specific cases.
				fileLabel = fileLabel.replaceAll("\n", "").trim();
				if (fileLabel.length() > 0)
					return (text + getEllipticLabel("text", fileLabel));
			}
		}
		// getEllipticLabel returns "" for a null attribute, so these branches can yield just
		// "<tag>".
		if (tagName.startsWith("macro")) 
		{
			String tempName = getProperAttribute(componentNode, "name");
			return (text + getEllipticLabel("name", tempName));
		} 
		else if (tagName.equals("window") || tagName.equals("dialog") || tagName.equals("messageDialog")) 
		{
			String title = getProperAttribute(componentNode, "title");
			// An empty prefix still adds ": ", so title "Main" gives "<window>: Main".
			return (text + getEllipticLabel("", title));
		} 
		else if (tagName.endsWith("formatterReference")) 
		{
			String tempName = getProperAttribute(componentNode, "formatter");
			return (text + getEllipticLabel("formatter", tempName));
		} 
		else if (tagName.endsWith("iterator")) 
		{
			String tempName = getProperAttribute(componentNode, "name");
			return (text + getEllipticLabel("name", tempName));
		} 
		else
		{
			String text1 = getProperAttribute(componentNode, "text");
			return (text + getEllipticLabel("text", text1));
		}
	}
	
	private static String getProperAttribute(ComponentNode componentNode, String name)
	{
		String tempName = null;
		if (componentNode != null)
		{
			tempName = componentNode.getAttributeValue (name);
			// The node's own value wins; the model attribute is read only when that value is null
			// or empty.
			if (((tempName == null) || (tempName.length() == 0)) && (componentNode.getComponentModel() != null)) {
				tempName = componentNode.getComponentModel().getAttribute(name);
			}
		}
		return tempName;
	}
	
	/**
	 * long text string will only show a short version ending with '...'
	 * @param prefix prefix label
	 * @param text text
	 * @return elliptic label
	 */
	private static String getEllipticLabel(String prefix, String text)
	{
		String ellipticLabel = "";
		// Either argument null yields "". Example: a 25-character text with prefix "id" gives "id:
		// " plus its first 20 characters and "...".
		if ((prefix != null) && (text != null))
		{
			prefix = prefix + ": ";
			if (text.length() > LABEL_LENGTH)
				ellipticLabel = prefix + text.substring(0, LABEL_LENGTH) + "...";
			else 
				ellipticLabel = prefix + text;
		}
		return ellipticLabel;
	}
	
	public static String getColumnLabel(String text)
	{
		String columnLabel = null;
		// Null or empty input returns null; whitespace-only text passes and is trimmed to empty
		// before the StringUtil steps, which run in this order.
		if ((text != null) && (text.length() > 0))
		{
			//  remove surrounding white spaces
			text = text.trim();
            text = StringUtil.spaceWordsByUnderline(text);
			text = StringUtil.spaceWordsByUpperCase(text);
			text = StringUtil.capitalizeAllFirstChar(text);
			columnLabel = text;			
		}
		return columnLabel;
	}
	
	public static ElementModel getUIElement(ComponentNode componentNode)
	{
		// Climbs to the nearest ancestor with a component model; returns null when none has one.
		while (componentNode != null && (componentNode.getComponentModel()) == null) {
			componentNode = componentNode.getParent();
		}
		if (componentNode != null) {
			return getUIElement(componentNode.getComponentModel());
		}
		return null;
	}
	
	public static ElementModel getUIElement(ElementModel componentModel)
	{
		// Stops at the first model with a screen element or at the designer's root element,
		// whichever comes first; null when the parent chain runs out.
		while (componentModel != null 
		        && (componentModel.getScreenElement() == null) 
		        && (componentModel != componentModel.getDesigner().getRootElement()))
		{
			componentModel = componentModel.getParentElement();
		}
		return componentModel;
	}
}
