/*
 * Tells the tree view base which data tags to collect, in both data namespaces, and under which
 * category each tag goes; it also makes the node for each element found. Elements of the edited
 * file are registered in the element-to-node table. Elements of the project's other files become
 * global nodes that are returned to the caller. The two data source tags get their own node
 * classes; every other tag gets a plain element node.
 */
package com.obnonor.data.views;

import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Fills the Data view with the categories "Data Sources", "Bindings" and "Formatter Chains" and
 * the data elements of the edited file and of the project's other files.
 */
public class DataViewContributor extends NxTreeViewContributor {

	/**
	 * Order matters, since createCategories and createObject go by index: 0 and 1 are the data
	 * sources, 2 is the binding, and 3 onward are the formatters and formatterChain.
	 */
	private static final String[] TAGS = { "documentDataSource", "objectDataSource", "binding", "formatter", "currencyFormatter", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			"dateFormatter", "decimalFormatter", "messageFormatter", "stringToDateFormatter", "formatterChain" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

	/**
	 * Every tag is looked up in both of these namespaces.
	 */
	private static final String[] NAMESPACES = { "http://obnonor.com/data", "http://openxal.org/core/data" }; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Kept in a field, unlike the other two categories; it is set in createCategories.
	 */
	public CategoryNxTreeViewObject _dataSourcesRoot;

	protected void init() {
	}

	protected void createCategories() {
		Image folder = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
		_dataSourcesRoot = new CategoryNxTreeViewObject(this, "Data Sources", _root, _designer, folder); //$NON-NLS-1$
		CategoryNxTreeViewObject bindingsRoot = new CategoryNxTreeViewObject(this, "Bindings", _root, _designer, folder); //$NON-NLS-1$
		CategoryNxTreeViewObject formattersRoot = new CategoryNxTreeViewObject(this, "Formatter Chains", _root, _designer, folder); //$NON-NLS-1$
		tagNameToRootComponent.put(TAGS[0], _dataSourcesRoot);
		tagNameToRootComponent.put(TAGS[1], _dataSourcesRoot);
		tagNameToRootComponent.put(TAGS[2], bindingsRoot);
		// Every tag from index 3 to the end, including formatterChain, goes under Formatter
		// Chains.
		for (int i = 3; i < TAGS.length; i++) {
			tagNameToRootComponent.put(TAGS[i], formattersRoot);
		}
	}

	protected String[] getNamespacesForTag(String tagName) {
		return NAMESPACES;
	}

	protected String[] getContributedTags() {
		return TAGS;
	}

	protected void createNxElementTreeViewObject(AbstractNxTreeViewObject locationObject, ElementModel value, String fileName, String filePath) {
		// Nodes of the edited file are built with isGlobal false and recorded against their
		// element model.
		putIntoElementModelToNxTreeViewObjectsListTable(value, createObject(locationObject, value, fileName, filePath, false));
	}

	public AbstractNxTreeViewObject createGlobalNxElementTreeObject(ObnonorFileInfo fileInfo, AbstractNxTreeViewObject locationObject, ElementModel value) {
		// The node of another file is only built and returned, not recorded in the element table
		// here.
		return createObject(locationObject, value, fileInfo.fileName(), fileInfo.filePath(), true);
	}

	/**
	 * Picks the node class by the element's local name; only documentDataSource and
	 * objectDataSource get a specialized class.
	 */
	private AbstractNxTreeViewObject createObject(AbstractNxTreeViewObject location, ElementModel value, String fileName, String filePath, boolean isGlobal) {
		if (TAGS[0].equals(value.getLocalName())) {
			return new DocumentDataSourceDataViewOutlineObject(this, location, value, _designer, fileName, filePath, isGlobal);
		} else if (TAGS[1].equals(value.getLocalName())) {
			return new ObjectDataSourceDataViewOutlineObject(this, location, value, _designer, fileName, filePath, isGlobal);
		}
		return new NxElementTreeViewObject(this, location, value, _designer, fileName, filePath, isGlobal);
	}
}
