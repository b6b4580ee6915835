/*
 * Offers a nested wizard that creates an XML file from a template in this plug-in and reports it
 * as a document source. The file creation page starts in the project's web application folder, or
 * in the project when that folder is missing. Leaving the last page records the source path, and
 * finishing creates the file.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.FileUtil;
import com.obnonor.data.DataPlugin;
import com.obnonor.designer.wizards.data.BasicSourceWizardNode;
import com.obnonor.designer.wizards.data.ITemplateFile;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;

/**
 * Source creator of document data sources: a new XML file of the project made from the template
 * templates/data.xml of this bundle.
 */
public class NewDocumentSourceWizardNode extends BasicSourceWizardNode {

	protected IWizard createWizard() {
		return new NewDocumentWizard();
	}

	private class NewDocumentWizard extends SourceWizard implements ITemplateFile {

		private WizardNewFileCreationPage page;

		NewDocumentWizard() {
			super(NewDocumentSourceWizardNode.this.eventModel);
			setWindowTitle("New XML Document");
		}

		public void addPages() {
			IProject project = eventModel.getProject();
			IFolder folder = project.getFolder(ObnonorProjectSettings.getInstance(project).getWebApplicationFolder());
			// The page's initial contents are read from the template path. When that file cannot
			// be opened, the page gets null contents.
			page = new WizardNewFileCreationPage("NewDocumentPage", new StructuredSelection(folder.exists() ? folder : project)) {
				protected InputStream getInitialContents() {
					try {
						return new FileInputStream(getTemplateFilePath());
					} catch (IOException e) {
						return null;
					}
				}
			};
			page.setTitle("New XML Document");
			page.setDescription("Create the XML document of the data source from a template.");
			page.setFileName("data.xml");
			addPage(page);
		}

		/**
		 * Runs when the wizard moves past its last page, so it uses the folder and name entered at
		 * that moment. The path is made relative to the web application folder and given a leading
		 * "/".
		 */
		protected String getSource() {
			return "/" + FileUtil.convertFileToAppRelativeString(
					ResourcesPlugin.getWorkspace().getRoot().getFile(page.getContainerFullPath().append(page.getFileName())));
		}

		public boolean performFinish() {
			// createNewFile returns null when the file cannot be created, so finishing reports
			// failure.
			return page.createNewFile() != null;
		}

		public String getTemplateFilePath() {
			try {
				// toFileURL gives a file URL, extracting a packed bundle entry to disk if needed,
				// so its path can be opened with FileInputStream.
				return FileLocator.toFileURL(DataPlugin.getDefault().getBundle().getEntry("templates/data.xml")).getPath();
			} catch (IOException e) {
				return null;
			}
		}
	}
}
