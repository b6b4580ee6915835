/*
 * Lists the schema-defined attributes of the event model's data source in a two-column
 * property/value table, lets the user edit the values, and writes each edit back to the data
 * source model. The constructor chooses a schema parser from the project's UI syntax type.
 * createControl builds the table and a browser pane, then iniAttributes fills the rows from the
 * parser's attribute uses and defaultSelection selects the first row. Selecting a row shows its
 * formatted description in the browser. setVisible rebuilds the rows when the data source's local
 * name changes and records the template file path from the previous wizard.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.data.wizards.datasource.TableCellEditorHelper.CellEditorType;
import com.obnonor.designer.controls.TableLayoutComposite;
import com.obnonor.designer.decorators.DescriptionFormatter;
import com.obnonor.designer.wizards.data.ITemplateFile;
import com.obnonor.designer.wizards.event.EventModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDTypeDefinition;

/**
* Editing dataSource attributes.
*/
public class DataSourceAttributesWizardPage extends WizardPage {   
	
	public static final String PAGE_NAME = "CreateDataSourceAttributesWizardPage"; 
	
	/**
	 * The cell modifier compares property strings against PROPERTIES[VALUE_INDEX], so these
	 * strings serve as both column headers and editing keys.
	 */
	private static final String[] PROPERTIES = {"Property", "Value"}; 
	
	
	private EventModel eventModel;
	
	
	private TableViewer attributeTable;
	private Browser description;
	
	
	/**
	 * These indexes address both the table columns and the CellEditor array, so they must stay in
	 * step with the order of PROPERTIES.
	 */
	private static final int ATTRIBUTE_INDEX = 0;
	private static final int VALUE_INDEX = 1;
	
	
	/**
	 * Reset to null each time the page is shown, then set from the previous page's wizard when
	 * that wizard implements ITemplateFile.
	 */
	private String templateFilePath;	
	
	private static final String NO_DESCRIPTION = "No description."; 
	
	private SchemaParser schemaParser = null;
	/**
	 * Local name of the data source whose rows are loaded; setVisible compares against it to
	 * decide whether the rows must be rebuilt.
	 */
	private String currentDataSource = "";
	
	public DataSourceAttributesWizardPage(EventModel eventModel) {
		super(PAGE_NAME);
			
		setTitle("Data Source Attributes");
		setDescription("Configure Data Source attributes");
		
		this.eventModel = eventModel;			
		IProject project = eventModel.getDesigner().getProject();
		// NXML projects look up the parser for the obnonor data namespace, and every other syntax
		// type uses the openxal core data namespace.
		if (ObnonorProjectSettings.getProjectUiSyntaxType(project) != UISyntaxType.NXML)
			schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://openxal.org/core/data");	
		else
			schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://obnonor.com/data");	
		
	}	

	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		c.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		createAttributes(c);
		
		setControl(c);
		// Rows are loaded only after the table exists; selecting row 0 fires the selection
		// listener, which fills the description pane.
		iniAttributes();
		defaultSelection();
	}
	
	private void createAttributes(Composite composite) { 
		
		Label label = new Label(composite, SWT.LEFT);
		label.setText("Data Source Attributes");
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		TableLayoutComposite tableComp = new TableLayoutComposite(composite, SWT.NONE);
		// Weights 40 and 60 split the table width between the property and value columns.
		tableComp.addColumnData(new ColumnWeightData(40, true)); 
		tableComp.addColumnData(new ColumnWeightData(60, false));
		attributeTable = new TableViewer(tableComp, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);						
		Table table = attributeTable.getTable();
		TableColumn attrCol = new TableColumn(table, SWT.NONE, ATTRIBUTE_INDEX);
		attrCol.setResizable(true);
		attrCol.setText(PROPERTIES[0]);
		TableColumn valCol = new TableColumn(table, SWT.NONE, VALUE_INDEX);
		valCol.setResizable(true);
		valCol.setText(PROPERTIES[1]);		     
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		gd.heightHint = SWTUtil.getTableHeightHint(table, 10);
		tableComp.setLayoutData(gd);
		attributeTable.getTable().setHeaderVisible(true);
		attributeTable.getTable().setLinesVisible(true);
		attributeTable.setColumnProperties(PROPERTIES);
		CellEditor[] editors = new CellEditor[PROPERTIES.length];				
		// A null editor keeps the property column read-only, and canModify also refuses that
		// column.
		editors[ATTRIBUTE_INDEX] = null;				
		// One editor instance serves every row of the value column, and canModify switches its
		// mode per row. In combo mode these strings are the choices, so index 2 shows "false".
		editors[VALUE_INDEX] = new TableCellEditorHelper(attributeTable, VALUE_INDEX, new String[]{"", "true", "false"});
		
		attributeTable.setCellEditors(editors);
		
		attributeTable.setContentProvider(new DataSourceAttributeContentProvider());
		attributeTable.setLabelProvider(new DataSourceAttributeLabelProvider());
		attributeTable.setCellModifier(new DataSourceAttributeCellModifier());
	
		attributeTable.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection sel = event.getSelection();
				if (sel instanceof StructuredSelection) {
					// The table allows single selection only, so the first element is the chosen
					// row.
					DataSourceAttribute selected = (DataSourceAttribute)((StructuredSelection)sel).getFirstElement();
					if (selected != null)
						updatePage(selected);
				}
			}
		});
		
		//desc
		Composite descComp = new Composite(composite, SWT.BORDER);	
								
		GridLayout parentLayout = (GridLayout)composite.getLayout();
		GridLayout childLayout = new GridLayout(1, false);
		childLayout.marginWidth = 0;
		childLayout.marginHeight = 0;
		descComp.setLayout(childLayout);
		descComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		description = new Browser(descComp, SWT.NONE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// The hints give the description browser a starting size of 450 by 100 pixels inside its
		// bordered composite.
		gd.widthHint = 450;
		gd.heightHint = 100;
		description.setLayoutData(gd);
		
	}
	
	
	/**
	 * Row model for one attribute. innerValue is what the cell editor receives (a String, or an
	 * Integer index for combo rows), while showValue is the text displayed and saved to the data
	 * source model.
	 */
	private class DataSourceAttribute {
		
		private String name;
		private TableCellEditorHelper.CellEditorType type;
		private Object innerValue;
		private String showValue;
		private String description;
		
		public DataSourceAttribute() {
		}
		
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public Object getInnerValue() {
			return innerValue;
		}
		public void setInnerValue(Object value) {
			this.innerValue = value;
		}
		
		public String getShowValue() {
			return showValue;
		}
		
		public void setShowValue(String showValue) {
			this.showValue = showValue;
		}

		/**
		 * @return the type
		 */
		public TableCellEditorHelper.CellEditorType getType() {
			return type;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(TableCellEditorHelper.CellEditorType type) {
			this.type = type;
		}

		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}
	}
	
	
	private void iniAttributes() {
		
		EList props = null;
		if (schemaParser != null)
			props = schemaParser.getProperties(eventModel.getDataSourceModel().getLocalName());
			
		// Recorded so that setVisible can tell when a different data source has been chosen.
		currentDataSource = eventModel.getDataSourceModel().getLocalName();
		
				
		List<DataSourceAttribute> list = new ArrayList<DataSourceAttribute>();
		
		// id, source and class are removed from props and skipped. i is stepped back so the
		// element that shifts into slot i is still read: for [id, documentName], removing id sets
		// i to -1, and the next pass reads documentName at 0.
		for (int i = 0; i < props.size(); i++) {
			XSDAttributeUse attr = (XSDAttributeUse)props.get(i);
			String attrName = attr.getAttributeDeclaration().getName();
			if (attrName.equals("id") || attrName.equals("source") || attrName.equals("class"))
			{
				props.remove(i);
				i--;
			}
			else
			{
				DataSourceAttribute newone = new DataSourceAttribute();
				newone.setName(attrName);
				String propValue = "";
				// An attribute that is absent from the model starts as the empty string.
				String attribute = eventModel.getDataSourceModel().getAttribute(attrName);
				if(attribute != null )
					propValue = eventModel.getDataSourceModel().getAttribute(attrName);
				if(attrName.equals("documentName"))
				{
					newone.setInnerValue(propValue);
					newone.setShowValue(propValue);
					newone.setType(CellEditorType.TEXT_CELLEDITOR);
				}
				else if(attrName.equals("refreshOnAttributeChange")
						||attrName.equals("refreshOnStructureChange")
						||attrName.equals("refreshOnPropertyChange") )
				{
					// Refresh flags start at combo index 0, the "" choice, while showValue
					// displays the stored text.
					newone.setInnerValue(new Integer(0));
					newone.setShowValue(propValue);
					newone.setType(CellEditorType.COMBOBOX_CELLEDITOR);
				}
				else
				{
					newone.setInnerValue(propValue);
					newone.setShowValue(propValue);
					// Every remaining attribute uses the dialog editor, which canModify connects
					// to the data source model with source content assist.
					newone.setType(CellEditorType.DIALOG_CELLEDITOR);
				}
				newone.setDescription(getAttributeDescription(schemaParser, attr));
				list.add(newone);
			}
		}
	
		// setInput replaces every row, and the content provider turns the list into an array.
		attributeTable.setInput(list);
	}
	
	private void defaultSelection() {
		List input = (List)attributeTable.getInput();
		// A row is selected only when nothing is selected yet and at least one row exists, so an
		// empty list leaves the description pane blank.
		if (attributeTable.getSelection().isEmpty() && input.size() > 0)
			attributeTable.setSelection(new StructuredSelection(input.get(0)));
	}
	
	
	private class DataSourceAttributeContentProvider implements IStructuredContentProvider {
		public Object[] getElements(Object inputElement) {
			List list = (List)inputElement;
			return list.toArray(new DataSourceAttribute[list.size()]);
		}		
		public void dispose() {			
		}	
		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {			
		}		
	}
	
	private class DataSourceAttributeLabelProvider extends LabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {	
			return null;
		}		
		public String getColumnText(Object element, int columnIndex) {
			DataSourceAttribute attr = (DataSourceAttribute)element;
			switch (columnIndex) {
			    case ATTRIBUTE_INDEX:
			    	return attr.getName();
			    case VALUE_INDEX:
			    	return attr.getShowValue();
			    default:
			        // Only two columns exist, so any other index means the viewer was set up with
			        // extra columns.
			        throw new IllegalArgumentException(columnIndex + ": " + element);
			}
		}		
	}
	
	private class DataSourceAttributeCellModifier implements ICellModifier {
		public boolean canModify(Object element, String property) {
			// The viewer calls this before each edit. Because the editor is shared, its type is
			// set for this row first, and dialog rows also receive the model and the attribute
			// name they edit.
			if (property.equals(PROPERTIES[VALUE_INDEX])) {
				DataSourceAttribute attr = (DataSourceAttribute)element;
				TableCellEditorHelper tableCellEditor = (TableCellEditorHelper)attributeTable.getCellEditors()[VALUE_INDEX];
				tableCellEditor.setCellEditorType(attr.getType());
				if(attr.getType() == CellEditorType.DIALOG_CELLEDITOR)
				{
					tableCellEditor.setElementModel(eventModel.getDataSourceModel());
					tableCellEditor.setEvent(attr.getName());
					tableCellEditor.installSourceContentAssist();
				}
				return true;
			}
			else
				return false;
		}	
		
		/**
		 * The Integer returned for combo rows and the String returned for other rows must match
		 * what the configured editor expects.
		 */
		public Object getValue(Object element, String property) {
			DataSourceAttribute attr = (DataSourceAttribute)element;
			return attr.getInnerValue();
		}		
		
		public void modify(Object element, String property, Object value) {
			if (property.equals(PROPERTIES[VALUE_INDEX])) {
				// JFace may pass the TableItem instead of the row, so the row is unwrapped from
				// the item's data.
				if (element instanceof TableItem)
					element = ((TableItem)element).getData();
				
				if (!(element instanceof DataSourceAttribute))
					return;
								
				DataSourceAttribute attr = (DataSourceAttribute)element;	
				
				attr.setInnerValue(value);
				
				TableCellEditorHelper tableCellEditor = (TableCellEditorHelper)attributeTable.getCellEditors()[VALUE_INDEX];
				
				// Converts the editor value to display text. A checkbox Boolean becomes "checked"
				// or "unchecked", and a combo index looks up the editor's items, so index 1 gives
				// "true"; index -1 keeps the previous text.
				switch (attr.getType()) {
				case CHECKBOX_CELLEDITOR:
					if ((Boolean)value)
						attr.setShowValue("checked");
					else
						attr.setShowValue("unchecked");
					break;
				case DIALOG_CELLEDITOR:
					attr.setShowValue(value.toString());
					break;
				case COMBOBOX_CELLEDITOR:
					Integer selectedIdx = (Integer)value;
					if (selectedIdx.intValue() > -1)
						attr.setShowValue(tableCellEditor.getItems()[selectedIdx.intValue()]);
					break;
				case TEXT_CELLEDITOR:
					attr.setShowValue(value.toString());
					break;
				default: 
					attr.setShowValue(value.toString());
				}				
				
				//save
				eventModel.getDataSourceModel().setAttribute(attr.getName(), attr.getShowValue());
				
				// Repaints only this row so its value cell shows the new showValue.
				attributeTable.update(attr, PROPERTIES);	
				
			}			
		}		
	}
	
    /*
     * Update page 
     */
    private void updatePage(DataSourceAttribute attr){    	
        // Descriptions come from getAttributeDescription, which never returns null, so rows built
        // by iniAttributes pass this check.
        if(attr.getDescription() != null)
        	description.setText(getDescription(attr));       
    }

	private String getDescription(DataSourceAttribute attr) {
		// For example "<b>documentName:</b><br><br>No description." is formatted before it is
		// shown in the browser.
		String info = new StringBuilder("<b>").append(attr.getName()).append(":</b><br><br>").append(attr.getDescription()).toString();
		return DescriptionFormatter.getInstance().format(info);
	}
	
	public void setVisible(boolean visible) {
		if (visible) {			
			IWizardPage previousPage = getPreviousPage();
			templateFilePath = null;		
			// When the page is reached from any page other than the source selection page, the
			// handler text is stored as the source attribute, which the table hides.
			if ((previousPage != null) && !(previousPage instanceof DataSourceSourceSelectionWizardPage)) {
				
				//set source					
				eventModel.getDataSourceModel().setAttribute("source", eventModel.getHandlerText());
				
				if (previousPage.getWizard() instanceof ITemplateFile)
					templateFilePath = ((ITemplateFile)previousPage.getWizard()).getTemplateFilePath();
			}
			
			// Rows are rebuilt only when the data source's name changes, so returning to the page
			// keeps the values already edited.
			if (!eventModel.getDataSourceModel().getLocalName().equals(currentDataSource)) {
				iniAttributes();			
				defaultSelection();
			}
		}		
		super.setVisible(visible);
	}
	
	public String getTemplateFilePath() {
		return templateFilePath;
	}
	
	
	/**
	 * Uses the declaration's annotation first and falls back to its type's annotation when that
	 * text is null or blank. A null result becomes NO_DESCRIPTION, but a blank string can still be
	 * returned when the declaration has no type.
	 */
	public String getAttributeDescription(SchemaParser _schemaParser, XSDAttributeUse attribute) {
		String description = null;
		XSDAttributeDeclaration decl = attribute.getAttributeDeclaration();
		if (decl != null) {
			description = _schemaParser.getAnnotationDescription(decl.getAnnotation());
			// Fall back to the type's annotation when the declaration has none
			if ((description == null) || (description.trim().length() == 0)) {
				XSDTypeDefinition def = decl.getType();
				if (def != null) {
					description = _schemaParser.getAnnotationDescription(def.getAnnotation());
				}
			}
		}
		if (description == null) {
			description = NO_DESCRIPTION;
		}
		return description;
	}
}
