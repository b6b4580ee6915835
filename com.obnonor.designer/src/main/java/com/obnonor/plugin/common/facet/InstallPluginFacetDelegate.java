package com.obnonor.plugin.common.facet;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.FileUtil;
import com.obnonor.designer.ObnonorDesignerPlugin;

/**
 * Install delegate of a product plug-in's facet: copies the plug-in's runtime jar (the subclass
 * names it in the fields) into the project's WEB-INF/lib, updates the project settings, then runs
 * postInstall.
 */
public abstract class InstallPluginFacetDelegate implements IDelegate {

	/**
	 * The subclass must set all of these before execute runs; they name the jar and label the
	 * progress task.
	 */
	protected String pluginJarFileName;
	protected String pluginName;
	/** the file system folder holding the jar */
	protected String pluginLocation;
	protected String major;
	protected String minor;
	protected String maintenanceRelease;

	public void execute(IProject project, IProjectFacetVersion fv, Object config, IProgressMonitor monitor) throws CoreException {
		monitor.beginTask("Installing " + pluginName + " " + major + "." + minor + "." + maintenanceRelease, IProgressMonitor.UNKNOWN);
		ObnonorProjectSettings settings = ObnonorProjectSettings.getInstance(project);
		IPath target = project.getFolder(settings.getWebInfDirectory()).getLocation().append("lib").append(pluginJarFileName);
		try {
			// An existing jar is never overwritten, so reinstalling keeps the file already in
			// WEB-INF/lib.
			if (!target.toFile().exists()) {
				FileUtil.copy(new File(pluginLocation, pluginJarFileName).getPath(), target.toOSString());
			}
		} catch (IOException e) {
			// A copy failure aborts before the settings are updated or postInstall runs.
			throw new CoreException(new Status(IStatus.ERROR, ObnonorDesignerPlugin.PLUGIN_ID, "Cannot copy " + pluginJarFileName, e));
		}
		// The jar was written through the file system, so the workspace only sees it after this
		// refresh.
		project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		// Settings are updated after the jar is in place; postInstall comes last.
		updateProjectSettings(settings);
		postInstall(project);
		monitor.done();
	}

	/** Runs after the install, e.g. to refresh views. */
	protected void postInstall(IProject project) {
	}

	protected abstract void updateProjectSettings(ObnonorProjectSettings settings);
}
