/*
 * Scans a project once, at construction, and keeps the UI files it finds in visit order. The
 * visitor walks every non-derived resource, parses each file with a listed extension, and keeps it
 * only when its root element is the UI root in no namespace. A CoreException ends the walk and is
 * logged, leaving the files found up to that point.
 */
package com.obnonor.common.projectinfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.obnonor.common.constants.XmlConstants;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.studio.log.LogFactory;

/**
 * The UI files of a project: its non-derived *.xml, *.xal and *.nxml files whose root is a UI document ("xal", no namespace).
 */
public class ObnonorProjectInfo {

	private static final List<String> UI_FILE_EXTENSIONS = List.of("xml", "xal", "nxml");

	private final List<ObnonorFileInfo> fileInfos = new ArrayList<ObnonorFileInfo>();

	ObnonorProjectInfo(IProject project) {
		try {
			project.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					// String.valueOf turns the null extension of a file without one into "null",
					// which is not listed, so such files are skipped with no null check. Matching
					// is case sensitive, so "A.XML" is skipped.
					if (resource instanceof IFile && UI_FILE_EXTENSIONS.contains(String.valueOf(resource.getFileExtension()))) {
						Document document = XmlParser.read(((IFile) resource).getContents(true));
						// A null document is treated like a file that is not a UI file.
						Element root = document == null ? null : document.getDocumentElement();
						if (root != null && root.getNamespaceURI() == null && XmlConstants.UI_ROOT.equals(root.getLocalName()))
							fileInfos.add(new ObnonorFileInfo((IFile) resource, document));
					}
					// Returning true lets the walk descend into folders.
					return true;
				}
			}, IResource.DEPTH_INFINITE, IContainer.EXCLUDE_DERIVED);
		} catch (CoreException e) {
			LogFactory.getLog(ObnonorProjectInfo.class.getName()).exception(e);
		}
	}

	public ObnonorFileInfo[] getFileInfos() {
		// Each call returns a new array, so callers cannot change the kept list.
		return fileInfos.toArray(new ObnonorFileInfo[fileInfos.size()]);
	}
}
