package com.obnonor.common.projectinfo;

import org.eclipse.core.resources.IProject;

/**
 * Hands out the information on a project's UI files.
 */
public class ObnonorProjectInfoManager {

	private static final ObnonorProjectInfoManager instance = new ObnonorProjectInfoManager();

	public static ObnonorProjectInfoManager getInstance() {
		return instance;
	}

	/** The project's UI files as they are now on disk. */
	public ObnonorProjectInfo getInfo(IProject project) {
		// No caching: every call walks the project and parses its UI files again.
		return new ObnonorProjectInfo(project);
	}
}
