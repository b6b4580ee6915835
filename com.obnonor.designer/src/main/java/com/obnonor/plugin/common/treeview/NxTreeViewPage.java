/*
 * Builds the tree viewer with its content and label providers and a registered context menu in
 * createControl, then calls loadComponents. loadComponents makes this page a listener of the
 * editor's current designer and has each contributor rebuild its nodes. The top level of the tree
 * is made of the children of every contributor's hidden root, and any model change repeats the
 * whole rebuild. The editor, pluginID and nxTreeViewContributors must all be set before
 * createControl, because it reads them at once.
 */
package com.obnonor.plugin.common.treeview;

import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.plugin.common.treeview.dnd.NxTreeViewDnDContributor;
import com.obnonor.studio.log.LogFactory;
import com.obnonor.studio.log.Logger;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.visualeditor.ui.IDesignerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.Page;

/**
 * Page showing, for one product editor, the tree filled by the contributors registered on an
 * extension point; it is rebuilt when the editor's model changes. Its context menu takes the
 * objectContribution popup actions of the nodes.
 */
public abstract class NxTreeViewPage extends Page implements ISelectionChangedListener, IDesignerListener {

	/**
	 * One logger shared by all pages; it records extension classes that fail to load.
	 */
	protected static Logger log = LogFactory.getLog(NxTreeViewPage.class.getName());

	protected String pluginID;
	protected NxTreeViewContributor[] nxTreeViewContributors;
	protected NxTreeViewDnDContributor[] nxTreeViewDnDContributors;
	protected TreeViewer treeViewer;
	private ObnonorXmlEditor editor;
	private Designer designer;

	/** Sets the editor whose file this page shows; called before createControl. */
	public void setEditor(ObnonorXmlEditor editor) {
		this.editor = editor;
	}

	protected NxTreeViewContributor[] loadNxTreeViewContributors(String extensionPointId) {
		return (NxTreeViewContributor[]) createExtensions(extensionPointId, new NxTreeViewContributor[0]);
	}

	protected NxTreeViewDnDContributor[] loadOutlineDnDContributors(String extensionPointId) {
		return (NxTreeViewDnDContributor[]) createExtensions(extensionPointId, new NxTreeViewDnDContributor[0]);
	}

	/** One instance of each "class" registered on the point; a slot stays null when its class fails. */
	private Object[] createExtensions(String extensionPointId, Object[] type) {
		IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId);
		// Copying the empty typed array gives an array of the caller's runtime type, so the cast
		// in the load methods works. For example, three registered elements give a
		// NxTreeViewContributor[3] whose slots start null.
		Object[] extensions = Arrays.copyOf(type, elements.length);
		for (int i = 0; i < elements.length; i++) {
			try {
				extensions[i] = elements[i].createExecutableExtension("class");
			} catch (CoreException e) {
				// The loop goes on after a failure, so one broken contribution does not block the
				// rest.
				log.exception(e);
			}
		}
		return extensions;
	}

	public void createControl(Composite parent) {
		// SWT.MULTI lets several nodes be selected, and NxTreeViewBaseActionDelegate runs on each
		// of them.
		treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			// The input is ignored. Contributors are taken in array order and null slots are
			// skipped; each contributor's _root itself is never shown.
			public Object[] getElements(Object input) {
				List<Object> elements = new ArrayList<Object>();
				for (int i = 0; i < nxTreeViewContributors.length; i++) {
					if (nxTreeViewContributors[i] != null) elements.addAll(Arrays.asList(nxTreeViewContributors[i]._root.getChildren(null)));
				}
				return elements.toArray();
			}

			public Object[] getChildren(Object parentElement) {
				Object[] children = ((AbstractNxTreeViewObject) parentElement).getChildren(null);
				// Guards against subclasses whose getChildren returns null.
				return children == null ? new Object[0] : children;
			}

			public Object getParent(Object element) {
				return ((AbstractNxTreeViewObject) element).getParent();
			}

			public boolean hasChildren(Object element) {
				return ((AbstractNxTreeViewObject) element).hasChildren();
			}
		});
		treeViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((AbstractNxTreeViewObject) element).getText();
			}

			public Image getImage(Object element) {
				AbstractNxTreeViewObject object = (AbstractNxTreeViewObject) element;
				// Category nodes have no element and so get a null tag; CategoryNxTreeViewObject
				// ignores the tag and returns its own image.
				return object.getImage(object.getElement() != null ? object.getElement().getLocalName() : null);
			}
		});
		treeViewer.addSelectionChangedListener(this);
		// Making the viewer the site's selection provider lets objectContribution popup actions
		// and their enablement see the selected nodes.
		getSite().setSelectionProvider(treeViewer);

		MenuManager menuManager = new MenuManager();
		// The menu is emptied each time it opens and fillContextMenu fills it again, so its
		// entries match the current selection.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this::fillContextMenu);
		treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
		// Popup extensions target this id, so pluginID must already be set here.
		getSite().registerContextMenu(pluginID + ".popup", menuManager, treeViewer); //$NON-NLS-1$

		registerToolBarActions();
		// This runs last because loadComponents calls setInput on the viewer created above.
		loadComponents();
	}

	/** Rebuilds the whole tree from the editor's current designer and the project's files. */
	public void loadComponents() {
		// Detaching from the previous designer keeps the page from listening to two designers
		// after the editor's designer changes.
		if (designer != null) designer.removeDesignerListener(this);
		designer = editor.getObnonorVisualEditor().getDesigner();
		designer.addDesignerListener(this);
		for (int i = 0; i < nxTreeViewContributors.length; i++) {
			if (nxTreeViewContributors[i] != null) nxTreeViewContributors[i].loadComponents(designer);
		}
		// The content provider ignores the input value, but setInput makes the viewer read the
		// rebuilt nodes again.
		treeViewer.setInput(nxTreeViewContributors);
	}

	public void modelChanged(ElementModel model) {
		// Every model change rebuilds every contributor's nodes, not just the changed element's.
		loadComponents();
	}

	public void dispose() {
		// This needs loadComponents to have run, so that designer is set.
		designer.removeDesignerListener(this);
		super.dispose();
	}

	protected abstract void registerToolBarActions();

	protected abstract void fillContextMenu(IMenuManager menuManager);

	/** Group "new" for the contributed creation actions. */
	protected void createNewMenu(IMenuManager menuManager) {
		menuManager.add(new Separator("new")); //$NON-NLS-1$
	}

	/** Group "additions", where popup actions without a menubarPath go. */
	protected void createSlidingMenu(IMenuManager menuManager) {
		menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	public NxTreeViewContributor[] getNxTreeViewContributors() {
		return nxTreeViewContributors;
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public Control getControl() {
		return treeViewer.getControl();
	}

	public void setFocus() {
		treeViewer.getControl().setFocus();
	}
}
