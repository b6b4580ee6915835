/*
 * Every edit on this page is mirrored into the BindingModel. The listeners made in createControl
 * call update(), which copies each control's value into the model, enables or disables the
 * dependent controls and validates; the page is complete only when validate() finds nothing. Each
 * time the page is shown, refresh() reloads the attribute choices and the select from the model.
 * If the previous page belongs to a CreateDataSourceWizard, showing this page first finishes that
 * wizard and binds the data source it created.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.utils.NodeUtil;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xsd.XSDAttributeUse;
import org.w3c.dom.Document;

/**
 * Sets the bound attribute, the binding form (binding element, inline or inline shortcut), the
 * binding id, the select statement and the binding type of the BindingModel.
 */
public class CreateBindingConfigureWizardPage extends WizardPage {

	public static final String PAGE_NAME = "CreateBindingConfigureWizardPage";

	/**
	 * The model this page fills: update() writes every control's value into it, and refresh()
	 * reads the selected element and select from it.
	 */
	private BindingModel bindingModel;
	private Combo attribute;
	private Button inline;
	private Button shortcut;
	private Text id;
	private Text select;
	private Combo type;

	public CreateBindingConfigureWizardPage(BindingModel bindingModel) {
		super(PAGE_NAME);
		setTitle("Configure the binding");
		setDescription("Choose the attribute to bind and how the binding is written.");
		this.bindingModel = bindingModel;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				update();
			}
		};
		SelectionAdapter selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		};

		new Label(composite, SWT.NONE).setText("Attribute:");
		attribute = new Combo(composite, SWT.DROP_DOWN);
		// Only the text is set here; the combo's items are added by refresh(), which keeps this
		// text.
		attribute.setText(bindingModel.getBindingAttribute());
		fill(attribute, 1).addModifyListener(modifyListener);

		inline = new Button(composite, SWT.CHECK);
		inline.setText("Inline binding (written into the attribute, no binding element)");
		fill(inline, 2).addSelectionListener(selectionListener);
		shortcut = new Button(composite, SWT.CHECK);
		shortcut.setText("Shortcut (data source and select only)");
		fill(shortcut, 2).addSelectionListener(selectionListener);

		new Label(composite, SWT.NONE).setText("Binding ID:");
		id = new Text(composite, SWT.BORDER);
		// The default id is computed once, when the controls are made; the user may overwrite it.
		id.setText(getDefaultId());
		fill(id, 1).addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Select:");
		select = new Text(composite, SWT.BORDER);
		fill(select, 1).addModifyListener(modifyListener);

		new Label(composite, SWT.NONE).setText("Binding type:");
		type = new Combo(composite, SWT.READ_ONLY);
		// A read-only combo takes setText only for one of its items, so the model's type shows
		// only if it is ONE_TIME or ONE_WAY.
		type.setItems(new String[] { "ONE_TIME", "ONE_WAY" });
		type.setText(bindingModel.getType());
		fill(type, 1).addModifyListener(modifyListener);

		setControl(composite);
		// refresh() ends in update(), so the error message and page completeness are set before
		// the page is first shown.
		refresh();
	}

	/**
	 * Gives the control a horizontally filling GridData spanning span of the two columns and
	 * returns it so a listener can be chained; a span of 2 gives the check boxes a whole row with
	 * no label.
	 */
	private <T extends Control> T fill(T control, int span) {
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = span;
		control.setLayoutData(gd);
		return control;
	}

	/**
	 * The first of "binding", "binding1", "binding2", ... that no element of the file uses.
	 */
	private String getDefaultId() {
		Document document = bindingModel.getSelectedElement().getDesigner().getFileDocument();
		String candidate = "binding";
		// If "binding" and "binding1" are taken, the loop tries "binding1" and then "binding2",
		// and returns "binding2".
		for (int i = 1; NodeUtil.getElementById(document, candidate) != null; i++) {
			candidate = "binding" + i;
		}
		return candidate;
	}

	public void setVisible(boolean visible) {
		if (visible) {
			// coming from "Add New Data Source...", the new data source is made now and bound
			IWizardPage previous = getPreviousPage();
			if (previous != null && previous.getWizard() instanceof CreateDataSourceWizard) {
				CreateDataSourceWizard wizard = (CreateDataSourceWizard) previous.getWizard();
				// The data source wizard inserts its element only once (its finished flag), so
				// Back and Next again do not add a second data source.
				wizard.performFinish();
				// setDataSource ignores null, so the earlier data source id stays.
				bindingModel.setDataSource(wizard.getCreatedDataSource());
			}
			refresh();
		}
		super.setVisible(visible);
	}

	/**
	 * Lists the attributes of the selected component and takes the model's select: both may have
	 * changed on the earlier pages.
	 */
	private void refresh() {
		// Saved so that the user's attribute is put back after the list is refilled.
		String text = attribute.getText();
		// setting the attribute fires update(), which would take the still empty select
		String selectText = bindingModel.getSelect();
		attribute.removeAll();
		ElementModel element = bindingModel.getSelectedElement();
		// The attributes the UI schema declares for the component's tag become the combo's
		// choices.
		for (XSDAttributeUse prop : element.getDesigner().getUiSchemaParser().getProperties(element.getLocalName())) {
			attribute.add(prop.getAttributeDeclaration().getName());
		}
		attribute.setText(text);
		// A null select shows as empty; setText fires update(), which writes the value back into
		// the model.
		select.setText(selectText == null ? "" : selectText);
		update();
	}

	private void update() {
		// modify events come already while the controls are created
		if (type == null)
			return;
		bindingModel.setBindingAttribute(attribute.getText().trim());
		bindingModel.setInline(inline.getSelection());
		// Shortcut counts only while inline is checked, so a checked but disabled shortcut box
		// leaves the model's shortcut false.
		bindingModel.setShortcut(inline.getSelection() && shortcut.getSelection());
		bindingModel.setId(id.getText().trim());
		bindingModel.setSelect(select.getText().trim());
		bindingModel.setType(type.getText());
		shortcut.setEnabled(inline.getSelection());
		// An inline binding has no binding element, so its id is neither used nor validated.
		id.setEnabled(!inline.getSelection());
		type.setEnabled(!bindingModel.isShortcut());
		setErrorMessage(validate());
		setPageComplete(getErrorMessage() == null);
	}

	/**
	 * Returns the message of the first failing rule, in this order: attribute, then id
	 * (binding-element form only), then select; null when all pass. For example, inline with an
	 * empty select gives "Please fill in a select statement."
	 */
	private String validate() {
		if (bindingModel.getBindingAttribute().length() == 0)
			return "Please fill in the attribute to bind.";
		String value = bindingModel.getId();
		if (!bindingModel.isInline()) {
			// The id must be non-empty, pass IDGenerator's string check and be free in the file's
			// document.
			if (value.length() == 0 || !IDGenerator.isValidStringValue(value))
				return "Please fill in a valid binding ID.";
			if (!IDGenerator.isValidID(value, bindingModel.getSelectedElement().getDesigner().getFileDocument()))
				return "ID '" + value + "' is already defined, please specify a different ID.";
		}
		if (bindingModel.getSelect().length() == 0)
			return "Please fill in a select statement.";
		return null;
	}
}
