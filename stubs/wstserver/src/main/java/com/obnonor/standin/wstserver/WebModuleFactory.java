/*
 * Stand-in for the user's WTP web tools: makes a web module ("wst.web") of each product project,
 * i.e. each project holding the product's settings (.settings/com.obnonor.designer.prefs).
 */
package com.obnonor.standin.wstserver;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.model.ModuleDelegate;
import org.eclipse.wst.server.core.util.ProjectModuleFactoryDelegate;

public class WebModuleFactory extends ProjectModuleFactoryDelegate {

	private static final String SETTINGS = ".settings/com.obnonor.designer.prefs";

	@Override
	protected IModule createModule(IProject project) {
		if (!project.getFile(SETTINGS).exists())
			return null;
		return createModule(project.getName(), project.getName(), "wst.web", "1.0", project);
	}

	@Override
	protected IPath[] getListenerPaths() {
		return new IPath[] { new Path(SETTINGS) };
	}

	@Override
	public ModuleDelegate getModuleDelegate(IModule module) {
		return null;
	}
}
