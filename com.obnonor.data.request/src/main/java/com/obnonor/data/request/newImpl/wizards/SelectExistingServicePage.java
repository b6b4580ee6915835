/*
 * Shows a wizard page that lists the service elements already present in a workspace XML file: one
 * entry for each element whose tag is among the given names, below an entry for adding a new
 * service. Each selection records the node's id as the request model's existing service id and
 * revalidates the page. getNextPage branches on the selection: the add entry continues to the
 * wizard's following page, while an existing service jumps to the page named Attribute.
 */
package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;

import java.util.ArrayList;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectExistingServicePage extends WizardPage {
    public static final String PAGE_NAME = "SelectExistingServicePage";
    /**
     * Type of the add entry; getNextPage compares the selected node's type with it to choose the
     * branch.
     */
    private static final String CREATE_TYPE = "New Service";
    private ServiceRequestModel requestModel;
    private String[] tagNames;
    /**
     * Last non-null tree selection; set by the listener and read by validatePage and getNextPage.
     */
    private ServiceNode currentSelection;
    /**
     * Workspace file that collectExistingServices parses for service elements.
     */
    private IFile content;

    private TreeViewer services;
    private ServiceNode createNode;
    public SelectExistingServicePage(IFile content, String[] tagNames, ServiceRequestModel requestModel) {
        super(PAGE_NAME);
        this.setTitle("Select Service Request");
        this.setDescription("Select an existing service or create new one.");
        this.requestModel = requestModel;
        this.tagNames = tagNames;
        this.content = content;
    }

    public void createControl(Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setLayout(new GridLayout());

        Label targetLabel = new Label(panel, SWT.LEFT);
        targetLabel.setText("Select Service");
        SWTUtil.setBold(targetLabel);

        services = new TreeViewer(panel, SWT.BORDER|SWT.V_SCROLL|SWT.H_SCROLL|SWT.SINGLE);

        GridData treeData = new GridData(GridData.FILL_BOTH);
        services.getTree().setLayoutData(treeData);
        services.setContentProvider(new ServiceContentProvider());
        services.setLabelProvider(new ServiceLabelProvider());
        services.addSelectionChangedListener(new ServiceSelectionChangedListener());
        services.addDoubleClickListener(new IDoubleClickListener() {
          public void doubleClick(DoubleClickEvent event) {
            if(canFlipToNextPage()) {
                ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog)getContainer();
                dialog.gotoNextPage();
            }
          }
        });

        iniServices();
        setControl(panel);
    }

    /**
     * The root has a null id and type, so selecting it fails validation. Selecting createNode at
     * the end fires the selection listener, which sets currentSelection before getNextPage can
     * depend on it.
     */
    protected void iniServices() {
        ServiceNode root = new ServiceNode(null, null, "Services");
        root.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
        collectExistingServices(root);

        services.setInput(new ServiceNode[]{root});
        services.expandAll();
        services.setSelection(new StructuredSelection(createNode));
    }

    /**
     * Adds the add entry first, then every matching element anywhere in the document, ordered by
     * tagNames and then by document order; a repeated tag name lists its elements twice. If
     * reading the file throws CoreException, the tree holds only the add entry.
     */
    protected void collectExistingServices(ServiceNode root) {
        createNode = new ServiceNode(null, CREATE_TYPE, "Add New Service...");
        createNode.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
        root.addChild(createNode);

        try {
            Document doc = XmlParser.read(this.content.getContents());
            for(String tagName:tagNames) {
                NodeList nodes = doc.getElementsByTagName(tagName);
                for(int i = 0; i < nodes.getLength(); i++) {
                    Node node = nodes.item(i);
                    if(node instanceof Element) {
                        Element element = (Element)node;
                        String id = element.getAttribute("id");
                        // DOM getAttribute returns an empty string for a missing attribute, so
                        // such elements fall back to id not assigned and are labelled, for
                        // example, id not assigned - followed by the tag name.
                        if(id == null || id.trim().length() == 0) {
                            id = "id not assigned";
                        }
                        // The tag name becomes the node type and is never null, so every listed
                        // element passes validation.
                        ServiceNode cNode = new ServiceNode(id, tagName, id+" - "+tagName);
                        cNode.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
                        root.addChild(cNode);
                    }
                }
            }
        } catch(CoreException e) {
            //ignore
        }
    }

    /**
     * Only nodes with a type pass: the add entry and listed elements do, while the root, whose
     * type is null, shows the error.
     */
    protected void validatePage() {
        if(currentSelection!=null && currentSelection.getType() != null) {
            this.setErrorMessage(null);
            setPageComplete(true);
        } else {
            this.setErrorMessage("Please select a valid service.");
            setPageComplete(false);
        }
    }

    /**
     * Reads the type of currentSelection, which the initial selection in iniServices sets.
     */
    @Override
    public IWizardPage getNextPage() {
        if(CREATE_TYPE.equals(currentSelection.getType())) {
            return super.getNextPage();
        } else {
            return getWizard().getPage("Attribute");
        }
    }

    private class ServiceContentProvider implements ITreeContentProvider {
        public Object[] getChildren(Object element) {
            return ((ServiceNode)element).getChildren().toArray();
        }

        public Object getParent(Object element) {
            return null;
        }

        public boolean hasChildren(Object element) {
            return ((ServiceNode)element).getChildren().size() > 0;
        }

        /**
         * The input must be the ServiceNode[] set in iniServices, or this cast fails.
         */
        public Object[] getElements(Object inputElement) {
            return (ServiceNode[])inputElement;
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }

    private class ServiceLabelProvider extends LabelProvider {
        @Override
        public Image getImage(Object element) {
            return ((ServiceNode)element).getImage();
        }

        @Override
        public String getText(Object element) {
            return ((ServiceNode)element).getName();
        }
    }

    /**
     * Tree node whose id stays null for the root and the add entry, so selecting either passes
     * null as the existing service id.
     */
    private class ServiceNode {
        private String id;
        private String type;
        private String name;
        private Image image;

        private ArrayList<ServiceNode> children = new ArrayList<ServiceNode>();

        public ServiceNode(String id, String type, String name) {
            this.id = id;
            this.type = type;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void addChild(ServiceNode node) {
            this.children.add(node);
        }

        public void removeChild(ServiceNode node) {
            this.children.remove(node);
        }

        public ArrayList<ServiceNode> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<ServiceNode> children) {
            this.children = children;
        }

        public Image getImage() {
            return image;
        }

        public void setImage(Image image) {
            this.image = image;
        }
    }

    private class ServiceSelectionChangedListener implements ISelectionChangedListener {
        public void selectionChanged(SelectionChangedEvent event) {
            StructuredSelection tvSelection = (StructuredSelection)event.getSelection();
            if(tvSelection != null) {
                ServiceNode node = (ServiceNode)tvSelection.getFirstElement();
                // An empty selection is ignored, so currentSelection keeps the previous node when
                // the tree loses its selection.
                if(node!=null) {
                    currentSelection = node;
                    requestModel.setExistingServiceId(node.getId());
                    validatePage();
                }
            }
        }
    }
}
