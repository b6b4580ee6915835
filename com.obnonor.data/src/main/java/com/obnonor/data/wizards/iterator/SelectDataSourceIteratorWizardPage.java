/*
 * Wizard page that shows a single-selection tree of data sources so an iterator can be bound to
 * one, or lets the user pick an entry that opens a nested wizard to create a new data source. The
 * constructor picks a schema parser for descriptions, and createControl builds the tree from
 * extension-registry handler collectors, then preselects a node. Each selection change writes the
 * choice into the IteratorModel, switches the page's selected wizard node, refreshes the
 * description and validates. getNextPage then routes either into the nested create wizard or on to
 * the host wizard's next page.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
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
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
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
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SelectDataSourceIteratorWizardPage extends WizardSelectionPage
{
	/**
	 * Name passed to the WizardSelectionPage constructor; public so other code can refer to this
	 * page by name.
	 */
	public static final String	PAGE_NAME				= "CreateIteratorSelectDataSourceWizardPage";
	/**
	 * Nodes are recognised by their text, so the selection listener compares against this label to
	 * detect the create entry; changing it here changes both the label and that check.
	 */
	private static final String	NEW_DATA_SOURCE			= "Add new data source...";
	/**
	 * Label of the root folder node; validatePage compares against it to reject the root as a
	 * choice.
	 */
	private static final String	DATA_SOURCES			= "Data Sources";
	private TreeViewer			dataSourceTreeViewer;
	private SchemaParser		schemaParser;
	private Browser				descriptionBrowser;
	private IteratorModel		iteratorModel;
	private ElementModel		selectedElement			= null;
	/**
	 * Created once per page and reused, so the nested wizard it builds survives leaving and
	 * re-entering the create entry.
	 */
	private IWizardNode			ceateDataSourceWizardNode	= new CreateDataSourceWizardNode();
	/**
	 * Overlay icon built in getDataSourceInput; owned by this page and released in dispose.
	 */
	private Image				createImage;
	/**
	 * Set by collectDataSource only when editing and an existing data source id matches the
	 * element's dataSource attribute; it decides the initial selection.
	 */
	private DataSourceNode		oldDataSourceNode		= null;
	/**
	 * The create entry, built in getDataSourceInput; it is selected by default when there is no
	 * matching existing node.
	 */
	private DataSourceNode		newDataSourceNode;

	public SelectDataSourceIteratorWizardPage(IteratorModel iteratorModel)
	{
		super(PAGE_NAME);

		setTitle("Select data source");
		setDescription("Select an existing data source or iterator, or create a new data source.");
		// The project, the EventModel for collectors and the nested wizard all come from this
		// element, so it must be set before the schema parser is chosen.
		selectedElement = iteratorModel.getSelectedElement();
		this.iteratorModel = iteratorModel;

		IProject project = selectedElement.getDesigner().getProject();
		// Every syntax type other than NXML reads descriptions from the openxal data schema. NXML
		// reads them from the obnonor data schema.
		if (ObnonorProjectSettings.getProjectUiSyntaxType(project) != UISyntaxType.NXML)
			schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://openxal.org/core/data");
		else
			schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://obnonor.com/data");
	}

	public void createControl(Composite parent)
	{
		Composite outerComposite = new Composite(parent, SWT.NONE);
		outerComposite.setLayout(new GridLayout());
		outerComposite.setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));

		// Tree viewer label
		Label tvLabel = new Label(outerComposite, SWT.LEFT);
		tvLabel.setText("Select Data Source");
		tvLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SWTUtil.setBold(tvLabel);

		// SWT.SINGLE keeps the selection to at most one node, which validatePage and
		// updateDescription rely on when they read only the first element.
		dataSourceTreeViewer = new TreeViewer(outerComposite, SWT.SINGLE | SWT.BORDER);
		dataSourceTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL));
		dataSourceTreeViewer.setContentProvider(new DataSourceTreeContentProvider());
		dataSourceTreeViewer.setLabelProvider(new DataSourceTreeLabelProvider());
		dataSourceTreeViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				// Double-click advances only when Next would be enabled, and it assumes the
				// container is a ObnonorDataWizardDialog.
				if (canFlipToNextPage())
				{
					((ObnonorDataWizardDialog) getWizard().getContainer()).gotoNextPage();
				}
			}
		});
		dataSourceTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				// Selection events arrive from the root folder too, since it is also a
				// DataSourceNode, so the root passes this check.
				Object selection = ((StructuredSelection) event.getSelection()).getFirstElement();

				if (selection != null && selection instanceof DataSourceNode)
				{
					DataSourceNode node = (DataSourceNode) selection;
					// For the create entry and the root this passes a null ElementModel, because
					// only collected nodes carry a data source.
					iteratorModel.setDataSource(node.getDataSource());
					if (node.getText().equals(NEW_DATA_SOURCE))
					{
						// A non-null selected node makes WizardSelectionPage.getNextPage start the
						// nested create wizard; null hands navigation back to the host wizard.
						setSelectedNode(ceateDataSourceWizardNode);
					}
					else
					{
						setSelectedNode(null);
					}
					
					updateDescription();
					validatePage();
				}
			}
		});

		Label descLabel = new Label(outerComposite, SWT.LEFT | SWT.WRAP);
		descLabel.setText("Description");
		SWTUtil.setBold(descLabel);

		Composite descComposite = new Composite(outerComposite, SWT.BORDER);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		descComposite.setLayout(gridLayout);
		descComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

		descriptionBrowser = new Browser(descComposite, SWT.NONE);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gridData.heightHint = 50;
		descriptionBrowser.setLayoutData(gridData);
		descriptionBrowser.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
		descriptionBrowser.setText(DescriptionFormatter.getInstance().format("No description."));

		// Building the input also sets newDataSourceNode and, when editing, oldDataSourceNode, so
		// it must run before the selection below.
		DataSourceNode rootNode = getDataSourceInput();
		// The input is a one-element array so the root folder shows as a visible top-level node
		// rather than only its children.
		dataSourceTreeViewer.setInput(new DataSourceNode[] { rootNode });
		// Expanding everything creates tree items for all nodes before setSelection, since the
		// content provider cannot report parents for the viewer to walk.
		dataSourceTreeViewer.expandAll();
		setControl(outerComposite);

		// set selection after control has been created
		if (oldDataSourceNode != null)
		{
			dataSourceTreeViewer.setSelection(new StructuredSelection(oldDataSourceNode));
		}
		else
		{
			// default is to create new data source
			dataSourceTreeViewer.setSelection(new StructuredSelection(newDataSourceNode));
		}
	}

	/**
	 * Writes the chosen node's id and type into the iterator model, or clears the dataSource
	 * attribute and shows an error when only the root folder is chosen.
	 */
	private void validatePage()
	{
		IStructuredSelection selection = (IStructuredSelection) dataSourceTreeViewer.getSelection();
		DataSourceNode selectedNode = (DataSourceNode) selection.getFirstElement();
		// The create entry never hits this branch because it sets a selected node, so it falls
		// through with a null id and the type "dataSource".
		if (getSelectedNode() == null && selectedNode.getText().equals(DATA_SOURCES))
		{
			iteratorModel.setIteratorAttribute("dataSource", "");
			setErrorMessage("Please select a valid data source.");
			getContainer().updateButtons();
		}
		else 
		{
			iteratorModel.setIteratorAttribute("dataSource", selectedNode.getId());
			iteratorModel.setDataSourceType(selectedNode.getType());
			setErrorMessage(null);
			// Buttons are refreshed here only when this page is the current one.
			if (isCurrentPage()) 
			{
				getContainer().updateButtons();
			}
		}
	}

	/**
	 * Next is enabled exactly when getNextPage finds a page; with the create entry selected this
	 * asks the node for its wizard, which builds it on first use.
	 */
	public boolean canFlipToNextPage()
	{
		if (getNextPage() != null)
			return true;
		return false;
	}

	public IWizardPage getNextPage()
	{
		// With the create entry selected, super returns the nested wizard's starting page; with an
		// error and no node, super returns null because WizardSelectionPage has no node to open,
		// so Next stays disabled.
		if (getSelectedNode() != null || (getErrorMessage() != null && getErrorMessage().trim().length() > 0))
		{
			return super.getNextPage();
		}
		else
		{
			return getWizard().getNextPage(this);
		}
	}

	/**
	 * The page reports itself incomplete while it is shown and complete once it is left.
	 */
	public void setVisible(boolean visible)
	{
		if (visible)
		{
			setPageComplete(false);
		}
		else
		{
			setPageComplete(true);
		}

		super.setVisible(visible);
	}

	public void dispose()
	{
		// Releases the overlay icon this page created; the shared folder image on the root is not
		// disposed here.
		createImage.dispose();
		super.dispose();
	}

	/**
	 * Looks up the XSD description by the node's type, formats it and shows it in the browser;
	 * nothing changes when the selection is empty.
	 */
	private void updateDescription()
	{

		IStructuredSelection selection = (IStructuredSelection) dataSourceTreeViewer.getSelection();
		DataSourceNode selectedNode = (DataSourceNode) selection.getFirstElement();
		if (selectedNode == null)
		{

			return;
		}

		String desc = schemaParser.getXsdDescription(selectedNode.getType());
		desc = DescriptionFormatter.getInstance().format(desc);
		descriptionBrowser.setText(desc);
	}

	/**
	 * Builds the tree: a root folder, the create entry as its first child, then one node per
	 * handler from the matching collectors. The create entry's icon is the group's image decorated
	 * at the top right.
	 */
	private DataSourceNode getDataSourceInput()
	{
		DataSourceNode root = new DataSourceNode();

		root.setText(DATA_SOURCES);

		root.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));

		newDataSourceNode = new DataSourceNode();
		newDataSourceNode.setText(NEW_DATA_SOURCE);
		newDataSourceNode.setType("dataSource");
		root.addChild(newDataSourceNode);

		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] configElements = registry.getConfigurationElementsFor("com.obnonor.designer.eventWizardSelectHandlers");
		IConfigurationElement eventTabConfig = null;
		// Only the first handlerGroup element whose type attribute is "data" is used; when none
		// exists only the create entry appears under the root.
		for (IConfigurationElement curr : configElements)
		{
			if ("data".equals(curr.getAttribute("type")))
			{
				if (curr.getName().equals("handlerGroup"))
				{
					eventTabConfig = curr;
					break;
				}
			}
		}
		if (eventTabConfig != null)
		{
			List<DataSourceNode> children = collectDataSource(eventTabConfig, configElements);
			for (DataSourceNode child : children)
			{
				root.addChild(child);
			}
		}
		// create new data source icon
		DecorationOverlayIcon dataSourceIcon = new DecorationOverlayIcon(EventHelper.getImage(eventTabConfig), DesignerPluginImages.DESC_CREATE_NEW_OBJECT, IDecoration.TOP_RIGHT);
		createImage = dataSourceIcon.createImage();
		newDataSourceNode.setImage(createImage);

		return root;
	}

	/**
	 * Collects nodes from each handlerCollector whose parent attribute equals the group's id and
	 * whose type is "dataSource". The collector's filter must accept the project before its
	 * handlers are read.
	 */
	private List<DataSourceNode> collectDataSource(IConfigurationElement parent, IConfigurationElement[] configElements)
	{
		// The element's current dataSource attribute, used below to find the node to preselect
		// when editing.
		String dataSourceId = iteratorModel.getSelectedElement().getAttribute("dataSource");
		List<DataSourceNode> dataSources = new ArrayList<DataSourceNode>();
		String parentElementId = parent.getAttribute("id");
		for (IConfigurationElement configElement : configElements)
		{
			String parentId = configElement.getAttribute("parent");
			if (configElement.getName().equals("handlerCollector") && parentElementId.equals(parentId) && configElement.getAttribute("type").equals("dataSource"))
			{
				try
				{
					NxConfigElementFilter filter = (NxConfigElementFilter) configElement.createExecutableExtension("filterClass");
					if (filter.shouldShow(selectedElement.getDesigner().getProject()))
					{
						BasicHandlerCollector collector = (BasicHandlerCollector) configElement.createExecutableExtension("collectorClass");
						collector.setEventModel(new EventModel(selectedElement));
						for (HandlerModel curr : collector.getHandlers())
						{
							// Handlers with project scope are left out of the tree.
							if (curr.getScope().equals("project"))
							{
								continue;
							}
							DataSourceNode dataSourceNode = new DataSourceNode();
							String dataSrcId = curr.getElement().getAttribute("id"); 
							if (dataSrcId == null || dataSrcId.trim().length() == 0)
							{
								// A blank id is replaced so the label provider still shows an "id
								// - text" label and validatePage stores a non-empty value.
								dataSrcId = "id not assigned";
							}
							dataSourceNode.setId(dataSrcId);
							if (iteratorModel.isEditing() && dataSourceId != null && dataSourceId.equals(dataSrcId))
							{
								// If several handlers share the matching id, the last one found is
								// the one preselected.
								oldDataSourceNode = dataSourceNode;
							}
							// Text and type both come from the collector's label attribute; the
							// type is also the key used for the XSD description lookup.
							String elementType = configElement.getAttribute("label");
							dataSourceNode.setText(StringUtil.spaceWordsByUpperCase(elementType));
							dataSourceNode.setType(StringUtil.lowercaseFirstChar(elementType));
							dataSourceNode.setImage(EventHelper.getImage(configElement));
							dataSourceNode.setDataSource(curr.getElement());
							dataSources.add(dataSourceNode);
						}
					}
				}
				catch (CoreException e)
				{
					// A failure to create the filter or collector skips only that collector; the
					// loop goes on with the rest.
					e.printStackTrace();
				}

			}
		}
		return dataSources;
	}

	/**
	 * Wizard node for the create entry; it builds CreateDataSourceWizard lazily on the first
	 * getWizard call and returns the same instance after that.
	 */
	private class CreateDataSourceWizardNode implements IWizardNode
	{

		private Wizard	wizard;

		public void dispose()
		{

		}

		public Point getExtent()
		{
			// No preferred size is given for the nested wizard.
			return null;
		}

		public IWizard getWizard()
		{
			if (wizard == null)
			{
				wizard = new CreateDataSourceWizard(selectedElement);
			}
			return wizard;
		}

		/**
		 * Reports content as created only after getWizard has built the wizard.
		 */
		public boolean isContentCreated()
		{
			if (wizard != null)
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * Content provider over DataSourceNode objects; the viewer input is the DataSourceNode array
	 * set in createControl.
	 */
	private class DataSourceTreeContentProvider implements ITreeContentProvider
	{
		public Object[] getChildren(Object element)
		{
			DataSourceNode dsNode = (DataSourceNode) element;
			// Copies the node's child list into an array so the viewer does not hold the live
			// list.
			return dsNode.getChildren().toArray(new DataSourceNode[dsNode.getChildren().size()]);
		}

		public Object getParent(Object element)
		{
			// Parents are not tracked, so the viewer cannot walk up from a node; createControl
			// expands the whole tree instead.
			return null;
		}

		public boolean hasChildren(Object element)
		{
			DataSourceNode dsNode = (DataSourceNode) element;
			if (dsNode.getChildren().size() > 0)
			{
				return true;
			}
			return false;
		}

		public Object[] getElements(Object element)
		{
			// Assumes the input is the DataSourceNode array passed to setInput; any other input
			// type throws ClassCastException.
			return (DataSourceNode[]) element;
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	private class DataSourceTreeLabelProvider extends LabelProvider
	{
		public Image getImage(Object element)
		{
			return ((DataSourceNode) element).getImage();
		}

		/**
		 * Shows "id - text" when the node has a non-blank id, for example "ds1 - " followed by the
		 * label text; the root and create entry have no id and show only their text.
		 */
		public String getText(Object element)
		{
			String elText = ((DataSourceNode) element).getText();
			String elementId = ((DataSourceNode) element).getId();
			if (elementId == null || elementId.trim().length() == 0)
			{
				return elText;
			}
			return elementId + " - " + elText;
		}
	}

	/**
	 * Plain tree node; text, id, type and image drive display and validation, and dataSource is
	 * set only on nodes built from collector handlers.
	 */
	private class DataSourceNode
	{
		private String					text;
		private Image					image;
		private String					id;
		private String					type;
		private ElementModel			dataSource;
		private ArrayList<DataSourceNode>	children	= new ArrayList<DataSourceNode>();

		public String getId()
		{
			return id;
		}

		public void setId(String id)
		{
			this.id = id;
		}

		public Image getImage()
		{
			return image;
		}

		public void setImage(Image image)
		{
			this.image = image;
		}

		public String getText()
		{
			return text;
		}

		public void setText(String text)
		{
			this.text = text;
		}

		public void setType(String type)
		{
			this.type = type;
		}

		public String getType()
		{
			return type;
		}

		public void addChild(DataSourceNode childNode)
		{
			children.add(childNode);
		}

		/**
		 * Returns the live list, so changes made by callers alter the node's children.
		 */
		public ArrayList<DataSourceNode> getChildren()
		{
			return children;
		}

		public ElementModel getDataSource()
		{
			return dataSource;
		}

		public void setDataSource(ElementModel dataSource)
		{
			this.dataSource = dataSource;
		}
	}
}
