/*
 * Provides one cell editor that switches between a text field, a read-only combo, a check box and
 * the inherited dialog editor. A StackLayout holds the inherited text composite and the combo.
 * setCellEditorType picks the top control and shows the dialog button only for the dialog type.
 * Getting a value, setting a value and taking focus all branch on the current type. Check box
 * cells have no control of their own and are toggled in activate.
 */
package com.obnonor.data.wizards.datasource;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * One cell editor for a column whose rows need different editors, chosen before each edit: a
 * text field (String), a combo box (the Integer index of the item), a check box (Boolean,
 * toggled when the cell is activated) or the event dialog editor (String).
 */
public class TableCellEditorHelper extends EventWizardDialogCellEditor {

	public static enum CellEditorType {
		TEXT_CELLEDITOR, COMBOBOX_CELLEDITOR, DIALOG_CELLEDITOR, CHECKBOX_CELLEDITOR
	}

	private CellEditorType type = CellEditorType.TEXT_CELLEDITOR;
	private String[] items;
	private Composite stack;
	private CCombo combo;
	private boolean checked;

	public TableCellEditorHelper(TableViewer viewer, int column, String[] items) {
		super(viewer, column, "...");
		this.items = items;
		combo.setItems(items);
		setCellEditorType(type);
	}

	public void setCellEditorType(CellEditorType type) {
		this.type = type;
		((StackLayout) stack.getLayout()).topControl = type == CellEditorType.COMBOBOX_CELLEDITOR ? combo : composite;
		button.setVisible(type == CellEditorType.DIALOG_CELLEDITOR);
		stack.layout(true, true);
	}

	public String[] getItems() {
		return items;
	}

	protected Control createControl(Composite parent) {
		stack = new Composite(parent, SWT.NONE);
		stack.setLayout(new StackLayout());
		// The inherited controls are created inside the stack so the StackLayout can switch
		// between them and the combo.
		super.createControl(stack);
		combo = new CCombo(stack, SWT.READ_ONLY);
		combo.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				keyReleaseOccured(e);
			}
		});
		combo.addSelectionListener(new SelectionAdapter() {
			// Pressing Enter in the combo (default selection) applies the value and closes the
			// editor.
			public void widgetDefaultSelected(SelectionEvent e) {
				fireApplyEditorValue();
				deactivate();
			}
		});
		combo.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				TableCellEditorHelper.this.focusLost();
			}
		});
		return stack;
	}

	public void activate() {
		if (type == CellEditorType.CHECKBOX_CELLEDITOR) {
			// Each activation flips the stored flag and applies it at once, so a false cell
			// becomes true with no edit control. Other types do nothing here.
			checked = !checked;
			markDirty();
			fireApplyEditorValue();
		}
	}

	protected Object doGetValue() {
		switch (type) {
		case COMBOBOX_CELLEDITOR:
			// Returns the item index, or -1 when no item is selected.
			return combo.getSelectionIndex();
		case CHECKBOX_CELLEDITOR:
			return checked;
		default:
			return super.doGetValue();
		}
	}

	protected void doSetFocus() {
		if (type == CellEditorType.COMBOBOX_CELLEDITOR)
			combo.setFocus();
		else
			super.doSetFocus();
	}

	protected void doSetValue(Object value) {
		switch (type) {
		case COMBOBOX_CELLEDITOR:
			// The value must be a non-null Integer item index.
			combo.select((Integer) value);
			break;
		case CHECKBOX_CELLEDITOR:
			checked = (Boolean) value;
			break;
		default:
			super.doSetValue(value);
		}
	}
}
