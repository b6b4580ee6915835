/*
 * Collects the project's XML files as document sources. It walks the web application folder, or
 * the whole project when that folder is missing. Each source label is "/" plus the file's path
 * relative to that folder, and the description is its workspace path.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.FileUtil;
import com.obnonor.designer.wizards.data.BasicSourceCollector;
import com.obnonor.designer.wizards.data.SourceModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Lists the XML files of the project's web application folder as document sources: "/" and the
 * path relative to that folder.
 */
public class XmlFileSourceCollector extends BasicSourceCollector {

	public List<SourceModel> getSources() {
		List<SourceModel> sources = new ArrayList<SourceModel>();
		IProject project = designer.getProject();
		IFolder folder = project.getFolder(ObnonorProjectSettings.getInstance(project).getWebApplicationFolder());
		try {
			(folder.exists() ? (IContainer) folder : project).accept(resource -> {
				// The extension check is case-sensitive, so a file ending in .XML is not listed.
				if (resource instanceof IFile && "xml".equals(resource.getFileExtension())) {
					String path = "/" + FileUtil.convertFileToAppRelativeString((IFile) resource);
					sources.add(new SourceModel(path, path, "project", resource.getFullPath().toString()));
				}
				return true;
			});
		} catch (CoreException e) {
			// A failure ends the walk, but the sources found so far are still returned.
			e.printStackTrace();
		}
		return sources;
	}
}
