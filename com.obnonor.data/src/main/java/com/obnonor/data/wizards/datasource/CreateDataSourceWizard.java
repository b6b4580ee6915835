package com.obnonor.data.wizards.datasource;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.data.DataPluginImages;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.wizards.data.ITemplateFile;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Creates a documentDataSource or objectDataSource element in the open file: its type and id, its
 * source, then its other attributes. Opened inside another wizard, its last page leads on to that
 * wizard's next page.
 */
public class CreateDataSourceWizard extends Wizard implements ITemplateFile {

	private EventModel eventModel;

	private DataSourceTypeSelectionWizardPage typePage;
	private DataSourceAttributesWizardPage attributesPage;

	// the mco of mcoClassName is declared when the wizard starts, so that it is offered as source
	private boolean createMcoTagOnInitialize = false;
	private String mcoClassName;
	private ElementModel mco;

	private boolean finished = false;

	/**
	 * No type or source is preselected.
	 */
	public CreateDataSourceWizard(ElementModel elementModel) {
		this(elementModel, null, null);
	}

	/**
	 * @param type "documentDataSource" or "objectDataSource", the type selected first
	 * @param source the "source" of that type's data source
	 */
	public CreateDataSourceWizard(ElementModel elementModel, String type, String source) {
		setWindowTitle("Create Data Source");
		setDefaultPageImageDescriptor(DataPluginImages.getDescriptor("com.obnonor.data.data_source.gif"));
		eventModel = new EventModel(elementModel);
		eventModel.setDataSourceType(type);
		eventModel.setDataSourceFile(source);
	}

	public void setCreateMcoTagOnInitialize(boolean createMcoTagOnInitialize) {
		this.createMcoTagOnInitialize = createMcoTagOnInitialize;
	}

	/**
	 * The class of the object; an object data source made by the wizard gets it as "class".
	 */
	public void setMcoClassName(String mcoClassName) {
		this.mcoClassName = mcoClassName;
	}

	public void addPages() {
		// addPages runs once, before any page is shown, so the mco element enters the document at
		// once. performCancel removes it again.
		if (createMcoTagOnInitialize) {
			Designer designer = eventModel.getDesigner();
			String id = getMcoId(designer, mcoClassName);
			mco = createMco(eventModel.getElementModel(), id, mcoClassName);
			eventModel.setDataSourceFile("mco" + designer.getTagDelimiter() + id);
		}
		typePage = new DataSourceTypeSelectionWizardPage(eventModel);
		addPage(typePage);
		addPage(new DataSourceSourceSelectionWizardPage(eventModel));
		attributesPage = new DataSourceAttributesWizardPage(eventModel);
		addPage(attributesPage);
	}

	public IWizardPage getNextPage(IWizardPage page) {
		// The type page is added first, so it has a previous page only when it follows a page of
		// another wizard.
		IWizardPage outerPage = typePage.getPreviousPage();
		if (page == attributesPage && outerPage != null && outerPage.getWizard() != this)
			return outerPage.getWizard().getNextPage(outerPage);
		return super.getNextPage(page);
	}

	/**
	 * Inside another wizard, that wizard finishes.
	 */
	public boolean canFinish() {
		// Finish stays disabled whenever the type page follows another page.
		return typePage.getPreviousPage() == null && super.canFinish();
	}

	/**
	 * Inserts the data source once; a source wizard that led to the attributes page finishes first
	 * (e.g. creates its file).
	 */
	public boolean performFinish() {
		// A second call, for instance from an outer wizard, inserts nothing again.
		if (finished)
			return true;
		IWizardPage previous = attributesPage.getPreviousPage();
		// If the previous wizard fails, nothing is inserted and finished stays false, so Finish
		// can be tried again.
		if (previous != null && previous.getWizard() != this && !previous.getWizard().performFinish())
			return false;
		ElementModel dataSource = eventModel.getDataSourceModel();
		// class is set before the type page finishes, and only on objectDataSource elements.
		if (mcoClassName != null && "objectDataSource".equals(dataSource.getLocalName()))
			dataSource.setAttribute("class", mcoClassName);
		typePage.performFinish();
		finished = true;
		return true;
	}

	/**
	 * Removes the mco declared on initialize.
	 */
	public boolean performCancel() {
		// mco is non-null only when it was declared in addPages.
		if (mco != null) {
			ElementModel root = mco.getParentElement();
			root.removeChild(mco);
			Vector<ElementModel> removed = new Vector<ElementModel>();
			removed.add(mco);
			mco.getDesigner().fireElementsRemoved(removed, root);
		}
		return true;
	}

	public ElementModel getCreatedDataSource() {
		return eventModel.getDataSourceModel();
	}

	public String getTemplateFilePath() {
		return attributesPage.getTemplateFilePath();
	}

	/**
	 * The first free id made from the simple class name: "myClass", "myClass1", ...; a name still
	 * being typed gives that of its last part ("com" of "com.").
	 */
	static String getMcoId(Designer designer, String className) {
		// For "com.foo.MyClass" the two groups are "M" and "yClass", so the id is "myClass". For
		// "com." they are "c" and "om". className must not be null.
		Matcher name = Pattern.compile("([^.]?)([^.]*)\\.*$").matcher(className);
		name.find();
		String id = name.group(1).toLowerCase() + name.group(2);
		String candidate = id;
		// Appends 1, 2, ... until IDGenerator accepts the id. For example, "myClass1" is used when
		// "myClass" is taken.
		for (int i = 1; !IDGenerator.isValidID(candidate, designer.getFileDocument()); i++) {
			candidate = id + i;
		}
		return candidate;
	}

	/**
	 * Declares the mco of the class in the root of the file.
	 */
	static ElementModel createMco(ElementModel elementModel, String id, String className) {
		Designer designer = elementModel.getDesigner();
		ElementModel root = designer.getRootElement();
		// The mco gets the "data" prefix and is placed where the injector puts mco elements under
		// the root.
		ElementModel model = designer.createElementModel("mco", DataUtil.getDataNamespace(elementModel), "data", root,
				DataComponentInjector.getInsertIndex("mco", root.getFileElement()));
		model.setAttribute("id", id);
		model.setAttribute("src", className);
		// Fired so that listeners of the designer see the new element.
		designer.fireElementAdded(model, root);
		return model;
	}
}
