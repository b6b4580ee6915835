package com.obnonor.designer.wizards.event;

import com.obnonor.visualeditor.ui.Designer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the elements of one local name in the open file. Made from a handlerCollector of extension point
 * com.obnonor.designer.eventWizardSelectHandlers, the name is the collector's label with a lower-case first letter
 * (e.g. "DocumentDataSource" lists documentDataSource elements); subclasses pass it to the constructor.
 */
public class BasicHandlerCollector implements IExecutableExtension {

	protected String tagName;
	protected EventModel eventModel;

	public BasicHandlerCollector() {
	}

	protected BasicHandlerCollector(String tagName) {
		this.tagName = tagName;
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		// A name passed through the subclass constructor takes precedence over the label.
		if (tagName == null) {
			String label = config.getAttribute("label");
			// The label must be non-empty. For example, "DocumentDataSource" becomes
			// "documentDataSource".
			tagName = Character.toLowerCase(label.charAt(0)) + label.substring(1);
		}
	}

	public void setEventModel(EventModel eventModel) {
		this.eventModel = eventModel;
	}

	public List<HandlerModel> getHandlers() {
		// setEventModel must be called before getHandlers.
		Designer designer = eventModel.getDesigner();
		List<HandlerModel> handlers = new ArrayList<HandlerModel>();
		// "*" matches any namespace. Matches come from the whole document, at any depth, in
		// document order.
		NodeList elements = designer.getFileDocument().getElementsByTagNameNS("*", tagName);
		for (int i = 0; i < elements.getLength(); i++) {
			// Every handler found here is scoped to the current file.
			handlers.add(new HandlerModel("current", designer.getElementModelByFileElement((Element) elements.item(i))));
		}
		return handlers;
	}
}
