package com.obnonor.plugin.common.treeview;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;
import org.w3c.dom.Element;

/**
 * Fills part of an NxTreeViewPage: category nodes, and under them a node for each contributed element
 * of the edited file and of the project's other files.
 */
public abstract class NxTreeViewContributor {

	/** Category node of each contributed tag name. */
	public Hashtable<String, AbstractNxTreeViewObject> tagNameToRootComponent = new Hashtable<String, AbstractNxTreeViewObject>();

	/** Hidden root: its children are this contributor's top nodes. */
	protected CategoryNxTreeViewObject _root;
	protected Designer _designer;
	private NxTreeViewPage nxTreeView;
	/**
	 * Maps each element model to all its nodes. It is filled only through
	 * putIntoElementModelToNxTreeViewObjectsListTable and cleared on each load.
	 */
	private Hashtable<ElementModel, Vector<AbstractNxTreeViewObject>> elementModelToNxTreeViewObjects = new Hashtable<ElementModel, Vector<AbstractNxTreeViewObject>>();

	protected abstract void init();

	/** Creates the category nodes under _root and maps the contributed tags to them. */
	protected abstract void createCategories();

	protected abstract String[] getNamespacesForTag(String tagName);

	protected abstract String[] getContributedTags();

	/** Creates the node of an element of the edited file under locationObject. */
	protected abstract void createNxElementTreeViewObject(AbstractNxTreeViewObject locationObject, ElementModel value, String fileName, String filePath);

	/**
	 * Returning false leaves this contributor's part of the tree empty.
	 */
	public boolean isPluginAdded(IProject project) {
		return true;
	}

	/** Creates the node of an element of another file of the project. */
	public AbstractNxTreeViewObject createGlobalNxElementTreeObject(ObnonorFileInfo fileInfo, AbstractNxTreeViewObject locationObject, ElementModel value) {
		return new NxElementTreeViewObject(this, locationObject, value, _designer, fileInfo.fileName(), fileInfo.filePath(), true);
	}

	public void putIntoElementModelToNxTreeViewObjectsListTable(ElementModel model, AbstractNxTreeViewObject object) {
		Vector<AbstractNxTreeViewObject> objects = elementModelToNxTreeViewObjects.get(model);
		// The list is created on the first put for a model; the same node added twice is kept
		// twice.
		if (objects == null) elementModelToNxTreeViewObjects.put(model, objects = new Vector<AbstractNxTreeViewObject>());
		objects.add(object);
	}

	/** Rebuilds this contributor's nodes for the designer of the edited file. */
	void loadComponents(Designer designer) {
		_designer = designer;
		// A fresh root and cleared tables come before the isPluginAdded check, so a disabled
		// contributor shows nothing instead of stale nodes.
		_root = new CategoryNxTreeViewObject(this, null, null, designer, null);
		tagNameToRootComponent.clear();
		elementModelToNxTreeViewObjects.clear();
		if (!isPluginAdded(designer.getProject())) return;
		// init runs before createCategories, which must fill tagNameToRootComponent; tags without
		// a category are skipped below.
		init();
		createCategories();
		ObnonorFileInfo[] fileInfos = ObnonorProjectInfoManager.getInstance().getInfo(designer.getProject()).getFileInfos();
		IFile file = designer.getFile();
		String filePath = file.getFullPath().toString();
		String[] tags = getContributedTags();
		for (int i = 0; i < tags.length; i++) {
			AbstractNxTreeViewObject location = tagNameToRootComponent.get(tags[i]);
			String[] namespaces = getNamespacesForTag(tags[i]);
			// A tag with no category or no namespaces contributes no nodes.
			if (location == null || namespaces == null) continue;
			for (int j = 0; j < namespaces.length; j++) {
				List<Element> elements = designer.getElementsByTagName(tags[i], namespaces[j]);
				// A null element list is treated as none.
				for (int k = 0; elements != null && k < elements.size(); k++) {
					createNxElementTreeViewObject(location, designer.getElementModelByFileElement(elements.get(k)), file.getName(), filePath);
				}
				for (int k = 0; k < fileInfos.length; k++) {
					// The edited file's elements already came from the designer, so its entry is
					// skipped to avoid listing them twice.
					if (filePath.equals(fileInfos[k].filePath())) continue;
					for (Element element : fileInfos[k].getContributedElements(tags[i], namespaces[j])) {
						// Each load wraps every element of the other files in a new ElementModel.
						createGlobalNxElementTreeObject(fileInfos[k], location, new ElementModel(element, null, designer));
					}
				}
			}
		}
	}

	public TreeViewer getTreeViewer() {
		return nxTreeView.getTreeViewer();
	}

	public NxTreeViewPage getNxTreeView() {
		return nxTreeView;
	}

	public void setNxTreeView(NxTreeViewPage nxTreeView) {
		this.nxTreeView = nxTreeView;
	}
}
