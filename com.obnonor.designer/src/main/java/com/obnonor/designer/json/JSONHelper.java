package com.obnonor.designer.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Select expressions over JSONItem trees: member names joined by ".", array elements as "[i]" (e.g. "orders[0].id"),
 * taken from the root or from a start item. Several items are listed in the order of their expressions.
 */
public class JSONHelper {

	/**
	 * A step is either an index "[digits]" or a run of characters other than '.', '[' and ']'.
	 * "orders[0].id" yields "orders", "[0]" and "id".
	 */
	private static final Pattern STEP = Pattern.compile("\\[\\d+\\]|[^.\\[\\]]+");

	public static List<String> buildJSONExpressions(Map<JSONItem, Object> items) {
		return buildRelativeJSONExpressions(items, null);
	}

	public static List<String> buildRelativeJSONExpressions(Map<JSONItem, Object> items, JSONItem start) {
		List<String> expressions = new ArrayList<String>();
		for (JSONItem item : sort(items)) {
			expressions.add(getExpression(item, start));
		}
		return expressions;
	}

	public static String[] getCheckedItemNames(Map<JSONItem, Object> items) {
		List<JSONItem> sorted = sort(items);
		String[] names = new String[sorted.size()];
		for (int i = 0; i < names.length; i++) {
			// The names come in the same sorted order as the expressions.
			names[i] = String.valueOf(sorted.get(i).getName());
		}
		return names;
	}

	/**
	 * The item the expression selects below root, or null.
	 */
	public static JSONItem evaluate(String expression, JSONItem root) {
		// An empty expression selects nothing, not the root.
		if (root == null || expression.trim().length() == 0) {
			return null;
		}
		JSONItem item = root;
		Matcher matcher = STEP.matcher(expression.trim());
		while (item != null && matcher.find()) {
			// Each step must equal a child name exactly. Array children are named "[i]", so an
			// index step keeps its brackets.
			String step = matcher.group().trim();
			JSONItem next = null;
			for (JSONItem child : item.getChildren()) {
				if (String.valueOf(child.getName()).equals(step)) {
					next = child;
					break;
				}
			}
			// A step with no matching child ends the walk with null.
			item = next;
		}
		return item;
	}

	private static String getExpression(JSONItem item, JSONItem start) {
		String expression = "";
		// Walks up to start (excluded) or to the root, whose name is never part of the path. With
		// a null start the path runs to the root.
		for (JSONItem i = item; i != start && i.getParent() != null; i = i.getParent()) {
			String name = String.valueOf(i.getName());
			// A "." goes before the tail unless the tail is empty or starts with an index:
			// "orders" + "[0].id" gives "orders[0].id".
			expression = name + (expression.length() == 0 || expression.startsWith("[") ? "" : ".") + expression;
		}
		return expression;
	}

	private static List<JSONItem> sort(Map<JSONItem, Object> items) {
		List<JSONItem> sorted = new ArrayList<JSONItem>(items.keySet());
		// Sorting is by the full path from the root, whatever the start. Paths compare as strings,
		// so "[10]" comes before "[2]".
		sorted.sort((a, b) -> getExpression(a, null).compareTo(getExpression(b, null)));
		return sorted;
	}
}
