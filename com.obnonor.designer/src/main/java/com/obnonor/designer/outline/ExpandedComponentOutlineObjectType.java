package com.obnonor.designer.outline;

/**
 * The kinds of parts of a component shown under it in the outline.
 */
public enum ExpandedComponentOutlineObjectType {
	/**
	 * An event attribute of the element.
	 */
	EVENT
}
