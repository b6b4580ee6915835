/*
 * Wizard page where the user picks the kind of data source (an XML document source or an object
 * source) from a tree, names it with an id, and on finish inserts the resulting element under the
 * designer's root element. The constructor chooses a schema parser from the project's UI syntax
 * and seeds the event model with a document data source. createControl builds the tree, id field
 * and description browser, then iniControl fills the tree, preselects a type and fills in a
 * default id. Tree selection swaps the event model's data source for a cached per-type element, id
 * edits write into that element, and both revalidate the page; performFinish expects a selected
 * type.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.data.DataPluginImages;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.decorators.DescriptionFormatter;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataSourceTypeSelectionWizardPage extends WizardPage {

    private static final String PAGE_NAME = "CreateDataSourceSelectionTypeWizardPage";

    /**
     * Besides labelling the root folder node, this text is how validatePage tells the root apart
     * from a real type.
     */
    private static final String DATASOURCE = "Data Sources";

    private EventModel eventModel;

    private ElementModel elementModel;

    private TreeViewer dataSourceType;

    private Text id;

    private Document designerDocument;

    private SchemaParser schemaParser;

    private Browser descriptionBrowser;

    /**
     * Created lazily and keyed by type string, so each type owns one element; switching types back
     * and forth reuses the same element and keeps its attributes.
     */
    private Map<String, ElementModel> dataSources;

    public DataSourceTypeSelectionWizardPage(EventModel eventModel) {
        super(PAGE_NAME);

        setTitle("Data Source Selection");
        setDescription("Select the type of Data Source to create.");

        this.eventModel = eventModel;
        this.elementModel = eventModel.getElementModel();
        // elementModel must be assigned first, since getCreatedDataSource reads it. Seeding a
        // document data source here means the event model already holds a model before any control
        // exists to change it.
        this.eventModel.setDataSourceModel(getCreatedDataSource("documentDataSource"));
        this.designerDocument = elementModel.getDesigner().getFileDocument();

        IProject project = elementModel.getDesigner().getProject();
        // Projects that do not use the NXML syntax read type descriptions from the openxal data
        // schema. NXML projects use the obnonor data schema.
        if (ObnonorProjectSettings.getProjectUiSyntaxType(project) != UISyntaxType.NXML) {
            schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser(
                    "http://openxal.org/core/data");
        } else {
            schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser(
                    "http://obnonor.com/data");
        }
    }

    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));
        container.setLayoutData(new GridData(GridData.FILL_BOTH));

        // Order matters: iniControl's programmatic selection notifies the selection listener,
        // which reads the id field and updates the description browser, so both must be built
        // before it runs.
        createDataSourceType(container);

        // This id is required..
        createIDControl(container);

        createDescription(container);

        iniControl();

        setControl(container);
    }

    // Returns the cached data source model for the given type, creating it on first use.
    private ElementModel getCreatedDataSource(String type) {
        ElementModel dataSourceModel = null;
        // A null or empty type, such as the root folder node's, falls back to the document data
        // source model.
        if (type != null && type.length() > 0) {

            if (dataSources == null) {
                dataSources = new HashMap<String, ElementModel>();
            }
            dataSourceModel = dataSources.get(type);

            if (dataSourceModel == null) {
                String name = type;
                String uri = DataUtil.getDataNamespace(elementModel);
                String prefix = "data";

                Designer designer = elementModel.getDesigner();
                Element fileElement = null;
                // With the prefix fixed to "data", the branch depends only on uri: non-empty gives
                // a "data:"-prefixed namespaced element, an empty string an unprefixed namespaced
                // call, and null a plain createElement.
                if (uri != null && uri.length() != 0 && prefix != null && prefix.length() != 0) {
                    fileElement = designer.getFileDocument().createElementNS(uri, name);
                    fileElement.setPrefix(prefix);
                } else if (uri != null) {
                    fileElement = designer.getFileDocument().createElementNS(uri, name);
                } else {
                    fileElement = designer.getFileDocument().createElement(name);
                }

                // The element is only created by the file document here, not attached;
                // performFinish inserts it under the root.
                dataSourceModel = new ElementModel(fileElement, designer.getRootElement(), designer);

                // Only the type already recorded on the event model gets its existing source file
                // copied in, so editing an existing source keeps its file while a newly chosen
                // type starts without one.
                if (type.equals(eventModel.getDataSourceType())) {
                    dataSourceModel.setAttribute("source", eventModel.getDataSourceFile());
                }

                dataSources.put(type, dataSourceModel);
            }
        } else {
            dataSourceModel = getCreatedDataSource("documentDataSource");
        }

        return dataSourceModel;
    }

    private void createIDControl(Composite container) {
        Label id_label = new Label(container, SWT.LEFT);
        id_label.setText("Data Source Id");
        SWTUtil.setBold(id_label);
        id_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        id = new Text(container, SWT.BORDER);
        GridData id_controlData = new GridData(GridData.FILL_HORIZONTAL);
        id_controlData.horizontalSpan = 2;
        id.setLayoutData(id_controlData);
        id.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Writes the trimmed id into whichever per-type model is current, so typing after
                // a type change updates that type's element only.
                eventModel.getDataSourceModel().setAttribute("id", id.getText().trim());
                validatePage();
            }
        });
    }

    private void createDataSourceType(Composite container) {
        Label label = new Label(container, SWT.LEFT);
        label.setText("Select type of source data");
        SWTUtil.setBold(label);
        label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        dataSourceType = new TreeViewer(container, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        dataSourceType.setContentProvider(new ITreeContentProvider() {
            public Object[] getChildren(Object parentElement) {
                DataSourceTypeNode parentField = (DataSourceTypeNode) parentElement;
                return parentField.getChildren().toArray();
            }

            public Object getParent(Object element) {
                return null;
            }

            public boolean hasChildren(Object element) {
                DataSourceTypeNode parentField = (DataSourceTypeNode) element;
                return parentField.getChildren().size() > 0;
            }

            public Object[] getElements(Object inputElement) {
                // The input is the one-element root array set in iniControl.
                return (DataSourceTypeNode[]) inputElement;
            }

            public void dispose() {
            }

            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }
        });
        dataSourceType.setLabelProvider(new LabelProvider() {
            public String getText(Object element) {
                return ((DataSourceTypeNode) element).getText();
            }

            @Override
            public Image getImage(Object element) {
                return ((DataSourceTypeNode) element).getImage();
            }

        });
        dataSourceType.addDoubleClickListener(new IDoubleClickListener() {

            public void doubleClick(DoubleClickEvent event) {
                // canFlipToNextPage follows page completeness, so a double-click advances only
                // after validatePage has accepted both the id and the selected type.
                if (canFlipToNextPage()) {
                    getWizard().getContainer().showPage(getNextPage());
                }
            }
        });
        GridData dataSourceTypeData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        dataSourceType.getTree().setLayoutData(dataSourceTypeData);

        dataSourceType.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // Picking the root folder yields a null type, which gives back the document model;
                // validatePage then rejects that selection by its label.
                DataSourceTypeNode node = (DataSourceTypeNode) ((StructuredSelection) event.getSelection())
                        .getFirstElement();
                eventModel.setDataSourceModel(getCreatedDataSource(node.getType()));
                // Each type has its own element, so the id typed so far must be copied onto the
                // newly selected one.
                eventModel.getDataSourceModel().setAttribute("id", id.getText().trim());
                updateDescription();
                validatePage();
            }
        });
    }

    private void createDescription(Composite container) {
        Label label = new Label(container, SWT.WRAP);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        label.setText("Description");
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        label.setLayoutData(gridData);

        Composite composite = new Composite(container, SWT.BORDER);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        composite.setLayout(gridLayout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        descriptionBrowser = new Browser(composite, SWT.NONE);
        GridData descriptionControlData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        // Size hints keep the browser from starting at zero or at its own preferred size.
        descriptionControlData.heightHint = 50;
        descriptionControlData.widthHint = 450;
        descriptionBrowser.setLayoutData(descriptionControlData);
        descriptionBrowser.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
    }

    private void iniControl() {

        // The root node has no type; its children are the two selectable data source kinds.
        DataSourceTypeNode node = new DataSourceTypeNode();
        node.setType(null);
        node.setText(DATASOURCE);
        node.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));

        DataSourceTypeNode documentDataSource = new DataSourceTypeNode();
        documentDataSource.setText("Document Data Source (XML)");
        documentDataSource.setType("documentDataSource");
        documentDataSource.setImage(DataPluginImages.get("com.obnonor.data.data_source.gif"));
        node.addChild(documentDataSource);

        DataSourceTypeNode objectDataSource = new DataSourceTypeNode();
        objectDataSource.setText("Object Data Source (Java or JavaScript object)");
        objectDataSource.setType("objectDataSource");
        objectDataSource.setImage(DataPluginImages.get("com.obnonor.data.data_source.gif"));
        node.addChild(objectDataSource);

        dataSourceType.setInput(new DataSourceTypeNode[] { node });
        dataSourceType.expandAll();

        // This local shadows the tree field, so the tree is reached through this below. Any value
        // but "objectDataSource", including null, preselects the document type.
        String dataSourceType = eventModel.getDataSourceType();
        if (dataSourceType != null && dataSourceType.equals("objectDataSource")) {
            this.dataSourceType.setSelection(new StructuredSelection(objectDataSource));
        } else {
            this.dataSourceType.setSelection(new StructuredSelection(documentDataSource));
        }

        // Runs after the selection so the modify listener triggered by setText writes the default
        // id into the selected model and validates the page.
        setDefaultId();
    }

    protected void setDefaultId() {
        // Find the next free default id: "ds", then "ds1", "ds2", ...
        String defaultId = "ds";
        String toEvaluate = defaultId;
        // Tries "ds", then "ds1", "ds2" and so on; for example, if "ds" and "ds1" already exist in
        // the document, the loop stops at "ds2".
        for (int i = 1; NodeUtil.getElementById(designerDocument, toEvaluate) != null; i++) {
            toEvaluate = defaultId + i;
        }
        id.setText(toEvaluate);
    }

    public ElementModel getCreatedDataSource() {
        return eventModel.getDataSourceModel();
    }

    public void performFinish() {

        // Reads the first selected tree item; a complete page guarantees one exists and that it is
        // not the root folder.
        String dataSourcetype = ((DataSourceTypeNode) this.dataSourceType.getTree().getSelection()[0].getData())
                .getType();
        // The insert position is derived from the data source type and the root's current file
        // element children.
        int position = DataComponentInjector.getInsertIndex(dataSourcetype, elementModel.getDesigner().getRootElement()
                .getFileElement());

        ElementModel rootModel = elementModel.getDesigner().getRootElement();

        rootModel.insertChildAt(eventModel.getDataSourceModel(), position, true);

        // Listeners are told about the new child, and the editor then recomputes its dirty state.
        elementModel.getDesigner().fireElementAdded(eventModel.getDataSourceModel(),
                elementModel.getDesigner().getRootElement());
        DesignerIDEHelper.getEditorForDesigner(elementModel.getDesigner()).updateIsDirty();
    }

    /**
     * Checks run in a fixed order (empty id, type selection, id string validity, id uniqueness in
     * the document) and the first failure sets its message, marks the page incomplete and returns.
     * For example, an id of only spaces reports the empty-id message even when no type is
     * selected.
     */
    public void validatePage() {

        String idValue = id.getText();
        if (idValue == null || idValue.trim().length() == 0) {
            setErrorMessage("Please file a valid ID.");
            setPageComplete(false);
            return;
        } else if (this.dataSourceType.getTree().getSelectionCount() <= 0
                || this.dataSourceType.getTree().getSelection()[0].getText().equals(DATASOURCE)) {
            setErrorMessage("Please select a type of data source .");
            setPageComplete(false);
            return;
        }

        // The untrimmed text is checked here, while the listener stores the trimmed value in the
        // model.
        if (IDGenerator.isValidStringValue(idValue) == false) {
            setErrorMessage("ID '" + id.getText() + "' is not a valid string, contains invalid white space.");
            setPageComplete(false);
            return;
        } else if (IDGenerator.isValidID(idValue, designerDocument) == false) {
            setErrorMessage("ID '" + idValue + "' is already defined, please specify different ID.");
            setPageComplete(false);
            return;
        }

        // Clearing the message and completing the page only happens when every check above has
        // passed.
        setErrorMessage(null);
        setPageComplete(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // Revalidating each time the page is shown refreshes the error message and completion
        // state after the user moves back to this page.
        if (visible) {
            validatePage();
        }
        super.setVisible(visible);
    }

    /**
     * Tree node pairing a label and icon with the type string used as the element name; only the
     * root node has children.
     */
    private class DataSourceTypeNode {
        private String text;

        private String type;

        private Image image;

        private List<DataSourceTypeNode> children = new ArrayList<DataSourceTypeNode>();

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public List<DataSourceTypeNode> getChildren() {
            return children;
        }

        public void setChildren(List<DataSourceTypeNode> children) {
            this.children = children;
        }

        public void addChild(DataSourceTypeNode child) {
            this.children.add(child);
        }

        public void removeChild(DataSourceTypeNode child) {
            this.children.remove(child);
        }

        public Image getImage() {
            return image;
        }

        public void setImage(Image image) {
            this.image = image;
        }
    }

    private void updateDescription() {
        // Uses the viewer's current selection rather than an event, and does nothing when the
        // selection is empty.
        Object selection = ((IStructuredSelection) this.dataSourceType.getSelection()).getFirstElement();
        if (selection == null) {
            return;
        }
        String type = ((DataSourceTypeNode) selection).getType();
        // The type string is the element name looked up in the schema chosen by the constructor;
        // the formatter turns that description into the text shown in the browser.
        String description = schemaParser.getXsdDescription(type);
        String text = DescriptionFormatter.getInstance().format(description);
        this.descriptionBrowser.setText(text);
    }
}
