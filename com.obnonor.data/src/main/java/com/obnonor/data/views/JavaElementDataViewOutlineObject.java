/*
 * Builds one node of a tree that lists the public members of a Java type and lets the user drill
 * into the types those members produce. A node for a type loads that type's public fields and its
 * public non-void methods. A node for a field or method resolves the field's type or the method's
 * return type and loads that type's members in the same way. getChildren then wraps each loaded
 * member in a new node of this class, fields first and then methods. A shared set of
 * already-expanded types stops the same type from being expanded twice, so recursive types do not
 * produce an endless tree.
 */
package com.obnonor.data.views;

import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementLabels;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.graphics.Image;

public class JavaElementDataViewOutlineObject extends NxElementTreeViewObject {
	
	/**
	 * Both lists stay null when the node is a leaf, so hasChildren, getChildrenCount and
	 * getChildren each check for null before using them.
	 */
	private Vector<IMethod> methods = null;
	private Vector<IField> fields = null;
	
	protected IJavaElement javaElement;

	/**
	 * The set of types already expanded along this branch. Nodes under the same first-level child
	 * share and add to the same set.
	 */
	private Set<IJavaElement> classTypes = null;

	/**
	 * True only for a node built directly for an IType. Its children each get a fresh set holding
	 * just that type instead of this node's set.
	 */
	private boolean veryFirst = false;

	public JavaElementDataViewOutlineObject(NxTreeViewContributor treeViewContributor, String text, AbstractNxTreeViewObject parent, 
			ElementModel element, Designer designer, IJavaElement javaElement, Set<IJavaElement> classTypes) {
		super(treeViewContributor, text, parent, element, designer, javaElement.getResource() != null ? javaElement.getResource().getName() : null, javaElement.getPath() != null ? javaElement.getPath().toString() : null);
		// The label adds the field's type and the method's return type, so the user can see which
		// type each child will expand into.
		_labelText = JavaElementLabels.getTextLabel(javaElement, JavaElementLabels.ALL_DEFAULT | JavaElementLabels.F_APP_TYPE_SIGNATURE | JavaElementLabels.M_APP_RETURNTYPE);
		this.javaElement = javaElement;
		this.classTypes = classTypes;
		isRemovable=false;
		isRefreshable = false;
		canGotoDeclaration = false;
		// Members are loaded once, here. Because isRefreshable is false, the children do not
		// change later.
		init();
	}

	private void init() {
		IJavaProject javaProject = JavaCore.create(_designer.getProject());
		if(javaElement instanceof IType) {
			// A type that is already in the set stays a leaf.
			if(classTypes!=null && classTypes.contains(javaElement)) {
				return;
			} else {
				methods = getMethods(javaProject, (IType)javaElement);
				fields = getFields(javaProject, (IType)javaElement);
				veryFirst = true;
			}
		} else if(javaElement instanceof IMethod) {
			IType returnType = DataUtil.getMethodReturnType(javaProject, javaElement, false, false);
			// A null set or an already-seen return type makes this a leaf. Otherwise the type is
			// recorded before its members become children. Example: root Foo has field a of type
			// Bar, so the child for a gets the set {Foo}, loads Bar's members and grows the set to
			// {Foo, Bar}. A Bar-typed field inside Bar then finds Bar in the set and stays a leaf.
			if(classTypes==null || classTypes.contains(returnType)) {
				return;
			} else {
				methods = getMethods(javaProject, returnType);
				fields = getFields(javaProject, returnType);
				classTypes.add(returnType);
			}
		} else if(javaElement instanceof IField) {
			IType fieldType = DataUtil.getIFieldType(javaProject, javaElement, false, false);
			if(classTypes==null || classTypes.contains(fieldType)) {
				return;
			} else {
				methods = getMethods(javaProject, fieldType);
				fields = getFields(javaProject, fieldType);
				classTypes.add(fieldType);
			}
		}
	}
	
	/**
	 * Returns only the public fields, or null when the type could not be resolved or the Java
	 * model failed.
	 */
	private Vector<IField> getFields(IJavaProject javaProject, IType elementType) {
		try {
			if(elementType==null) return null;
			
			Vector<IField> fields = new Vector<IField>();
			
			IField[] jField = elementType.getFields();
			for (int i =0; i < jField.length; i++) {
				if(Flags.isPublic(jField[i].getFlags())) {
					fields.addElement(jField[i]);
				}
			}
			return fields;
		} catch (JavaModelException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Vector<IMethod> getMethods(IJavaProject javaProject, IType parentType) {
		try {
			if(parentType==null) return null;
			
			Vector<IMethod> methods = new Vector<IMethod>();
			
			IMethod[] jMethod = parentType.getMethods();
			for (int i =0; i < jMethod.length; i++) {
				// "V" is the JDT type signature for void, so setter-like methods that return
				// nothing are left out.
				if(Flags.isPublic(jMethod[i].getFlags()) && !jMethod[i].getReturnType().equals("V"))
					methods.addElement(jMethod[i]);
			}
			return methods;
		} catch (JavaModelException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public Object[] getChildren(Hashtable treeState) {
		if(hasChildren()) {
			int childCounter = 0;
			int childrenCount = getChildrenCount();
			// The array is sized from both lists, and the two loops below fill it exactly, fields
			// first and then methods.
			AbstractNxTreeViewObject[] children = new AbstractNxTreeViewObject[childrenCount];
			if(fields!=null && fields.size()>0) {
				for (int i = 0; i < fields.size(); i++) {
					Set<IJavaElement> classType = classTypes;
					// Each child of the root node gets its own set, so sibling subtrees do not
					// hide each other's types.
					if(veryFirst) {
						classType = new HashSet<IJavaElement>();
						classType.add(javaElement);
					}
					children[childCounter] = new JavaElementDataViewOutlineObject(treeViewContributor, null, this, _element, _designer, fields.get(i), classType);
					childCounter++;
				}
			}
			if(methods!=null && methods.size()>0) {
				for (int i = 0; i < methods.size(); i++) {
					Set<IJavaElement> classType = classTypes;
					if(veryFirst) {
						classType = new HashSet<IJavaElement>();
						classType.add(javaElement);
					}
					children[childCounter] = new JavaElementDataViewOutlineObject(treeViewContributor, null, this, _element, _designer, methods.get(i), classType);
					childCounter++;
				}
			}
			return children;
		} else {
			return null;
		}
	}
	
	public boolean hasChildren() {
		if(methods!=null && methods.size()>0) {
			return true;
		}
		if(fields!=null && fields.size()>0) {
			return true;
		}
		return false;
	}

	public int getChildrenCount() {
		int size = 0;
		if(methods!=null) size += methods.size();
		if(fields!=null) size += fields.size();
		return size;
	}
	
	@Override
	public Image getImage(String tag) {
		if(javaElement!=null) {
			if(javaElement instanceof IMethod){
				return CommonPluginImages.get("com.obnonor.common.ui.public_co.gif");
			} else if(javaElement instanceof IField) {
				return JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.field_public_obj.gif");
			} else {
				return JavaUI.getSharedImages().getImage("org.eclipse.jdt.ui.class_obj.gif");	
			}
		} else {
			return null;
		}
	}
	
	
	public String getText(){
		return _labelText!=null ? _labelText : "";
    }
	
	@Override
	public String getElementLabel() {
		return getText();
	}

	public IJavaElement getJavaElement() {
		return javaElement;
	}	

	@Override
	public XPathExpression getXPathForElement() {
		// no implementation needed here
		return null;
	}
	
	@Override
	public boolean testAttribute(Object target, String name, String value) {
		// These nodes never count as global or local entries. They identify themselves through
		// elementType as "javaElement".
		if (name.equals("global")) return false;
		if (name.equals("local")) return false;
		
		if (name.equals("elementType")) {
			return value.equals("javaElement");
		}
		
		return super.testAttribute(target, name, value);
	}
	
}
