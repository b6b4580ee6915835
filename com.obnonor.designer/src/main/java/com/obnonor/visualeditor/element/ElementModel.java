package com.obnonor.visualeditor.element;

import java.util.Objects;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import com.obnonor.visualeditor.ui.Designer;

/**
 * The model of one element of the file open in the designer; it wraps the DOM element.
 */
public class ElementModel {
	private Element _element;
	private ElementModel _parent;
	private Designer _designer;
	private Vector<ElementModel> _children = new Vector<ElementModel>();

	/**
	 * Wraps the element and, as child models, its element children.
	 */
	public ElementModel(Element fileElement, ElementModel parent, Designer designer) {
		_element = fileElement;
		_parent = parent;
		_designer = designer;
		// Only element children get models, so model indices count elements, not text or comments;
		// the whole subtree is built recursively.
		for (Node n = fileElement.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				_children.add(new ElementModel((Element) n, this, designer));
			}
		}
	}

	public Designer getDesigner() {
		return _designer;
	}

	public Element getFileElement() {
		return _element;
	}

	public void setFileElement(Element element) {
		_element = element;
	}

	public ElementModel getParentElement() {
		return _parent;
	}

	/**
	 * The live list of child models.
	 */
	public Vector<ElementModel> getChildren() {
		// The field itself is returned, so changes made through it skip beforeChange, the undo
		// record and the DOM.
		return _children;
	}

	public String getLocalName() {
		String name = _element.getLocalName();
		// Elements made by DOM Level 1 createElement have a null local name, so the tag name
		// stands in.
		return name != null ? name : _element.getTagName();
	}

	public String getTagName() {
		return _element.getTagName();
	}

	public String getNamespaceUri() {
		return _element.getNamespaceURI();
	}

	/**
	 * Returns the attribute value, or null when the attribute is absent.
	 */
	public String getAttribute(String name) {
		// DOM getAttribute gives "" for an absent attribute, so hasAttribute is needed to tell
		// absent from empty.
		return _element.hasAttribute(name) ? _element.getAttribute(name) : null;
	}

	/**
	 * Sets the attribute (a null value removes it) without notifying the designer's listeners.
	 */
	public void setAttribute(String name, String value) {
		// Must come before the change: undo snapshots the document text as it is now.
		_designer.beforeChange();
		if (value == null) {
			_element.removeAttribute(name);
		} else {
			_element.setAttribute(name, value);
		}
	}

	/**
	 * Sets the attribute and fires the attribute change.
	 */
	public void setAttributeFire(String name, String value) {
		// Read before the change so the event can carry the previous value.
		String oldValue = getAttribute(name);
		setAttribute(name, value);
		_designer.fireAttributeChanged(this, name, value, oldValue);
	}

	/**
	 * The names of the attributes, namespace declarations left out.
	 */
	public String[] getAttributeNames() {
		NamedNodeMap map = _element.getAttributes();
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < map.getLength(); i++) {
			String name = map.item(i).getNodeName();
			// "xmlns" and "xmlns:p" attributes are namespace declarations, not element attributes.
			if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
				names.add(name);
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Inserts the child model at index among the children (appends past the end); with
	 * updateFile the child's element is inserted into this element in the file too.
	 */
	public void insertChildAt(ElementModel child, int index, boolean updateFile) {
		_designer.beforeChange();
		// Clamps the index: with 3 children, -2 gives 0 and 7 gives 3 (append); appendChild relies
		// on this by passing Integer.MAX_VALUE.
		index = Math.max(0, Math.min(index, _children.size()));
		if (updateFile) {
			// Looked up before the model list changes; a null reference makes insertBefore append
			// to the element.
			Node ref = index < _children.size() ? _children.get(index)._element : null;
			_element.insertBefore(child._element, ref);
		}
		// The parent link is set even when the file is left unchanged.
		child._parent = this;
		_children.insertElementAt(child, index);
	}

	public void appendChild(ElementModel child, boolean updateFile) {
		insertChildAt(child, Integer.MAX_VALUE, updateFile);
	}

	/**
	 * Removes the child model and its element from the file.
	 */
	public void removeChild(ElementModel child) {
		_designer.beforeChange();
		_children.remove(child);
		// Detaches only while the element is still this DOM element's child; DOM removeChild
		// throws NOT_FOUND_ERR otherwise.
		if (child._element.getParentNode() == _element) {
			_element.removeChild(child._element);
		}
	}

	/**
	 * Replaces the text of the element; with fire the change is announced to the listeners.
	 */
	public void setElementText(String text, boolean fire) {
		_designer.beforeChange();
		// The next sibling is saved first because a removed node no longer has one.
		for (Node n = _element.getFirstChild(), next; n != null; n = next) {
			next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				_element.removeChild(n);
			}
		}
		// The new text goes first, ahead of child elements; comments and other nodes stay.
		_element.insertBefore(_element.getOwnerDocument().createTextNode(text), _element.getFirstChild());
		if (fire) {
			_designer.fireAttributeChanged(this, null, text, null);
		}
	}

	/**
	 * The object that shows this element on the design page (the model itself, as the stand-in
	 * renderer shows the models), or null for an element that is not visual: one outside the
	 * visual element's subtree or not in its namespace.
	 */
	public Object getScreenElement() {
		ElementModel visual = _designer.getVisualElementModel();
		// Walks up the parents to see whether this model lies under the visual element;
		// Objects.equals makes two null namespaces match.
		for (ElementModel m = this; m != null; m = m._parent) {
			if (m == visual) {
				return Objects.equals(visual.getNamespaceUri(), getNamespaceUri()) ? this : null;
			}
		}
		return null;
	}

	/**
	 * The label shown in trees: the tag name and the id if there is one.
	 */
	public String getElementLabel() {
		String id = getAttribute("id");
		return id == null ? getTagName() : getTagName() + " (" + id + ")";
	}

	public String toString() {
		return getElementLabel();
	}
}
