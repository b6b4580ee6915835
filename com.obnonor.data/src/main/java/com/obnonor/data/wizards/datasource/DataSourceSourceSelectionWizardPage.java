/*
 * Presents a wizard page where the user picks a data source for the data source model of an
 * EventModel. Extension elements read once from the registry form a tree of categories and their
 * source groups. Choosing a group turns its creator and collector elements into wizard nodes,
 * split between a current-file table and a project table, each shown in a tab that the group's
 * scope enables. Choosing a row makes that node the page's selected node: a node with its own
 * wizard leads into that wizard through the inherited next-page handling, while a node without one
 * writes its source value into the model's source attribute and completes the page. setVisible
 * rebuilds the tree when the model's local name changes and reselects the group matching the
 * current source.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.utils.SWTUtil;
import com.obnonor.data.utils.DataSourceHelper;
import com.obnonor.designer.ui.DecorationOverlayIcon;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.wizards.data.BasicSourceCollector;
import com.obnonor.designer.wizards.data.BasicSourceWizardNode;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.designer.wizards.data.SourceModel;
import com.obnonor.designer.wizards.event.EventHelper;
import com.obnonor.designer.wizards.event.EventMessages;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.designer.wizards.event.NxConfigElementFilter;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.PixelConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class DataSourceSourceSelectionWizardPage extends WizardSelectionPage {
	public static final String PAGE_NAME = "CreateDataSourceSourceSelectionWizardPage"; //$NON-NLS-1$ 
	private static final String CURRENT_FILE = "Current File";
	private static final String PROJECT = "Project";
	private EventModel eventModel; 
	/**
	 * Every extension element of the data wizard source extension point, read once in the
	 * constructor; categories, source groups, creators and collectors are all found by filtering
	 * this flat array by element name and parent attribute.
	 */
	private IConfigurationElement[] configurationElements;
	/**
	 * Local name of the data source model the tree was last built for; setVisible rebuilds the
	 * tree only when this differs from the model's current local name.
	 */
	private String currentDataSourceType = ""; //$NON-NLS-1$
	private Text description;
	private TabFolder sourceFolder;
	private TableViewer currentSourceData;
	private TableViewer projectSourceData;
	private TreeViewer sourceType;
	/**
	 * Result slot for the recursive search in getGroupByType: the configuration element to select
	 * in the tree, or null when no group matched.
	 */
	private Object focusObject = null;
	public DataSourceSourceSelectionWizardPage(EventModel eventModel) {
		super(PAGE_NAME);
		setTitle("Data Selection");
		setDescription("Select the source of the data.");
		this.eventModel = eventModel;
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		configurationElements = registry.getConfigurationElementsFor("com.obnonor.data.dataWizardSelectSource");
	}
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		// Two equal-width columns hold the location tree and the tab folder side by side, with the
		// description spanning both below them.
		GridLayout layout = new GridLayout(2, true);
		layout.horizontalSpacing = 10;
		container.setLayout(layout);
		createSourceSelection(container);
		createDescription(container);
		setControl(container);	
	}
	private void createSourceSelection(Composite parent) {
		Composite folderLabelSash = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 2;
		
		folderLabelSash.setLayout(gridLayout);
		
		folderLabelSash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		Label folderLabel = new Label(folderLabelSash, SWT.LEFT);
		folderLabel.setText("Select data location");
		folderLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		SWTUtil.setBold(folderLabel);
		
		// Its input, set in setVisible, is the category array, and source groups appear as the
		// children of categories.
		sourceType = new TreeViewer(folderLabelSash, SWT.SINGLE | SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 230;
		gridData.heightHint = 200;
		gridData.verticalIndent = 3;
		sourceType.getControl().setLayoutData(gridData);
		sourceType.setContentProvider(new SourceTypeContentProvider());
		sourceType.setLabelProvider(new SourceTypeLabelProvider());
		sourceType.addSelectionChangedListener(new SourceTypeSelectionChangedListener());
		
		sourceFolder = new TabFolder(parent, SWT.TOP);
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.widthHint = 230;
		gridData.heightHint = 200;
		sourceFolder.setLayoutData(gridData);
		sourceFolder.addSelectionListener(new SourceFolderSelectionListener());
		// Both tables are children of the folder but belong to no tab until updateSourceFolder
		// creates tab items and attaches them with setControl.
		currentSourceData = new TableViewer(sourceFolder, SWT.SINGLE);
		currentSourceData.setContentProvider(new ArrayContentProvider());
		currentSourceData.setLabelProvider(new SourceLabelProvider());
		currentSourceData.addSelectionChangedListener(new SourceDataSelectionChangedListener());
		currentSourceData.addDoubleClickListener(new DataSourceDoubleClickListener());

		projectSourceData = new TableViewer(sourceFolder, SWT.SINGLE);
		projectSourceData.setContentProvider(new ArrayContentProvider());
		projectSourceData.setLabelProvider(new SourceLabelProvider());
		projectSourceData.addSelectionChangedListener(new SourceDataSelectionChangedListener());
		projectSourceData.addDoubleClickListener(new DataSourceDoubleClickListener());
	}
	private void createDescription(Composite parent) {
		description = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		SWTUtil.autoHideVerticalScrollBar(description);
		// A span of two columns puts the description under both the tree and the folder; its
		// height is eight lines of the control's font.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.heightHint = new PixelConverter(description).convertHeightInCharsToPixels(8);
		gd.widthHint = 300;
		
		description.setLayoutData(gd);
	}
	/**
	 * Preselects the tree node whose type attribute matches the group type that DataSourceHelper
	 * resolves for the model's current source attribute; with no match the tree keeps no
	 * selection. Setting the selection fires SourceTypeSelectionChangedListener, which fills the
	 * tables.
	 */
	private void iniControl() {
		TreeItem items[] = sourceType.getTree().getItems();
		String source = eventModel.getDataSourceModel().getAttribute("source");
		String type = DataSourceHelper.getDataSourceGroupType(eventModel.getProject(), source);
		// Only a match of this visit is selected.
		focusObject = null;
		getGroupByType(items, type);
		if (focusObject != null) {
			sourceType.setSelection(new StructuredSelection(focusObject));
		}
	}
	
	/**
	 * Depth-first walk over the tree items. Children are read from the widgets, so the tree must
	 * already be expanded, as setVisible does before calling iniControl. A match stops the scan of
	 * its own level, while the outer levels keep scanning.
	 */
	private void getGroupByType(TreeItem items[], String type) {
		for (TreeItem item : items) {
			IConfigurationElement ie = (IConfigurationElement) item.getData();
			String attri = ie.getAttribute("type");
			if (attri != null && attri.equals(type)) {
				focusObject = ie;
				break;
			} else {
				getGroupByType(item.getItems(), type);
			}
		}
	}
	/**
	 * A selected node with its own wizard hands off to the inherited behaviour, which enters that
	 * node's wizard; otherwise the host wizard's own next page follows this one.
	 */
	public IWizardPage getNextPage() {
		if (getSelectedNode() != null && getSelectedNode().getWizard() != null)
			return super.getNextPage();
		else {
			return getWizard().getNextPage(this);
		}
	}
	/**
	 * Depends only on the error message, not on page completion, so Next stays enabled while a
	 * node with a nested wizard keeps the page incomplete.
	 */
	public boolean canFlipToNextPage() {
		boolean canFlipToNextPage = false;
		if (getErrorMessage() == null)
			canFlipToNextPage = true;
		return canFlipToNextPage;
	}
	/**
	 * Maps the selected tab to its table by the tab's label text; returns null when the label
	 * matches neither constant.
	 */
	protected TableViewer getSelectedTableViewer() {
		TableViewer selectedTableViewer = null;
		TabItem[] selectedItems = sourceFolder.getSelection();
		TabItem selectedItem = selectedItems[0];
		if (selectedItem.getText().equals(CURRENT_FILE)) {
			selectedTableViewer = currentSourceData;
		} else if (selectedItem.getText().equals(PROJECT)) {
			selectedTableViewer = projectSourceData;
		}
		return selectedTableViewer; 
	}
	/**
	 * Three outcomes: no node gives an error and an incomplete page; a node with a wizard clears
	 * the error but leaves the page incomplete, so completion comes from that nested wizard; a
	 * node without a wizard completes the page and stores its source value as the model's source
	 * attribute.
	 */
	protected void validatePage() {
		if (getSelectedNode() != null) {
			setErrorMessage(null);
			if (getSelectedNode().getWizard() != null) {
				setPageComplete(false);	
			} else {
				setPageComplete(true);
				eventModel.getDataSourceModel().setAttribute("source", ((BasicSourceWizardNode)getSelectedNode()).getSourceValue());
			}
		} else {
			setErrorMessage("Please select a valid data source.");
			setPageComplete(false);
		}
	}
	public void setVisible(boolean visible) {
		if (visible) {
			String dataSourceType = eventModel.getDataSourceModel().getLocalName();
			// Rebuilding is keyed on the local name because filterConfigurationElements compares
			// each element's supportedType with it, so a new name can change which elements are
			// listed.
			if (!currentDataSourceType.equals(dataSourceType)) {
				sourceType.setInput(getCategories());
				// Expanding creates the child tree items that getGroupByType walks in iniControl.
				sourceType.expandAll();
				iniControl();
				currentDataSourceType = dataSourceType;
			}
			// Runs on every show, so the error and completion state are recomputed from whatever
			// node is selected now.
			validatePage();
		} else {
			// A hidden page marks itself complete regardless of its selection.
			setPageComplete(true);
		}
		super.setVisible(visible);
	}
	/**
	 * Top-level tree entries: every element named category, filtered and sorted like all the other
	 * lists.
	 */
	private IConfigurationElement[] getCategories() {
		List<IConfigurationElement> temp = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement ce : configurationElements) {
			if (ce.getName().equals("category")) {
				temp.add(ce);
			}
		}
		return filterConfigurationElements(temp);
	}
	/**
	 * Children of a category are the sourceGroup elements whose parent attribute equals the
	 * category's id; a category without an id has none.
	 */
	private IConfigurationElement[] getSourceGroups(IConfigurationElement category) {
		String categoryId = category.getAttribute("id");
		if (categoryId != null) {
			List<IConfigurationElement> temp = new ArrayList<IConfigurationElement>();
			for (IConfigurationElement ce : configurationElements) {
				if (ce.getName().equals("sourceGroup")) {
					String parentId = ce.getAttribute("parent");
					if (parentId != null && parentId.equals(categoryId)) {
						temp.add(ce);
					}
				}
			}
			return filterConfigurationElements(temp);
		} else {
			return new IConfigurationElement[0];
		}
	}
	/**
	 * Creates one wizard node per sourceCreator element of the group by instantiating its
	 * handlerWizard class and binding it to the event model, its configuration element and the
	 * data source model. Nodes are appended to the caller's list in the filtered creator order. A
	 * CoreException skips the rest of this group's creators but keeps the nodes already added.
	 */
	private void getSourceCreatorWizardNodes(List<BasicSourceWizardNode> nodes, IConfigurationElement sourceGroup) {
		IConfigurationElement[] sourceCreators = getSourceCreators(sourceGroup);
		
		try {
			for (IConfigurationElement sourceCreatorElement : sourceCreators) {
				BasicSourceWizardNode node = (BasicSourceWizardNode)
					sourceCreatorElement.createExecutableExtension("handlerWizard");
				Assert.isNotNull(node);
				node.setEventModel(eventModel);
				node.setHandlerConfiguration(sourceCreatorElement);
				node.setElementModel(eventModel.getDataSourceModel());
				nodes.add(node);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each sourceCollector's collectorClass is instantiated, given the model's designer and asked
	 * for its sources; every SourceModel gets a fresh handlerWizard node. For example, a collector
	 * returning three sources adds three nodes that share one configuration element and differ
	 * only in their source model. A CoreException ends the loop, keeping the nodes already added.
	 */
	private void getSourceCollectorWizardNodes(List<BasicSourceWizardNode> nodes, IConfigurationElement sourceGroup) {
		IConfigurationElement[] sourceCollectors = getSourceCollectors(sourceGroup);
		try {
			for (IConfigurationElement ce : sourceCollectors) {
				BasicSourceCollector sourceCollector = 
						(BasicSourceCollector) ce.createExecutableExtension("collectorClass");
				Assert.isNotNull(sourceCollector);
				sourceCollector.setDesigner(eventModel.getDataSourceModel().getDesigner());
				List<SourceModel> sources = sourceCollector.getSources();
				for (SourceModel source : sources) {
					BasicSourceWizardNode node = (BasicSourceWizardNode) 
						ce.createExecutableExtension("handlerWizard");
					Assert.isNotNull(node);
					node.setSourceModel(source);
					node.setEventModel(eventModel);
					node.setHandlerConfiguration(ce);
					node.setElementModel(eventModel.getDataSourceModel());
					nodes.add(node);
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
	private IConfigurationElement[] getSourceCreators(IConfigurationElement sourceGroup) {
		return getConfigurationElements(sourceGroup, "sourceCreator");
	}
	private IConfigurationElement[] getSourceCollectors(IConfigurationElement sourceGroup) {
		return getConfigurationElements(sourceGroup, "sourceCollector");
	}
	/**
	 * Shared lookup for creators and collectors: elements of the given name whose parent attribute
	 * equals the group's id, filtered and sorted; a group without an id yields an empty array.
	 */
	private IConfigurationElement[] getConfigurationElements(IConfigurationElement sourceGroup, String type) {
		String sourceGroupId = sourceGroup.getAttribute("id");
		if (sourceGroupId != null) {
			List<IConfigurationElement> temp = new ArrayList<IConfigurationElement>();
			for (IConfigurationElement ce : configurationElements) {
				if (ce.getName().equals(type)) {
					String parentId = ce.getAttribute("parent");
					if (parentId != null && parentId.equals(sourceGroupId)) {
						temp.add(ce);
					}
				}
			}
			return filterConfigurationElements(temp);
		} else {
			return new IConfigurationElement[0];
		}
	}
	
	
	private IConfigurationElement[] filterConfigurationElements(List<IConfigurationElement> list) {
		return filterConfigurationElements(list.toArray(new IConfigurationElement[list.size()]));
	}
	/**
	 * Keeps an element only when its filter class, if any, accepts the event model's project and
	 * its supportedType, if not blank, equals the data source model's local name; kept elements
	 * come back in comparator order. A CoreException while creating any filter discards the whole
	 * list and returns an empty array.
	 */
	private IConfigurationElement[] filterConfigurationElements(IConfigurationElement[] configurations) {
		try {
			IProject project = eventModel.getProject();
			// The set sorts and also removes duplicates: two elements with the same order and the
			// same label compare as equal, so only the first one added is kept.
			TreeSet<IConfigurationElement> set = new TreeSet<IConfigurationElement>(new Comparator<IConfigurationElement>(){
				public int compare(IConfigurationElement o1, IConfigurationElement o2) {
					String order1 = o1.getAttribute("order");
					String order2 = o2.getAttribute("order");
					String label1 = o1.getAttribute("label");
					String label2 = o2.getAttribute("label");
					
					// A missing order counts as Integer.MAX_VALUE, so unordered elements sort
					// after ordered ones; for example order 5 against none gives 5 minus
					// MAX_VALUE, a negative number, which puts the ordered element first.
					int orderNumber1 = Integer.MAX_VALUE;
					if (order1 != null) orderNumber1 = Integer.parseInt(order1);
					int orderNumber2 = Integer.MAX_VALUE;
					if (order2 != null) orderNumber2 = Integer.parseInt(order2);
					// Ties are broken by label, so two elements with order 1 labelled B and A sort
					// as A then B; if either label is missing, the first argument sorts first.
					if (orderNumber1 == orderNumber2) {
						if (label1 != null && label2 != null )
							return label1.compareTo(label2);
						else 
							return -1;
					}
					return orderNumber1 - orderNumber2;
				}
			});
			for (IConfigurationElement element: configurations) {
				String filter = element.getAttribute("filterClass");
				String supportedType = element.getAttribute("supportedType");
				if (filter == null || filter.trim().length() == 0) {
					if (supportedType != null && supportedType.trim().length() > 0) {
						if (supportedType.equals(eventModel.getDataSourceModel().getLocalName())) {
							set.add(element);
						}
					} else {
						set.add(element);
					}
				} else {
					// The filter class is instantiated each time a list is built, so a filter is
					// asked afresh on every rebuild.
					NxConfigElementFilter elementFilter = (NxConfigElementFilter) element.createExecutableExtension("filterClass");
					if (elementFilter.shouldShow(project)) {
						if (supportedType != null && supportedType.trim().length() > 0) {
							if (supportedType.equals(eventModel.getDataSourceModel().getLocalName())) {
								set.add(element);
							}
						} else {
							set.add(element);
						}
					}
				}
			}
			return set.toArray(new IConfigurationElement[set.size()]);
		} catch (CoreException e) {
			e.printStackTrace();
			return new IConfigurationElement[0];
		}		
	}
	/**
	 * Rebuilds the tabs for a tree selection: every tab item is disposed, which in SWT leaves the
	 * two tables alive as folder children, and then one tab is added per scope token. Tokens are
	 * split on semicolons and trimmed, unknown ones are ignored, and their order gives the tab
	 * order, so project; current puts Project before Current File. A missing scope means both
	 * tabs, with the current file first.
	 */
	protected void updateSourceFolder(IConfigurationElement sourceGroup) {
		TabItem[] tabItems= sourceFolder.getItems();
		for (TabItem item : tabItems) {
			item.dispose();
		}
		String scope = sourceGroup.getAttribute("scope");
		if (scope == null) {
			scope = "current;project";
		} 
		StringTokenizer st = new StringTokenizer(scope.trim(), ";");
		while (st.hasMoreElements()) {
			String s = st.nextToken().trim();
			if (s.equals("current")) {
				TabItem tbtmCurrentFile = new TabItem(sourceFolder, SWT.NONE);
				tbtmCurrentFile.setText(CURRENT_FILE);
				tbtmCurrentFile.setImage(DesignerPluginImages.getImage("com.obnonor.designer.obnonor_xal_file.gif"));
				tbtmCurrentFile.setControl(currentSourceData.getControl());
			} else if (s.equals("project")) {
				TabItem tbtmProject = new TabItem(sourceFolder, SWT.NONE);
				tbtmProject.setText(PROJECT);
				tbtmProject.setImage(DesignerPluginImages.getImage("com.obnonor.designer.eclipse_project_folder.gif"));
				tbtmProject.setControl(projectSourceData.getControl());
			}
		}
		// the folder fits the new tab's table to its page when it is resized
		sourceFolder.setSize(0, 0);
		sourceFolder.getParent().layout(true, true);
	}
	/**
	 * Row selection in either table: the first selected node becomes the page's selected node and
	 * its description is shown; an empty selection returns without revalidating.
	 */
	private class SourceDataSelectionChangedListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			if (selection instanceof StructuredSelection) {
				StructuredSelection st = (StructuredSelection) selection;
				Object obj = st.getFirstElement();
				if (obj == null) {
					return;
				}
				BasicSourceWizardNode node = (BasicSourceWizardNode) obj;
				description.setText(node.getDescription());
				setSelectedNode(node);
			}
			validatePage();
		}
	}
	
	/**
	 * Double-click acts as Next when there is no error; the wizard container must be an
	 * ObnonorDataWizardDialog for the cast to hold.
	 */
	private class DataSourceDoubleClickListener implements IDoubleClickListener {
		public void doubleClick(DoubleClickEvent event) {
			if (canFlipToNextPage()) {
				ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog) getWizard().getContainer();
				dialog.gotoNextPage();		
			}
		}
	}

	private class SourceFolderSelectionListener implements SelectionListener {
		public void widgetDefaultSelected(SelectionEvent arg0) {}
		public void widgetSelected(SelectionEvent arg0) {
			TableViewer tv = getSelectedTableViewer();
			// Switching to a tab that has rows selects its selected or else first row, which fires
			// the selection listener and then validates (GTK also reports the tabs rebuilt for a new
			// group here, after the matching row was selected). An empty tab clears the node, so the
			// page shows the error.
			if (tv != null && tv.getTable().getItemCount() > 0) {
				Object row = tv.getStructuredSelection().getFirstElement();
				tv.setSelection(new StructuredSelection(row != null ? row : tv.getTable().getItem(0).getData()));
			} else {
				setSelectedNode(null);
				validatePage();
			}
		}
	}
	
	private class SourceLabelProvider extends LabelProvider {
		public String getText(Object element) {
			return ((BasicSourceWizardNode)element).getText();
		}
		
		public Image getImage(Object element) {
			BasicSourceWizardNode node = (BasicSourceWizardNode) element;
			Image image = node.getImage();
			// Creator nodes get an overlay marker, made once by the shared resource manager.
			if (image != null && node.isSourceCreator()) {
				DecorationOverlayIcon ficon = null;
				ficon = new DecorationOverlayIcon(image, DesignerPluginImages.DESC_CREATE_NEW_OBJECT, IDecoration.TOP_RIGHT);
				image = JFaceResources.getResources().createImage(ficon);	
			}
			return image;
		}
	}
	/**
	 * Two-level tree with categories from the input array as roots and their source groups as
	 * leaves. getChildren returns null for anything other than a category, but hasChildren reports
	 * false for those, so the viewer does not ask for their children.
	 */
	private class SourceTypeContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			IConfigurationElement element = (IConfigurationElement) parentElement;
			String name = element.getName();
			Object[] objs = null;
			if (name != null && name.equals("category")){
				objs = getSourceGroups(element);
			}
			return objs;
		}
		public Object getParent(Object element) {
			return null;
		}
		public boolean hasChildren(Object element) {
			IConfigurationElement configElement = (IConfigurationElement) element;
			return configElement.getName().equals("category");
		}
		public Object[] getElements(Object inputElement) {
			// The input must be the array built by getCategories.
			return (IConfigurationElement[]) inputElement;
		}
		public void dispose() {}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}	
	}
	/**
	 * Falls back to the default LabelProvider image and text when an element has no image or no
	 * label attribute.
	 */
	private class SourceTypeLabelProvider extends LabelProvider {
		@Override
		public Image getImage(Object element) {
			Image image = EventHelper.getImage((IConfigurationElement)element);
			return image == null ? super.getImage(element) : image;
		}
		
		@Override
		public String getText(Object element) {
			String label = ((IConfigurationElement) element).getAttribute("label");
			return label == null ? super.getText(element) : label;
		}
	}
	private class SourceTypeSelectionChangedListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();
			if (selection instanceof StructuredSelection) {
				StructuredSelection structuredSelection = (StructuredSelection)selection;
				
				Object obj = structuredSelection.getFirstElement();
				if (obj == null)
					return;
				IConfigurationElement sourceGroup = (IConfigurationElement) obj;
				// Both tables are emptied first, so choosing a category leaves them with empty
				// array input.
				currentSourceData.setInput(new Object[0]);
				projectSourceData.setInput(new Object[0]);
				
				if (sourceGroup.getName().equals("sourceGroup")) {
					List<BasicSourceWizardNode> sources = new ArrayList<BasicSourceWizardNode>();
					// Creators are added before collectors, so they come first in each table once
					// the list is split by scope.
					getSourceCreatorWizardNodes(sources, sourceGroup);
					getSourceCollectorWizardNodes(sources, sourceGroup);
					currentSourceData.setInput(getCurrentSources(sources));
					projectSourceData.setInput(getProjectSources(sources));
				}
				updateSourceFolder(sourceGroup);
				// Update the description.
				String desc = sourceGroup.getAttribute("description");
				if (desc == null || desc.trim().length() == 0) {
					desc = EventMessages.No_description;
				}
				description.setText(desc);
				// Read after the tabs were rebuilt, so this is the table of whichever tab the
				// folder selects now.
				TableViewer tableViewer = getSelectedTableViewer();
				// Only a source group gives List input; a category's array input falls to the else
				// branch and clears the node.
				if (tableViewer != null && tableViewer.getInput() instanceof List) {
					List inputs = (List)tableViewer.getInput();
					if (inputs.size() > 0) {
						// The default row is the first one; a row whose text equals the model's
						// current source attribute replaces it, so rows A, B, C with source B
						// select B, and source X selects A.
						BasicSourceWizardNode source = (BasicSourceWizardNode)inputs.get(0);
						ElementModel dataSourceElementModel = eventModel.getDataSourceModel();
						if (dataSourceElementModel != null) {
							String attribute = dataSourceElementModel.getAttribute("source");//$NON-NLS-1$
							if (attribute != null && attribute.length() > 0) {
								for (Iterator iter = inputs.iterator(); iter.hasNext();) {
									BasicSourceWizardNode node = (BasicSourceWizardNode)iter.next();
									if (node.getText().equals(attribute)) {
										source = node;
										break;
									}						
								}
							}		
						}
						// Setting the selection fires SourceDataSelectionChangedListener, which
						// makes this row the selected node before validatePage below.
						tableViewer.setSelection(new StructuredSelection(source));
					} else {
						setSelectedNode(null);	
					}
				} else {
					setSelectedNode(null);
				}
				validatePage();
			}
		}
		
		/**
		 * Splits by exact scope text; a node whose scope is neither project nor current appears in
		 * neither table.
		 */
		private List<BasicSourceWizardNode> getProjectSources(List<BasicSourceWizardNode> sources) {
			List<BasicSourceWizardNode> projectSources = new ArrayList<BasicSourceWizardNode>();
			for (BasicSourceWizardNode node : sources) {
				if (node.getSourceScope().equals("project")) {
					projectSources.add(node);
				}
			}
			return projectSources;
		}
		private List<BasicSourceWizardNode> getCurrentSources(List<BasicSourceWizardNode> sources) {
			List<BasicSourceWizardNode> currentSources = new ArrayList<BasicSourceWizardNode>();
			for (BasicSourceWizardNode node : sources) {
				if (node.getSourceScope().equals("current")) {
					currentSources.add(node);
				}
			}
			return currentSources;
		}
	}
}
