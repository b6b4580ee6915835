/*
 * Wizard page that lists the schema attributes of a service request element in an editable
 * Property/Value table and writes edited values back into the shared ServiceRequestModel. The
 * table is filled when the page is first shown, and refilled whenever the model's embedded flag
 * differs from the last fill. Each fill picks the embedded or plain element name, generates a
 * fresh id and rebinds the event cell editor to the matching ElementModel. Edits go through the
 * cell modifier, which trims the value, copies id, onSuccess and onFailure into the model and
 * revalidates the id; selecting a row shows that attribute's description below the table.
 */
package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.request.utils.PreferenceStore;
import com.obnonor.data.wizards.datasource.EventWizardDialogCellEditor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xsd.XSDAttributeUse;

public class AttributesWizardPage extends WizardPage {
	public static final String PAGE_NAME = "Attribute";
	private static final String PROPERTY = "Property";
	private static final String VALUE = "Value";

	private SchemaParser schemaParser;
	private Designer designer;
	private TableViewer attributeTableViewer;
	private Text descriptionText;
	/**
	 * Cached element models, one per request type, each created once from the model's request
	 * element and reused on later refills.
	 */
	private ElementModel requestElement;
	private ElementModel embeddedElement;
	/**
	 * Model that edits are written to; its isEmbedded flag picks the element name, id prefix,
	 * cached element model and next page.
	 */
	private ServiceRequestModel requestModel;
	private EventWizardDialogCellEditor eventEditor;
	private TextCellEditor textEditor;
	
	/**
	 * Embedded flag seen at the last table fill, compared on each later show to detect a change of
	 * request type.
	 */
	private boolean currentType;
	private boolean isFirstVisible = true;
	
	/**
	 * Constructs an instance of this class with the given {@link Designer} and
	 * {@link ServiceRequestModel}.
	 * @param designer <code>Designer</code>
	 * @param requestModel <code>ServiceRequestModel</code>
	 */
	public AttributesWizardPage(Designer designer,
			ServiceRequestModel requestModel) {
		super(PAGE_NAME);
		setTitle("Service Request Attributes");
		setDescription("Configure Service Request attributes");
		this.requestModel = requestModel;
		this.designer = designer;
	}

	/**
	 * Create the needed controls for page.
	 * 
	 * @param parent <code>Composite</code>
	 */
	public void createControl(Composite parent) {
		Composite pageControl = new Composite(parent, SWT.NONE);
		pageControl.setLayout(new GridLayout());
		pageControl
				.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Order matters: createDescription ends by calling updateDescription, which reads the
		// table viewer's selection, so the table must already exist.
		createAttributes(pageControl);
		createDescription(pageControl);

		setControl(pageControl);
	}

	/*
	 * Create the table for all the service request related attributes.
	 * 
	 * @param parent <code>Composite</code>
	 */
	private void createAttributes(Composite parent) {
		Label label = new Label(parent, SWT.LEFT);
		label.setText("Request Attributes");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// Make font of label to bold...
		SWTUtil.setBold(label);

		// Single full-row selection, so the description always follows exactly one attribute.
		attributeTableViewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);

		Table table = attributeTableViewer.getTable();
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		TableLayout tableLayout = new TableLayout();

		table.setLayout(tableLayout);
		TableColumn column = new TableColumn(table, SWT.NONE, 0);

		column.setResizable(true);
		column.setText(PROPERTY);
		// The two columns split the table width 40 to 60 between property and value.
		tableLayout.addColumnData(new ColumnWeightData(40));

		column = new TableColumn(table, SWT.NONE, 1);
		column.setResizable(true);
		column.setText(VALUE);
		tableLayout.addColumnData(new ColumnWeightData(60));

		// set column properties with <code>String<code>s
		attributeTableViewer.setColumnProperties(new String[] { PROPERTY,
				VALUE });
		// create cell editors
		CellEditor[] cellEditors = new CellEditor[2];
		// Slot 0 stays null, so the property column has no editor; slot 1 is chosen per row in
		// canModify.
		eventEditor = new EventWizardDialogCellEditor(attributeTableViewer, 1,
				"...");

		textEditor = new TextCellEditor(attributeTableViewer.getTable());
		cellEditors[1] = textEditor;

		// set cell editors with the column properties
		attributeTableViewer.setCellEditors(cellEditors);
		attributeTableViewer.setContentProvider(new ArrayContentProvider());
		// use label provider provided by AttributeLabelProvider.
		attributeTableViewer.setLabelProvider(new AttributeLabelProvider());
		// implement the methods defined in ICellModifier
		attributeTableViewer.setCellModifier(new ICellModifier() {
			// Only the value column is editable. Before editing, the row decides the editor: id
			// gets the plain text editor, and any other attribute gets the event dialog editor
			// with that attribute's name set as its event.
			public boolean canModify(Object element, String property) {
				if (VALUE.equals(property)) {
					CellEditor[] cellEditors = attributeTableViewer
							.getCellEditors();
					AttributeWrapper attrWrapper = (AttributeWrapper) element;
					if (attrWrapper.name.equals("id")) {
						cellEditors[1] = textEditor;
					} else {
						cellEditors[1] = eventEditor;
						eventEditor.setEvent(attrWrapper.getName());
					}
					return true;
				} else
					return false;
			}

			public Object getValue(Object element, String property) {
				if (element instanceof AttributeWrapper)
					return ((AttributeWrapper) element).getValue();
				else
					return null;
			}

			// The modifier may receive either the row object or its TableItem, so both forms are
			// unwrapped to the same AttributeWrapper. The value is trimmed, the row redrawn, the
			// model updated, then the id checked; typing ' req1 ' stores 'req1'.
			public void modify(Object element, String property, Object value) {
				if (element instanceof AttributeWrapper) {
					AttributeWrapper attributeWrapper = (AttributeWrapper) element;
					attributeWrapper.setValue(value.toString().trim());
					attributeTableViewer.refresh(element);
					update(attributeWrapper, requestModel);
					validatePage(attributeWrapper.getName(), value.toString()
							.trim());
				} else if (element instanceof TableItem) {
					AttributeWrapper attributeWrapper = (AttributeWrapper) ((TableItem) element)
							.getData();

					attributeWrapper.setValue(value.toString().trim());
					attributeTableViewer.refresh(attributeWrapper);
					update(attributeWrapper, requestModel);
					validatePage(attributeWrapper.getName(), value.toString()
							.trim());
				}
			}
		});
		// attach a listener to the table viewer widget
		attributeTableViewer
				.addSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						// update description...
						updateDescription();
					}
				});
	}

	/*
	 * Update description text area based on selection of property table
	 * 
	 */
	private void updateDescription() {
		// get the current selection of the table viewer
		IStructuredSelection selection = (IStructuredSelection) attributeTableViewer
				.getSelection();
		// An empty selection, as when the page is created, clears the text.
		if (selection != null && selection.size() > 0) {
			AttributeWrapper attributeWrapper = (AttributeWrapper) selection
					.getFirstElement();
			// Only five attribute names have stored descriptions; any other row shows the fixed No
			// Description text.
			if ("dataRequestId".equals(attributeWrapper.getName())) {
				descriptionText
						.setText(PreferenceStore.getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType.DATA_REQUEST_ID_ATTR));
			} else if ("id".equals(attributeWrapper.getName())) {
				descriptionText
						.setText(PreferenceStore.getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType.ID_ATTR));
			} else if ("onFailure".equals(attributeWrapper
					.getName())) {
				descriptionText
						.setText(PreferenceStore.getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType.ON_FAILURE_ATTR));
			} else if ("onSuccess".equals(attributeWrapper
					.getName())) {
				descriptionText
						.setText(PreferenceStore.getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType.ON_SUCCESS_ATTR));
			} else if ("target".equals(attributeWrapper
					.getName())) {
				descriptionText
						.setText(PreferenceStore.getServiceDescriptionForAttribute(ServiceRequestModel.AttributeType.TARGET_ATTR));
			} else {
				descriptionText.setText("No Description.");
			}
		} else {
			descriptionText.setText("");
		}
	}

	/*
	 * Update ServiceRequestModel that is basing values selected by user.
	 * 
	 * @param wrapper <code>AttributeWrapper</code>
	 * @param serviceRequestModel <code>ServiceRequestModel</code>
	 */
	private void update(AttributeWrapper wrapper,
			ServiceRequestModel serviceRequestModel) 
	{
		// Only onSuccess, onFailure and id reach the model; other attribute values stay in their
		// wrappers and are only shown in the table.
		String value = wrapper.getValue();
		if (wrapper.getName().equals("onSuccess"))
		{
			serviceRequestModel.setOnSuccess(value.toString());
		} 
		else if (wrapper.getName().equals("onFailure")) 
		{
			serviceRequestModel.setOnFailure(value.toString());
		} 
		else if (wrapper.getName().equals("id")) 
		{
			serviceRequestModel.setId(value.toString());	
		}
	}

	/*
	 * Validate page attributes like id, events etc.,
	 * 
	 * @param name <code>String</code>
	 * @param value <code>String</code>
	 */
	private void validatePage(String name, String value) {
		// Only the id attribute is checked; edits to any other attribute leave the error message
		// and completion state as they were.
		if (name != null && name.trim().length() > 0) {
			// Make sure valid ID is typed by user
			if (name.equals("id")) {
				// Make sure valid ID is typed by user
				if (value != null && value.trim().length() > 0) {
					// Checks run in order: empty value, then invalid white space, then an ID
					// already used in the designer's file document. The first failure sets its
					// message and marks the page incomplete, and only passing all three clears the
					// error.
					if (!IDGenerator.isValidStringValue(value)) {
						setErrorMessage("ID '" + value
								+ "'  is not a valid string, contains invalid white space.");
						setPageComplete(false);
						return;
					}
					boolean valid = IDGenerator.isValidID(value, designer
							.getFileDocument());
					// Check to make sure, entered ID is not been used ?
					if (valid) {
						// Everything is Ok! let the page know about settings.
						setErrorMessage(null);
						setPageComplete(true);
					} else {
						setErrorMessage("ID '" + value
								+ "' is already defined, please specify different ID.");
						setPageComplete(false);
					}
				} else {
					setErrorMessage("Please specify a valid ID.");
					setPageComplete(false);
				}
			}
		}
	}

	/*
	 * Create Description Text.
	 * 
	 * @param parent <code>Composite</code>
	 */
	private void createDescription(Composite parent) {
		descriptionText = new Text(parent, SWT.V_SCROLL | SWT.READ_ONLY
				| SWT.MULTI | SWT.WRAP);
		SWTUtil.autoHideVerticalScrollBar(descriptionText);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Fixed height hint of 100 pixels; the vertical scroll bar hides itself when the text
		// fits.
		gd.heightHint = 100;
		descriptionText.setLayoutData(gd);
		// Fills the text for the current selection, which is empty at this point, so the area
		// starts blank.
		updateDescription();
	}

	public IWizardPage getNextPage() {
		// An embedded request jumps to the page named SelectDataSourceWizardPage instead of the
		// wizard's default next page.
		if (this.requestModel.isEmbedded()) {
			return getWizard().getPage("SelectDataSourceWizardPage");
		} else {
			return super.getNextPage();
		}
	}

	/**
	 * Table content is built here rather than in createControl, so it reflects the model's
	 * embedded flag at the time the page is shown.
	 */
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			if (isFirstVisible) {
				iniAttributes();
				isFirstVisible = false;
				currentType = requestModel.isEmbedded();
			} else if (currentType != requestModel.isEmbedded()) {
				// if request type changes, just refresh the page; its new generated ID is valid
				iniAttributes();
				currentType = requestModel.isEmbedded();
				setErrorMessage(null);
				setPageComplete(true);
			}
		}
	}

	/**
	 * Rebuilds the wrapper list from the schema. Both request types read the same service data
	 * schema, but differ in element name (embeddedServiceRequest or serviceRequest), id prefix and
	 * cached ElementModel.
	 */
	private void iniAttributes() {
		List<AttributeWrapper> wrappers = new ArrayList<AttributeWrapper>();
		// Create a wrapper and set to AttributeTableViewer
		String elementName = null;
		String idString = null;
		ElementModel elementModel = null;
		if (this.requestModel.isEmbedded()) {
			this.schemaParser = SchemaManager.getSchemaRepository(
					this.designer.getProject())
					.getSchemaParser(
							"http://obnonor.com/service/data");
			elementName = "embeddedServiceRequest";
			idString = "embeddedRequestID";
			if (this.embeddedElement == null) {
				this.embeddedElement = new ElementModel(this.requestModel.getRequestElement(), null, this.designer);
			}
			elementModel = this.embeddedElement;
		} else {
			this.schemaParser = SchemaManager.getSchemaRepository(
					this.designer.getProject())
					.getSchemaParser(
							"http://obnonor.com/service/data");
			elementName = "serviceRequest";
			idString = "requestID";
			if (this.requestElement == null) {
				this.requestElement = new ElementModel(this.requestModel.getRequestElement(), null, this.designer);
			}
			elementModel = this.requestElement;			
		}
		// The event editor is rebound to the current type's element model, and its content assist
		// installed again, on every fill.
		this.eventEditor.setElementModel(elementModel);
		this.eventEditor.installSourceContentAssist();
		
		// A new id is generated against the designer's file document on every fill, so switching
		// type replaces any id typed earlier.
		String id = IDGenerator.getID(idString, this.designer.getFileDocument());
		EList attributes = this.schemaParser.getProperties(elementName);
		if (attributes != null) {
			for (int i = 0; i < attributes.size(); i++) {
				XSDAttributeUse attr = (XSDAttributeUse) attributes.get(i);
				String attributeName = attr.getAttributeDeclaration().getName();
				// Schema order is kept; id gets the generated value, target and dataRequestId are
				// left out of the table, and every other attribute starts empty.
				if ("id".equals(attributeName)) {
					wrappers
							.add(new AttributeWrapper("id", id));
				} else if ("target".equals(attributeName)
						|| "dataRequestId"
								.equals(attributeName)) {
					continue;
				} else {
					wrappers.add(new AttributeWrapper(attributeName, ""));
				}
			}
		}
		// Pushing every wrapper through update sets the model's id to the generated one and resets
		// onSuccess and onFailure to empty, for each of these present in the schema.
		for (AttributeWrapper attributeWrapper : wrappers) {
			update(attributeWrapper, this.requestModel);
		}
		// ArrayContentProvider shows the list's elements as rows, in list order.
		attributeTableViewer.setInput(wrappers);
	}

	/**
	 * Mutable row object; the cell modifier changes its value in place and the label provider
	 * reads it back.
	 */
	private class AttributeWrapper {
		private String name;
		private String value;

		public AttributeWrapper(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

	}

	private class AttributeLabelProvider extends LabelProvider implements
			ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the name and column 1 the value; any other index throws, since the table
		 * defines only two columns.
		 */
		public String getColumnText(Object element, int columnIndex) {
			AttributeWrapper attributeWrapper = (AttributeWrapper) element;
			switch (columnIndex) {
			case 0: // PROPERTY
				return attributeWrapper.getName();
			case 1: // VALUE
				return attributeWrapper.getValue();
			default:
				throw new IllegalArgumentException(columnIndex + ": "
						+ element);
			}
		}
	}
}
