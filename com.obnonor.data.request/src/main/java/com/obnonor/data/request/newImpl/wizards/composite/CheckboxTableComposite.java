/*
 * A checkbox table whose rows are the elements of the viewer's input List, with a value for each
 * element kept in a map beside it. Column 0 shows the element and column 1 its value. The value
 * cell can always be edited. When add/remove is enabled, names can also be renamed in place,
 * appended as "columnN" or removed. Checked rows and their values are read by
 * DatabaseUtils.appendChildren to build statement columns.
 */
package com.obnonor.data.request.newImpl.wizards.composite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A checkbox table of names (the viewer's input, a List) with an optional editable value for each,
 * and Add and Remove buttons for entering the names by hand while they are shown.
 */
public class CheckboxTableComposite extends Composite {

	private CheckboxTableViewer checkboxTableViewer;
	private Button addButton;
	private Button removeButton;
	private boolean showAddRemoveButton;
	/**
	 * Keyed by the element object itself, so renaming a name must move its value to the new key.
	 */
	private Map<Object, String> values = new HashMap<Object, String>();

	public CheckboxTableComposite(Composite parent, int style, String[] columnHeaders) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		checkboxTableViewer = CheckboxTableViewer.newCheckList(this, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = checkboxTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		// Each header gets a text editor. The editors are matched to the column properties below
		// by position.
		CellEditor[] editors = new CellEditor[columnHeaders.length];
		for (int i = 0; i < columnHeaders.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(columnHeaders[i]);
			column.setWidth(160);
			editors[i] = new TextCellEditor(table);
		}
		checkboxTableViewer.setLabelProvider(new NameValueLabelProvider());
		// These property strings are what the cell modifier compares to tell the name column from
		// the value column.
		checkboxTableViewer.setColumnProperties(new String[] { "0", "1" });
		checkboxTableViewer.setCellEditors(editors);
		checkboxTableViewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				// The value column is always editable. The name column is editable only while
				// names may be added and removed.
				return "1".equals(property) || showAddRemoveButton;
			}

			public Object getValue(Object element, String property) {
				return "0".equals(property) ? element.toString() : CheckboxTableComposite.this.getValue(element);
			}

			public void modify(Object item, String property, Object value) {
				Object element = ((Item) item).getData();
				if ("1".equals(property)) {
					// The stored value is the typed string. update redraws only this row's labels.
					values.put(element, (String) value);
					checkboxTableViewer.update(element, null);
				} else {
					List names = (List) checkboxTableViewer.getInput();
					boolean checked = checkboxTableViewer.getChecked(element);
					// Replaces the name in the input list at the old name's position, so the row
					// keeps its place.
					names.set(names.indexOf(element), value);
					// Moves the value to the new name. A name with no value moves null, which
					// getValue still reports as "".
					values.put(value, values.remove(element));
					// After refresh the renamed element is a new object to the viewer and has lost
					// its check mark, so the saved state is put back.
					checkboxTableViewer.refresh();
					checkboxTableViewer.setChecked(value, checked);
				}
			}
		});
		// Re-evaluates Remove, which needs a selection.
		checkboxTableViewer.addSelectionChangedListener(event -> updatePropertyButtons());

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		buttons.setLayout(new GridLayout());
		addButton = new Button(buttons, SWT.PUSH);
		addButton.setText("Add");
		addButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		addButton.addListener(SWT.Selection, event -> {
			// Without input a fresh list is started. With two names, the added name is "column3".
			// It is checked at once so it takes part in the statement.
			List names = checkboxTableViewer.getInput() == null ? new ArrayList() : (List) checkboxTableViewer.getInput();
			String name = "column" + (names.size() + 1);
			names.add(name);
			checkboxTableViewer.setInput(names);
			checkboxTableViewer.setChecked(name, true);
		});
		removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText("Remove");
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addListener(SWT.Selection, event -> {
			((List) checkboxTableViewer.getInput()).removeAll(checkboxTableViewer.getStructuredSelection().toList());
			// refresh shows the shortened list. The button update follows because the removed rows
			// were the selection.
			checkboxTableViewer.refresh();
			updatePropertyButtons();
		});
		// showAddRemoveButton is still false here, so both buttons start disabled.
		updatePropertyButtons();
	}

	public CheckboxTableViewer getCheckboxTableViewer() {
		return checkboxTableViewer;
	}

	/** Whether the names can be added, removed and renamed (when they don't come from a database). */
	public void setShowAddRemoveButton(boolean showAddRemoveButton) {
		// Only stores the flag. Callers must call updatePropertyButtons afterwards for the buttons
		// to follow.
		this.showAddRemoveButton = showAddRemoveButton;
	}

	public void updatePropertyButtons() {
		addButton.setEnabled(showAddRemoveButton);
		removeButton.setEnabled(showAddRemoveButton && !checkboxTableViewer.getSelection().isEmpty());
	}

	/** The value entered for the name, "" when none. */
	public String getValue(Object element) {
		String value = values.get(element);
		// Never null: DatabaseUtils.appendChildren trims the value, and the label provider shows
		// it directly.
		return value == null ? "" : value;
	}

	private class NameValueLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Every column other than 0 shows the value.
			return columnIndex == 0 ? element.toString() : CheckboxTableComposite.this.getValue(element);
		}
	}
}
