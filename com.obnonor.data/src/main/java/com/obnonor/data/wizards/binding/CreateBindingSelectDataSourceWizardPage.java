/*
 * Builds a wizard page where the user picks the data source for a binding, as a tree with one
 * "Data Sources" folder holding an "Add New Data Source..." entry and the existing sources. The
 * constructor reads the handler extensions and picks a schema parser, then initial() and
 * collectDataSource() build the nodes from those extensions, and createControl() shows them and
 * preselects one. Each selection change updates the binding model, sets or clears the
 * create-wizard node, shows the type's schema description and calls validatePage(). The error
 * message that validatePage() sets, together with the selected wizard node, decides what
 * getNextPage() and canFlipToNextPage() return.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.designer.decorators.DescriptionFormatter;
import com.obnonor.designer.ui.DecorationOverlayIcon;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.designer.wizards.event.BasicHandlerCollector;
import com.obnonor.designer.wizards.event.EventHelper;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.designer.wizards.event.HandlerModel;
import com.obnonor.designer.wizards.event.NxConfigElementFilter;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class CreateBindingSelectDataSourceWizardPage extends
		WizardSelectionPage {
	public static final String PAGE_NAME = "CreateBindingSelectDataSourceWizardPage";

	/**
	 * Created in createControl; validatePage reads its tree selection directly, so validation can
	 * only run once the control exists.
	 */
	private TreeViewer dataSource;
	/**
	 * Root list given to the viewer as input; initial() puts exactly one folder node in it.
	 */
	private ArrayList<DataSourceNode> sources;
	/**
	 * The "Add New Data Source..." node; it has no id or data source, and the selection listener
	 * recognises it by its text.
	 */
	private DataSourceNode newData;
	/**
	 * Becomes the page's selected wizard node only while the "new" entry is selected, so Next then
	 * opens the create-data-source wizard.
	 */
	private IWizardNode ceateDataSource = new CreateDataSourceWizardNode();

	private BindingModel bindingModel;
	private static final String EXISTING_DATA_SOURCE = "Data Sources";
	private static final String EXISTING_ITERATOR = "Iterators";
	private static final String NEW_DATA_SOURCE = "Add New Data Source...";

	/**
	 * Read once in the constructor and scanned again by initial() and collectDataSource().
	 */
	private IConfigurationElement[] configurationElements;

	private String id = null;

	/**
	 * Turns a node type into the description text shown under the tree.
	 */
	private SchemaParser schemaParser;

	private String selectString = null;

	private Browser descriptionBrowser;

	/**
	 * Fields are set before initial() runs, since initial() and collectDataSource() read both the
	 * configuration elements and the binding model.
	 */
	public CreateBindingSelectDataSourceWizardPage(BindingModel bindingModel) {
		super(PAGE_NAME);
		this.setTitle("Select the data source");
		this
				.setDescription("Select an existing data source or iterator, or create a new data source.");

		this.bindingModel = bindingModel;
		configurationElements = Platform.getExtensionRegistry()
				.getConfigurationElementsFor(
						"com.obnonor.designer.eventWizardSelectHandlers");
		IProject project = bindingModel.getSelectedElement().getDesigner()
				.getProject();
		// Every syntax other than NXML reads descriptions from the openxal data schema; only NXML
		// projects use the obnonor data schema.
		if (ObnonorProjectSettings.getProjectUiSyntaxType(project) != UISyntaxType.NXML)
			schemaParser = SchemaManager.getSchemaRepository(project)
					.getSchemaParser("http://openxal.org/core/data");
		else
			schemaParser = SchemaManager.getSchemaRepository(project)
					.getSchemaParser("http://obnonor.com/data");

		initial();
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.marginHeight = 10;
		gl.marginWidth = 10;
		composite.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);

		Label lab = new Label(composite, SWT.LEFT);
		lab.setText("Select Data Source");
		SWTUtil.setBold(lab);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		lab.setLayoutData(gd);

		dataSource = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		dataSource.getTree().setLayoutData(gd);
		dataSource.setContentProvider(new DataSourceTreeContentProvider());
		dataSource.setLabelProvider(new DataSourceTreeLabelProvider());
		dataSource
				.addSelectionChangedListener(new DataSourceSelectionChangedListener());
		dataSource.addDoubleClickListener(new DataSourceDoubleClickListener());

		lab = new Label(composite, SWT.LEFT | SWT.WRAP);
		lab.setText("Description");
		SWTUtil.setBold(lab);

		Composite descriptionPanel = new Composite(composite, SWT.BORDER);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		descriptionPanel.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true,
				true, 2, 1);
		descriptionPanel.setLayoutData(layoutData);
		descriptionBrowser = new Browser(descriptionPanel, SWT.NONE);
		gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1);
		gd.heightHint = 50;
		gd.widthHint = 500;
		descriptionBrowser.setLayoutData(gd);
		descriptionBrowser.setFont(JFaceResources.getFontRegistry().get(
				JFaceResources.DEFAULT_FONT));

		// The input is the list that initial() built in the constructor.
		dataSource.setInput(sources);
		// Expanding first creates the tree items; the content provider returns no parents, so
		// selecting a node that was never expanded could not be revealed.
		dataSource.expandAll();
		// The "new" node is preselected, so on first display the listener sets the create-wizard
		// node and validation runs at once. A data source set on the model is selected instead.
		DataSourceNode selected = newData;
		// Only the children of the single root are searched; the "new" node has a null id and is
		// passed over. With model id "ds1" and a child whose id is "ds1", that child is selected;
		// if several children match, the last one wins.
		for (DataSourceNode node : sources.get(0).getChildren()) {
			if (node.getId() != null && node.getId().equals(bindingModel.getDataSourceId()))
				selected = node;
		}
		// Setting the selection fires the selection listener, which fills the description and runs
		// validatePage().
		dataSource.setSelection(new StructuredSelection(selected));

		setControl(composite);
	}

	protected void initial() {
		sources = new ArrayList<DataSourceNode>();

		// The root folder uses the workbench's shared folder icon.
		Image image = PlatformUI.getWorkbench().getSharedImages().getImage(
				ISharedImages.IMG_OBJ_FOLDER);
		DataSourceNode allDataSources = new DataSourceNode();
		IConfigurationElement[] elements = this.configurationElements;
		IConfigurationElement handlerGroup = null;
		// Takes the first handlerGroup whose type is "data"; its id links it to the collectors,
		// and its icon is used for the "new" node.
		for (IConfigurationElement element : elements) {
			if ("data".equals(element.getAttribute("type"))
					&& element.getName().equals("handlerGroup")) {
				handlerGroup = element;
				break;
			}
		}
		allDataSources.setText(EXISTING_DATA_SOURCE);
		allDataSources.setImage(image);

		newData = new DataSourceNode();
		newData.setText(NEW_DATA_SOURCE);
		newData.setType("dataSource");
		Image icon = EventHelper.getImage(handlerGroup);
		DecorationOverlayIcon oi = new DecorationOverlayIcon(icon,
				DesignerPluginImages.DESC_CREATE_NEW_OBJECT, IDecoration.TOP_RIGHT);
		// The shared resource manager makes the overlay image once and keeps it.
		newData.setImage(JFaceResources.getResources().createImage(oi));
		// Added before any collected source, so the "new" entry is always listed first.
		allDataSources.addChild(newData);

		// Without a data handler group the folder holds only the "new" entry.
		if (handlerGroup != null) {
			collectDataSource(allDataSources, handlerGroup);
		}

		sources.add(allDataSources);
	}

	/**
	 * Adds one child per data source found by the collectors that belong to the given handler
	 * group.
	 */
	protected void collectDataSource(DataSourceNode parent,
			IConfigurationElement element) {
		String parentId = element.getAttribute("id");
		IConfigurationElement elements[] = this.configurationElements;
		for (IConfigurationElement cfig : elements) {
			String parId = cfig.getAttribute("parent");
			// A collector counts only if its "parent" attribute equals the group's id and its type
			// is "dataSource".
			if (cfig.getName().equals("handlerCollector")
					&& parentId.equals(parId)
					&& cfig.getAttribute("type").equals("dataSource")) {
				try {
					// The filter decides per project whether this collector applies; when it
					// returns false, the collector's sources are left out.
					NxConfigElementFilter filter = (NxConfigElementFilter) cfig
							.createExecutableExtension("filterClass");
					if (!filter.shouldShow(bindingModel.getSelectedElement()
							.getDesigner().getProject())) {
						continue;
					}

					BasicHandlerCollector collector = (BasicHandlerCollector) cfig
							.createExecutableExtension("collectorClass");

					// The collector finds handlers for the element that is being bound.
					collector.setEventModel(new EventModel(bindingModel
							.getSelectedElement()));
					List<HandlerModel> list = collector
							.getHandlers();
					for (HandlerModel handlermodel : list) {
						// project-scoped handlers are not offered here
						if (handlermodel.getScope().equals("project")) {
							continue;
						}
						DataSourceNode node = new DataSourceNode();
						// A blank or missing id is replaced by the text "id not assigned", and
						// that text is what validatePage later writes to the model as the id.
						String id = handlermodel.getElement().getAttribute("id");
						if (id == null || id.trim().length() == 0) {
							id = "id not assigned";
						}
						node.setId(id);
						// The collector's label gives both the shown text and the type; the type
						// is the key used later to look up the schema description.
						String text = cfig.getAttribute("label");
						node.setText(StringUtil.spaceWordsByUpperCase(text));
						node.setType(StringUtil.lowercaseFirstChar(text));
						node.setDataSource(handlermodel.getElement());
						node.setImage(EventHelper.getImage(cfig));
						parent.addChild(node);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Adds one "iterator" node per existing iterator id; a null list adds nothing.
	 */
	protected void collectIterator(DataSourceNode parent) {
		List list = DataUtil.getExistedDataIteratorId();
		Image image = CommonPluginImages.get("com.obnonor.common.ui.iterator.gif");

		if (list != null)
			for (Object object : list) {
				DataSourceNode node = new DataSourceNode();
				node.setId((String) object);
				node.setText("iterator");
				node.setImage(image);
				node.setType("iterator");
				parent.addChild(node);
			}
	}

	/**
	 * Assumes the tree has a selection, since it reads the first selected item.
	 */
	public void validatePage() {
		TreeItem[] selectedItem = dataSource.getTree().getSelection();
		DataSourceNode node = (DataSourceNode) selectedItem[0].getData();

		// The folder check runs only when no wizard node is selected; with the "new" entry
		// selected, the node's null id is written and no error is set.
		if (getSelectedNode() == null) {
			String text = node.getText();
			if (text.equals(EXISTING_DATA_SOURCE)
					|| text.equals(EXISTING_ITERATOR)) {
				// Folder nodes set the id to an empty string and set an error, which makes
				// getNextPage fall through to the superclass.
				bindingModel.setDataSourceId(""); //$NON-NLS-1$
				this.setErrorMessage("Please select a valid data source.");
				this.getContainer().updateButtons();
				return;
			}
		}

		bindingModel.setDataSourceId(node.getId());
		this.setErrorMessage(null);
		// Unlike the error branch, buttons are refreshed here only when this page is showing.
		if (this.isCurrentPage())
			this.getContainer().updateButtons();
	}

	public boolean canFlipToNextPage() {
		return getNextPage() != null;
	}

	/**
	 * Example: an existing source is selected, so there is no wizard node and no error, and the
	 * wizard's next page is returned. With the "new" entry, the superclass returns the start page
	 * of the create wizard. With a folder, the error is set and no wizard node is selected, so the
	 * superclass returns null and Next is disabled.
	 */
	public IWizardPage getNextPage() {
		if (getSelectedNode() == null
				&& (this.getErrorMessage() == null || this.getErrorMessage()
						.trim().length() == 0)) {
			return this.getWizard().getNextPage(this);
		}

		return super.getNextPage();
	}

	/**
	 * While shown the page reports itself incomplete, and once it is left it reports complete.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			setPageComplete(false);
		} else {
			setPageComplete(true);
		}
		super.setVisible(visible);
	}

	public void setDataSource(String id) {
		this.id = id;
	}

	public void setSelectString(String selectString) {
		this.selectString = selectString;
	}

	private class DataSourceDoubleClickListener implements
			IDoubleClickListener {
		public void doubleClick(DoubleClickEvent event) {
			// Double-click moves forward only when Next would be enabled, and it assumes the
			// container is a ObnonorDataWizardDialog.
			if (CreateBindingSelectDataSourceWizardPage.this.canFlipToNextPage()) {
				ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog) CreateBindingSelectDataSourceWizardPage.this
						.getWizard().getContainer();
				dialog.gotoNextPage();
			}
		}
	}

	private class DataSourceSelectionChangedListener implements
			ISelectionChangedListener {

		/**
		 * The wizard node is set before validatePage() runs, because both validatePage() and
		 * getNextPage() branch on it.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection stuctSelection = event.getSelection();

			if (stuctSelection instanceof StructuredSelection) {
				Object selection = ((StructuredSelection) stuctSelection)
						.getFirstElement();
				if (selection == null) {
					return;
				}

				DataSourceNode node = (DataSourceNode) selection;

				// Folder nodes and the "new" node carry no element, so the model's data source is
				// cleared for them.
				CreateBindingSelectDataSourceWizardPage.this.bindingModel
						.setDataSource(node.getDataSource());
				String type = node.getType();

				if (node.getText().equals(NEW_DATA_SOURCE)) {
					setSelectedNode(ceateDataSource);
				} else {
					setSelectedNode(null);
				}
				String xsdDoc = schemaParser.getXsdDescription(type);
				String f_xsdDoc = DescriptionFormatter.getInstance().format(
						xsdDoc);
				descriptionBrowser.setText(f_xsdDoc);
			}
			// Runs for every selection event, including ones that are not structured.
			CreateBindingSelectDataSourceWizardPage.this.validatePage();
		}

	}

	/**
	 * The viewer input is the root list; children come straight from each node's list.
	 */
	private class DataSourceTreeContentProvider implements ITreeContentProvider {

		public Object[] getChildren(Object parentElement) {
			return ((DataSourceNode) parentElement).getChildren().toArray(
					new DataSourceNode[((DataSourceNode) parentElement)
							.getChildren().size()]);
		}

		/**
		 * No parent links are kept, which is why the tree is fully expanded before a selection is
		 * set.
		 */
		public Object getParent(Object element) {
			return null;
		}

		public boolean hasChildren(Object element) {
			return ((DataSourceNode) element).getChildren().size() > 0;
		}

		public Object[] getElements(Object inputElement) {
			List list = ((ArrayList) inputElement);
			return list.toArray(new DataSourceNode[list.size()]);
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	private class DataSourceTreeLabelProvider extends LabelProvider {

		public Image getImage(Object element) {
			return ((DataSourceNode) element).getImage();
		}

		/**
		 * Nodes with an id show it first, so id "ds1" with text "Data Source" gives "ds1 - Data
		 * Source"; folders and the "new" node show their text only.
		 */
		public String getText(Object element) {
			String text = ((DataSourceNode) element).getText();
			String id = ((DataSourceNode) element).getId();
			if (id != null) {
				return id + " - " + text;
			}
			return text;
		}

	}

	/**
	 * Creates the create-data-source wizard on first request and returns that same instance
	 * afterwards.
	 */
	private class CreateDataSourceWizardNode implements IWizardNode {
		private Wizard wizard;

		public void dispose() {
		}

		public Point getExtent() {
			return null;
		}

		public IWizard getWizard() {
			if (wizard == null) {
				wizard = new CreateDataSourceWizard(bindingModel
						.getSelectedElement());
			}
			return wizard;
		}

		/**
		 * Reports true once getWizard() has built the wizard.
		 */
		public boolean isContentCreated() {
			return wizard != null;
		}

	}

	/**
	 * One tree entry; folders and the "new" node have no id, collected sources have an id, type
	 * and element, and iterator nodes have an id and type.
	 */
	private class DataSourceNode {
		private String text;

		private Image image;

		private String id;

		private String type = null;

		private ElementModel dataSource;

		private ArrayList<DataSourceNode> children;

		{
			children = new ArrayList<DataSourceNode>();
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}

		public void addChild(DataSourceNode node) {
			children.add(node);
		}

		/**
		 * Returns the live list, not a copy; createControl iterates it directly.
		 */
		public ArrayList<DataSourceNode> getChildren() {
			return children;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public ElementModel getDataSource() {
			return dataSource;
		}

		public void setDataSource(ElementModel dataSource) {
			this.dataSource = dataSource;
		}
	}

}
