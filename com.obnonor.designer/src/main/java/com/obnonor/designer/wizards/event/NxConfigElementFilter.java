package com.obnonor.designer.wizards.event;

import org.eclipse.core.resources.IProject;

/**
 * The "filterClass" of an extension element: whether its handlers are offered in a project. This one offers them in
 * every project; subclasses narrow it.
 */
public class NxConfigElementFilter {

	/**
	 * Ignores the project, so it returns true even for null; a subclass overrides this to hide its
	 * handlers.
	 */
	public boolean shouldShow(IProject project) {
		return true;
	}
}
