/*
 * Builds the wizard page where the user picks a data source for a service request. The tree has
 * one root, whose first child is an entry for adding a new data source, followed by the existing
 * data sources found through the designer's handler extensions. Picking the add entry makes a
 * nested wizard node the page's selected node, so the next page comes from that wizard. Picking an
 * existing source leaves no selected node and lets the wizard finish or move on. Every selection
 * writes the node's id into the request model's target and shows that node's type's schema
 * description below the tree.
 */
package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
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
import com.obnonor.visualeditor.ui.Designer;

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
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class SelectDataSourceWizardPage extends WizardSelectionPage {
    public static final String PAGE_NAME = "SelectDataSourceWizardPage";
    /**
     * Display text of the add entry; the selection listener recognises that entry by comparing
     * node text with this value, not by object identity.
     */
    private static final String NEW_DATA_SOURCE = "Add new data source...";
    /**
     * Display text of the root; validatePage matches it to reject the root as a choice.
     */
    private static final String DATA_SOURCES = "Data Sources";
    private TreeViewer dataSourceTreeViewer;
    private SchemaParser schemaParser;
    private Browser descriptionBrowser;
    private ServiceRequestModel requestModel;
    private Designer designer;
    /**
     * Set only by validatePage: true when an existing data source is selected, false for the root
     * or the add entry; read through isCanFinish.
     */
    private boolean canFinish = false;
    /**
     * Made once in the constructor and handed to setSelectedNode each time the add entry is
     * picked.
     */
    private IWizardNode createDataSourceWizardNode;
    /**
     * Overlay image created in getDataSourceInput; the page owns it and releases it in dispose.
     */
    private Image createImage;
    /**
     * The add entry, kept so createControl can select it once the tree is filled; null until
     * getDataSourceInput runs.
     */
    private DataSourceNode newDataSourceNode;

    public SelectDataSourceWizardPage(Designer designer, ServiceRequestModel requestModel) {
        super(PAGE_NAME);
        this.setTitle("Select data source");
        this.setDescription("Select an existing data or create a new data source.");
        this.designer = designer;
        this.requestModel = requestModel;
        this.createDataSourceWizardNode = new DataSourceWizardNode(requestModel);

        IProject project = designer.getProject();
        // Any project whose UI syntax is not NXML reads descriptions from the openxal data schema;
        // NXML projects use the obnonor data schema.
        if(ObnonorProjectSettings.getProjectUiSyntaxType(project)!= UISyntaxType.NXML) {
            this.schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://openxal.org/core/data");
        } else {
            this.schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser("http://obnonor.com/data");
        }
    }
    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());
        panel.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label titleLabel = new Label(panel, SWT.LEFT);
        titleLabel.setText("Select Data Source");
        titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        SWTUtil.setBold(titleLabel);

        dataSourceTreeViewer = new TreeViewer(panel, SWT.BORDER|SWT.SINGLE);
        dataSourceTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
        dataSourceTreeViewer.setContentProvider(new DataSourceTreeContentProvider());
        dataSourceTreeViewer.setLabelProvider(new DataSourceTreeLabelProvider());
        // Double-click moves ahead only when canFlipToNextPage allows it; the cast assumes the
        // wizard runs inside an ObnonorDataWizardDialog.
        dataSourceTreeViewer.addDoubleClickListener(new IDoubleClickListener() {
          public void doubleClick(DoubleClickEvent event) {
            if(canFlipToNextPage()) {
                ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog)getWizard().getContainer();
                dialog.gotoNextPage();
            }
          }
        });

        // Every selection, including the initial one made at the end of createControl, passes
        // through here. The add entry installs the nested wizard node and any other node clears
        // it. The description and page state are refreshed afterwards, so validatePage sees the
        // new selected node.
        dataSourceTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                StructuredSelection selection = (StructuredSelection)event.getSelection();
                Object firstElement = selection.getFirstElement();
                if(firstElement!=null && firstElement instanceof DataSourceNode) {
                    DataSourceNode node = (DataSourceNode)firstElement;
                    if(node.getText().equals(SelectDataSourceWizardPage.NEW_DATA_SOURCE)) {
                        setSelectedNode(createDataSourceWizardNode);
                    } else {
                        setSelectedNode(null);
                    }
                    updateDescription();
                    validatePage();
                }
            }
        });

        Label descriptionLabel = new Label(panel, SWT.LEFT|SWT.WRAP);
        descriptionLabel.setText("Description");
        SWTUtil.setBold(descriptionLabel);

        Composite descriptionPanel = new Composite(panel, SWT.BORDER);
        GridLayout descLayout = new GridLayout(1, false);
        descLayout.marginWidth = 0;
        descLayout.marginHeight = 0;
        descriptionPanel.setLayout(descLayout);
        descriptionPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        descriptionBrowser = new Browser(descriptionPanel, SWT.NONE);
        GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // The small height hint keeps the browser's preferred height low, while the FILL and grab
        // settings still let it grow with the dialog.
        browserData.heightHint = 50;

        descriptionBrowser.setLayoutData(browserData);
        descriptionBrowser.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
        // Placeholder text until a selection triggers updateDescription.
        descriptionBrowser.setText(DescriptionFormatter.getInstance().format("No description."));

        DataSourceNode root = getDataSourceInput();
        // The input is a one-element array because the content provider's getElements casts the
        // input straight to DataSourceNode[].
        this.dataSourceTreeViewer.setInput(new DataSourceNode[]{root});
        this.dataSourceTreeViewer.expandAll();

        setControl(panel);

        // This selection comes after setControl and fires the selection listener, so the page
        // opens with the nested wizard node set and validated. It must follow getDataSourceInput,
        // which assigns newDataSourceNode.
        this.dataSourceTreeViewer.setSelection(new StructuredSelection(newDataSourceNode));
    }

    /**
     * Derives page state from the selected tree node and the selected wizard node. With the root
     * selected there is no wizard node and the text is DATA_SOURCES, so an error shows and the
     * page is incomplete. An existing source gives canFinish true and a complete page. The add
     * entry has a wizard node, so the page stays incomplete without an error, and moving on goes
     * through getNextPage.
     */
    private void validatePage() {
        DataSourceNode node = (DataSourceNode)((IStructuredSelection)dataSourceTreeViewer.getSelection()).getFirstElement();
        // The target is written before any check, even for the root or the add entry, whose id is
        // null.
        this.requestModel.setTarget("dataSource"+designer.getTagDelimiter()+node.getId());
        
        // Special case to handle the new data source selection.
        if(getSelectedNode()==null) {
            if(node.getText().equals(DATA_SOURCES)) {
                this.canFinish = false;
                this.setErrorMessage("Please select a valid data source.");
                this.setPageComplete(false);
            } else {
                this.canFinish = true;
                this.setErrorMessage(null);
                this.setPageComplete(true);
            }
        } else {
            this.canFinish = false;
            this.setErrorMessage(null);
            this.setPageComplete(false);
        }        
    }

    /**
     * Flipping is allowed exactly when getNextPage resolves a page, so a null from either branch
     * there disables both Next and the double-click shortcut.
     */
    @Override
    public boolean canFlipToNextPage() {
        if(getNextPage()!=null) {
            return true;
        }
        return false;
    }

    @Override
    public IWizardPage getNextPage() {
        // A blank error message counts as no error. With the root selected there is no wizard node
        // but an error exists, so the else branch runs, the superclass finds no wizard node,
        // returns null and Next stays disabled. With the add entry, the superclass returns the
        // starting page of the wizard that the node supplies.
        if(getSelectedNode()==null && (this.getErrorMessage()==null || this.getErrorMessage().trim().length()==0)) {
            //if we don't have a wizard node it means this is not the "create new data source".
            return this.getWizard().getNextPage(this);
        } else {
            // otherwise hand over to the selected wizard node, if any.
            return super.getNextPage();
        }
    }

    /**
     * When hidden, the page is marked complete, which undoes the incomplete state validatePage
     * sets for the root or the add entry. When shown again, validatePage restores the real state.
     */
    @Override
    public void setVisible(boolean visible) {
        if(visible) {
            // re-validate whenever the page is shown.
            this.validatePage();
        } else {
            setPageComplete(true);
        }

        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Only the overlay image is disposed here; node images taken from the workbench shared
        // images or from EventHelper are not released by this page.
        if(createImage != null) {
            createImage.dispose();
        }
        super.dispose();
    }

    /**
     * Looks up the schema description by the node's type. The add entry uses dataSource, collected
     * sources use the type derived from their collector label, and the root has no type.
     */
    private void updateDescription() {
        DataSourceNode node = (DataSourceNode)((IStructuredSelection)this.dataSourceTreeViewer.getSelection()).getFirstElement();
        if(node==null) {
            return;
        }
        String desc = schemaParser.getXsdDescription(node.getType());
        desc = DescriptionFormatter.getInstance().format(desc);
        descriptionBrowser.setText(desc);
    }
    
    /**
     * Builds the tree model: the root, then the add entry, then the data sources of the first
     * handlerGroup of type data declared for the eventWizardSelectHandlers extension point. With
     * no such group only the add entry is listed. The add entry's image is the group's icon with
     * the create-new decoration at its top-right corner, created last and kept in createImage.
     */
    private DataSourceNode getDataSourceInput() {
        DataSourceNode root = new DataSourceNode();
        root.setText(DATA_SOURCES);
        root.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));

        newDataSourceNode = new DataSourceNode();
        newDataSourceNode.setText(NEW_DATA_SOURCE);
        newDataSourceNode.setType("dataSource");        
        root.addChild(newDataSourceNode);

        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configs = registry.getConfigurationElementsFor("com.obnonor.designer.eventWizardSelectHandlers");
        IConfigurationElement targetType = null;

        for(IConfigurationElement config: configs) {
            String type = config.getAttribute("type");
            // The first matching group wins; later groups of type data are ignored.
            if("data".equals(type) && config.getName().equals("handlerGroup")) {
                targetType = config;
                break;
            }
        }

        if(targetType!=null) {
            List<DataSourceNode> children = collectDataSource(targetType, configs);
            for(DataSourceNode child: children) {
                root.addChild(child);
            }
        }

        createImage = new DecorationOverlayIcon(EventHelper.getImage(targetType), DesignerPluginImages.DESC_CREATE_NEW_OBJECT, IDecoration.TOP_RIGHT).createImage();
        newDataSourceNode.setImage(createImage);
        return root;
    }

    /**
     * Gathers existing data sources from each handlerCollector declared under the given group with
     * type dataSource. Each collector is first gated by its filterClass for the current project,
     * then given an EventModel over the designer's root element so that it can report handlers. A
     * CoreException while creating either class drops only that collector; the others still
     * contribute.
     */
    private List<DataSourceNode> collectDataSource(IConfigurationElement targetType, IConfigurationElement[] configs) {
        requestModel.getTarget();
        List<DataSourceNode> nodes = new ArrayList<DataSourceNode>();
        String targetId = targetType.getAttribute("id");
        for(IConfigurationElement config: configs) {
            String parent = config.getAttribute("parent");
            if(config.getName().equals("handlerCollector") && targetId.equals(parent) && config.getAttribute("type").equals("dataSource")) {
                try {
                    NxConfigElementFilter filter = (NxConfigElementFilter)config.createExecutableExtension("filterClass");
                    if(filter.shouldShow(this.designer.getProject())) {
                        BasicHandlerCollector collector = (BasicHandlerCollector)config.createExecutableExtension("collectorClass");
                        collector.setEventModel(new EventModel(designer.getRootElement()));
                        List<HandlerModel> dataSources = collector.getHandlers();
                        for(HandlerModel model: dataSources) {
                            if(model.getScope().equals("project")) {
                               continue;
                            }
                            DataSourceNode dataSource = new DataSourceNode();
                            String id = model.getElement().getAttribute("id");
                            // Blank or missing ids are shown as id not assigned, so an element
                            // with an empty id is labelled id not assigned - followed by the
                            // collector text.
                            if(id==null||id.trim().length()==0) {
                                id = "id not assigned";
                            }
                            dataSource.setId(id);
                            // Text and type both come from the collector's label attribute, so all
                            // sources from one collector share them and differ only by id; the
                            // type is the key updateDescription uses in the schema.
                            String name = config.getAttribute("label");
                            dataSource.setText(StringUtil.spaceWordsByUpperCase(name));
                            dataSource.setType(StringUtil.lowercaseFirstChar(name));
                            dataSource.setImage(EventHelper.getImage(config));
                            dataSource.setDataSource(model.getElement());
                            nodes.add(dataSource);
                        }
                    }
                }catch (CoreException e) {
                    e.printStackTrace();
                }
            }                
        }
        return nodes;        
    }

    /**
     * True only when the last validation saw an existing data source selected.
     */
    public boolean isCanFinish() {
        return canFinish;
    }

    private class DataSourceTreeContentProvider implements ITreeContentProvider {
        public Object[] getChildren(Object element) {
            DataSourceNode node = (DataSourceNode)element;
            return node.getChildren().toArray(new DataSourceNode[node.getChildren().size()]);
        }

        public Object getParent(Object element) {
            return null;
        }

        public boolean hasChildren(Object element) {
            if(((DataSourceNode)element).getChildren().size()>0) {
                return true;
            }
            return false;
        }

        /**
         * The input must be the DataSourceNode[] set in createControl, or this cast fails.
         */
        public Object[] getElements(Object inputElement) {
            return (DataSourceNode[])inputElement;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    private class DataSourceTreeLabelProvider extends LabelProvider {
        @Override
        public Image getImage(Object element) {
            return ((DataSourceNode)element).getImage();
        }

        /**
         * A node with an id is shown as id - text, e.g. id ds1 and text Data Source give ds1 -
         * Data Source. The root and the add entry have no id, so only their text shows.
         */
        @Override
        public String getText(Object element) {
            String value = ((DataSourceNode)element).getText();
            String id = ((DataSourceNode)element).getId();
            if(id==null || id.trim().length()==0) {
                return value;
            }else {
                return id+" - "+value;
            }
        }
    }

    /**
     * Tree node for the root, the add entry and each existing source. The id is null for the first
     * two, and validatePage writes it into the target either way.
     */
    private class DataSourceNode {
        private String text;
        private Image image;
        private String id;
        private String type;
        private ElementModel dataSource;

        private ArrayList<DataSourceNode> children = new ArrayList<DataSourceNode>();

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

        public void setText(String newText) {
            text = newText;
        }

        public void setType(String type) {
            this.type = type;
        }
        
        public String getType() {
            return this.type;
        }
        public void addChild(DataSourceNode child) {
            children.add(child);
        }

        public ArrayList<DataSourceNode> getChildren() {
            return children;
        }

        public ElementModel getDataSource() {
            return dataSource;
        }

        public void setDataSource(ElementModel dataSource) {
            this.dataSource = dataSource;
        }
    }

}
