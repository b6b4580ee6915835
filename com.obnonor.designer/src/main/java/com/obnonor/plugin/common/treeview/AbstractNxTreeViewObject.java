/*
 * Base of the nodes shown in an NxTreeViewPage tree. Each node holds a label, the element model
 * and designer it stands for, its file's name and path, and whether it comes from another project
 * file. Because the constructor appends each new node to its parent's _children, a tree is built
 * just by creating nodes from the top down, and getChildren and hasChildren only read that vector.
 * testAttribute passes the node's flags to popup-action enablement, while getXPathForElement and
 * getOpenedEditor find the element again in its document or its open editor.
 */
package com.obnonor.plugin.common.treeview;

import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Hashtable;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionFilter;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A node of an NxTreeViewPage tree. A node joins its parent's children when it is created.
 */
public abstract class AbstractNxTreeViewObject implements IActionFilter {

	protected NxTreeViewContributor treeViewContributor;
	protected String _labelText;
	protected ElementModel _element;
	protected Designer _designer;
	/**
	 * All three flags start true and are read here only by testAttribute, so turning one off in a
	 * subclass hides the actions that test for it.
	 */
	protected boolean isRemovable = true, isRefreshable = true, canGotoDeclaration = true;
	protected Vector<AbstractNxTreeViewObject> _children = new Vector<AbstractNxTreeViewObject>();
	private AbstractNxTreeViewObject parent;
	private String fileName, filePath;
	private boolean isGlobal;

	protected AbstractNxTreeViewObject(NxTreeViewContributor treeViewContributor, String labelText, AbstractNxTreeViewObject parent,
			ElementModel element, Designer designer, String fileName, String filePath, boolean isGlobal) {
		this.treeViewContributor = treeViewContributor;
		this._labelText = labelText;
		this.parent = parent;
		this._element = element;
		this._designer = designer;
		this.fileName = fileName;
		this.filePath = filePath;
		this.isGlobal = isGlobal;
		// A node with a null parent, such as a contributor's hidden root, is not added anywhere
		// and becomes the top of its own tree.
		if (parent != null) parent._children.add(this);
	}

	public NxTreeViewContributor getTreeViewContributor() {
		return treeViewContributor;
	}

	public Object getParent() {
		return parent;
	}

	/**
	 * treeState is not read; the array is a snapshot, so children added later do not show up in an
	 * array already returned.
	 */
	public Object[] getChildren(Hashtable treeState) {
		return _children.toArray();
	}

	public boolean hasChildren() {
		return !_children.isEmpty();
	}

	public ElementModel getElement() {
		return _element;
	}

	public Designer getDesigner() {
		return _designer;
	}

	/** Workspace path of the file declaring the element, e.g. "/proj/web/ui.xml". */
	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	/** True for an element of another file of the project than the edited one. */
	public boolean isGlobal() {
		return isGlobal;
	}

	/**
	 * Example: with no label text and id="main" the label is "main"; with no id it is the local
	 * name. When no label text was given, _element must not be null.
	 */
	public String getElementLabel() {
		if (_labelText != null) return _labelText;
		String id = _element.getAttribute("id");
		return id != null ? id : _element.getLocalName();
	}

	public String getText() {
		return getElementLabel();
	}

	public Image getImage(String tag) {
		return tag == null ? null : ObnonorImages.createTagImage(tag);
	}

	/** The editor open on this node's file, or null. */
	public ObnonorXmlEditor getOpenedEditor() {
		if (filePath == null) return null;
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.findEditor(new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(filePath))));
		return editor instanceof ObnonorXmlEditor ? (ObnonorXmlEditor) editor : null;
	}

	/** An absolute XPath such as "/*[1]/*[4]" that finds the element by its position in its document. */
	public XPathExpression getXPathForElement() {
		if (_element == null) return null;
		String path = "";
		for (Node node = _element.getFileElement(); node instanceof Element; node = node.getParentNode()) {
			int index = 1;
			for (Node sibling = node.getPreviousSibling(); sibling != null; sibling = sibling.getPreviousSibling()) {
				if (sibling instanceof Element) index++;
			}
			path = "/*[" + index + "]" + path;
		}
		try {
			return XPathFactory.newInstance().newXPath().compile(path);
		} catch (XPathExpressionException e) {
			// If the file element is not an Element, path stays "" and compiling it fails, so the
			// error reaches the caller unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Attributes for action enablement: global, local, elementType, removable, refreshable, canGotoDeclaration. */
	public boolean testAttribute(Object target, String name, String value) {
		// The flag names compare against value read as a boolean, and "local" is the negation of
		// "global": ("local","true") on a global node gives true != true, which is false.
		// elementType instead compares value as text with the local name, and an unknown name
		// always gives false.
		boolean expected = Boolean.parseBoolean(value);
		if (name.equals("global")) return isGlobal == expected;
		if (name.equals("local")) return isGlobal != expected;
		if (name.equals("elementType")) return _element != null && value.equals(_element.getLocalName());
		if (name.equals("removable")) return isRemovable == expected;
		if (name.equals("refreshable")) return isRefreshable == expected;
		if (name.equals("canGotoDeclaration")) return canGotoDeclaration == expected;
		return false;
	}
}
