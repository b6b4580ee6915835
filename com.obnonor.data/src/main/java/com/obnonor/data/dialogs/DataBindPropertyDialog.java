/*
 * Lets the user pick an attribute of a widget and edit the expression it gets. The constructor
 * fixes the initial expression. createDialogArea fills the attribute combo from the schema
 * properties of the widget's local name and preselects the given attribute. okPressed writes the
 * expression into the widget, either as a textArea's content or as an attribute, then flags the
 * editor as dirty.
 */
package com.obnonor.data.dialogs;

import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.utils.PreferenceStore;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.TreeSet;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xsd.XSDAttributeUse;

/**
 * Dialog that binds an attribute of a widget, chosen among those of its schema, to a data
 * expression.
 */
public class DataBindPropertyDialog extends TitleAreaDialog {

	private static final String TITLE = "Bind Property";

	private ElementModel widget;
	private SchemaParser schemaParser;
	private String attributeName;
	private String value;
	private Combo attribute;
	private Text expression;

	/**
	 * A new binding comes as its ready bind-by-id expression in dataSourceId; otherwise the
	 * expression is built from the data source id and the select statement.
	 */
	public DataBindPropertyDialog(Shell parentShell, ElementModel widget, SchemaParser schemaParser, String dataSourceId,
			String attributeName, String selectStatement, boolean newBinding) {
		super(parentShell);
		this.widget = widget;
		this.schemaParser = schemaParser;
		this.attributeName = attributeName;
		// Either way, value only seeds the Value field; the user can still edit the expression
		// before pressing OK.
		value = newBinding ? dataSourceId
				: PreferenceStore.getBindQueryAndDataSource().format(new Object[] { dataSourceId, selectStatement });
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(TITLE);
	}

	protected Control createDialogArea(Composite parent) {
		setTitle(TITLE);
		setMessage("Choose the attribute of <" + widget.getLocalName() + "> to bind.");
		Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText("Attribute:");
		attribute = new Combo(composite, SWT.DROP_DOWN);
		attribute.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Without a schema parser the combo stays empty and the user types the attribute name.
		if (schemaParser != null) {
			// A TreeSet sorts the attribute names alphabetically and keeps one copy of a name that
			// comes from more than one attribute use.
			TreeSet<String> names = new TreeSet<String>();
			for (Object use : schemaParser.getProperties(widget.getLocalName())) {
				names.add(((XSDAttributeUse) use).getAttributeDeclaration().getName());
			}
			attribute.setItems(names.toArray(new String[0]));
		}
		// The combo is a free-text drop-down, so the preselected name does not have to be one of
		// the listed items.
		attribute.setText(attributeName);
		// OK follows the combo text and is disabled whenever the trimmed attribute name becomes
		// empty.
		attribute.addModifyListener(e -> getButton(IDialogConstants.OK_ID).setEnabled(attribute.getText().trim().length() > 0));

		new Label(composite, SWT.NONE).setText("Value:");
		expression = new Text(composite, SWT.BORDER);
		expression.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		expression.setText(value);
		return composite;
	}

	protected void okPressed() {
		String name = attribute.getText().trim();
		// The text of a textArea is its content, not an attribute.
		if ("textArea".equals(widget.getLocalName()) && "text".equals(name)) {
			widget.setElementText(expression.getText(), true);
		} else {
			// The attribute name is trimmed, but the expression is stored exactly as typed.
			widget.setAttributeFire(name, expression.getText());
		}
		// Flags the editor of the widget's designer as dirty after the model change.
		DesignerIDEHelper.getEditorForDesigner(widget.getDesigner()).updateIsDirty();
		super.okPressed();
	}
}
