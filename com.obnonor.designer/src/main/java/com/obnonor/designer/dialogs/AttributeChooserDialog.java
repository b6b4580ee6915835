/*
 * Shows a sorted list of the attribute names the UI schema allows for the tag, above a text field
 * that a click on the list fills and the user may also edit. The dialog reads its input from the
 * caller's Properties and writes its result back into them, so the caller reads "name" after open
 * returns OK.
 */
package com.obnonor.designer.dialogs;

import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xsd.XSDAttributeUse;

/**
 * Picks an attribute name for a UI tag from the UI schema, or takes a typed one. Reads "tag", "model" (an
 * ElementModel, optional) and "name" (the current name, optional) from the properties; OK writes "name".
 */
public class AttributeChooserDialog extends Dialog {

	private Properties properties;
	private Text name;

	public AttributeChooserDialog(Shell parentShell, Properties properties) {
		super(parentShell);
		this.properties = properties;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Choose Attribute");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		new Label(composite, SWT.LEFT).setText("Attributes of " + properties.getProperty("tag", "the component") + ":");
		final org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 250;
		gd.heightHint = 200;
		list.setLayoutData(gd);
		list.setItems(getAttributeNames());
		new Label(composite, SWT.LEFT).setText("Attribute name:");
		name = new Text(composite, SWT.BORDER);
		name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		name.setText(properties.getProperty("name", ""));
		list.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				name.setText(list.getSelection()[0]);
			}

			// A double-click or Enter on an item confirms straight away, with the name the
			// preceding selection put in the field.
			public void widgetDefaultSelected(SelectionEvent e) {
				okPressed();
			}
		});
		return composite;
	}

	protected void okPressed() {
		// A blank or whitespace-only name keeps the dialog open; otherwise the trimmed name is
		// stored and the dialog closes with OK.
		if (name.getText().trim().length() > 0) {
			properties.setProperty("name", name.getText().trim());
			super.okPressed();
		}
	}

	private String[] getAttributeNames() {
		// The TreeSet sorts the names and drops duplicates; with no tag the list stays empty.
		TreeSet<String> names = new TreeSet<String>();
		String tag = properties.getProperty("tag");
		if (tag != null) {
			ElementModel model = (ElementModel) properties.get("model");
			Designer designer = model != null ? model.getDesigner() : DesignerIDEHelper.getActiveDesigner();
			// The prefix is cut off at the first colon, so "x:button" is looked up as "button";
			// without a colon indexOf gives -1 and the whole tag is used. The designer comes from
			// the model when one was passed, else from the active designer.
			List<XSDAttributeUse> uses = designer.getUiSchemaParser().getProperties(tag.substring(tag.indexOf(':') + 1));
			for (XSDAttributeUse use : uses) {
				names.add(use.getAttributeDeclaration().getName());
			}
		}
		return names.toArray(new String[names.size()]);
	}
}
