package com.obnonor.data.wizards.formatter;

import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Wizard that adds a data formatter to the file of the given element: it picks the type, fills in
 * the formatter and, for a custom formatter, creates its Java class or JavaScript file.
 */
public class CreateFormatterWizard extends Wizard {

	private static final String FORMATTER = "formatter";
	private static final String FORMATTER_PACKAGE = "com.obnonor.plugin.data.formatter";

	protected FormatterWizardModel model;
	private FormatterTypeSelectionPage typePage;
	private FormatterPage formatterPage;
	private IWizardPage filePage;

	public CreateFormatterWizard(ElementModel elementModel) {
		setWindowTitle("Create Formatter");
		model = new FormatterWizardModel(elementModel);
	}

	public void addPages() {
		ElementModel elementModel = model.getElementModel();
		IProject project = elementModel.getDesigner().getProject();
		SchemaParser schemaParser = SchemaManager.getSchemaRepository(project).getSchemaParser(DataUtil.getDataNamespace(elementModel));
		typePage = new FormatterTypeSelectionPage("FormatterTypeSelectionPage", model, schemaParser);
		typePage.setDefaultSelectionType("decimalFormatter");
		formatterPage = new FormatterPage("FormatterPage", model, schemaParser);
		// A custom formatter is a Java class in a Java project, else a JavaScript file.
		if (JavaCore.create(project).exists()) {
			filePage = new NewFormatterClassWizardPage(model);
		} else {
			filePage = new NewFormatterJSWizardPage("NewFormatterJSWizardPage", model);
		}
		addPage(typePage);
		addPage(formatterPage);
		// The file page is always added, but getNextPage leads to it only for a custom formatter.
		addPage(filePage);
	}

	/**
	 * Type page, then formatter page, then the file page for a custom ("formatter") formatter only.
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == typePage) {
			// The type is taken from the type page as it is left; with no type chosen there is no
			// next page.
			model.setType(typePage.getSelectedType());
			return model.getType() == null ? null : formatterPage;
		}
		return page == formatterPage && FORMATTER.equals(model.getType()) ? filePage : null;
	}

	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		// The type page is tested first, so getNextPage, which sets the model type for that page,
		// is never called from here while it is shown. Finishing also requires the last page of
		// the current path.
		return page != typePage && page.isPageComplete() && getNextPage(page) == null;
	}

	public boolean performFinish() {
		if (FORMATTER.equals(model.getType())) {
			if (filePage instanceof NewFormatterClassWizardPage) {
				// Must run before performFinished, which creates the class that implements this
				// interface.
				addFormatterInterface(((NewFormatterClassWizardPage) filePage).getPackageFragmentRoot());
			}
			((IPerformedFinishedPage) filePage).performFinished();
		}
		Designer designer = model.getElementModel().getDesigner();
		ElementModel root = designer.getRootElement();
		ElementModel formatter = new ElementModel(model.getElement(), root, designer);
		// The index comes from the type and the file element, so the formatter's position among
		// the root's children follows its type.
		root.insertChildAt(formatter, DataComponentInjector.getInsertIndex(model.getType(), root.getFileElement()), true);
		designer.fireElementAdded(formatter, root);
		DesignerIDEHelper.getEditorForDesigner(designer).updateIsDirty();
		return true;
	}

	/**
	 * The new class implements the client runtime's Formatter interface; when the project does not
	 * have it, its source is added to the class's source folder so the class compiles.
	 */
	private void addFormatterInterface(IPackageFragmentRoot root) {
		try {
			// findType searches the whole classpath, so an interface supplied by a library is not
			// duplicated in source.
			if (root.getJavaProject().findType(FORMATTER_PACKAGE + ".Formatter") == null) {
				// force is true for the compilation unit, so a Formatter.java already in that
				// package is replaced.
				root.createPackageFragment(FORMATTER_PACKAGE, true, null).createCompilationUnit("Formatter.java",
						"package " + FORMATTER_PACKAGE + ";\n\n/**\n * Formats the values of data bindings.\n */\n"
						+ "public interface Formatter {\n\n\tObject format(Object object);\n}\n", true, null);
			}
		} catch (JavaModelException e) {
			e.printStackTrace();
		}
	}
}
