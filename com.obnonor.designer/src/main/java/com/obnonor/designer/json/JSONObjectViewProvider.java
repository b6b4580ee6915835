/*
 * Adapts JSONItem nodes to a JFace tree viewer, serving as both content and label provider. The
 * structure comes from JSONItem.getChildren, so hasChildren builds and caches a node's children
 * the first time it is asked.
 */
package com.obnonor.designer.json;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows JSONItem trees: the input is a JSONItem[] of roots, or one JSONItem whose children are the roots.
 */
public class JSONObjectViewProvider extends LabelProvider implements ITreeContentProvider {

	public Object[] getElements(Object input) {
		return input instanceof JSONItem[] ? (Object[]) input : ((JSONItem) input).getChildren();
	}

	public Object[] getChildren(Object element) {
		return ((JSONItem) element).getChildren();
	}

	public Object getParent(Object element) {
		return ((JSONItem) element).getParent();
	}

	public boolean hasChildren(Object element) {
		return ((JSONItem) element).getChildren().length > 0;
	}

	public String getText(Object element) {
		JSONItem item = (JSONItem) element;
		Object value = item.getValue();
		if (value instanceof JSONObject || value instanceof JSONArray) {
			return String.valueOf(item.getName());
		}
		// A leaf value is labelled as "name = value", so a member count holding 3 gives "count =
		// 3". Objects and arrays show only their name.
		return item.getName() + " = " + value;
	}
}
