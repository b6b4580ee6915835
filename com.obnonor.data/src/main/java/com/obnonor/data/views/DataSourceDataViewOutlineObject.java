package com.obnonor.data.views;

import com.obnonor.data.DataPluginImages;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Hashtable;

import org.eclipse.swt.graphics.Image;

/**
 * Data view node of a data source. The data read from its source are its children while it is
 * connected; an unconnected one stays expandable, since expanding it connects it.
 */
public class DataSourceDataViewOutlineObject extends NxElementTreeViewObject {

	/**
	 * Starts false, so a new node offers to expand but yields no children until
	 * setConnected(true).
	 */
	private boolean connected = false;

	public DataSourceDataViewOutlineObject(NxTreeViewContributor treeViewContributor, AbstractNxTreeViewObject parent, ElementModel element,
			Designer designer, String fileName, String filePath, boolean isGlobal) {
		super(treeViewContributor, parent, element, designer, fileName, filePath, isGlobal);
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public Object[] getChildren(Hashtable treeState) {
		return connected ? super.getChildren(treeState) : new Object[0];
	}

	public boolean hasChildren() {
		// An unconnected node always answers true, so it shows an expand arrow even if its source
		// has no data; once connected, the real answer applies.
		return !connected || super.hasChildren();
	}

	public Image getImage(String tag) {
		// The same icon whatever the tag.
		return DataPluginImages.get("com.obnonor.data.data_source.gif"); //$NON-NLS-1$
	}
}
