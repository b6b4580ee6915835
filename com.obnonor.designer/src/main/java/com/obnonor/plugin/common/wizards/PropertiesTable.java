/*
 * Builds a two-column name/value table beside a column of Add and Remove buttons, with in-place
 * cell editing through one shared TableEditor. A mouse-down finds the clicked row and column, lays
 * a Text over that cell and copies every keystroke straight into the item, so there is no separate
 * commit or cancel step. Add appends a row through addProperty, and Remove deletes every selected
 * row.
 */
package com.obnonor.plugin.common.wizards;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * An editable table of name/value properties with Add and Remove buttons; a click on a cell edits it.
 */
public class PropertiesTable extends Composite {

	private Table table;

	public PropertiesTable(Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout(2, false));
		table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String header : new String[] { "Property", "Value" }) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(header);
			column.setWidth(150);
		}
		final TableEditor editor = new TableEditor(table);
		editor.grabHorizontal = true;
		// getItem(Point) gives null below the last row, which the loop condition checks before
		// looking at either column's bounds.
		table.addListener(SWT.MouseDown, event -> {
			TableItem item = table.getItem(new Point(event.x, event.y));
			for (int i = 0; item != null && i < 2; i++) {
				if (item.getBounds(i).contains(event.x, event.y)) {
					final int column = i;
					final Text text = new Text(table, SWT.NONE);
					text.setText(item.getText(i));
					// Because each modification is copied at once, the edited value is already in
					// the table when the Text is disposed on focus loss or Enter.
					text.addModifyListener(e -> item.setText(column, text.getText()));
					text.addListener(SWT.FocusOut, e -> text.dispose());
					text.addListener(SWT.DefaultSelection, e -> text.dispose());
					editor.setEditor(text, item, i);
					text.selectAll();
					text.setFocus();
				}
			}
		});

		Composite buttons = new Composite(this, SWT.NONE);
		buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
		buttons.setLayout(new GridLayout());
		Button add = new Button(buttons, SWT.PUSH);
		add.setText("Add");
		add.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The default name comes from the row count and is not checked against existing names:
		// with three rows the new one is property4.
		add.addListener(SWT.Selection, e -> addProperty("property" + (table.getItemCount() + 1), ""));
		Button remove = new Button(buttons, SWT.PUSH);
		remove.setText("Remove");
		remove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		remove.addListener(SWT.Selection, e -> table.remove(table.getSelectionIndices()));
	}

	public Table getTable() {
		return table;
	}

	public void addProperty(String name, String value) {
		new TableItem(table, SWT.NONE).setText(new String[] { name, value });
	}
}
