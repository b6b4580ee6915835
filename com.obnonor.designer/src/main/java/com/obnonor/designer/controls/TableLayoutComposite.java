/*
 * Gives its single table a TableColumnLayout whose column data come from the list filled by
 * addColumnData. The data are applied again before every size computation and every layout, so
 * data added after the columns exist still take effect.
 */
package com.obnonor.designer.controls;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * A composite holding one table whose columns are sized by the column data added in column order.
 */
public class TableLayoutComposite extends Composite {

	private List<ColumnLayoutData> columns = new ArrayList<ColumnLayoutData>();

	public TableLayoutComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new TableColumnLayout() {
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flush) {
				applyColumnData(composite);
				return super.computeSize(composite, wHint, hHint, flush);
			}

			protected void layout(Composite composite, boolean flush) {
				applyColumnData(composite);
				super.layout(composite, flush);
			}

			private void applyColumnData(Composite composite) {
				// The table must be the first child of this composite. Columns and data are paired
				// by index up to the shorter list: with three columns and two data entries,
				// columns 0 and 1 get data and column 2 gets none here.
				TableColumn[] tableColumns = ((Table) composite.getChildren()[0]).getColumns();
				for (int i = 0; i < tableColumns.length && i < columns.size(); i++) {
					setColumnData(tableColumns[i], columns.get(i));
				}
			}
		});
	}

	public void addColumnData(ColumnLayoutData data) {
		columns.add(data);
	}
}
