/*
 * Builds a single wizard page that collects a binding's ID, data source, select statement, binding
 * type and optional formatter, and on performFinish creates a "binding" element under the
 * designer's root. createControl builds the widgets and then calls initialize. Each edit,
 * selection or tab switch calls validateForm, which completes the page only when the ID is
 * non-blank and not already used, a data source with an id is selected, and the select text is
 * non-blank. Data source and formatter candidates come from "handlerCollector" extension elements
 * and are split into "current" and "project" tabs by scope. The four candidate tables share one
 * array, and the id getters map tab indexes onto it.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.data.utils.Constants;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.designer.wizards.event.BasicHandlerCollector;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.designer.wizards.event.HandlerModel;
import com.obnonor.designer.wizards.event.NxConfigElementFilter;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.internal.ui.wizards.dialogfields.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

public class CreateBindingDefinitionWizardPage extends WizardPage{

	
	private static final String PAGE_NAME = "CreateBindingDefinitionWizardPage"; //$NON-NLS-1$

	/**
	 * Parent of the binding type and formatter controls; handlerAdvancedButton shows or hides it
	 * as one block.
	 */
	private Composite advancedPanel;
	private ElementModel elementModel=null;
	private Text bindingId=null;
	private Text selectStatement=null;
	private Combo bindingType=null;	
	/**
	 * Preset select text; it is only held here until initialize copies it into the select field.
	 */
	private String selectString=null;
	
	private TabFolder bindingTab;
	private TabFolder formatterTab;
	
	private String formatterID;
	private String dataSourceId;
	
	// tables 0-1: data source tabs, tables 2-3: formatter tabs
	private Table[] tables = new Table[4];

	private Button advancedButton;

	/**
	 * Read once in the constructor; getDataSources and getFormatters both scan this same array.
	 */
	private IConfigurationElement[] configurationElements;
	
	public CreateBindingDefinitionWizardPage(ElementModel iModel) {
		super(PAGE_NAME);
		setDescription("This window will assist with creating a new Binding");
		this.elementModel = iModel;		
		configurationElements= Platform.getExtensionRegistry().getConfigurationElementsFor("com.obnonor.designer.eventWizardSelectHandlers");
	}

	@Override
	public void createControl(Composite parent) {
		
		// The order below matters. createAdvancedButton creates advancedPanel before the type and
		// formatter controls are parented to it, and initialize runs last because validateForm
		// reads the ID field, the tab folders, the tables and the select field.
		Composite container = new Composite(parent, SWT.NONE);
		
		GridLayout layout = new GridLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		// Two columns: a label on the left, its control on the right; full-width rows use
		// horizontalSpan 2.
		layout.numColumns = 2;
		container.setLayout(layout);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// 1. header
		createHeader(container);
		
		// 4. Basic data source
		createDataSource(container);
		
		// 5. Select statement
		createSelectStatement(container);
		
		// 6. Advanced button
		createAdvancedButton(container);
		
		// 7 bindingType
		createBindingType(advancedPanel);
		
		// 8 formatter;
		createFormatter(advancedPanel);

		// 9. Separator
		createSeparator(container, 2);
		
		// 10. Create Description Area
		createDescription(container);

		initialize();
		setControl(container);
	}

	private void createHeader(Composite parent){
		Label elementType = new Label(parent, SWT.NONE);
		elementType.setText("Element Type:");
		elementType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		//The type of element is always "binding"
		Text typeValue = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
		typeValue.setText("binding");
		typeValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		createSeparator(parent, 2);

		Label labelId = new Label(parent, SWT.NONE);
		labelId.setText("ID:");
		labelId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		this.bindingId = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		bindingId.setLayoutData(gridData);
		
		bindingId.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				validateForm();
			}
		});
		
	}
	
	/**
	 * The button first reads "hide" because the advanced panel starts visible.
	 */
	private void createAdvancedButton(Composite parent) {
		advancedButton = new Button(parent, SWT.PUSH);
		advancedButton.setText(IDEWorkbenchMessages.hideAdvanced);
		GridData data = new GridData();
		data.horizontalSpan = 2;
		advancedButton.setLayoutData(data);
		
		advancedPanel = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		advancedPanel.setLayout(layout);
		GridData advData = new GridData(GridData.FILL_BOTH);
		advData.horizontalSpan = 2;
		advancedPanel.setLayoutData(advData);

		
		// Both plain and default selection toggle the panel, so one activation flips it once.
		advancedButton.addSelectionListener(new SelectionListener() {
			
			public void widgetSelected(SelectionEvent e) {
				handlerAdvancedButton();
				
			}
			
			public void widgetDefaultSelected(SelectionEvent e) {
				handlerAdvancedButton();
				
			}
		});
		
	}
	
	protected void createSeparator(Composite parent, int colSpan) {
		Separator separator = new Separator(SWT.SEPARATOR | SWT.HORIZONTAL);
		// Draws a horizontal line across colSpan columns with a height of 5.
		separator.doFillIntoGrid(parent, colSpan, 5);
	}
	
	/**
	 * Fills tables[index] with a viewer showing "source (id)", or "source (id not assigned)".
	 * getDataSourceId and getFormatterId later read the id of the selected entry's element.
	 */
	protected Control createTable(Composite parent, List<HandlerModel> hList, final int index) {
		Composite link = new Composite(parent, SWT.NONE);
		GridLayout mainLayout = new GridLayout();
		link.setLayout(mainLayout);
		GridData layout = new GridData(GridData.FILL_BOTH);
		link.setLayoutData(layout);
		TableViewer viewer = new TableViewer(link, SWT.BORDER); 
		tables[index] = viewer.getTable();
		tables[index].setLayoutData(layout);
		viewer.setContentProvider(new ArrayContentProvider());

		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				String idText = " (id not assigned)";
				String id = ((HandlerModel) element).getElement().getAttribute("id");
				// A null id and an empty id both give " (id not assigned)"; for example, source
				// "xml" with id "ds1" shows as "xml (ds1)".
				if (id != null && id.length() > 0) idText = " (" + id + ")";
				String value = ((HandlerModel) element).getSource();
				return value + idText;
			}
		});
		
		// A new selection revalidates at once, so picking a data source can complete the page.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				validateForm();
			}
		});
		
		viewer.setInput(hList);
	
		return link;
	}
	
	private void createDataSource(Composite parent) {
		
		List<HandlerModel> currentList = new LinkedList<HandlerModel>();
		List<HandlerModel> projectList = new LinkedList<HandlerModel>();
		
		// One EventModel wraps this page's element and is handed to every collector that runs.
		EventModel eventModel=new EventModel(this.elementModel);
		getDataSources(currentList,projectList,eventModel);
		
		Label dataLabel = new Label(parent, SWT.NONE);
		dataLabel.setText("Data Source:");
		dataLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		bindingTab = new TabFolder(parent, SWT.TOP);
		// Switching tabs revalidates because getDataSourceId reads only the selected tab's table;
		// a selection left on the hidden tab no longer counts.
		bindingTab.addSelectionListener(new SelectionListener() {
			
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				validateForm();				
			}
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				validateForm();				
			}
		});
		GridData layout = new GridData(GridData.FILL_BOTH);
		layout.heightHint = 60;
		bindingTab.setLayoutData(layout);
		
		// Tab 0 ("current") must hold tables[0] and tab 1 ("project") tables[1], since
		// getDataSourceId uses the tab index as the array index.
		TabItem tab1 = new TabItem(bindingTab, SWT.NONE);
		tab1.setText("current");
		tab1.setControl(createTable(bindingTab, currentList, 0));
		
		TabItem tab2 = new TabItem(bindingTab, SWT.NONE);
		tab2.setText("project");
		tab2.setControl(createTable(bindingTab, projectList, 1));
	}
	
	private void createSelectStatement(Composite parent){
		Label labelId = new Label(parent, SWT.NONE);
		labelId.setText("Select:");
		labelId.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		selectStatement = new Text(parent, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		selectStatement.setLayoutData(gridData);
		
		selectStatement.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				validateForm();
			}
		});
		
	}

	private void createBindingType(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Binding type:");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Read-only, so only the values added in initialize can be chosen.
		bindingType = new Combo(parent, SWT.READ_ONLY);
		bindingType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// Also fires when initialize sets the default text, which revalidates once more.
		bindingType.addModifyListener(new ModifyListener() {
			
			public void modifyText(ModifyEvent e) {
				validateForm();
				
			}
		});	
	}
	
	private void createFormatter(Composite parent){
		List<HandlerModel> currentList = new LinkedList<HandlerModel>();
		List<HandlerModel> projectList = new LinkedList<HandlerModel>();
		
		EventModel eventModel=new EventModel(this.elementModel);
		getFormatters(currentList,projectList,eventModel);
		
		Label formLabel = new Label(parent, SWT.NONE);
		formLabel.setText("Formatter:");
		formLabel.setLayoutData(new GridData(GridData.FILL_BOTH));

		formatterTab = new TabFolder(parent, SWT.TOP);
		formatterTab.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				validateForm();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
				validateForm();				
			}
		});
		GridData layout = new GridData(GridData.FILL_BOTH);
		layout.heightHint = 60;
		formatterTab.setLayoutData(layout);
		
		// Formatter tabs use slots 2 and 3; getFormatterId adds 2 to the tab index to reach them.
		TabItem tab1 = new TabItem(formatterTab, SWT.NONE);
		tab1.setText("current");
		tab1.setControl(createTable(formatterTab, currentList, 2));
		
		TabItem tab2 = new TabItem(formatterTab, SWT.NONE);
		tab2.setText("project");
		tab2.setControl(createTable(formatterTab, projectList, 3));
	}
	
	private void createDescription(Composite parent){
		Label lable = new Label(parent, SWT.NONE);
		lable.setText("Description");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		lable.setLayoutData(data);

		// Read-only text with a fixed caption; nothing updates it after creation.
		Text description = new Text(parent, SWT.BORDER|SWT.WRAP|SWT.READ_ONLY);
		description.setText("Data source description");
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		data.heightHint = 80;
		description.setLayoutData(data);
	}
	
	
	/**
	 * Offers ONE_TIME and ONE_WAY with ONE_WAY preselected and applies any preset select text. It
	 * then validates once so the page starts incomplete with a message; with an empty ID that
	 * message is "Please fill in a valid binding name."
	 */
	private void initialize() {	
		bindingType.add("ONE_TIME");
		bindingType.add("ONE_WAY");
		bindingType.setText("ONE_WAY");
		
		updateSelectStatement();
		validateForm();
	}

	/**
	 * Takes each "handlerCollector" element whose label matches a DATASOURCE_TYPES entry ignoring
	 * case. It creates its filterClass and, if shouldShow accepts the project, creates its
	 * collectorClass and gathers its handlers. Each handler's source is set to the matched type;
	 * scope "current" goes to currentList and any other scope to projectList. A CoreException ends
	 * the whole scan without a message, leaving the lists with whatever was gathered before it.
	 */
	private void getDataSources(List<HandlerModel> currentList, List<HandlerModel> projectList, EventModel em) {
		try {
			for(IConfigurationElement e:configurationElements) {
				if(e.getName().equals("handlerCollector")) {
					String labelName = e.getAttribute("label");
					for (String type : Constants.DATASOURCE_TYPES) {
						if (type.equalsIgnoreCase(labelName)) {
							String filterClassName = "filterClass";
							NxConfigElementFilter filter = ((NxConfigElementFilter)e.createExecutableExtension(filterClassName));
					    	if(filter.shouldShow(elementModel.getDesigner().getProject())) {
					    			String className ="collectorClass";
					    			BasicHandlerCollector collector = ((BasicHandlerCollector)e.createExecutableExtension(className));
					    			collector.setEventModel(em);
					    			List <HandlerModel> hList = collector.getHandlers();
					    			for (int i = 0; i < hList.size(); i++) {
					    				HandlerModel model = hList.get(i);
					    				model.setSource(type);
					    				if (model.getScope().equals("current")) {
					    					currentList.add(model);
					    				} else {
					    					projectList.add(model);
					    				}
					    			}
					    	}
					    }
					}
				}
			}
		} catch (CoreException e) { }
	}
	
	/**
	 * Same scan as getDataSources, but matches labels against FORMATTER_TYPES to fill the
	 * formatter tabs.
	 */
	private void getFormatters(List<HandlerModel> currentList, List<HandlerModel> projectList, EventModel em) {
		try {
			for(IConfigurationElement e:configurationElements) {
				if(e.getName().equals("handlerCollector")) {
					String labelName = e.getAttribute("label");
					for (String type : Constants.FORMATTER_TYPES) {
						if (type.equalsIgnoreCase(labelName)) {
							String filterClassName = "filterClass";
							NxConfigElementFilter filter = ((NxConfigElementFilter)e.createExecutableExtension(filterClassName));
					    	if(filter.shouldShow(elementModel.getDesigner().getProject())) {
					    			String className ="collectorClass";
					    			BasicHandlerCollector collector = ((BasicHandlerCollector)e.createExecutableExtension(className));
					    			collector.setEventModel(em);
					    			List <HandlerModel> hList = collector.getHandlers();
					    			for (int i = 0; i < hList.size(); i++) {
					    				HandlerModel model = hList.get(i);
					    				model.setSource(type);
					    				if (model.getScope().equals("current")) {
					    					currentList.add(model);
					    				} else {
					    					projectList.add(model);
					    				}
					    			}
					    	}
					    }
					}
				}
			}
		} catch (CoreException e) { }
	}
	
	/**
	 * Hiding sets heightHint to 0 so the grid gives the panel no space; showing restores
	 * SWT.DEFAULT. In both cases the shell keeps its width and its height is reset to the newly
	 * computed preferred height.
	 */
	private void handlerAdvancedButton() {
		if (advancedPanel.isVisible()) {
			advancedPanel.setVisible(false);
			advancedButton.setText(IDEWorkbenchMessages.showAdvanced);	
			((GridData)advancedPanel.getLayoutData()).heightHint = 0;
			getShell().setSize(getShell().getSize().x, getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		} else {
			advancedPanel.setVisible(true);
			advancedButton.setText(IDEWorkbenchMessages.hideAdvanced);
			((GridData)advancedPanel.getLayoutData()).heightHint = SWT.DEFAULT;
			getShell().setSize(getShell().getSize().x, getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		}		
	}

	private void validateForm() {
		// The checks short-circuit in the order name, data source, select, so only the first
		// failure's message shows; for example, a filled ID with no data source shows the data
		// source message even if the select text is empty. The error is cleared only when all
		// three pass.
		if(validateName() && validateDataSource() && validateSelect()) {
			this.setErrorMessage(null);
			this.setPageComplete(true);
		} else {
			this.setPageComplete(false);
		}
	}
	
	private boolean validateName() {
		String nameInput = bindingId.getText();
		// A whitespace-only ID such as "   " is rejected here before the duplicate check.
		if (nameInput == null || nameInput.trim().length() == 0){
			this.setErrorMessage("Please fill in a valid binding name.");
			return false;
		}
		// The duplicate check uses the trimmed ID, which createBindingElementModel writes.
		if(!isValidDatabindingId(nameInput.trim())){
			this.setErrorMessage("Data binding id already exists!");
			return false;
		}

		return true;
	}
	
	private boolean validateSelect() {
		String selectInput = selectStatement.getText();
		if (selectInput == null || selectInput.trim().length() == 0) {
			this.setErrorMessage("Please fill in a valid select statement.");
			return false;
		}
		
		return true;
	}
	
	private String getDataSourceId() {
		// Tab index 0 or 1 is used directly as the slot in tables.
		int TabIndex = bindingTab.getSelectionIndex();
		String dataSourceId = null;
		if (tables[TabIndex].getSelectionCount() > 0) {
			// An entry without an id gives no id.
			dataSourceId = ((HandlerModel) tables[TabIndex].getSelection()[0].getData()).getElement().getAttribute("id");
		}
		return dataSourceId;
	}
	
	private String getFormatterId() {
		// Offset of 2: formatter tab 0 reads tables[2] and tab 1 reads tables[3]. No selection
		// gives null, which means no formatter.
		int TabIndex = formatterTab.getSelectionIndex() + 2;
		String formatterId = null;
		if (tables[TabIndex].getSelectionCount() > 0) {
			formatterId = ((HandlerModel) tables[TabIndex].getSelection()[0].getData()).getElement().getAttribute("id");
		}
		return formatterId;
	}
	
	private boolean validateDataSource() {
		String dataSourceId = getDataSourceId();
		// An entry shown as "(id not assigned)" yields no id, so selecting it keeps the page
		// incomplete.
		if (dataSourceId == null || dataSourceId.trim().length() == 0) {
			this.setErrorMessage("Please select a valid data source.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * Creates the binding element under the root and marks the editor dirty.
	 */
	protected void performFinish() {
		// The attribute values are read from the widgets at this moment, so they reflect what the
		// page shows when finish is pressed.
		ElementModel endModel=createBindingElementModel(this.elementModel.getDesigner().getRootElement());
		endModel.getDesigner().fireElementAdded(endModel, this.elementModel.getDesigner().getRootElement());
		DesignerIDEHelper.getEditorForDesigner(this.elementModel.getDesigner()).updateIsDirty();		
	}

	private ElementModel createBindingElementModel(ElementModel parent) {
		// The element is created at the "binding" insert index with the data namespace and the
		// "data" prefix. The ID is stored trimmed, as validateName checks it, while the select
		// text is stored as typed; for example, "  b1 " is stored as "b1".
		int index = DataComponentInjector.getInsertIndex("binding", parent.getFileElement());
		ElementModel model = elementModel.getDesigner().createElementModel("binding", DataUtil.getDataNamespace(this.elementModel),
				"data", parent,index);
		model.setAttribute("dataSource", getDataSourceId());
		model.setAttribute("type", bindingType.getText());
		model.setAttribute("id", bindingId.getText().trim());
		model.setAttribute("select", this.selectStatement.getText());
		// The formatter is optional: no selection or a blank id leaves the attribute off.
		if (getFormatterId() != null && getFormatterId().trim().length() > 0) {
			model.setAttribute("formatter", getFormatterId());
		}
		return model;
	}
	
	@Override 
	public void setErrorMessage(String msg) {
		super.setErrorMessage(msg);
	}
	
	/**
	 * Takes effect only if called before createControl, because updateSelectStatement runs only
	 * from initialize.
	 */
	public void setSelectString(String selectString) {
		this.selectString = selectString;
	}
	
	private void updateSelectStatement() {
		if (this.selectString != null) {
			this.selectStatement.setText(selectString);
		}
	}

	/**
	 * validation of binding already defined in document	 
	 * @param bindingId
	 */
	private boolean isValidDatabindingId(String bindingId){
		// A null or empty list means every ID is accepted; otherwise the match is exact and
		// case-sensitive, so with existing ["b1"], "b1" is rejected and "B1" is accepted.
		List<String>existedDataBindingId=DataUtil.getExistedDataBindingId();
		if(existedDataBindingId!=null&&!existedDataBindingId.isEmpty()){
			if(existedDataBindingId.contains(bindingId)){
				return false;
			}else{
				return true;
			}
		}
		return true;
	}

	public void setFormatter(String formatterID) {
		this.formatterID= formatterID;
	}

	public void setDataSource(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

}
