package com.obnonor.designer.wizards.data;

import com.obnonor.designer.wizards.event.EventHelper;
import com.obnonor.designer.wizards.event.EventMessages;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A source offered by a sourceCreator or, with its SourceModel, by a sourceCollector of extension point
 * com.obnonor.data.dataWizardSelectSource ("handlerWizard"). Subclasses that lead into a wizard override createWizard.
 */
public class BasicSourceWizardNode implements IWizardNode {

	protected EventModel eventModel;
	protected IConfigurationElement configuration;
	protected ElementModel elementModel;
	protected SourceModel sourceModel;
	private IWizard wizard;

	public void setEventModel(EventModel eventModel) {
		this.eventModel = eventModel;
	}

	public void setHandlerConfiguration(IConfigurationElement configuration) {
		this.configuration = configuration;
	}

	public void setElementModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	public void setSourceModel(SourceModel sourceModel) {
		this.sourceModel = sourceModel;
	}

	public String getText() {
		// Either sourceModel or configuration must be set. sourceModel takes precedence when both
		// are set.
		return sourceModel != null ? sourceModel.getText() : configuration.getAttribute("label");
	}

	/**
	 * The value for the data source's "source" attribute when the node has no wizard.
	 */
	public String getSourceValue() {
		// Always null for nodes built without a SourceModel.
		return sourceModel != null ? sourceModel.getValue() : null;
	}

	public String getDescription() {
		String description = sourceModel != null ? sourceModel.getDescription() : configuration.getAttribute("description");
		return description != null ? description : EventMessages.No_description;
	}

	public Image getImage() {
		// The image always comes from the configuration, even when a SourceModel is present. A
		// null configuration gives no image.
		return EventHelper.getImage(configuration);
	}

	public boolean isSourceCreator() {
		// The element name tells a sourceCreator apart from a sourceCollector.
		return "sourceCreator".equals(configuration.getName());
	}

	/**
	 * "current" or "project": the tab the node is listed in.
	 */
	public String getSourceScope() {
		String scope = sourceModel != null ? sourceModel.getScope() : configuration.getAttribute("scope");
		// A missing scope is listed under the current tab.
		return scope != null ? scope : "current";
	}

	protected IWizard createWizard() {
		// Base nodes have no wizard, so getWizard returns null.
		return null;
	}

	/**
	 * The wizard is made once, with its pages (the selection page asks for it before it moves on), so the content is
	 * always created.
	 */
	public IWizard getWizard() {
		if (wizard == null) {
			wizard = createWizard();
			if (wizard != null) {
				// Pages are added once, for the cached wizard. A null result is not cached, so
				// createWizard runs again on every call.
				wizard.addPages();
			}
		}
		return wizard;
	}

	public boolean isContentCreated() {
		// Always true, because getWizard creates the pages eagerly.
		return true;
	}

	public Point getExtent() {
		// (-1, -1) tells JFace the node has no preferred size.
		return new Point(-1, -1);
	}

	public void dispose() {
		if (wizard != null) {
			// Only a wizard that was actually created is disposed.
			wizard.dispose();
		}
	}
}
