/*
 * Builds a formatter chain from an ID field and two lists. The left list holds the ids from
 * DataUtil.getExistedDataFormatterId, and Add and Remove move selections into and out of the
 * right-hand chain list. validate runs after each ID edit, after each Add or Remove, and once when
 * the button bar exists; it enables OK only while no error message is shown. okPressed creates the
 * chain element under the root at the index DataComponentInjector picks for formatterChain, then
 * adds one reference per chain item.
 */
package com.obnonor.data.dialogs;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Document;

/**
 * Dialog that adds a data:formatterChain to the file of the root element, with one
 * data:formatterReference per formatter, in the order the user lists them.
 */
public class FormatterChainDialog extends TitleAreaDialog {

	private static final String TITLE = "Create Formatter Chain";

	private ElementModel rootElement;
	private String formatter;
	private Text id;
	private List formatters;
	private List chain;

	public FormatterChainDialog(Shell parentShell, ElementModel rootElement) {
		super(parentShell);
		this.rootElement = rootElement;
	}

	/**
	 * Puts the formatter with this id first in the chain.
	 */
	public void setFormatter(String formatter) {
		// Must be called before the dialog area is built, because createDialogArea reads this
		// value once, when it fills the chain list.
		this.formatter = formatter;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		setTitle(TITLE);
		setMessage("List the formatters of the chain in the order they apply.");
		Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText("ID:");
		id = new Text(composite, SWT.BORDER);
		id.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Document document = rootElement.getDesigner().getFileDocument();
		String defaultId = "formatterChain";
		// Tries formatterChain, then formatterChain1, formatterChain2 and so on until IDGenerator
		// accepts the id for the file's document. For example, with formatterChain and
		// formatterChain1 already taken, it proposes formatterChain2.
		for (int i = 1; !IDGenerator.isValidID(defaultId, document); i++) {
			defaultId = "formatterChain" + i;
		}
		id.setText(defaultId);
		id.addModifyListener(e -> validate());

		new Label(composite, SWT.NONE).setText("Formatters:");
		// Empty cell above the button column, so that in the three-column grid each label sits
		// over its own list.
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE).setText("Chain:");
		formatters = new List(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		formatters.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		formatters.setItems(DataUtil.getExistedDataFormatterId().toArray(new String[0]));
		Composite buttons = new Composite(composite, SWT.NONE);
		buttons.setLayout(new GridLayout());
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add >");
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener uses chain, which is created further down; this works because the listener
		// only runs on a click, after the whole area is built.
		add.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			for (String item : formatters.getSelection()) {
				// Selected formatters are appended at the end of the chain in list order; an id
				// already in the chain is added again, so it can appear more than once.
				chain.add(item);
			}
			validate();
		}));
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("< Remove");
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			// Removes every selected chain entry by index in one call.
			chain.remove(chain.getSelectionIndices());
			validate();
		}));
		chain = new List(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 150;
		chain.setLayoutData(data);
		// A formatter preset through setFormatter becomes the first chain entry, so the chain
		// check passes from the start.
		if (formatter != null) {
			chain.add(formatter);
		}
		return composite;
	}

	protected Control createButtonBar(Composite parent) {
		Control control = super.createButtonBar(parent);
		// validate enables the OK button, which exists only once the button bar is built, so the
		// first check runs here and not in createDialogArea.
		validate();
		return control;
	}

	/**
	 * OK needs a valid, unused id and at least one formatter in the chain.
	 */
	private void validate() {
		String value = id.getText().trim();
		// Checks run in this order: empty or invalid text, then an id already used in the file
		// document, then an empty chain. Only the first failing check's message is shown.
		if (value.length() == 0 || !IDGenerator.isValidStringValue(value)) {
			setErrorMessage("Please fill in a valid ID.");
		} else if (!IDGenerator.isValidID(value, rootElement.getDesigner().getFileDocument())) {
			setErrorMessage("The ID is already defined, please specify a different ID.");
		} else if (chain.getItemCount() == 0) {
			setErrorMessage("Please add at least one formatter to the chain.");
		} else {
			setErrorMessage(null);
		}
		getButton(IDialogConstants.OK_ID).setEnabled(getErrorMessage() == null);
	}

	protected void okPressed() {
		Designer designer = rootElement.getDesigner();
		String namespace = DataUtil.getDataNamespace(rootElement);
		// formatterChain has the formatter kind, so the chain lands right after the last existing
		// mco, data source or formatter among the root's children, or at index 0 if there is none.
		ElementModel chainModel = designer.createElementModel("formatterChain", namespace, "data", rootElement,
				DataComponentInjector.getInsertIndex("formatterChain", rootElement.getFileElement()));
		chainModel.setAttribute("id", id.getText().trim());
		for (String item : chain.getItems()) {
			// Each reference's formatter attribute holds one chain item; the references are
			// created in the chain list's top-to-bottom order.
			designer.createElementModel("formatterReference", namespace, "data", chainModel, Integer.MAX_VALUE).setAttribute("formatter", item);
		}
		// A single added event is fired for the chain, after all its references are already inside
		// it.
		designer.fireElementAdded(chainModel, rootElement);
		DesignerIDEHelper.getEditorForDesigner(designer).updateIsDirty();
		super.okPressed();
	}
}
