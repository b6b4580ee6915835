package com.obnonor.data.draganddrop;

import com.obnonor.common.utils.FileUtil;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Display;

/**
 * Makes a data source of a file dropped on the data view or the outline: an XML file becomes a
 * document data source, a Java file an object data source of its primary type.
 */
public class DataFileDropHandler {

	/**
	 * Only the "java" and "xml" extensions do anything, and the match is case-sensitive, so "XML"
	 * is ignored. A Java file with no primary type also creates nothing.
	 */
	public void drop(ElementModel model, IFile file) {
		if ("java".equals(file.getFileExtension())) {
			IJavaElement element = JavaCore.create(file);
			if (element instanceof ICompilationUnit) {
				IType type = ((ICompilationUnit) element).findPrimaryType();
				if (type != null) {
					DataVisualEditorDropHandler.createObjectDataSource(model, type.getFullyQualifiedName());
				}
			}
		} else if ("xml".equals(file.getFileExtension())) {
			// The app-relative path gets a leading slash, e.g. "data/items.xml" becomes
			// "/data/items.xml".
			CreateDataSourceWizard wizard = new CreateDataSourceWizard(model, "documentDataSource", "/" + FileUtil.convertFileToAppRelativeString(file));
			new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), wizard).open();
		}
	}
}
