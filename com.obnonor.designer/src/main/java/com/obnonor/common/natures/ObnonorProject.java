package com.obnonor.common.natures;

import org.eclipse.core.resources.IProject;

import com.obnonor.common.xml.UISyntaxType;

/**
 * A product project. Its application type follows its UI syntax: NXML applications run on the Java
 * platform, XAL_JAVA ones on the Java toolkit, XAL_HTML ones in the browser (Ajax).
 */
public class ObnonorProject {

	private final IProject project;

	private ObnonorProject(IProject project) {
		this.project = project;
	}

	public static ObnonorProject create(IProject project) {
		return new ObnonorProject(project);
	}

	public static boolean isJavaPlatformProject(IProject project) {
		// The setting is read fresh on every call. A project with no uiSyntax value counts as
		// NXML.
		return ObnonorProjectSettings.getProjectUiSyntaxType(project) == UISyntaxType.NXML;
	}

	public static boolean isJavaToolkitProject(IProject project) {
		return ObnonorProjectSettings.getProjectUiSyntaxType(project) == UISyntaxType.XAL_JAVA;
	}

	/** The UI syntax name: "NXML", "XAL_JAVA" or "XAL_HTML". */
	public String getApplicationType() {
		// Throws for a stored name that is not a UISyntaxType constant.
		return ObnonorProjectSettings.getProjectUiSyntaxType(project).name();
	}
}
