package com.obnonor.common.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

import com.obnonor.common.natures.ObnonorProjectSettings;

/**
 * File helpers.
 */
public class FileUtil {

	/** The file's path relative to its project's web application folder (project relative when outside it). */
	public static String convertFileToAppRelativeString(IFile file) {
		IPath path = file.getProjectRelativePath();
		IPath webApp = IPath.fromOSString(ObnonorProjectSettings.getInstance(file.getProject()).getWebApplicationFolder());
		// Prefix by segments: with folder "WebContent", "WebContent/main.xml" gives "main.xml",
		// while "WebContentX/a.xml" stays unchanged.
		if (webApp.isPrefixOf(path))
			path = path.removeFirstSegments(webApp.segmentCount());
		return path.toString();
	}

	/** Copies a file system file, creating the target's folder. */
	public static void copy(String srcPath, String dstPath) throws IOException {
		Path target = Paths.get(dstPath);
		Files.createDirectories(target.getParent());
		// Without a copy option an existing target makes this throw FileAlreadyExistsException.
		Files.copy(Paths.get(srcPath), target);
	}
}
