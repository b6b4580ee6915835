/*
 * Reads and writes one project's product settings through its project-scoped preference node, and
 * returns a fixed default for each key that was never set. Each instance wraps the node of a
 * single project, and the static getProjectUiSyntaxType builds a short-lived instance just to read
 * one key. Boolean setters store the value and flush straight away, so a change persists without a
 * later save; a failed flush is logged, not thrown.
 */
package com.obnonor.common.natures;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.studio.log.LogFactory;

/**
 * The product settings of a project, kept in its project preferences (node "com.obnonor.designer"):
 * uiSyntax (NXML, XAL_JAVA, XAL_HTML), version (major.minor.micro), dataBindingSupport, jRexSupport,
 * dataRequestSupport, webApplicationFolder, webInfFolder and clientSource (project-relative folders).
 */
public class ObnonorProjectSettings {

	private final IProject project;

	private final IEclipsePreferences node;

	private ObnonorProjectSettings(IProject project) {
		this.project = project;
		this.node = new ProjectScope(project).getNode("com.obnonor.designer");
	}

	public static ObnonorProjectSettings getInstance(IProject project) {
		return new ObnonorProjectSettings(project);
	}

	public static UISyntaxType getProjectUiSyntaxType(IProject project) {
		// An unset uiSyntax reads as NXML. A stored value that names no UISyntaxType constant
		// makes valueOf throw IllegalArgumentException.
		return UISyntaxType.valueOf(getInstance(project).node.get("uiSyntax", UISyntaxType.NXML.name()));
	}

	public boolean hasDataBindingSupport() {
		return node.getBoolean("dataBindingSupport", false);
	}

	public void addDataBindingSupport(boolean support) {
		putBoolean("dataBindingSupport", support);
	}

	public boolean getjRexSupport() {
		return node.getBoolean("jRexSupport", false);
	}

	public boolean hasDataRequestSupport() {
		return node.getBoolean("dataRequestSupport", false);
	}

	public void addDataRequestSupport(boolean support) {
		putBoolean("dataRequestSupport", support);
	}

	private void putBoolean(String key, boolean value) {
		node.putBoolean(key, value);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			LogFactory.getLog(ObnonorProjectSettings.class.getName()).exception(e);
		}
	}

	/**
	 * Compares the project's version with the given one: negative when the project is older, 0 when equal.
	 */
	public int compareVersion(String major, String minor, String micro) {
		// An unset version counts as "4.2.0". The parts are compared as numbers in major, minor,
		// micro order, and the first nonzero difference is returned: "4.2.0" against ("4", "10",
		// "0") gives 2 - 10 = -8.
		String[] version = node.get("version", "4.2.0").split("\\.");
		String[] other = { major, minor, micro };
		for (int i = 0; i < other.length; i++) {
			// A stored part that is missing counts as 0, so a stored "5" against ("5", "0", "1")
			// gives 0, then 0, then 0 - 1 = -1. Non-numeric parts throw NumberFormatException.
			int diff = (i < version.length ? Integer.parseInt(version[i]) : 0) - Integer.parseInt(other[i]);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	public String getWebApplicationFolder() {
		return node.get("webApplicationFolder", "WebContent");
	}

	public String getWebInfDirectory() {
		// The default follows the web application folder, giving "WebContent/WEB-INF" when neither
		// key is set.
		return node.get("webInfFolder", getWebApplicationFolder() + "/WEB-INF");
	}

	/** The folder holding the client Java sources. */
	public IFolder getClientSource() {
		return project.getFolder(node.get("clientSource", "src-client"));
	}
}
