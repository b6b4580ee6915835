/*
 * Handles drops onto an element of the visual editor by checking the project's version and data
 * binding support, then dispatching on the type of the first selected object to open a binding
 * dialog or a wizard for a binding, data source, iterator or formatter reference. The
 * currentTarget field is set through its setter before drop runs, and it decides whether a drop
 * onto a "Bindings" or "Formatter Chains" category node goes to DataViewPage instead of a wizard.
 * Data source ids are found by scanning the project info's file infos for documentDataSource,
 * objectDataSource and mco elements. Java methods and fields must be public, and those of iterator
 * type dropped on a bindable widget let the user choose between an iterator and a plain attribute
 * binding.
 */
package com.obnonor.data.draganddrop;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfo;
import com.obnonor.common.projectinfo.ObnonorProjectInfoManager;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.FileUtil;
import com.obnonor.common.utils.IDEHelper;
import com.obnonor.common.utils.SafeMessageDialog;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.dialogs.DataBindPropertyDialog;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.utils.PreferenceStore;
import com.obnonor.data.views.DataViewPage;
import com.obnonor.data.views.JSONDataViewOutlineObject;
import com.obnonor.data.views.JavaElementDataViewOutlineObject;
import com.obnonor.data.views.XMLDataViewOutlineObject;
import com.obnonor.data.wizards.binding.CreateBindingWizard;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.data.wizards.iterator.CreateIteratorWizard;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.designer.views.visualeditor.ISelectionDropHandler;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds one piece of state, currentTarget, which drop and handleElementModel read and which stays
 * set across drops until the setter replaces it.
 */
public class DataVisualEditorDropHandler implements ISelectionDropHandler {
	/**
	 * Tree node the drop landed on, or null when no tree node applies; drop and handleElementModel
	 * compare its label with "Bindings" or "Formatter Chains" and check isGlobal to choose their
	 * path.
	 */
	private AbstractNxTreeViewObject currentTarget = null;
	
	/**
	 * Must be called before drop for the category and global-target cases to apply, since drop
	 * itself never changes this field.
	 */
	public void setCurrentTarget(AbstractNxTreeViewObject target)
	{
		currentTarget = target;
	}
	
	/**
	 * Entry point: it checks the version, then data support, then acts on the first selected
	 * element only, ignoring the rest of the selection.
	 */
	public void drop(ElementModel model, ISelection selection) {
		IProject project = model.getDesigner().getProject();
		ObnonorProjectSettings settings = ObnonorProjectSettings.getInstance(project);
		// A negative comparison means the project is older than 4.2.0, and such projects are
		// refused unless the project settings report jRex support; for example a 4.1 project
		// without it gets the error and nothing is dropped.
		if (settings.compareVersion("4", "2", "0") < 0)
		{
			if (!settings.getjRexSupport()) {
				SafeMessageDialog.errorMessage("Obnonor Studio - Select Project", "This feature is only available on a Obnonor Application version 4.2.0 and higher.");
				return;
			}
		}
		
		// Stops when the project has no data support and the user declines or fails to add it
		// through the property dialog.
		if (!addDataBindingSupport(project))
			return;

		if (selection instanceof IStructuredSelection) {			
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (structuredSelection.size() > 0) {
				// The specific outline types are tested before the general
				// AbstractNxTreeViewObject branch further down, so they get their own handling;
				// Attr and Element both go to handleXmlElement.
				Object dragObject = structuredSelection.getFirstElement();
				if (dragObject instanceof IJavaElement)
					handleJavaElement(model, selection, dragObject);
				else if (dragObject instanceof Attr)
					handleXmlElement(model, selection, dragObject);
				else if (dragObject instanceof Element)
					handleXmlElement(model, selection, dragObject);
				else if (dragObject instanceof JavaElementDataViewOutlineObject)
					if (currentTarget!= null && currentTarget instanceof CategoryNxTreeViewObject && 
							currentTarget.getElementLabel().equals("Bindings"))
					{
						// Dropping onto the "Bindings" category node creates a binding in the data
						// view instead of binding the editor element.
						DataViewPage.createBinding((AbstractNxTreeViewObject)dragObject);
					}
					else
						handleJavaElement(model, selection, ((JavaElementDataViewOutlineObject)dragObject).getJavaElement());
				else if (dragObject instanceof XMLDataViewOutlineObject)
				{
					XMLDataViewOutlineObject xmlObject = (XMLDataViewOutlineObject)dragObject;
					if (currentTarget!= null && currentTarget instanceof CategoryNxTreeViewObject && 
							currentTarget.getElementLabel().equals("Bindings"))
					{
						DataViewPage.createBinding((AbstractNxTreeViewObject)dragObject);
					}
					else
					{
						// The outline object's element id serves as the data source id, and its
						// binding text becomes the select expression for the binding wizard.
						String id = xmlObject.getElement().getAttribute("id");
						String bindingEvalString = xmlObject.getBindingText();
						bindAttribute(model, id, bindingEvalString);
					}
				}
				else if (dragObject instanceof JSONDataViewOutlineObject)
				{
					// Same routing as the XML outline case, with the JSON object's binding text.
					JSONDataViewOutlineObject jsonObject = (JSONDataViewOutlineObject)dragObject;	
					if (currentTarget!= null && currentTarget instanceof CategoryNxTreeViewObject && 
							currentTarget.getElementLabel().equals("Bindings"))
					{
						DataViewPage.createBinding((AbstractNxTreeViewObject)dragObject);
					}
					else
					{
						String id = jsonObject.getElement().getAttribute("id");
						String bindingEvalString = jsonObject.getBindingText();
						bindAttribute(model, id, bindingEvalString);
					}
				}
				else if (dragObject instanceof AbstractNxTreeViewObject)
				{
					handleElementModel(model, (AbstractNxTreeViewObject)dragObject);
				}
				else if (dragObject instanceof IFile)
				{
					// Only "java" and "xml" extensions are acted on; any other dropped file does
					// nothing.
					IFile file = (IFile)dragObject;
					String extension = file.getFileExtension();
					String filePath = FileUtil.convertFileToAppRelativeString(file);
					if ("java".equals(extension))
					{
						// A compilation unit with a primary type yields an object data source for
						// that type's fully qualified name.
						IJavaElement jElement = JavaCore.create(file);
						// A file that declares no type named like it has no primary type.
						if (jElement instanceof ICompilationUnit && ((ICompilationUnit)jElement).findPrimaryType() != null)
						{
							String compilationUnitName = ((ICompilationUnit)jElement).findPrimaryType().getFullyQualifiedName();
							createObjectDataSource(model, compilationUnitName);
						}
					}
					else if ("xml".equals(extension))
					{
						// The XML file becomes the source of a new documentDataSource, given as
						// its app-relative path with a leading "/".
						CreateDataSourceWizard wizard = new CreateDataSourceWizard(model, "documentDataSource", "/" + filePath);
						ObnonorDataWizardDialog dialog = new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), wizard);
						dialog.open();
					}
				}
				else if (dragObject instanceof ElementModel)
				{
					ElementModel elementModel = (ElementModel)dragObject;
					// Only mco elements are handled, and their src attribute carries the class
					// name used for the object data source.
					if ("mco".equals(elementModel.getLocalName()))
					{
						createObjectDataSource(model, elementModel.getAttribute("src"));						
					}
				}				
			}
		}
	}

	/**
	 * Returns true when the project already has data binding support or jRex support, or when the
	 * user accepts and the property dialog leaves data binding support enabled; returns false when
	 * the user declines or the recheck still finds no support. With no active editor or a null
	 * project the dialog is skipped and the method falls through to true.
	 */
	private boolean addDataBindingSupport(IProject project) {
		if (!ObnonorProjectSettings.getInstance(project).hasDataBindingSupport() && !ObnonorProjectSettings.getInstance(project).getjRexSupport()) {
			if (SafeMessageDialog.questionMessage("Data support required", "Do you want to add data support to your project?")) {
				IEditorPart activeEditor = IDEHelper.getActiveEditor();
				if (activeEditor != null) {
					if (project != null) {
						List list = new LinkedList();
						list.add(project);
						ISelection selection = new StructuredSelection(list);
						// PropertyDialogAction takes the element whose properties it shows from
						// this provider, so a minimal provider holding the project is enough;
						// listeners are never registered because the selection is set once.
						ISelectionProvider provider = new ISelectionProvider(){
							ISelection _selection = null;
							public void addSelectionChangedListener(ISelectionChangedListener listener) {
							}
							public void removeSelectionChangedListener(ISelectionChangedListener listener) {
							}
							public ISelection getSelection() {
								return _selection;
							}
							public void setSelection(ISelection selection) {
								_selection = selection;
							}
						};
						provider.setSelection(selection);
						PropertyDialogAction property = new PropertyDialogAction(activeEditor.getSite(), provider);
						property.run();
						// Settings are read again after the property dialog run returns, so only a
						// change made in that dialog counts.
						if (!ObnonorProjectSettings.getInstance(project).hasDataBindingSupport()) {
							return false;
						}
					}
				}
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Handle the drop of an element model
	 * 
	 * @param model
	 * @param treeObject
	 */
	private void handleElementModel(ElementModel model, AbstractNxTreeViewObject treeObject)
	{
		// Dispatches on the local name of the dragged tree node's element; local names that match
		// no case do nothing.
		ElementModel dragElement = treeObject.getElement();
		String dragElementName = dragElement.getLocalName();
		
		if ("binding".equals(dragElementName))
		{
			String id = null;
			// The designer's tag delimiter picks which preference format builds the binding
			// reference, "://" using the BindById format and any other delimiter the NewBindById
			// one, each filled with the dragged binding's id.
			String paletteDelimiter = dragElement.getDesigner().getTagDelimiter();
			if ("://".equals(paletteDelimiter))
				id = PreferenceStore.getBindById().format(new Object[]{dragElement.getAttribute("id")});
			else
				id = PreferenceStore.getNewBindById().format(new Object[]{dragElement.getAttribute("id")});
			
			// Opens the binding property dialog as a new binding with an empty select statement,
			// then returns.
			bindAttribute(model, id, "", true);
			return;
		}
		else if ("documentDataSource".equals(dragElementName)) {
			if (currentTarget!= null && currentTarget instanceof CategoryNxTreeViewObject && 
					currentTarget.getElementLabel().equals("Bindings"))
			{
				DataViewPage.createBinding(treeObject);
			}
			else
			{
				// For a documentDataSource the select text comes only from an XML outline object;
				// any other tree node leaves it empty.
				String id = dragElement.getAttribute("id");
				String bindingText = "";
				if (treeObject instanceof XMLDataViewOutlineObject)
					bindingText = ((XMLDataViewOutlineObject)treeObject).getBindingText();
				bindAttribute(model, id, bindingText);
			}
		}
		else if ("objectDataSource".equals(dragElementName)) {
			if (currentTarget!= null && currentTarget instanceof CategoryNxTreeViewObject && 
					currentTarget.getElementLabel().equals("Bindings"))
			{
				DataViewPage.createBinding(treeObject);
			}
			else
			{
				// For an objectDataSource the select text comes only from a JSON outline object;
				// otherwise it stays empty.
				String id = dragElement.getAttribute("id");
				String bindingText = "";
				if (treeObject instanceof JSONDataViewOutlineObject)
					bindingText = ((JSONDataViewOutlineObject)treeObject).getBindingText();
				bindAttribute(model, id, bindingText);
			}
		}
		else if ("formatter".equals(dragElementName) || "formatterChain".equals(dragElementName) || "currencyFormatter".equals(dragElementName)
				|| "dateFormatter".equals(dragElementName) || "decimalFormatter".equals(dragElementName) || "messageFormatter".equals(dragElementName)
				|| "stringToDateFormatter".equals(dragElementName) || "formatterChain".equals(dragElementName))
		{
			// A formatter dropped on a binding becomes that binding's formatter attribute; a
			// global target is updated through DataViewPage, any other target directly on the
			// model with change events fired.
			if ("binding".equals(model.getLocalName()))
			{
				if (currentTarget != null && currentTarget.isGlobal())
				{
					DataViewPage.updateProperties(currentTarget, "formatter", dragElement.getAttribute("id"));
				}
				else
				{
					model.setAttributeFire("formatter", dragElement.getAttribute("id"));
				}
			}
			else if ("formatterChain".equals(model.getLocalName()))
			{
				if (currentTarget != null && currentTarget.isGlobal())
				{
					// A global formatter chain gets its formatterReference child through the data
					// view, with the formatter attribute set to the dragged formatter's id.
					DataViewPage.addDataViewObject(currentTarget, treeObject.getElement(), model.getNamespaceUri(), "data", 
							"formatterReference", new String[]{"formatter"}, new String[]{dragElement.getAttribute("id")});
				}
				else
				{
					createFormatterReference(dragElement, model);
				}
			}
			else
			{
				// Dropped onto a category node: create a binding or a formatter chain
				if (currentTarget != null && currentTarget instanceof CategoryNxTreeViewObject)
				{
					if (currentTarget.getElementLabel().equals("Bindings"))
					{
						DataViewPage.createBinding(treeObject);
					}		
					else if (currentTarget.getElementLabel().equals("Formatter Chains"))
					{
						// A formatter dropped on the "Formatter Chains" category starts a new
						// chain from it; other categories and non-category targets do nothing.
						DataViewPage.createFormatterChain(dragElement);
					}
				}
			}
		}
	}
	
	private void handleXmlElement(ElementModel model, ISelection selection, Object dragObject) {
		// Bindable widgets go to the iterator wizard; any other element gets a single attribute
		// binding.
		if (DataUtil.isBindableWidget(model)) {							
			bindWidget(model, selection, dragObject);	
		}
		else {
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			if (structuredSelection.getFirstElement() instanceof XMLDataViewOutlineObject) {
				XMLDataViewOutlineObject xmlDataViewOutlineObject = (XMLDataViewOutlineObject) structuredSelection.getFirstElement();
				ElementModel dragModel = xmlDataViewOutlineObject.getElement();
				
				System.out.println(dragModel.getLocalName());
				
				// The data source id comes from the outline object itself, so no file scan is
				// needed here.
				String dataSourceID = DataUtil.getDataSourceID(xmlDataViewOutlineObject);
				String bindingText = xmlDataViewOutlineObject.getBindingText();
				bindAttribute(model, dataSourceID, bindingText);
			}
			else {
				String id = null;
				{
					// A raw XML node carries no data source, so the id is looked up from the file
					// open in the active editor; it stays null when no editor or no file-based
					// input is active, or when no documentDataSource points at that file.
					IEditorPart activeEditor = IDEHelper.getActiveEditor();
					if (activeEditor != null) {
						if (activeEditor.getEditorInput() instanceof FileEditorInput) {
							FileEditorInput fileEditorInput = (FileEditorInput) activeEditor.getEditorInput();
							IFile file = fileEditorInput.getFile();
							ObnonorProjectInfo projectInfo = ObnonorProjectInfoManager.getInstance().getInfo(model.getDesigner().getProject());
							id = getDocumentDataSourceIDFromXmlFile(projectInfo, model.getDesigner().getProject(), file);
						}
					}
				}
	
				// The dragged object is an Attr or Element here, both DOM nodes, and its select
				// expression is built from its place in the document.
				String selectStatement = DataUtil.getXmlSelectStatement((Node) dragObject);
				if (id != null) {
					bindAttribute(model, id, selectStatement);
				}
				else {
					bindAttribute(model, id, selectStatement);
				}
			}
		}
	}
	
	/**
	 * Returns the id of the first documentDataSource, across both data namespaces and in file-info
	 * order, whose source attribute resolves to the given file, or null when none does.
	 */
	private String getDocumentDataSourceIDFromXmlFile(ObnonorProjectInfo projectInfo, IProject project, IFile file) {
		ObnonorFileInfo[] fileInfos = projectInfo.getFileInfos();
		for (int i = 0; i < fileInfos.length; i++) {
			List list = fileInfos[i].getContributedElements("documentDataSource", "http://obnonor.com/data");
			list.addAll(fileInfos[i].getContributedElements("documentDataSource", "http://openxal.org/core/data"));
			String filePath = fileInfos[i].filePath();
			String fileName = fileInfos[i].fileName();
			
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				Element element = (Element) iterator.next();
				// The source is resolved against the declaring file's folder, then everything
				// before the second "/" is dropped to get a project-relative path; for example
				// filePath "/proj/ui/page.xml", fileName "page.xml" and source "data.xml" give
				// "/proj/ui/data.xml", then "/ui/data.xml".
				String sourcePath = filePath.substring(0, filePath.lastIndexOf(fileName));
				sourcePath += element.getAttribute("source");
				sourcePath = sourcePath.substring(sourcePath.indexOf("/", 1));
				
				IFile documentDataSourceFile = project.getFile(sourcePath);
				if (file.equals(documentDataSourceFile)) {
					return element.getAttribute("id");
				}
			}
		}
		return null;
	}
	
	/**
	 * Java members, types, compilation units and class files each take a different path; the
	 * member checks come first.
	 */
	private void handleJavaElement(ElementModel model, ISelection selection, Object dragObject) {
		IJavaElement jElement = (IJavaElement) dragObject;
		if (jElement instanceof IMethod || jElement instanceof IField) {
			try {
				// Only public methods and fields can be referenced from the UI definition; if
				// reading the flags fails, the trace is printed and the drop continues.
				int flags =((IMember) jElement).getFlags(); 
				if (!Flags.isPublic(flags)) {
					SafeMessageDialog.errorMessage("Error", "The java members must be public in order to access them from UI definition file.");
					return;
				}
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
			// Iterator-typed members on a bindable widget let the user choose: yes opens the
			// iterator wizard, no binds a single attribute.
			if (DataUtil.isIteratorType(jElement)) {
				if (DataUtil.isBindableWidget(model)) {
					if (SafeMessageDialog.questionMessage("Obnonor Studio - Create Complex Component", 
						"The method that was drop has the potential to be used in an visual element that has child.  Would you like to create a create a complex component?")) {
						bindWidget(model, selection, jElement);
					}
					else {
						bindAttributeWithJavaElement(model, selection, jElement);
					}
				}
				else {
					bindAttributeWithJavaElement(model, selection, jElement);
				}
			}
			else {
				bindAttributeWithJavaElement(model, selection, jElement);
			}
		}
		else if (dragObject instanceof IMember && DataUtil.isBindableWidget(model)) {
			bindWidget(model, selection, jElement);
		}
		else if (jElement instanceof IType) {
			String compilationUnitName = ((IType)jElement).getFullyQualifiedName();
			createObjectDataSource(model, compilationUnitName);
		}
		else if (jElement instanceof ICompilationUnit) {
			// A compilation unit is reduced to its primary type's fully qualified name for the
			// object data source.
			String compilationUnitName = ((ICompilationUnit)jElement).findPrimaryType().getFullyQualifiedName();
			createObjectDataSource(model, compilationUnitName);
		}
		else if (jElement instanceof IClassFile) {
			String compilationUnitName;
			try {
				// A class file is reduced to its type's name; any exception is printed and no
				// wizard opens.
				compilationUnitName = ((IClassFile)jElement).getType().getFullyQualifiedName();
				createObjectDataSource(model, compilationUnitName);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds one attribute to a Java method or field, preferring the id and select statement
	 * carried by a data view outline object when that is the selection.
	 */
	private void bindAttributeWithJavaElement(ElementModel model, ISelection selection, IJavaElement jElement) {
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		if (structuredSelection.getFirstElement() instanceof JavaElementDataViewOutlineObject) {
			JavaElementDataViewOutlineObject jElementDataViewOutlineObject = (JavaElementDataViewOutlineObject) structuredSelection.getFirstElement();
			String dataSourceID = DataUtil.getDataSourceID(jElementDataViewOutlineObject);
			String selectStatement = DataUtil.createSelectStatement(jElementDataViewOutlineObject);
			bindAttribute(model, dataSourceID, selectStatement);
		}
		else {
			// Otherwise the id is found through the mco declaring the member's class, and the
			// member's text label becomes the select statement; the id may be null.
			String id = getObjectDataSourceIDFromJavaElement(ObnonorProjectInfoManager.getInstance().getInfo(model.getDesigner().getProject()), jElement);
			String selectStatement = DataUtil.getJavaElementTextLabel(jElement);
			if (id != null) {
				bindAttribute(model, id, selectStatement);
			}
			else {
				bindAttribute(model, id, selectStatement);
			}
		}
	}
	
	/**
	 * Expects an IMember; members without a compilation unit, such as those from class files, give
	 * null. The type named after the file is used, so for "Order.java" in package shop the name
	 * matched is "shop.Order".
	 */
	private String getObjectDataSourceIDFromJavaElement(ObnonorProjectInfo projectInfo, IJavaElement jElement) {
		ICompilationUnit compilationUnit = ((IMember) jElement).getCompilationUnit();
		if (compilationUnit != null) {
			String src = compilationUnit.getElementName();
			if (src.endsWith(".java")) {
				src = src.substring(0, src.lastIndexOf("."));
			}
			IType type = compilationUnit.getType(src);
			String fullyQualifiedName = type.getFullyQualifiedName();
			ObnonorFileInfo[] fileInfos = projectInfo.getFileInfos();
			
			for (int i = 0; i < fileInfos.length; i++) {
				List mcoList = fileInfos[i].getMcos();
				List objectDataSourceList = fileInfos[i].getContributedElements("objectDataSource", "http://obnonor.com/data");
				objectDataSourceList.addAll(fileInfos[i].getContributedElements("objectDataSource", "http://openxal.org/core/data"));
				
				Iterator mcoIterator = mcoList.iterator();
				while (mcoIterator.hasNext()) {
					Element mcoElement = (Element) mcoIterator.next();
					String mcoSrc = mcoElement.getAttribute("src");
					// Matches each mco whose src equals the class name, then looks for an
					// objectDataSource that refers to that mco.
					if (mcoSrc.equals(fullyQualifiedName)) {
						Iterator objectDataSourceIterator = objectDataSourceList.iterator();
						while (objectDataSourceIterator.hasNext()) {
							Element objectDataSourceElement = (Element) objectDataSourceIterator.next();
							String source = objectDataSourceElement.getAttribute("source");
							if (("mco://" + mcoElement.getAttribute("id")).equals(source) || ("mco:" + mcoElement.getAttribute("id")).equals(source)) {
								return objectDataSourceElement.getAttribute("id");
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Collects a data source id, a select statement and, for outline objects, the dragged element
	 * model, then opens the iterator wizard with them; for a raw XML element or Java element the
	 * dragged model stays null.
	 */
	private void bindWidget(ElementModel model, ISelection selection, Object dragObject) {
		String id = null;
		String selectStatement = null;
		ElementModel dragModel = null;
		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		// Outline objects are recognised only in a concrete StructuredSelection; other selections
		// fall through to the dragObject type checks.
		if (selection instanceof StructuredSelection && ((StructuredSelection) selection).getFirstElement() instanceof XMLDataViewOutlineObject) {
			XMLDataViewOutlineObject xmlDataViewOutlineObject = (XMLDataViewOutlineObject) ((StructuredSelection) selection).getFirstElement();
			
			id = DataUtil.getDataSourceID(xmlDataViewOutlineObject);
			selectStatement = DataUtil.createSelectStatement(xmlDataViewOutlineObject);
			dragModel = xmlDataViewOutlineObject.getElement();
		}
		else if (selection instanceof StructuredSelection && ((StructuredSelection) selection).getFirstElement() instanceof JavaElementDataViewOutlineObject) {
			JavaElementDataViewOutlineObject jElementDataViewOutlineObject = (JavaElementDataViewOutlineObject) ((StructuredSelection) selection).getFirstElement();
			IJavaElement jElement = null;
			if (jElementDataViewOutlineObject.getJavaElement() instanceof IMethod) {
				jElement = DataUtil.getMethodReturnType(JavaCore.create(model.getDesigner().getProject()), jElementDataViewOutlineObject.getJavaElement(), true, true);
			}
			else if (jElementDataViewOutlineObject.getJavaElement() instanceof IField) {
				jElement = DataUtil.getIFieldType(JavaCore.create(model.getDesigner().getProject()), jElementDataViewOutlineObject.getJavaElement(), true, true);
			}
			else {
				jElement = jElementDataViewOutlineObject.getJavaElement();
			}
			id = DataUtil.getDataSourceID(jElementDataViewOutlineObject);
			selectStatement = DataUtil.createSelectStatement(jElementDataViewOutlineObject);
			dragModel = jElementDataViewOutlineObject.getElement();
		}
		else if (dragObject instanceof Element) {
			IEditorPart activeEditor = IDEHelper.getActiveEditor();
			if (activeEditor != null) {
				if (activeEditor.getEditorInput() instanceof FileEditorInput) {
					FileEditorInput fileEditorInput = (FileEditorInput) activeEditor.getEditorInput();
					IFile file = fileEditorInput.getFile();
					ObnonorProjectInfo projectInfo = ObnonorProjectInfoManager.getInstance().getInfo(model.getDesigner().getProject());
					id = getDocumentDataSourceIDFromXmlFile(projectInfo, model.getDesigner().getProject(), file);
				}
			}
			// The select statement comes from the DOM element, and the id from the document data
			// source matching the active editor's file.
			selectStatement = DataUtil.getXmlSelectStatement((Element) dragObject);
		}
		else if (dragObject instanceof IJavaElement) {
			// The id comes from the object data source tied to the member's class through its mco,
			// and the select text from the member's label.
			String dataSourceID = getObjectDataSourceIDFromJavaElement(ObnonorProjectInfoManager.getInstance().getInfo(model.getDesigner().getProject()), (IJavaElement) dragObject);
			selectStatement = DataUtil.getJavaElementTextLabel((IJavaElement)dragObject);
			id = dataSourceID;

			if (dragObject instanceof IMethod) {
				IJavaElement jElement= DataUtil.getMethodReturnType(JavaCore.create(model.getDesigner().getProject()), (IJavaElement) dragObject, true, true);
			}
			else if (dragObject instanceof IField) {
				IJavaElement jElement = DataUtil.getIFieldType(JavaCore.create(model.getDesigner().getProject()), (IJavaElement) dragObject, true, true);
			}
		}
		CreateIteratorWizard wizard = new CreateIteratorWizard(model, dragModel, id, selectStatement);
		ObnonorDataWizardDialog dialog = new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), wizard);
		dialog.open();
	}
	
	/**
	 * Opens the binding property dialog with the schema parser for the element's namespace and
	 * "text" as the property passed in; newBinding is true only for dragged binding elements.
	 */
	private void bindAttribute(ElementModel elementModel, String dataSourceID, String selectStatement, boolean newBinding) {
		String namespaceUri = elementModel.getNamespaceUri();
		SchemaParser parser = SchemaManager.getSchemaRepository(elementModel.getDesigner().getProject()).getSchemaParser(namespaceUri);
		DataBindPropertyDialog dataBindPropertyDialog = new DataBindPropertyDialog(Display.getCurrent().getActiveShell(), elementModel, 
				parser, dataSourceID, "text" ,selectStatement, newBinding);
		dataBindPropertyDialog.open();
	}
	
	/**
	 * Opens the binding wizard with createBinding false, the given id and select string, and the
	 * data source element model that the designer finds by that id.
	 */
	private void bindAttribute(ElementModel model, String dataSourceID, String selectStatement) {
		boolean createBinding = false;
		CreateBindingWizard bindingWizard = new CreateBindingWizard(model, createBinding, true);
		bindingWizard.setDataSourceId(dataSourceID);
		bindingWizard.setSelectString(selectStatement);
		bindingWizard.setdataSource(model.getDesigner().getElementModelByFileElement(model.getDesigner().getElementsByID(dataSourceID)));
		ObnonorDataWizardDialog dialog = new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), bindingWizard);
		dialog.open();
	}
	
	/**
	 * Creates a formatterReference child under the given model with Integer.MAX_VALUE as its
	 * insert position and the dragged formatter's id, then fires the add event and updates the
	 * dirty state through the active editor's designer.
	 */
	private void createFormatterReference(ElementModel dragElement, ElementModel dataSourceModel) {
		ElementModel newElementModel = 
			dataSourceModel.getDesigner().createElementModel("formatterReference", DataUtil.getDataNamespace(dataSourceModel), "data", dataSourceModel, Integer.MAX_VALUE);
		newElementModel.setAttribute("formatter", dragElement.getAttribute("id"));
		DesignerIDEHelper.getActiveObnonorXmlEditor2().getObnonorVisualEditor().getDesigner().fireElementAdded(newElementModel, dataSourceModel);
		DesignerIDEHelper.getActiveObnonorXmlEditor2().updateIsDirty();
	}
	
	public static void createObjectDataSource(ElementModel model, String compilationUnitName) {
			String mcoID = getMcoID(model, compilationUnitName);
			CreateDataSourceWizard wizard = null;
			if (mcoID != null) {
				String mcoToken = "mco" + model.getDesigner().getTagDelimiter() + mcoID;
				wizard = new CreateDataSourceWizard(model, "objectDataSource", mcoToken);
			}
			else {
				wizard = new CreateDataSourceWizard(model, "objectDataSource", "");
				wizard.setCreateMcoTagOnInitialize(true);
			}
			wizard.setMcoClassName(compilationUnitName);
			ObnonorDataWizardDialog dialog = new ObnonorDataWizardDialog(Display.getCurrent().getActiveShell(), wizard);
			dialog.open();
	}

	/**
	 * Returns the id of the first mco element, in file-info order, whose src equals the class
	 * name, or null when no file declares one.
	 */
	private static String getMcoID(ElementModel model, String compilationUnitName) {
		// Use the information in 'ObnonorProjectInfoManager'	
		ObnonorProjectInfoManager manager = ObnonorProjectInfoManager.getInstance();
		ObnonorProjectInfo projectInfo = manager.getInfo(model.getDesigner().getProject());
		ObnonorFileInfo[] fileInfos = projectInfo.getFileInfos();
		
		for (int i = 0; i < fileInfos.length; i++) {
			List mcoList  = fileInfos[i].getMcos();
			for (int j = 0; j < mcoList.size(); j++) {
				Element element = (Element) mcoList.get(j);
				String src = element.getAttribute("src");
				// The first mco of the class found across all files is the one used.
				if (compilationUnitName.equals(src)) {
					// Return the mco id
					return element.getAttribute("id");
				}
			}
		}
		return null;
	}
	
	private void handleXMLDataViewOutlineObject() {
	}
	
	private void handleJSONDataViewOutlineObject() {
	}
}
