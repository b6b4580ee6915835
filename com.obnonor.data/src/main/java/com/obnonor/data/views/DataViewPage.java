/*
 * Builds a tree view page from contributors loaded from two extension points, and connects its
 * data source nodes through a delegate class loaded by reflection from the com.obnonor.wtp bundle.
 * The constructor loads the contributors, createControl wires drag and drop and connect-on-expand,
 * and the toolbar gets connect and disconnect buttons only when that bundle is ready. The
 * connectAllDataSources flag is set by the connect action, cleared by the disconnect action and
 * read by loadComponents to reconnect freshly built nodes. Static helpers open binding and
 * formatter chain dialogs, and add elements or change attributes through an open editor's model or
 * by rewriting the XML file.
 */
package com.obnonor.data.views;

import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.DataPlugin;
import com.obnonor.data.dialogs.FormatterChainDialog;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.editors.ObnonorXmlEditorContributor;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewPage;
import com.obnonor.plugin.common.treeview.dnd.NxTreeViewDragListener;
import com.obnonor.plugin.common.treeview.dnd.NxTreeViewDropListener;
import com.obnonor.visualeditor.element.ElementModel;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.dnd.TemplateTransfer;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.util.BundleUtility;
import org.eclipse.ui.part.IPageSite;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data view page that lists data sources and data objects from the contributors registered under
 * this plugin's extension points. Connecting to a data source works through reflection against the
 * com.obnonor.wtp bundle, so this page also runs when that bundle is absent.
 */
public class DataViewPage extends NxTreeViewPage {
    /**
     * The concatenation yields "com.obnonor.data.DataViewContributor", the tree contributor
     * extension point passed to loadNxTreeViewContributors in the constructor.
     */
    public static final String DATAVIEW_CONTRIBUTOR_EXTENSION_ID = "com.obnonor.data" + '.' + "DataViewContributor";
    /**
     * The drag and drop contributors loaded from this ID are handed to both the drag and the drop
     * listener in createControl.
     */
    public static final String DATAVIEW_DND_CONTRIBUTOR_EXTENSION_ID = "com.obnonor.data" + '.' + "DataViewDnDContributor";

    // action button
    public static final String CONNECT_GROUP = "connectGroup"; //$NON-NLS-1$

    // flag to know if the user asked to connect all data sources
    private boolean connectAllDataSources = false;

    /**
     * Loads both kinds of contributors at construction time, so they already exist when
     * createControl builds the drag and drop listeners.
     */
    public DataViewPage() {
        super();
        pluginID = "com.obnonor.data"; //$NON-NLS-1$
        nxTreeViewContributors = loadNxTreeViewContributors(DATAVIEW_CONTRIBUTOR_EXTENSION_ID);
        // Entries from the loader can be null and are skipped; each non-null contributor gets a
        // back-reference to this page.
        for (int i = 0; i < nxTreeViewContributors.length; i++) {
            if (nxTreeViewContributors[i] != null) {
                nxTreeViewContributors[i].setNxTreeView(this);
            }
        }
        // Must be filled before createControl runs, since that method passes this array to the
        // drag and drop listeners.
        nxTreeViewDnDContributors = loadOutlineDnDContributors(DATAVIEW_DND_CONTRIBUTOR_EXTENSION_ID);
    }

    /**
     * Routes the workbench undo, redo and delete commands to the XML editor contributor's shared
     * static actions, so these keys behave in this view as they do in the editor.
     */
    public void init(IPageSite pageSite) {
        super.init(pageSite);
        IActionBars bars = pageSite.getActionBars();
        bars.setGlobalActionHandler(ActionFactory.REDO.getId(), ObnonorXmlEditorContributor._redoAction);
        bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), ObnonorXmlEditorContributor._undoAction);
        bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), ObnonorXmlEditorContributor._deleteAction);
        // Without this refresh the newly set global handlers would not take effect in the action
        // bars.
        bars.updateActionBars();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.IPageBookViewPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // The superclass creates treeViewer, which every following line depends on.
        super.createControl(parent);
        // The same operations and transfer types serve both dragging out of and dropping into the
        // tree: local selection for viewer-to-viewer moves and the GEF template transfer for drops
        // that expect a template.
        int ops = DND.DROP_COPY | DND.DROP_MOVE;
        Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer(),
                TemplateTransfer.getInstance(), };
        treeViewer.addDragSupport(ops, transfers, new NxTreeViewDragListener(nxTreeViewDnDContributors));
        treeViewer.addDropSupport(ops, transfers, new NxTreeViewDropListener(treeViewer, nxTreeViewDnDContributors));

        treeViewer.addTreeListener(new ITreeViewerListener() {
            public void treeCollapsed(TreeExpansionEvent event) {
            }

            // Expanding a data source node that is not yet connected triggers a connect, so its
            // children can be filled from the source.
            public void treeExpanded(TreeExpansionEvent event) {
                Object obj = event.getElement();
                if (obj instanceof DataSourceDataViewOutlineObject) {
                    DataSourceDataViewOutlineObject dsObject = (DataSourceDataViewOutlineObject) obj;
                    if (!dsObject.isConnected()) {
                        // When the bundle is not ready the node simply expands without a connect
                        // attempt.
                        Bundle wtpBundle = Platform.getBundle("com.obnonor.wtp"); //$NON-NLS-1$
                        if (BundleUtility.isReady(wtpBundle)) {
                            try {
                                // The delegate class is resolved and a new instance created on
                                // every such expansion, via its public no-argument constructor;
                                // connect takes the data source node as its only argument.
                                Class connectDelegateClass = wtpBundle
                                        .loadClass("com.obnonor.wtp.data.actions.DataSourceConnectActionDelegate"); //$NON-NLS-1$
                                if (connectDelegateClass != null) {
                                    Object object = connectDelegateClass.getConstructor().newInstance();
                                    Method connectMethod = connectDelegateClass.getMethod("connect", new Class[] { //$NON-NLS-1$
                                    DataSourceDataViewOutlineObject.class });
                                    connectMethod.invoke(object, new Object[] { dsObject });
                                }
                            } catch (Exception t) {
                                t.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    protected void registerToolBarActions() {
        IActionBars actionBars = getSite().getActionBars();
        IToolBarManager manager = actionBars.getToolBarManager();
        // Clearing first keeps repeated calls from adding the same buttons twice.
        manager.removeAll();
        manager.add(new ExpandAllAction());
        manager.add(new CollapseAllAction());

        // add the action for connect to server
        Bundle wtpBundle = Platform.getBundle("com.obnonor.wtp"); //$NON-NLS-1$
        // if servers do not exists, then do not display the connect menu
        if (BundleUtility.isReady(wtpBundle)) {
            manager.add(new Separator(CONNECT_GROUP));
            manager.add(new DisconnectToServerAction());
            manager.add(new ConnectToServerAction());
        }
        // Forces the toolbar to redraw with the new contents.
        manager.update(true);
    }

    /**
     * Selection changes in the tree are ignored on this page.
     */
    public void selectionChanged(SelectionChangedEvent event) {
    }

    /**
     * True after the connect-all action runs and until the disconnect-all action runs;
     * loadComponents reads it.
     */
    public boolean areAllDataSourcesConnected() {
        return this.connectAllDataSources;
    }

    public void setAllDataSourcesConnected(boolean connect) {
        this.connectAllDataSources = connect;
    }

    /**
     * Rebuilds the tree; after "connect all" the new data source nodes are connected again.
     */
    public void loadComponents() {
        // The rebuild creates new data source nodes that start unconnected, so when connect-all is
        // in effect the connect action is run again on them.
        super.loadComponents();
        if (areAllDataSourcesConnected()) {
            new ConnectToServerAction().run();
        }
    }

    /**
     * Resolves the delegate instance and both methods once in its constructor; if the bundle is
     * missing or any lookup fails they stay null, and run then only sets the flag without
     * connecting anything.
     */
    private class ConnectToServerAction extends Action {
        // hold the delegate and related method to call
        private Object connectDelegate = null;
        /**
         * connectMethod takes one data source node, connectRelativeURLDSMethod takes an array of
         * nodes that are connected together in one call.
         */
        private Method connectMethod = null, connectRelativeURLDSMethod = null;

        public ConnectToServerAction() {
            super("Connect All DataSources to Sources"); //$NON-NLS-1$
            this.setToolTipText("Connect All DataSources to Sources"); //$NON-NLS-1$
            this.setImageDescriptor(DataPlugin.getImageDescriptor("icons/connection.gif")); //$NON-NLS-1$
            Bundle wtpBundle = Platform.getBundle("com.obnonor.wtp"); //$NON-NLS-1$
            if (BundleUtility.isReady(wtpBundle)) {
                try {
                    Class connectDelegateClass = wtpBundle
                            .loadClass("com.obnonor.wtp.data.actions.DataSourceConnectActionDelegate"); //$NON-NLS-1$
                    if (connectDelegateClass != null) {
                        // This single delegate instance is reused for every connect call this
                        // action makes.
                        this.connectDelegate = connectDelegateClass.getConstructor().newInstance();
                        // load the methods used for connection
                        this.connectMethod = connectDelegateClass.getMethod("connect", new Class[] { //$NON-NLS-1$
                        DataSourceDataViewOutlineObject.class });
                        this.connectRelativeURLDSMethod = connectDelegateClass.getMethod("connectRelativeURLDS", //$NON-NLS-1$
                                new Class[] {
                                        DataSourceDataViewOutlineObject[].class
                                });
                    }
                } catch (Exception t) {
                    t.printStackTrace();
                }
            }
        }

        public void run() {
            // The flag is set before any connect attempt, and even when the delegate is
            // unavailable, so later rebuilds through loadComponents retry the connect.
            setAllDataSourcesConnected(true);
            // Every DataViewContributor is processed, unlike the disconnect action, which stops
            // after the first.
            for (int i = 0; i < nxTreeViewContributors.length; i++) {
                if (nxTreeViewContributors[i] instanceof DataViewContributor) {
                    DataViewContributor dvContributor = (DataViewContributor) nxTreeViewContributors[i];
                    // root category for data sources
                    Object elements[] = dvContributor._dataSourcesRoot.getChildren(null);
                    // we can connect, if the objects are found
                    if (this.connectDelegate != null && this.connectMethod != null) {
                        // Collects the relative-URL sources so they are connected together after
                        // the loop; for children [A relative, B, C relative], connect(B) runs
                        // first, then connectRelativeURLDS([A, C]).
                        List relDS = new LinkedList();
                        // An exception from any invoke ends this contributor's loop, so remaining
                        // sources and the relative-URL batch are skipped for it.
                        try {
                            for (int j = 0; j < elements.length; j++) {
                                if (elements[j] instanceof DataSourceDataViewOutlineObject) {
                                    DataSourceDataViewOutlineObject dsObject = (DataSourceDataViewOutlineObject) elements[j];
                                    // relative urls can be connected together (so this if condition)
                                    if (DataUtil.isRelativeURLSource(dsObject)) {
                                        relDS.add(dsObject);
                                    } else {
                                        this.connectMethod.invoke(this.connectDelegate, new Object[] { dsObject });
                                    }

                                }
                            }
                            // if rel exists, then connect them all
                            if (!relDS.isEmpty()) {
                                this.connectRelativeURLDSMethod.invoke(this.connectDelegate, new Object[] { relDS
                                        .toArray(new DataSourceDataViewOutlineObject[relDS.size()]) });
                            }
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not call the delegate; it only marks nodes as disconnected and refreshes their display.
     */
    private class DisconnectToServerAction extends Action {
        public DisconnectToServerAction() {
            super("Disconnect All DataSources from Sources"); //$NON-NLS-1$
            this.setToolTipText("Disconnect All DataSources from Sources"); //$NON-NLS-1$
            this.setImageDescriptor(DataPlugin.getImageDescriptor("icons/disconnect_server.gif")); //$NON-NLS-1$
        }

        public void run() {
            // Clearing the flag stops loadComponents from reconnecting after the next rebuild.
            setAllDataSourcesConnected(false);
            for (int i = 0; i < nxTreeViewContributors.length; i++) {
                if (nxTreeViewContributors[i] instanceof DataViewContributor) {
                    DataViewContributor dvContributor = (DataViewContributor) nxTreeViewContributors[i];
                    // root category for data sources
                    CategoryNxTreeViewObject dsRoot = (CategoryNxTreeViewObject) dvContributor.tagNameToRootComponent
                            .get("documentDataSource"); //$NON-NLS-1$
                    Object elements[] = dsRoot.getChildren(null);
                    // set the connected attribute false for all the data source
                    // from this contribution to reflect all above
                    for (int j = 0; j < elements.length; j++) {
                        if (elements[j] instanceof DataSourceDataViewOutlineObject) {
                            ((DataSourceDataViewOutlineObject) elements[j]).setConnected(false);
                            // Refreshing with label updates makes each node show its disconnected
                            // state at once.
                            getTreeViewer().refresh(elements[j], true);
                        }
                    }
                    // Only the first DataViewContributor found is handled.
                    break;
                }
            }
        }
    }

    private class CollapseAllAction extends Action {
        public CollapseAllAction() {
            super("Collapse All"); //$NON-NLS-1$
            this.setToolTipText("Collapse All"); //$NON-NLS-1$
            this.setImageDescriptor(ObnonorImages.createImageDescriptor("icons/eclipse/collapseall.gif")); //$NON-NLS-1$
        }

        public void run() {
            getTreeViewer().collapseAll();
        }
    }

    private class ExpandAllAction extends Action {
        public ExpandAllAction() {
            super("Expand All"); //$NON-NLS-1$
            this.setToolTipText("Expand All"); //$NON-NLS-1$
            this.setImageDescriptor(ObnonorImages.createImageDescriptor("icons/eclipse/expandall.gif")); //$NON-NLS-1$
        }

        public void run() {
            getTreeViewer().expandAll();
        }
    }

    /**
     * Create a new Binding Wizard
     */
    public static void createBinding(AbstractNxTreeViewObject object) {
        // The binding targets the first selected element in the object's designer, or the
        // designer's root element when nothing is selected; further selected elements are ignored.
        ElementModel element = object.getElement();
        Vector selectedElement = object.getDesigner().getSelectedElement();
        CreateBindingWizard wizard = null;
        if (selectedElement.size() == 0) {
            wizard = new CreateBindingWizard(object.getDesigner().getRootElement(), true, false);
        } else {
            wizard = new CreateBindingWizard((ElementModel) selectedElement.get(0), true, false);
        }

        // Display.getCurrent returns a display only on the UI thread, so this method must be
        // called there.
        ObnonorDataWizardDialog dialog = new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), wizard);
        // Presets are chosen by the node type: a data source supplies its own id, XML and Java
        // data objects supply the data source id found by DataUtil plus a select statement, and a
        // formatter element supplies its formatter id; null results leave the wizard default.
        if (object instanceof DataSourceDataViewOutlineObject) {
            // if this is DataSource, then set DataSource
            wizard.setDataSourceId(element.getAttribute("id")); //$NON-NLS-1$
        } else if (object instanceof XMLDataViewOutlineObject) {
            // set the xml data source id
            String dsID = DataUtil.getDataSourceID(object);
            if (dsID != null) {
                wizard.setDataSourceId(dsID);
            }
            String selectStatement = DataUtil.createSelectStatement(object);
            if (selectStatement != null) {
                wizard.setSelectString(selectStatement);
            }
        } else if (object instanceof JavaElementDataViewOutlineObject) {
            // set the data source based on the java element selected
            String dsID = DataUtil.getDataSourceID(object);
            if (dsID != null) {
                wizard.setDataSourceId(dsID);
            }
            JavaElementDataViewOutlineObject jo = (JavaElementDataViewOutlineObject) object;
            // A select statement is built for Java elements only when the element is a method.
            if (jo.javaElement instanceof IMethod) {
                String selectStatement = DataUtil.createSelectStatement(object);
                if (selectStatement != null) {
                    wizard.setSelectString(selectStatement);
                }
            }
        } else if (element != null
                && (element.getLocalName().equals("formatter") //$NON-NLS-1$
                        || element.getLocalName().equals("currencyFormatter") //$NON-NLS-1$
                        || element.getLocalName().equals("dateFormatter") //$NON-NLS-1$
                        || element.getLocalName().equals("decimalFormatter") //$NON-NLS-1$
                        || element.getLocalName().equals("messageFormatter") //$NON-NLS-1$
                        || element.getLocalName().equals("stringToDateFormatter") //$NON-NLS-1$
                || element.getLocalName().equals("formatterChain"))) { //$NON-NLS-1$
            // preset the selected formatter
            wizard.setFormatter(element.getAttribute("id")); //$NON-NLS-1$
        }
        // open the dialog
        dialog.open();
    }

    /**
     * Create a Formatter Chain Wizard
     */
    public static void createFormatterChain(ElementModel model) {
        // The dialog works on the model's designer root, or on the active designer's root when no
        // model is given.
        FormatterChainDialog dialog = new FormatterChainDialog(Display.getCurrent().getActiveShell(), (model != null
                ? model.getDesigner() : DesignerIDEHelper.getActiveDesigner()).getRootElement());
        // Only a model whose local name is one of the seven formatter names presets the dialog
        // with its id.
        if (model != null
                && (model.getLocalName().equals("formatter") || model.getLocalName().equals("currencyFormatter") //$NON-NLS-1$ //$NON-NLS-2$
                        || model.getLocalName().equals("dateFormatter") //$NON-NLS-1$
                        || model.getLocalName().equals("decimalFormatter") //$NON-NLS-1$
                        || model.getLocalName().equals("messageFormatter") //$NON-NLS-1$
                        || model.getLocalName().equals("stringToDateFormatter") //$NON-NLS-1$
                || model.getLocalName().equals("formatterChain"))) { //$NON-NLS-1$
            dialog.setFormatter(model.getAttribute("id")); //$NON-NLS-1$
        }

        // open the dialog
        dialog.open();
    }

    /**
     * Adds a new child under the element that the object's XPath locates, through the open
     * editor's model when possible, otherwise by editing the XML file on disk.
     */
    public static void addDataViewObject(AbstractNxTreeViewObject object, ElementModel selectedModel,
            String nameSpace, String prefix, String dataLocalName, String[] attrNames, String[] attrValues) {

        XPathExpression xpathForElement = object.getXPathForElement();
        ObnonorXmlEditor topEditor = object.getOpenedEditor();
        if (topEditor != null) {
            // An editor showing page index 1 is switched to page 0 before its model is edited.
            if (topEditor.getActivePage() == 1) {
                topEditor.setActivePage(0);
            }

            try {
                // The XPath is evaluated against the editor's in-memory file element, not the file
                // on disk.
                Object node = xpathForElement.evaluate(topEditor.getObnonorVisualEditor().getDesigner()
                        .getRootElement().getFileElement(), XPathConstants.NODE);
                // If the editor is open but the XPath finds no element, or evaluation fails,
                // control falls through to the file path below.
                if (node instanceof Element) {
                    // based on the xpath from object, get the element
                    ElementModel parentModel = topEditor.getObnonorVisualEditor().getDesigner()
                            .getElementModelByFileElement((Element) node);
                    // Integer.MAX_VALUE is passed as the insert position, matching the file path
                    // below, which appends after the parent's last child.
                    ElementModel child = parentModel.getDesigner().createElementModel(dataLocalName, nameSpace,
                            prefix, parentModel, Integer.MAX_VALUE);
                    // set the attributes specified
                    if (attrNames.length >= 1 && attrNames.length <= attrValues.length) {
                        for (int i = 0; i < attrNames.length; i++) {
                            child.setAttribute(attrNames[i], attrValues[i]);
                        }
                    }
                    // notify listeners of the new element
                    topEditor.getObnonorVisualEditor().getDesigner().fireElementAdded(child, parentModel);
                    // global objects are saved right away, others only mark the editor dirty
                    if (object.isGlobal()) {
                        // Global objects are written immediately; other changes only mark the
                        // editor dirty and wait for the user to save.
                        topEditor.doSave(new NullProgressMonitor());
                    } else {
                        topEditor.updateIsDirty();
                    }
                    // Returning here keeps the file path from adding the element a second time.
                    return;
                }
            } catch (XPathExpressionException e) {
                log.exception(e);
            }
        }
        // not opened editor
        String projName = object.getDesigner().getProject().getName();
        // The first occurrence of the project name is removed from the file path, with
        // Pattern.quote making regex characters in the name literal, so "Proj/web/a.xml" becomes
        // "/web/a.xml" relative to the project.
        IFile file = object.getDesigner().getProject()
                .getFile(object.getFilePath().replaceFirst(Pattern.quote(projName), ""));
        try {
            // The file is parsed fresh and the same XPath is evaluated against the whole parsed
            // document.
            Document doc = XmlParser.read(file.getContents());
            Object node = xpathForElement.evaluate(doc, XPathConstants.NODE);
            if (node instanceof Element) {
                // create the element
                Element nnode = doc.createElementNS(DataUtil.getDataNamespace(object.getDesigner().getRootElement()), dataLocalName);
                nnode.setPrefix("data"); //$NON-NLS-1$

                // set the attributes specified
                if (attrNames.length >= 1 && attrNames.length <= attrValues.length) {
                    for (int i = 0; i < attrNames.length; i++) {
                        nnode.setAttribute(attrNames[i], attrValues[i]);
                    }
                }

                // add it at the end of the parent element
                ((Element) node).appendChild(nnode);
                // The document is serialized, converted to UTF-8 bytes and written with FORCE,
                // which overwrites the file even when it is out of sync with the local file
                // system; if the XPath found no element, the file is left untouched.
                file.setContents(new ByteArrayInputStream(StringUtil.changeToUTF8Bytes(XmlParser.convertDocumentToString(doc))),
                        IFile.FORCE, new NullProgressMonitor());
            }
        } catch (CoreException e) {
            log.exception(e);
        } catch (XPathExpressionException e) {
            log.exception(e);
        }
    }

    /**
     * Sets an attribute on the object's own element and then on the matching element in the open
     * editor or in the XML file, using the same two paths as addDataViewObject.
     */
    public static void updateProperties(AbstractNxTreeViewObject object, String attributeName, String attributeValue) {
        // update the attribute value, so that if this object is selected and
        // property viewer is updated, we can see the changed value
        String oldValue = object.getElement().getAttribute(attributeName);
        // Updating the tree object first lets a selected node show the new value in the property
        // view even if the later steps fail.
        object.getElement().setAttribute(attributeName, attributeValue);
        String projName = object.getDesigner().getProject().getName();

        // create xpath
        XPathExpression xpathForElement = object.getXPathForElement();
        ObnonorXmlEditor topEditor = object.getOpenedEditor();
        if (topEditor != null) {
            if (topEditor.getActivePage() == 1) {
                topEditor.setActivePage(0);
            }
            try {
                Object node = xpathForElement.evaluate(topEditor.getObnonorVisualEditor().getDesigner()
                        .getRootElement().getFileElement(), XPathConstants.NODE);
                if (node instanceof Element) {
                    // based on the xpath from object, get the element
                    ElementModel model = topEditor.getObnonorVisualEditor().getDesigner()
                            .getElementModelByFileElement((Element) node);
                    model.setAttribute(attributeName, attributeValue);
                    // fire all the necessary events for properties to update themselves
                    topEditor.getObnonorVisualEditor().getDesigner().fireAttributeChanged(model, attributeName,
                            attributeValue, oldValue);
                    // save the file
                    if (object.isGlobal()) {
                        // Global objects are saved at once; others only mark the editor dirty.
                        topEditor.doSave(new NullProgressMonitor());
                    } else {
                        topEditor.updateIsDirty();
                    }
                    // Returning here keeps the file from being rewritten while the editor holds
                    // the change.
                    return;
                }
            } catch (XPathExpressionException e) {
                log.exception(e);
            }
        }
        // strip the project name from the file path
        IFile file = object.getDesigner().getProject().getFile(object.getFilePath().replaceFirst(Pattern.quote(projName), ""));
        try {
            Document doc = XmlParser.read(file.getContents());
            Object node = xpathForElement.evaluate(doc, XPathConstants.NODE);
            if (node instanceof Element) {
                // set the attribute on the node
                ((Element) node).setAttribute(attributeName, attributeValue);
                // write the document back to the file
                file.setContents(new ByteArrayInputStream(StringUtil.changeToUTF8Bytes(XmlParser.convertDocumentToString(doc))),
                        IFile.FORCE, new NullProgressMonitor());
            }
        } catch (CoreException e) {
            log.exception(e);
        } catch (XPathExpressionException e) {
            log.exception(e);
        }
    }

    protected void fillContextMenu(IMenuManager menuManager) {
        // The named separators create the "openSourceAction" and "connectActions" groups, so other
        // actions can be added into them by ID between the new menu and the sliding menu.
        super.createNewMenu(menuManager);
        menuManager.add(new Separator("openSourceAction")); //$NON-NLS-1$
        menuManager.add(new Separator("connectActions")); //$NON-NLS-1$
        super.createSlidingMenu(menuManager);
    }

}
