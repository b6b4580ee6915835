package com.obnonor.data.request.utils;

import com.obnonor.common.natures.ObnonorProjectSettings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * The project's SQL XML and data XML, in the folder and under the name request.properties gives,
 * below the project's WEB-INF folder.
 */
public class FileUtil {

	/** The SQL XML; a missing one is first created from the template. */
	public static IFile getObnonorSqlXml(IProject project) {
		IFile file = getFile(project, PreferenceStore.getObnonorSqlXmlLocation(), PreferenceStore.getObnonorSqlXmlFile());
		if (!file.exists()) {
			try {
				// Folders are created first because an IFile can't be created under a folder that
				// doesn't exist.
				createFolder(file.getParent());
				file.create(new ByteArrayInputStream(PreferenceStore.getObnonorSqlXmlTemplate().getBytes(StandardCharsets.UTF_8)), true, null);
			} catch (CoreException e) {
				// A failed create is only printed, and the returned file then still doesn't exist.
				e.printStackTrace();
			}
		}
		return file;
	}

	/** The data XML, which may not exist. */
	public static IFile getObnonorDataXml(IProject project) {
		return getFile(project, PreferenceStore.getObnonorDataXmlLocation(), PreferenceStore.getObnonorDataXmlFile());
	}

	private static IFile getFile(IProject project, String location, String name) {
		return project.getFolder(ObnonorProjectSettings.getInstance(project).getWebInfDirectory()).getFolder(location).getFile(name);
	}

	private static void createFolder(IContainer container) throws CoreException {
		if (!container.exists()) {
			// The recursion stops at the first existing ancestor, so folders are created from the
			// top down.
			createFolder(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}
}
