/*
 * Provides a wizard page for listing, adding, removing, reordering and editing the columns of a
 * table component produced by an iterator wizard. Each ColumnModel row in the viewer stands for a
 * column node under the table node, paired with the cell node at the same position under the
 * iterator's first child (the row node). The button handlers assume that list index i matches
 * table-node child i and row-node cell i, so each edit changes the list and both node lists in
 * step. Showing the page runs iniColumns to sync columnModels with the table node and the wizard's
 * column names, and then feeds the list to the viewer. The width editor checks input with
 * validateCell, and the resulting page error message controls both Next and the move buttons.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.natures.ObnonorProject;
import com.obnonor.common.xml.UISyntaxType;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ConfigureTableColumnWizardPage extends WizardPage {

	public static final String PAGE_NAME = "ConfigureTableColumnWizardPage"; //$NON-NLS-1$
	
	/*Name of columns of the table: Column Name, and Width*/
	private static final String[] COLUMNS = new String[] {"Column","Width"};  //$NON-NLS-1$//$NON-NLS-2$
	
	/**
	 * Each index serves both as the SWT column position and as the COLUMNS entry holding that
	 * column's property name.
	 */
	private static final int COLUMN_NAME	= 0;
	private static final int COLUMN_WIDTH	= 1;

	/**
	 * List order mirrors the order of column nodes under the table node; handlers use indexOf on
	 * this list to find the node positions they change.
	 */
	private ArrayList<ColumnModel> columnModels = new ArrayList<ColumnModel>();
	private IteratorModel iteratorModel;
	/**
	 * Row selected in the viewer, or null when nothing is selected; updateButtons and every button
	 * handler work on it.
	 */
	private ColumnModel currentColumn;
	/**
	 * Unit suffix added to the default width "100": it gives "100" for NXML syntax and "100px"
	 * otherwise.
	 */
	private String px;
	/**
	 * Numbers default names such as "New Column #1"; it only counts up and is not reset when
	 * columns are removed.
	 */
	private int columnIndex = 1;
		
	private TableViewer columnViewer;
	private Button downButton;
	private Button upButton;
	private Button removeButton;
	private Button addButton;
	
	private IProject _project = null;
	
	/**
	 * All three patterns are applied with matches(), so the whole cell text must fit: javaPattern1
	 * accepts "120", javaPattern2 also "120px", and ajaxPattern also forms like "1.5em", ".5in" or
	 * "50%".
	 */
	private Pattern javaPattern1 = Pattern.compile("(\\d+)"); //$NON-NLS-1$
	private Pattern javaPattern2 = Pattern.compile("(\\d+px|\\d+)"); //$NON-NLS-1$
	private Pattern ajaxPattern	= Pattern.compile("(\\d+px|\\d+|\\d*\\.?\\d+(cm|mm|in|em|ex|pt|pc|%))"); //$NON-NLS-1$
	
	
	
	public ConfigureTableColumnWizardPage( IteratorModel model) {
		super(PAGE_NAME);
		setTitle("Configure the table column."); //$NON-NLS-1$
		setDescription("Add and remove table column, configure column name and width"); //$NON-NLS-1$
		iteratorModel = model;
		_project = model.getSelectedElement().getDesigner().getProject();
		// Reads the UI syntax of the selected element's designer once, so px is fixed for the life
		// of the page.
		px = iteratorModel.getSelectedElement().getDesigner().getUiSyntax() != UISyntaxType.NXML ? "px" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void createControl(Composite parent) {
		Composite tableComposite = new Composite(parent, SWT.NONE);
		tableComposite.setLayout(new GridLayout(4, false));
		tableComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// SWT.SINGLE limits selection to one row, which is why the selection listener takes only
		// the first element.
		columnViewer = new TableViewer(tableComposite, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
		// The cell modifier receives these property names and compares them against COLUMNS to
		// tell name edits from width edits.
		columnViewer.setColumnProperties(COLUMNS);
		columnViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		columnViewer.getTable().setHeaderVisible(true);
		columnViewer.getTable().setLinesVisible(true);
		columnViewer.setContentProvider(new ArrayContentProvider());
		columnViewer.setLabelProvider(new ColumnLabelProvider());
	
		TableColumn column1 = new TableColumn(columnViewer.getTable(), SWT.NONE, COLUMN_NAME);
		column1.setResizable(true);
		column1.setText(COLUMNS[COLUMN_NAME]);
		column1.setWidth(120);
		
		TableColumn column2 = new TableColumn(columnViewer.getTable(), SWT.NONE, COLUMN_WIDTH);
		column2.setResizable(true);
		column2.setText(COLUMNS[COLUMN_WIDTH]);
		column2.setWidth(120);
		
		// sets the cell editors
		CellEditor[] editors = new CellEditor[COLUMNS.length];
	    editors[COLUMN_NAME] = new TextCellEditor(columnViewer.getTable());
	    editors[COLUMN_WIDTH] = new TextCellEditor(columnViewer.getTable());
	    ((TextCellEditor)editors[COLUMN_WIDTH]).setValidator(new ICellEditorValidator()
	    {
	        // Always returns null, so the editor itself never rejects input. It only sets or
	        // clears the page error message as the user types, which disables Next through
	        // canFlipToNextPage and the move buttons through updateButtons. An invalid value is
	        // then dropped in modify.
	        public String isValid(Object value)
	        {	            
	            if ( ! validateCell(value.toString()) )
	            	setErrorMessage("Please enter a valid value of width");//$NON-NLS-1$
	            else
	            	setErrorMessage(null);
	            getContainer().updateButtons();
	            updateButtons();
	            return null;
	        }
	    });
	    
	    columnViewer.setCellEditors(editors);
	    columnViewer.setCellModifier(new ColumnCellModifier());
	    
	    columnViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// getFirstElement gives null for an empty selection, which leaves currentColumn
				// null and disables remove, up and down.
				currentColumn = (ColumnModel)((StructuredSelection)event.getSelection()).getFirstElement();
				updateButtons();
			}
		});
	    
	    addButton = new Button(tableComposite, SWT.PUSH | SWT.CENTER);
		addButton.setText("Add column..."); //$NON-NLS-1$
		addButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				// Cells live under the iterator node's first child, and new cells are added there.
				ComponentNode rowNode = iteratorModel.getIteratorNode().getChildren().get(0);
				ComponentNode columnNode = new ComponentNode("<column>", "column",null , iteratorModel.getTableNode()); //$NON-NLS-1$ //$NON-NLS-2$
				ComponentNode headerNode = new ComponentNode("<header>", "header",null , columnNode); //$NON-NLS-1$ //$NON-NLS-2$
				ComponentNode cellNode = new ComponentNode("<cell>", "cell",null , rowNode); //$NON-NLS-1$ //$NON-NLS-2$
				columnNode.addChild(headerNode);
				rowNode.addChild(cellNode);
				ColumnModel model = new ColumnModel();
				model.setColumnNode(columnNode);
				model.setName("New Column #" + columnIndex++); //$NON-NLS-1$
				model.setWidth("100" + px);  //$NON-NLS-1$
				
				ComponentAttribute widthAttribute= new ComponentAttribute(model.getWidth());
				widthAttribute.setListIndex(-1);
				widthAttribute.setName("width"); //$NON-NLS-1$
				widthAttribute.setWrapValue(model.getWidth());
				columnNode.addAttribute(widthAttribute);
				
				ComponentAttribute textAttribute = new ComponentAttribute(model.getName());
				textAttribute.setListIndex(-1);
				textAttribute.setName("text");  //$NON-NLS-1$
				textAttribute.setWrapValue(model.getName());
				headerNode.addAttribute(textAttribute);
				
				// The last child of the table node stays last, so a new column goes just before
				// it. For example, with two columns plus that child, loc is 2, which is also the
				// index the model gets in columnModels.
				int loc = iteratorModel.getTableNode().getChildren().size() - (1);  // Insert before the last child of the table node
				iteratorModel.getTableNode().getChildren().add(loc, columnNode);
				
				columnModels.add(model);
				columnViewer.refresh();
				// Setting the selection fires the selection listener, which points currentColumn
				// at the new row and refreshes the buttons.
				columnViewer.setSelection(new StructuredSelection(model));
			}
		});
		
		removeButton = new Button(tableComposite, SWT.PUSH | SWT.CENTER);
		removeButton.setText("Remove column..."); //$NON-NLS-1$
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				ComponentNode rowNode = iteratorModel.getIteratorNode().getChildren().get(0);
				// The remove button is enabled only while currentColumn is non-null, so index is a
				// valid position here.
				int index = columnModels.indexOf(currentColumn);
				
				// The row node may hold fewer cells than there are columns, so a cell is removed
				// only if one exists at that position.
				if ( index < rowNode.getChildren().size() )
					rowNode.getChildren().remove(index);
				iteratorModel.getTableNode().getChildren().remove(index);
				columnModels.remove(index);
				columnViewer.refresh();
				if ( columnModels.size() > 0) {
					// If the last row was removed, the new last row is selected instead. For
					// example, removing index 2 of 3 leaves size 2, so index drops to 1.
					if ( index >= columnModels.size() )
						index--;
					columnViewer.setSelection(new StructuredSelection(columnModels.get(index)));
				}
				else {
					// With no rows left, setSelection is not called and no listener runs, so the
					// state and buttons are reset here.
					currentColumn = null;
					updateButtons();
				}
			}
		});
		
		upButton = new Button(tableComposite, SWT.PUSH | SWT.CENTER);
		upButton.setText("Move up"); //$NON-NLS-1$
		upButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ComponentNode rowNode = iteratorModel.getIteratorNode().getChildren().get(0);
				
				// Up is enabled only when index is above 0, so index - 1 is never negative.
				int index = columnModels.indexOf(currentColumn);
				ComponentNode columnNode = iteratorModel.getTableNode().getChildren().remove(index);
				iteratorModel.getTableNode().getChildren().add(index - 1, columnNode);
				// The row node may hold fewer cells than there are columns, so the cell moves only
				// if it exists.
				if ( index < rowNode.getChildren().size() ) {
					ComponentNode cellNode = rowNode.getChildren().remove(index);
					rowNode.getChildren().add(index - 1, cellNode);
				}
				
				// The column model is moved the same way as the nodes, so all three lists keep the
				// same order.
				columnModels.remove(currentColumn);
				columnModels.add(index - 1, currentColumn);
				columnViewer.refresh();
				updateButtons();
			}
		});
		
		downButton = new Button(tableComposite, SWT.PUSH | SWT.CENTER);
		downButton.setText("Move Down"); //$NON-NLS-1$
		downButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ComponentNode rowNode = iteratorModel.getIteratorNode().getChildren().get(0);
				
				// Down is enabled only when index is below the last position, so index + 1 stays
				// in range.
				int index = columnModels.indexOf(currentColumn);
				ComponentNode columnNode = iteratorModel.getTableNode().getChildren().remove(index);
				iteratorModel.getTableNode().getChildren().add(index + 1, columnNode);
				// Likewise the cell moves only if it and the next cell exist.
				if ( index + 1 < rowNode.getChildren().size() ) {
					ComponentNode cellNode = rowNode.getChildren().remove(index);
					rowNode.getChildren().add(index + 1, cellNode);
				}
				
				// The model list moves in step with the table node so that later indexOf lookups
				// still match node positions.
				columnModels.remove(currentColumn);
				columnModels.add(index + 1, currentColumn);
				columnViewer.refresh();
				updateButtons();
			}
		});
		setControl(tableComposite);
	}

	/**
	 * Initialize existing columns
	 */
	protected void iniColumns() {
		// Called on every showing of the page, so each branch below only adds or trims what
		// differs from the columnModels already built.
		ComponentNode tableNode = iteratorModel.getTableNode();
		ComponentNode rowNode = iteratorModel.getIteratorNode().getChildren().get(0);
		String[] columnNames = iteratorModel.getColumnNames();
		// For example, a table node with three children yields two columns.
		int columnCount = tableNode.getChildren().size() - 1; // The last child of the table node is not counted
		// Columns already wrapped by models on an earlier visit are skipped by the editing loop,
		// which starts at this count.
		int updateColumnCount = columnModels.size();
		
		// When editing, models are built from the existing column nodes, and their width and
		// header text attributes are reused. The method then returns without matching the column
		// count to columnNames.
		if ( iteratorModel.isEditing() ) {
			for ( int i = updateColumnCount; i < columnCount; i++ ) {
				ComponentNode columnNode = tableNode.getChildren().elementAt(i);
				ComponentNode headerNode = columnNode.getChildren().get(0);
				ColumnModel model = new ColumnModel();
				
				String width = columnNode.getComponentModel().getAttribute("width"); //$NON-NLS-1$
				// A missing or blank width falls back to the same default that new columns get.
				if ( width == null || width.trim().length() == 0)
					width = "100" + px;  //$NON-NLS-1$
				String text = headerNode.getComponentModel().getAttribute("text"); //$NON-NLS-1$
				// A blank header text falls back to the wizard's column name at the same index.
				if ( text == null || text.trim().length() == 0)
					text = columnNames[i];
					
				model.setName(text);
				model.setWidth(width);
				model.setColumnNode(columnNode);

				// A width attribute is added to the column node and a text attribute to the header
				// node, the same way the add handler does it.
				ComponentAttribute widthAttribute= new ComponentAttribute("width", width, 3); //$NON-NLS-1$
				widthAttribute.setListIndex(-1);
				widthAttribute.setWrapValue(width);
				columnNode.addAttribute(widthAttribute);
				
				ComponentAttribute textAttribute = new ComponentAttribute(model.getName());
				textAttribute.setListIndex(-1);
				textAttribute.setName("text"); //$NON-NLS-1$
				textAttribute.setWrapValue(model.getName());
				headerNode.addAttribute(textAttribute);

				columnModels.add(model);
			}
			return;
		}
		
		// Add more column
		for ( int i = columnCount; i < columnNames.length; i++ ) {
			ColumnModel model = new ColumnModel();
			
			ComponentNode columnNode = new ComponentNode("<column>", "column",null , tableNode); //$NON-NLS-1$ //$NON-NLS-2$
			ComponentNode headerNode = new ComponentNode("<header>", "header",null , columnNode); //$NON-NLS-1$ //$NON-NLS-2$
			ComponentNode cellNode = new ComponentNode("<cell>", "cell",null , rowNode); //$NON-NLS-1$ //$NON-NLS-2$
			tableNode.getChildren().add(i, columnNode);
			columnNode.addChild(headerNode);
			rowNode.addChild(cellNode);
			
			model.setColumnNode(columnNode);
			model.setName(columnNames[i]);
			String width = "100" + px;  //$NON-NLS-1$
			model.setWidth(width);
			ComponentAttribute widthAttribute= new ComponentAttribute(width);
			widthAttribute.setListIndex(-1);
			widthAttribute.setName("width"); //$NON-NLS-1$
			widthAttribute.setWrapValue(width);
			columnNode.addAttribute(widthAttribute);
			
			ComponentAttribute textAttribute = new ComponentAttribute(model.getName());
			textAttribute.setListIndex(-1);
			textAttribute.setName("text"); //$NON-NLS-1$
			textAttribute.setWrapValue(model.getName());
			headerNode.addAttribute(textAttribute);

			columnModels.add(model);
		}
		
		// Remove less column
		for ( int i = columnModels.size(); i > columnNames.length; i--) {
			tableNode.getChildren().remove(i-1);
			iteratorModel.getIteratorNode().getChildren().get(0).getChildren().remove(i-1);
			columnModels.remove(i - 1);
		}
		
		// Update modified
		for (int i=0; i < columnNames.length; i++) {
			ColumnModel model = columnModels.get(i);
			model.setName(columnNames[i]);
			ComponentNode headerNode = model.getColumnNode().getChildren().get(0);
			// Header text is taken as the header node's first attribute, the one added when the
			// column was built.
			ComponentAttribute attr = headerNode.getAttributes().get(0);
			attr.setValue(columnNames[i]);
			attr.setWrapValue(columnNames[i]);
		}

	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// The page reports incomplete while shown and complete once hidden; Next is decided by
			// the canFlipToNextPage override, not by this flag.
			setPageComplete(false);
			iniColumns();
			columnViewer.setInput(columnModels);
			// The container's buttons are refreshed only when this page is current.
			if (isCurrentPage())
				getContainer().updateButtons();
			updateButtons();
		} else {
			setPageComplete(true);
		}
		super.setVisible(visible);
	}
	
	@Override
	public boolean canFlipToNextPage() {
		// The only error message this page sets is the invalid-width one, so Next is blocked
		// exactly while the width being edited is invalid.
		if (getErrorMessage() == null)
			return true;
		
		return false;
	}
	
	/**
	 * Checking to see if the value is a valid input
	 * @param value of the cell
	 * @return true if the value is valid, otherwise, false
	 */
	public boolean validateCell(String value) {
		Matcher matcher = null;
		// Projects that are neither Java platform nor Java toolkit use ajaxPattern. Java ones use
		// digits only for application type "NXML", and digits with an optional "px" otherwise.
		if ( !ObnonorProject.isJavaPlatformProject(_project) && !ObnonorProject.isJavaToolkitProject(_project) ) {
			matcher = ajaxPattern.matcher(value);
		}
		else {
			if (ObnonorProject.create(_project).getApplicationType().equals("NXML")) //$NON-NLS-1$
				matcher = javaPattern1.matcher(value);
			else	
				matcher = javaPattern2.matcher(value);
		}
		if (matcher.matches()) { 
			return true;
		} else { 
			return false;
		}
	}

	/**
	 * update the up, down, and remove button when selecting/deselecting an item
	 */
	protected void updateButtons() {
		//Disable all buttons when nothing is selected
		if (currentColumn == null) {
			removeButton.setEnabled(false);
			upButton.setEnabled(false);
			downButton.setEnabled(false);
		} else {
			removeButton.setEnabled(true);
			// Up is disabled for the first row and down for the last. Both are also disabled while
			// a width error is showing.
			int index = columnModels.indexOf(currentColumn);
			if (index == 0) 
				upButton.setEnabled(false);
			else {	
				if ( getErrorMessage() == null )
					upButton.setEnabled(true);
				else
					upButton.setEnabled(false);
			}
			if (index == columnModels.size() - 1) 
				downButton.setEnabled(false);
			else {	
				if ( getErrorMessage() == null )
					downButton.setEnabled(true);
				else
					downButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Class that determines which fields can be modified.
	 *
	 */
	private class ColumnCellModifier implements ICellModifier {	
		/**
		 * Both the name and the width cells are editable for every row.
		 */
		public boolean canModify(Object element, String property) {
			if (property.equals(COLUMNS[COLUMN_NAME]) || property.equals(COLUMNS[COLUMN_WIDTH]) )
				return true;
			else 
				return false;
		}

		public Object getValue(Object element, String property) {
			ColumnModel item = (ColumnModel) element;
			if (property.equals(COLUMNS[COLUMN_NAME])) return item.getName();
			else if (property.equals(COLUMNS[COLUMN_WIDTH])) return item.getWidth();
			else return null;
		}
		
		
		public void modify(Object element, String property, Object value) {
			// The viewer may pass the TableItem instead of its data, so it is unwrapped to the
			// ColumnModel.
			if (element instanceof TableItem) element = ((TableItem) element).getData();
			if (!(element instanceof ColumnModel)) return;
			ColumnModel ci = (ColumnModel) element;
			if (property.equals(COLUMNS[COLUMN_NAME]) ) {
				ci.setName(value.toString());
				// Header text is stored as the first attribute of the column node's first child,
				// the header node.
				ComponentNode headerNode = ci.getColumnNode().getChildren().get(0);
				ComponentAttribute textAttribute= headerNode.getAttributes().get(0);
				textAttribute.setValue(value.toString());
				textAttribute.setWrapValue(value.toString());
			} else if (property.equals(COLUMNS[COLUMN_WIDTH]) ) {
					// A valid width updates the model and the column node's first attribute, the
					// width attribute added with the column.
					if ( validateCell(value.toString()) ) {
						ci.setWidth(value.toString());
						ComponentAttribute widthAttribute = ci.getColumnNode().getAttributes().get(0);
						widthAttribute.setValue(value.toString());
						widthAttribute.setWrapValue(value.toString());
					}
					else {
						// An invalid width leaves the model unchanged, so the cell shows the old
						// value, and the error is cleared because that value was discarded.
						setErrorMessage(null);
						getContainer().updateButtons();
						updateButtons();
					}
			}
			// Redraws both cells of the edited row from the model.
			columnViewer.update(ci, COLUMNS);
		}
	}
	
	/**
	 * Maps the viewer's column index to the model's name or width; no images are shown.
	 */
	private class ColumnLabelProvider extends LabelProvider implements ITableLabelProvider {

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {

			ColumnModel item = (ColumnModel) element;
			if ( columnIndex == COLUMN_NAME )
				return item.getName();
			else if ( columnIndex == COLUMN_WIDTH )
				return item.getWidth();
			return null;
		}
	}
	
	/**
	 * One table row, holding the display name, the width text including any unit, and the column
	 * node that the edits change.
	 */
	private class ColumnModel {
		String 			name;
		String			width;
		ComponentNode	columnNode;
		
		public ComponentNode getColumnNode() {
			return columnNode;
		}
		public void setColumnNode(ComponentNode columnNode) {
			this.columnNode = columnNode;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getWidth() {
			return width;
		}
		public void setWidth(String width) {
			this.width = width;
		}
		
	}
}
