package com.obnonor.data.utils;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.data.views.DataSourceDataViewOutlineObject;
import com.obnonor.data.views.JavaElementDataViewOutlineObject;
import com.obnonor.data.views.XMLDataViewOutlineObject;
import com.obnonor.data.wizards.binding.BindingModel;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.ui.internal.util.BundleUtility;
import org.osgi.framework.Bundle;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataUtil {
	
	public final static String[] INTERATOR_TYPES = new String[]{
			new String("["),
            new String("QVector"),
            new String("QArrayList"),
            new String("QList"),
            new String("QAbstractSequentialList"),
            new String("QCollection")};
	
	public final static String[] PRIMITIVE_TYPES = new String[]{
			new String("char"),
			new String("byte"),
			new String("short"),
			new String("int"),
			new String("long"),
			new String("float"),
			new String("double"),
			new String("void"),
			
			new String("Character"),
			new String("Byte"),
			new String("Short"),
			new String("Integer"),
			new String("Long"),
			new String("Float"),
			new String("Double"),
			new String("Void"),
			
			new String("String")};
		
	
	/**
	 * Check whether one IJavaElement is Iterator Type
	 * @param element	IJavaElement node
	 * @return	boolean	return true only when it is Iterator Type
	 */
	public static boolean isIteratorType(IJavaElement element){
		
		// Stays null for elements that are neither methods nor fields, or when the model lookup
		// fails, and the overload then returns false.
		String typeSig = null;
		try{
			if (element instanceof IMethod){
				typeSig = ((IMethod)element).getReturnType();
			}
			else if (element instanceof IField){
				typeSig = ((IField)element).getTypeSignature();
			}
		}
		catch(JavaModelException ex){
			ex.printStackTrace();
		}
		
		return isIteratorType(typeSig);
		
	}
	
	/**
	 * Check whether one java element is available on client since its path begins with "/&lt;project&gt;/src-client" or "/&lt;project&gt;/src-shared"
	 * @param project	IProject that contains that java element
	 * @param element	IJavaElement node
	 * @return	boolean	return true only when it is available on client
	 */
	public static boolean isAvailableOnClient(IProject project, IJavaElement element) {
		String elementPath = element.getPath().toString();
		String targetProjectName = project.getName();
		if (elementPath.startsWith("/" + targetProjectName + "/src-client")
				|| elementPath.startsWith("/" + targetProjectName + "/src-shared")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check whether one type signature is Iterator Type
	 * @param typeSig	type signature
	 * @return	boolean	return true only when it is Iterator Type
	 */
	public static boolean isIteratorType(String typeSig){
		
		if (typeSig == null){
			return false;
		}
	
		for (int i = 0; i < INTERATOR_TYPES.length; i++){
			// Signatures where a leading "Q" marks an unresolved source type name are matched
			// without their type arguments, e.g. "QVector<QString;>;" as "QVector;"; "[" matches
			// every array signature.
			if (typeSig.startsWith("[") || Signature.getTypeErasure(typeSig).equals(INTERATOR_TYPES[i] + ";"))
				return true;
		}
		
		return false;
		
	}
	
	/**
	 * Check whether one data type is a primitive java type such as int, char, byte, void, its wrapper type, or String
	 * @param typeName	the name of data type
	 * @return	true if it is primitive, else false
	 */
	
	public static boolean isPrimitive(String typeName) {
		for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
			// The simple name is compared, so "java.lang.Integer" counts as primitive but
			// "MyString" does not; a null typeName throws NullPointerException.
			if (typeName.equals(PRIMITIVE_TYPES[i]) || typeName.endsWith("." + PRIMITIVE_TYPES[i])) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Select the object in the Combo
	 * @param combo	Combo widget that holds a group of objects
	 * @param text	prefix of the object that should be selected
	 */
	public static void selectDataSource(Combo combo, String text){
		
		if (combo == null || combo.isDisposed()){
			return;
		}
		
		String[] items = combo.getItems();
		int index = -1;
		// The last matching item wins when several start with text; no match leaves the selection
		// unchanged.
		for (int i = 0; i < items.length; i++){
			if (items[i].startsWith(text))
				index = i;
		}
		
		if (index != -1)
			combo.select(index);
		
	}
	
	/**
	 * Create a select statement for target Outline Object
	 * @param obj
	 * @return	Select statement
	 */
	public static String createSelectStatement(AbstractNxTreeViewObject obj){
		
		String statement = null;
		if (obj instanceof XMLDataViewOutlineObject){
			statement = getXmlSelectStatement(((XMLDataViewOutlineObject)obj).getXmlElement());
		}
		else if (obj instanceof JavaElementDataViewOutlineObject){
			IJavaElement javaElm = ((JavaElementDataViewOutlineObject)obj).getJavaElement();
			if (javaElm instanceof IMethod || javaElm instanceof IField){
				statement = getJavaElementTextLabel(javaElm);
				Object parent = obj.getParent();
				// Walks up through nested method/field nodes, prefixing each label, e.g. field "b"
				// under method "a()" gives "a().b".
				while(parent instanceof JavaElementDataViewOutlineObject
						&& (((JavaElementDataViewOutlineObject)parent).getJavaElement() instanceof IMethod
						   || ((JavaElementDataViewOutlineObject)parent).getJavaElement() instanceof IField)){
					statement = getJavaElementTextLabel(((JavaElementDataViewOutlineObject)parent).getJavaElement()) + "." + statement;
					parent = ((AbstractNxTreeViewObject)parent).getParent();
				}
			}
		}
		
		return statement;
		
	}
	
	/**
	 * Create text label for target IJavaElement
	 * @param obj	IJavaElement node
	 * @return	text label
	 */
	public static String getJavaElementTextLabel(IJavaElement obj){
		String text = null;
		if (obj instanceof IMethod){
			text = JavaElementLabels.getTextLabel((IMethod)obj, JavaElementLabels.M_PARAMETER_TYPES);
		}
		else if (obj instanceof IField){
			text = JavaElementLabels.getTextLabel((IField)obj, JavaElementLabels.ALL_DEFAULT);
		}
		
		return text;
	}
	
	/**
	 * Create select statement for target XML node
	 * @param element	XML node
	 * @return	select statement
	 */
	public static String getXmlSelectStatement(Node element){
		
		String statement = element.getLocalName();
		Node parent = null;
		
		// Attributes have no parent node in DOM, so the walk starts from the owner element and the
		// name gets an "@" prefix, e.g. "root/item/@id".
		if (element.getNodeType() == Node.ATTRIBUTE_NODE && element instanceof Attr){
			statement = "@" + statement;
			parent = ((Attr)element).getOwnerElement();
		}
		else{
			parent = element.getParentNode();
		}
		
		// Stops at the Document, so the path starts at the root element without a leading "/".
		while(parent != null && !(parent instanceof Document)){
			statement = parent.getLocalName() + "/" + statement;
			parent = parent.getParentNode();
		}
		
		return statement;
		
	}
	
	/**
	 * Get the data source information for the input Outline Object
	 * @param obj
	 * @return "id" of the data source element
	 */
	public static String getDataSourceID(AbstractNxTreeViewObject obj){
		
		if (obj == null){
			return null;
		}
		
		String result = null;
		if (obj instanceof XMLDataViewOutlineObject 
				|| obj instanceof JavaElementDataViewOutlineObject 
				|| obj instanceof DataSourceDataViewOutlineObject){
			AbstractNxTreeViewObject parent = obj;
			// Walks up the tree to the nearest enclosing data source node; null when there is
			// none.
			while(parent != null && !(parent instanceof DataSourceDataViewOutlineObject)){
				parent = (AbstractNxTreeViewObject)parent.getParent();
			}
			
			if (parent != null){
				result = parent.getElement().getAttribute("id");
			}
			
		}
		
		return result;
	}
	
	/**
	 * Get the data source information for the input Outline Object
	 * @param obj
	 * @return "source" of the data source element
	 */
	public static String getDataSourceSourceURL(AbstractNxTreeViewObject obj){
		
		if (obj == null){
			return null;
		}
		
		String result = null;
		if (obj instanceof XMLDataViewOutlineObject 
				|| obj instanceof JavaElementDataViewOutlineObject 
				|| obj instanceof DataSourceDataViewOutlineObject){
			AbstractNxTreeViewObject parent = obj;
			while(parent != null && !(parent instanceof DataSourceDataViewOutlineObject)){
				parent = (AbstractNxTreeViewObject)parent.getParent();
			}
			
			if (parent != null){
				result = parent.getElement().getAttribute("source");
			}	
		}
		
		return result;
	}
	
	/**
	 * Get the data type information for one target IJavaElement
	 * @param project	input project context
	 * @param elm	target IJavaElement node
	 * @return	data type
	 */
	public static IType getMethodReturnType(
			IJavaProject project, IJavaElement elm,
			boolean allowJavaLangType, boolean allowArrayType) {
		String sig;
		try {
			sig = ((IMethod)elm).getReturnType();
		} catch (JavaModelException e) {
			return null;
		}
		return getTypeFromSignature(project, elm, sig, allowJavaLangType, allowArrayType);
	}
	
	/**
	 * Get the data type information for one target IJavaElement
	 * @param project	input project context
	 * @param elm	target IJavaElement node
	 * @return	data type
	 */

	public static IType getIFieldType(
			IJavaProject project, IJavaElement elm,
			boolean allowJavaLangType, boolean allowArrayType) {
		String sig;
		try {
			sig = ((IField)elm).getTypeSignature();
		} catch (JavaModelException e) {
			return null;
		}
		return getTypeFromSignature(project, elm, sig, allowJavaLangType, allowArrayType);
	}
	
	public static IType getTypeFromSignature(
			IJavaProject project, IJavaElement elm, String sig,
			boolean allowJavaLangType, boolean allowArrayType) {
		try {
			
			if (!allowArrayType && sig.startsWith("[")) {
				return null; // arrays not allowed
			}
			
			String typeName;
			// A signature starting with "[" is an array and is rendered by Signature.toString;
			// other collection signatures become java.lang.Object, so their element type is never
			// resolved.
			if (!isIteratorType(sig) || sig.startsWith("[")) {
				typeName = Signature.toString(sig);
			} else {
				// type Vector, ArrayList
				typeName = "java.lang.Object";
			}
			
			// Wrapper and String types count as primitive here and yield null even when
			// allowJavaLangType is true.
			if (isPrimitive(typeName)) {
				return null;
			}
			
			// Strips every "[]" pair, e.g. "String[][]" becomes "String".
			while (typeName.endsWith("[]")) {
				typeName = typeName.substring(0, typeName.lastIndexOf("["));
			}
			
			IJavaElement parentType = elm.getParent();
			if (!(parentType instanceof IType)) {
				return null;
			}
			
			// Names are resolved in the context of the declaring type, so imports of that
			// compilation unit apply; a member whose parent is not an IType yields null.
			String [][] resolvedClassName = ((IType)parentType).resolveType(typeName);
			if (resolvedClassName == null || resolvedClassName.length < 1) {
				return null;
			}
			
			// Only the first match is used when the name is ambiguous.
			String qualiName = Signature.toQualifiedName(resolvedClassName[0]);
			// Prefix test, so any package whose name begins with "java.lang" is also rejected.
			if (!allowJavaLangType && qualiName.startsWith("java.lang")) {
				return null; // java.lang.* types not allowed
			}
			
			return project.findType(qualiName);
		} catch (JavaModelException e) {
			return null;
		}
	}

	/**
	 * is a URL "source" place to a server side
	 * @param source
	 * @return false for the "mco", "macro" and "document" schemes, else true
	 */
	public static boolean isServerUrl(String source) {
		// Requires a non-empty scheme before "://"; a string with no scheme counts as a server
		// URL. A null source throws NullPointerException.
		int schemaEnd = source.indexOf("://");
		if (schemaEnd > 0) {
			String schema = source.substring(0, schemaEnd);
			if (schema == null)
				throw new IllegalArgumentException("\""+source+"\" is Invalid Source value for DataSource");
				
			if (schema != null 
	        && (schema.equalsIgnoreCase("mco")
	        ||schema.equalsIgnoreCase("macro")
	        ||schema.equalsIgnoreCase("document")))
				return false;
			else
				return true;
		}
		return true;
	}
	
	/**
	 * create a url by the IProject and relative path
	 * @param proj
	 * @param sourceUrl	the url of string
	 * @return a full url
	 * @throws MalformedURLException
	 */
	public static URL createFullURL(IProject proj, String sourceUrl) throws MalformedURLException {
		if (sourceUrl.startsWith("http://"))
			return new URL(sourceUrl);
		
		// The helper is looked up reflectively so this plugin does not depend on the server bundle
		// at compile time; null is returned if it is absent or not ready.
		Bundle bundle = Platform.getBundle("com.obnonor.wtp");
		if (!BundleUtility.isReady(bundle)) 
			return null;
		
		try {
			Class serverUtil = bundle.loadClass("com.obnonor.wtp.utils.NxServerUtil");
			
			Method createFullUrl = serverUtil.getMethod("createFullURL", new Class[] {IProject.class, String.class});
			// The target is invoked with the Class object as receiver, which only works if the
			// method is static.
			return (URL)createFullUrl.invoke(serverUtil, new Object[] {proj, sourceUrl});
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * check whether one data source object is URL source that means it can read external file as the data source
	 * @param obj	AbstractNxTreeViewObject node
	 * @return	If the source is a URL then return true, else false
	 * @throws IllegalArgumentException	
	 */
	public static boolean isURLSource(AbstractNxTreeViewObject obj) throws IllegalArgumentException {

		ElementModel model = obj.getElement();		
		if (model != null 
        && model.getAttribute("source") != null
        && (isFullURLSource(obj) || isRelativeURLSource(obj) ))
			
			return true;
		else
			return false;
	}
	
	/**
	 * Check whether one data source change around a full URL resource?
	 * @param obj	AbstractNxTreeViewObject node
	 * @return	If the source is a full URL then return true, else false
	 * @throws IllegalArgumentException
	 */

	public static boolean isFullURLSource(AbstractNxTreeViewObject obj) throws IllegalArgumentException {

		ElementModel model = obj.getElement();
		if (model != null) {
			String source = model.getAttribute("source");
			if (source != null) {
				if (source.startsWith("http://") 
	            ||source.startsWith("https://")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * check whether one data source object is the Relative to the root of the web app source, or a *.jsp file source, that means it can read external file as the data source
	 * @param obj	AbstractNxTreeViewObject node
	 * @return	If the source is a relative source then return true, else false
	 * @throws IllegalArgumentException	
	 */
	
	public static boolean isRelativeURLSource(AbstractNxTreeViewObject obj) throws IllegalArgumentException {

		ElementModel model = obj.getElement();
		if (model != null) {
			IFile sourceFile = getSourceFile(obj);
			String source = model.getAttribute("source");
			// A source counts as relative only when no workspace XML file could be found for it.
			if (sourceFile == null) {
				if (source != null && (source.startsWith("/") || source.endsWith(".jsp"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Get the IFile node according to the "source" attribute for the input data source object node
	 * @param obj	AbstractNxTreeViewObject node
	 * @return	IFile node according to the "source" attribute
	 */
	public static IFile getSourceFile(AbstractNxTreeViewObject obj){

		ElementModel model = obj.getElement();
		if (model != null) {
			// Reads the source attribute; a null or blank value yields no file.
			String source = obj.getElement().getAttribute("source");
			if (source == null || source.trim().length() == 0) {
				return null;
			}		
			else if (source.endsWith(".xml")) {
				// try to decide file path
				String containPath = obj.getFilePath(); // extract the dir 
				String fileName = obj.getFileName(); // extr the file name
				if (fileName == null || fileName.trim().length() == 0 || containPath == null)
					return null;
				
				String sourcePath = source;
				// strip the leading "/"
				if (sourcePath.startsWith("/"))
					sourcePath = sourcePath.substring(1);

				// locate the current file
				String currentDir = containPath.substring(0, containPath.lastIndexOf(fileName));

				String relativeFilePath = currentDir + sourcePath;

				// drop the first segment of the path
				IProject targetProject = model.getDesigner().getProject();
				// Drops the leading project segment, e.g. "/proj/web/data.xml" becomes
				// "/web/data.xml", which is then taken relative to the project.
				IFile sourceFile = targetProject.getFile(relativeFilePath.substring(relativeFilePath.indexOf("/",1)));
				if (sourceFile.exists())
					return sourceFile;
			}
		}
		return null;
	}
	
	/**
	 * check whether one model is able to bind to corresponding data source
	 * @param model	ElementModel
	 * @return	if it is bindable, return true, else return false
	 */
	public static boolean isBindableWidget(ElementModel model) {
		
		String localName = model.getLocalName();
		if ("listBox".equals(localName)
        ||"comboBox".equals(localName)
        ||"table".equals(localName)
        ||"tree".equals(localName)
        ||"treeTable".equals(localName)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Remove all children node that is not column type
	 * @param model	target ElementModel node
	 */
	public static void removeAllChildrenOtherThanColumn(ElementModel model){
		
		// Children are collected first and removed afterwards so the loop does not modify the list
		// it is iterating.
		Vector<ElementModel> toDeletes = new Vector<ElementModel>();
		
		Vector<ElementModel> children = model.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ElementModel child = children.get(i);
			if (!child.getLocalName().equals("column")) {
				toDeletes.add(child);
			}
		}
		for (ElementModel d : toDeletes) {
			model.removeChild(d);
		}
		// One notification is fired for the whole batch, even when nothing was removed.
		model.getDesigner().fireElementsRemoved(toDeletes, model);
		
	}
	
	/**
	 * remove column children node
	 * @param model	the target ElementModel node
	 */
	
	public static void removeAllColumns(ElementModel model){
		
		// Removal is deferred for the same reason as in removeAllChildrenOtherThanColumn.
		Vector<ElementModel> toDeletes = new Vector<ElementModel>();
		
		Vector<ElementModel> children = model.getChildren();
		for (int i = 0; i < children.size(); i++) {
			ElementModel child = children.get(i);
			if (child.getLocalName().equals("column")) {
				toDeletes.add(child);
			}
		}
		for (ElementModel d : toDeletes) {
			model.removeChild(d);
		}
		model.getDesigner().fireElementsRemoved(toDeletes, model);
	}
	
	/**
	 * get the data layer name space according to the project ui syntax type
	 * @param project	current project
	 * @return current data layer name space
	 */
	public static String getDataNamespace(IProject project){
		
		// Without a project the NXML data namespace is assumed.
		if (project == null) {
			return "http://obnonor.com/data";
		}
		
		UISyntaxType uiSyntaxType = ObnonorProjectSettings.getProjectUiSyntaxType(project);
		if (uiSyntaxType == UISyntaxType.NXML) {
			return "http://obnonor.com/data";
		}
		else {
			return "http://openxal.org/core/data";
		}
	}
	
	/**
	 * get the data layer name space according to the syntax of ElementModel which define the ui type
	 * @param model
	 * @return current data layer name space
	 */
	public static String getDataNamespace(ElementModel model) {
		if (model == null) {
			return "http://obnonor.com/data";
		}
		UISyntaxType uiSyntaxType = model.getDesigner().getUiSyntax();
		if (uiSyntaxType == UISyntaxType.NXML) {
			return "http://obnonor.com/data";
		}
		else {
			return "http://openxal.org/core/data";
		}
	}
	

	/**
	 * gets all exist id values of binding node in designer
	 * @return the list of id value
	 */
	public static List<String> getExistedDataBindingId() {
		// Elements from both data namespaces are gathered, since a document may use either syntax.
		List<Element> elmLs = new LinkedList<Element>();
		if (DesignerIDEHelper.getActiveObnonorXmlEditor2() != null) {
			Designer designer = DesignerIDEHelper.getActiveObnonorXmlEditor2().getObnonorVisualEditor().getDesigner();
			List<Element> lsElm = designer.getElementsByTagName("binding",
					"http://obnonor.com/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
			 lsElm = designer.getElementsByTagName("binding",
					"http://openxal.org/core/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
		}
		// Returns null rather than an empty list when nothing is found or no editor is active.
		if (elmLs.isEmpty()) {
			return null;
		}
		
		List<String> bindingIdLs = new ArrayList<String>();
		for (Element e : elmLs) {
			String id = e.getAttribute("id");
			if (id != null) {
				bindingIdLs.add(id);
			}
		}
		return bindingIdLs;
	}

	
	/**
	 * gets all exist id values of data source node in designer
	 * @return the list of id value
	 */
	public static List<String> getExistedDataSourceId() {
		List<Element> elmLs = new LinkedList<Element>();
		if (DesignerIDEHelper.getActiveObnonorXmlEditor2() != null) {
			Designer designer = DesignerIDEHelper.getActiveObnonorXmlEditor2().getObnonorVisualEditor().getDesigner();
			List<Element> lsElm =  designer.getElementsByTagName("objectDataSource",
					"http://obnonor.com/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
			lsElm = designer.getElementsByTagName("objectDataSource",
					"http://openxal.org/core/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
			lsElm =  designer.getElementsByTagName("documentDataSource",
					"http://obnonor.com/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
			lsElm = designer.getElementsByTagName("documentDataSource",
					"http://openxal.org/core/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
		}
		if (elmLs.isEmpty()) {
			return null;
		}
		
		List<String> dataSourceIDs = new ArrayList<String>();
		for (Element e : elmLs) {
			String id = e.getAttribute("id");
			if (id != null) {
				dataSourceIDs.add(id);
			}
		}
		return dataSourceIDs;
	}
	

	/**
	 * gets all exist id values of iterator node in designer
	 * @return the list of name value
	 */

	public static List<String> getExistedDataIteratorId() {
		List<Element> elmLs = new LinkedList<Element>();
		if (DesignerIDEHelper.getActiveObnonorXmlEditor2() != null) {
			Designer designer = DesignerIDEHelper.getActiveObnonorXmlEditor2().getObnonorVisualEditor().getDesigner();
			List<Element> lsElm = designer.getElementsByTagName("iterator",
					"http://obnonor.com/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
			 lsElm = designer.getElementsByTagName("iterator",
					"http://openxal.org/core/data");
			if (lsElm != null) {
				elmLs.addAll(lsElm);
			}
		}
		if (elmLs.isEmpty()) {
			return null;
		}
		
		List<String> dataIteratorIDs = new ArrayList<String>();
		for (Element e : elmLs) {
			// Iterators are identified by their "name" attribute, not "id".
			String id = e.getAttribute("name");
			if (id != null) {
				dataIteratorIDs.add(id);
			}
		}
		return dataIteratorIDs;
	}

	/**
	 * gets all exist id values of formatter node in designer
	 * @return the list of id value
	 */
	public static List<String> getExistedDataFormatterId() {
		List<Element> elmLs = new LinkedList<Element>();
		if (DesignerIDEHelper.getActiveObnonorXmlEditor2() != null) {
			Designer designer = DesignerIDEHelper.getActiveObnonorXmlEditor2().getObnonorVisualEditor()
					.getDesigner();
			for (int i = 0; i < Constants.FORMATTER_TYPES.length; i++) {
				List<Element> lsElm = designer.getElementsByTagName(Constants.FORMATTER_TYPES[i],
						"http://obnonor.com/data");
				if (lsElm != null) {
					elmLs.addAll(lsElm);
				}
				lsElm = designer.getElementsByTagName(Constants.FORMATTER_TYPES[i],
						"http://openxal.org/core/data");
				if (lsElm != null) {
					elmLs.addAll(lsElm);
				}
			}
		}
		// Unlike the other lookups this returns an empty list, never null.
		if (elmLs.isEmpty()) {
			return new ArrayList<String>();
		}
		
		
		List<String> dataFormatterIDs = new ArrayList<String>();
		for (Element e : elmLs) {
			String id = e.getAttribute("id");
			if (id != null) {
				dataFormatterIDs.add(id);
			}
		}
		return dataFormatterIDs;
	}

	
	/**
	 * create a data binding model data according to one object
	 * @param obj	ElementModel node
	 * @return	the binding model according to the data source element
	 */
	public static BindingModel createBindingModel(ElementModel obj){
		BindingModel model = new BindingModel(obj);
		if ("://".equals(obj.getDesigner().getTagDelimiter())) {
			model.setBindingFormat(PreferenceStore.getBindById());
		} else {
			model.setBindingFormat(PreferenceStore.getNewBindById());
		}
		// Without a "dataSource" attribute the model gets no data source.
		String objId = obj.getAttribute("dataSource");
		// Only direct children of the root element are searched for the data source; the first id
		// match wins.
		Vector children = obj.getDesigner().getRootElement().getChildren();
		for (Iterator it = children.iterator(); it.hasNext();) {
			ElementModel child = (ElementModel) it.next();
			String id = child.getAttribute("id");
			if (objId != null && objId.equals(id)) {
				model.setDataSource(child);
				break;
			}
		}
		return model;
	}

}
