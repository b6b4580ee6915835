/*
 * Generates a Java class implementing com.obnonor.plugin.data.formatter.Formatter for the
 * formatter element being edited. The constructor presets java.lang.Object as superclass, that
 * interface, the name MyFormatter and the project's client source folder. Moving past the page
 * makes getNextPage write the fully qualified class name into the element's "class" attribute.
 * performFinished then creates the type inside a workspace operation and opens the new file and
 * the designer's file in editors.
 */
package com.obnonor.data.wizards.formatter;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.data.DataPlugin;
import com.obnonor.designer.utils.DesignerIDEHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.NewClassWizardPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.w3c.dom.Element;

public class NewFormatterClassWizardPage extends NewClassWizardPage implements IPerformedFinishedPage {

    private static final String PAGE_ICON = FormatterWizardBundle.getString("NewFormatterClassWizardPage.icon");

    private FormatterWizardModel formatterWizardModel;

    public NewFormatterClassWizardPage(FormatterWizardModel formatterWizardModel) {
        this.formatterWizardModel = formatterWizardModel;

        // The true flag leaves the superclass field editable by the user.
        setSuperClass("java.lang.Object", true);

        List<String> listImpl = new ArrayList<String>();
        listImpl.add("com.obnonor.plugin.data.formatter.Formatter");
        setSuperInterfaces(listImpl, true);

        IProject project = formatterWizardModel.getElementModel().getDesigner().getProject();
        IJavaProject javaProject = JavaCore.create(project);

        // Requests no main method and no constructors, but stubs for inherited abstract methods,
        // so the generated class gets the Formatter methods; the last flag keeps these choices
        // editable.
        setMethodStubSelection(false, false, true, true);
        // Set default type name and source folder
        setTypeName("MyFormatter", true);

        ObnonorProjectSettings obnonorProjectSettings = ObnonorProjectSettings.getInstance(formatterWizardModel.getElementModel().getDesigner().getProject());
        // The new class defaults to the project's client source folder, taken from the Obnonor
        // project settings.
        IPackageFragmentRoot packageFragmentRoot = javaProject.getPackageFragmentRoot(obnonorProjectSettings.getClientSource());
        setPackageFragmentRoot(packageFragmentRoot, true);

        setImageDescriptor(DataPlugin.getImageDescriptor(PAGE_ICON));
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            ((WizardDialog) getContainer()).updateSize();
            doStatusUpdate();
        }
    }

    /**
     * Runs each time the user moves forward, overwriting "class" with the current field values.
     * Package "a.b" with type "MyFormatter" gives "a.b.MyFormatter"; an empty package gives just
     * "MyFormatter".
     */
    public IWizardPage getNextPage() {
        String packageName = getPackageText();
        String newClass = "";

        if (packageName == null || packageName.length() == 0) {
            newClass = getTypeName();
        } else {
            newClass = packageName + "." + getTypeName();
        }

        Element elem = formatterWizardModel.getElement();
        elem.setAttribute("class", newClass);

        return super.getNextPage();
    }

    public void performFinished() {
        // WorkspaceModifyOperation runs type creation as one batched workspace change.
        IRunnableWithProgress op = new WorkspaceModifyOperation() {
            protected void execute(IProgressMonitor monitor) throws CoreException {
                try {
                    createType(monitor);
                    IResource resource = getCreatedType().getResource();
                    // Only a created file resource is opened; the instanceof test also rules out
                    // null.
                    if (resource != null && resource instanceof IFile) {
                        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                        IFile designerFile = DesignerIDEHelper.getEditorForDesigner(formatterWizardModel.getElementModel().getDesigner()).getFile();
                        // The new class opens without activation and the designer file opens
                        // activated, so the designer ends up in front.
                        IDE.openEditor(page, (IFile) resource, false);
                        IDE.openEditor(page, designerFile, true);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            // fork is false so the operation runs on the UI thread, which the editor-opening calls
            // need; cancel is allowed. Failures are only printed to the console and the wizard
            // carries on.
            getContainer().run(false, true, op);
        } catch (InvocationTargetException targetException) {
            targetException.printStackTrace();
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }
    }
}
