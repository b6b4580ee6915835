/*
 * Creates a JavaScript formatter file under the project's web application folder, prefilled with a
 * skeleton class that subclasses xap.data.formatter.AbstractFormatter. Both the initial container
 * and validatePage take that folder from ObnonorProjectSettings. getNextPage records the file's
 * path inside the web folder in the element's "class" attribute. performFinished creates the file
 * with getInitialContents and opens it alongside the designer file.
 */
package com.obnonor.data.wizards.formatter;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.designer.ObnonorDesignerPlugin;
import com.obnonor.designer.utils.DesignerIDEHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewFileCreationPage;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Element;

public class NewFormatterJSWizardPage extends WizardNewFileCreationPage implements IPerformedFinishedPage {

    private static final String PAGE_TITLE = FormatterWizardBundle.getString("NewFormatterJSWizardPage.title");
    private static final String PAGE_DESC = FormatterWizardBundle.getString("NewFormatterJSWizardPage.desc");
    private static final String PAGE_ICON = FormatterWizardBundle.getString("NewFormatterJSWizardPage.icon");

    private FormatterWizardModel formatterWizardModel;

    public NewFormatterJSWizardPage(String pageName, FormatterWizardModel formatterWizardModel) {
        // The initial selection is the web application folder, so the container field starts
        // there.
        super(pageName, new StructuredSelection(formatterWizardModel.getElementModel().getDesigner()
                .getProject().getFolder(ObnonorProjectSettings.getInstance(formatterWizardModel.getElementModel()
                .getDesigner().getProject()).getWebApplicationFolder())));

        this.formatterWizardModel = formatterWizardModel;

        setTitle(PAGE_TITLE);
        setDescription(PAGE_DESC);
        // The default name's base, without extension, becomes the JavaScript class name in
        // getInitialContents.
        setFileName("formatter.js");
        setImageDescriptor(ObnonorDesignerPlugin.getImageDescriptor(PAGE_ICON));
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            ((WizardDialog) getContainer()).updateSize();
            validatePage();
        }
    }

    protected boolean validatePage() {
        // The base checks on name and container run first; the web-folder check applies only to
        // otherwise valid input.
        if (!super.validatePage()) {
            return false;
        }
        IPath containerPath = getContainerFullPath();
        IProject project = formatterWizardModel.getElementModel().getDesigner().getProject();
        String webFolder = ObnonorProjectSettings.getInstance(project).getWebApplicationFolder();
        // The container path starts with the project name, so the required prefix is project name
        // followed by the web folder segments; with project "p" and folder "web", "/p/web/js"
        // passes and "/p/src" is rejected.
        if (!new Path(project.getName()).append(webFolder).isPrefixOf(containerPath)) {
            setErrorMessage("The Formatter file should be in sub folder of " + webFolder);
            return false;
        }
        return true;
    }

    public IWizardPage getNextPage() {
        Element elem = formatterWizardModel.getElement();
        String fileName = getFileName();

        // Dropping two segments removes the project name and one folder level, which yields a
        // web-relative path when the web folder is a single segment. Container "/p/web/js" with
        // "f.js" gives "js/f.js"; "/p/web" gives just "f.js".
        IPath path = getContainerFullPath().removeFirstSegments(2);
        if (path.isEmpty()) {
            elem.setAttribute("class", fileName);
        } else {
            elem.setAttribute("class", path + "/" + fileName);
        }
        return super.getNextPage();
    }

    /*
    * @see WizardNewFileCreationPage#getInitialContents
    */
    protected InputStream getInitialContents() {
        // "formatter.js" yields "formatter", used below as the constructor name and prototype
        // owner.
        IPath path = new Path(getFileName());
        path = path.removeFileExtension();
        String fileContents;

        StringBuffer buffer = new StringBuffer();
        buffer.append("  Xap.require(\"xap.data.formatter.AbstractFormatter\");\n");
        buffer.append("  Xap.require(\"xap.util.TypeUtils\");\n");
        buffer.append("\n");
        buffer.append("  ").append(path).append("= function () {}\n");
        buffer.append("\n");
        buffer.append("  ").append(path).append(".prototype = new xap.data.formatter.AbstractFormatter();\n");
        buffer.append("\n");
        // The "*" before the class name is written literally into the first argument string.
        buffer.append("  Xap.setupClassAsSubclassOf(\"*").append(path).append("\", \"xap.data.formatter.AbstractFormatter\");\n");
        buffer.append("\n");
        buffer.append("  ").append(path).append(".prototype.format = function (object) {\n");
        buffer.append("      return null;\n");
        buffer.append("  };");

        fileContents = buffer.toString();
        // The skeleton is encoded as UTF-8 bytes for the new file's contents.
        byte[] byteTemp = StringUtil.changeToUTF8Bytes(fileContents);
        return new ByteArrayInputStream(byteTemp);
    }

    public void performFinished() {
        // Editors open only when createNewFile produced a file that exists.
        IFile file = createNewFile();
        if (file != null && file.exists()) {
            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            try {
                IDE.openEditor(page, file, false);
                // The designer file opens last and activated, so it takes focus over the new
                // script.
                IDE.openEditor(page,
                        DesignerIDEHelper.getEditorForDesigner(formatterWizardModel.getElementModel().getDesigner()).getFile(), true);
            } catch (PartInitException e) {
                e.printStackTrace();
            }
        }
    }

}
