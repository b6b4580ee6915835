/*
 * Carries the row's tag, current attribute name and element model into an AttributeChooserDialog
 * and returns the chosen name as the new cell value. The caller sets these values before the
 * button is pressed.
 */
package com.obnonor.designer.dialogs;

import com.obnonor.visualeditor.element.ElementModel;

import java.util.Properties;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Control;

/**
 * A table cell editor for an attribute name: its button opens the AttributeChooserDialog for the row's tag.
 */
public class AttributeDialogCellEditor extends DialogCellEditor {

	private String tagName;
	private String attributeName;
	private ElementModel elementModel;

	public AttributeDialogCellEditor(TableViewer viewer, int style) {
		super(viewer.getTable(), style);
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public void setElementModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	protected Object openDialogBox(Control cellEditorWindow) {
		Properties properties = new Properties();
		// Properties, being a Hashtable, rejects null values, so only the values that were set are
		// put.
		if (tagName != null) properties.put("tag", tagName);
		if (attributeName != null) properties.put("name", attributeName);
		if (elementModel != null) properties.put("model", elementModel);
		if (new AttributeChooserDialog(cellEditorWindow.getShell(), properties).open() == Window.OK) {
			return properties.getProperty("name");
		}
		// On cancel null is returned, which DialogCellEditor takes as no new value, leaving the
		// cell unchanged.
		return null;
	}
}
