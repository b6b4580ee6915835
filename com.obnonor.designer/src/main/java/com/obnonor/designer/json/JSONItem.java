package com.obnonor.designer.json;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of a JSON tree: its name (a member name, or "[i]" for an array element), its value (JSONObject, JSONArray
 * or a plain value) and its parent. The children are made once, so the same item stands for the same node.
 */
public class JSONItem {

	private Object name;
	private Object value;
	private JSONItem parent;
	private JSONItem[] children;

	public JSONItem(Object name, Object value, JSONItem parent) {
		this.name = name;
		this.value = value;
		this.parent = parent;
	}

	public Object getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public JSONItem getParent() {
		return parent;
	}

	public JSONItem[] getChildren() {
		// Children are built on the first call and kept, so later calls return the same items. A
		// plain value gives an empty array.
		if (children == null) {
			List<JSONItem> list = new ArrayList<JSONItem>();
			if (value instanceof JSONObject) {
				JSONObject object = (JSONObject) value;
				// Members are listed in alphabetical key order, whatever order the JSONObject
				// holds them in.
				for (String key : new TreeSet<String>(object.keySet())) {
					list.add(new JSONItem(key, object.get(key), this));
				}
			} else if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				for (int i = 0; i < array.length(); i++) {
					// Array elements are named "[0]", "[1]", and so on, the step form JSONHelper
					// matches.
					list.add(new JSONItem("[" + i + "]", array.get(i), this));
				}
			}
			children = list.toArray(new JSONItem[list.size()]);
		}
		return children;
	}
}
