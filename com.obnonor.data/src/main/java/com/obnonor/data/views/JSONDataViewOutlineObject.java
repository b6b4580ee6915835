package com.obnonor.data.views;

import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data view node of a member or array item of the JSON read for a connected object data source.
 * Its element is the data source's one.
 */
public class JSONDataViewOutlineObject extends NxElementTreeViewObject {

	private String path;

	private JSONDataViewOutlineObject(AbstractNxTreeViewObject parent, String name, String path, Object value) {
		// Objects and arrays show only their name, and leaf values show "name = value", e.g.
		// "count = 3".
		super(parent.getTreeViewContributor(), value instanceof JSONObject || value instanceof JSONArray ? name : name + " = " + value, //$NON-NLS-1$
				parent, parent.getElement(), parent.getDesigner(), parent.getFileName(), parent.getFilePath());
		this.path = path;
		// Children are built right away and recursively, so the whole JSON value becomes nodes
		// when the top node is created.
		createChildren(this, path, value);
	}

	/** Adds under parent a node for each member or item of value, whose own path is path (null at the top). */
	static void createChildren(AbstractNxTreeViewObject parent, String path, Object value) {
		if (value instanceof JSONObject) {
			for (String key : ((JSONObject) value).keySet()) {
				// Member paths join with a dot. Path "orders[0]" and key "name" give
				// "orders[0].name", and a top-level key gives just "name".
				new JSONDataViewOutlineObject(parent, key, path == null ? key : path + "." + key, ((JSONObject) value).get(key)); //$NON-NLS-1$
			}
		} else if (value instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				// Item paths append "[i]" with no dot. "orders" gives "orders[0]", and a top-level
				// array gives "[0]", "[1]".
				new JSONDataViewOutlineObject(parent, "[" + i + "]", (path == null ? "" : path) + "[" + i + "]", ((JSONArray) value).get(i)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			}
		}
	}

	/** The select path of the node, e.g. "orders[0].name". */
	public String getBindingText() {
		return path;
	}

	public Image getImage(String tag) {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
	}
}
