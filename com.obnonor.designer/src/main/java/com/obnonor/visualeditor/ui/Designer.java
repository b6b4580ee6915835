package com.obnonor.visualeditor.ui;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.obnonor.client.ClientSession;
import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.visualeditor.element.ElementModel;

/**
 * The model of one file open in the product editor: its DOM document and element models, the
 * selection, the listeners, the UI freeze and the undo history.
 */
public class Designer {

	/** The delimiter between a tag and an id in source references, as in "mco://id". */
	public static final String TAG_DELIMITER = "://";

	private IFile _file;
	private Document _document;
	private ElementModel _root;
	private Vector<ElementModel> _selection = new Vector<ElementModel>();
	private ListenerList<IDesignerListener> _listeners = new ListenerList<IDesignerListener>();
	private int _frozen;
	private boolean _changedWhileFrozen;
	private UndoRedoAction _undoRedo = new UndoRedoAction(this);
	private ClientSession _session;

	public Designer(IFile file, Document document) {
		_file = file;
		_document = document;
		// The whole model tree is built eagerly from the document element.
		_root = new ElementModel(document.getDocumentElement(), null, this);
	}

	public IFile getFile() {
		return _file;
	}

	public IProject getProject() {
		return _file.getProject();
	}

	public Document getFileDocument() {
		return _document;
	}

	/**
	 * Replaces the document and rebuilds the element models (undo, redo, source page edits).
	 */
	public void setFileDocument(Document document) {
		// The old models are dropped, so the selection is cleared and listeners get null, meaning
		// the whole model changed.
		_document = document;
		_root = new ElementModel(document.getDocumentElement(), null, this);
		_selection.clear();
		// Closes any open undo step so the next change records a fresh snapshot.
		_undoRedo.endStep();
		notifyListeners(null);
	}

	public String getDocumentText() {
		return XmlParser.convertDocumentToString(_document);
	}

	public ElementModel getRootElement() {
		return _root;
	}

	/**
	 * The top widget: the first child of the root in the root's namespace, else the root.
	 */
	public ElementModel getVisualElementModel() {
		// The first matching child in document order wins; two null namespaces count as equal.
		for (ElementModel child : _root.getChildren()) {
			if (Objects.equals(child.getNamespaceUri(), _root.getNamespaceUri())) {
				return child;
			}
		}
		return _root;
	}

	/**
	 * Creates an element and its model and inserts them under parent at index (among the
	 * element children; past the end appends). No event is fired.
	 */
	public ElementModel createElementModel(String localName, String ns, String prefix, ElementModel parent, int index) {
		// Example: prefix "ui" and localName "Button" give "ui:Button"; a null or empty prefix
		// gives the bare local name. A null ns makes a Level 1 element with no local name.
		Element element = ns == null ? _document.createElement(localName)
				: _document.createElementNS(ns, prefix == null || prefix.length() == 0 ? localName : prefix + ":" + localName);
		ElementModel model = new ElementModel(element, parent, this);
		// Inserting with updateFile true puts the element into the DOM and records the undo
		// snapshot first.
		parent.insertChildAt(model, index, true);
		return model;
	}

	/**
	 * Returns the model of an element; an element of another document is first imported into
	 * this one. With append the new model is appended to parent.
	 */
	public ElementModel load(Element element, ElementModel parent, boolean append) {
		if (element.getOwnerDocument() != _document) {
			// importNode makes a deep copy owned by this document; the given element is left as it
			// was. Without append, neither the model nor the copy is attached.
			element = (Element) _document.importNode(element, true);
		} else {
			// An element of this document that already has a model returns that model, and append
			// is then ignored.
			ElementModel existing = getElementModelByFileElement(element);
			if (existing != null) {
				return existing;
			}
		}
		ElementModel model = new ElementModel(element, parent, this);
		if (append) {
			parent.appendChild(model, true);
		}
		return model;
	}

	public ElementModel getElementModelByFileElement(Element element) {
		// Depth-first search over the whole model tree, comparing elements by identity.
		return find(_root, element);
	}

	private ElementModel find(ElementModel model, Element element) {
		if (model.getFileElement() == element) {
			return model;
		}
		for (ElementModel child : model.getChildren()) {
			ElementModel found = find(child, element);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The first element of the document whose id attribute is id, or null.
	 */
	public Element getElementsByID(String id) {
		// "*" lists every element in document order, the root included; the first match wins, so
		// later duplicate ids are never returned.
		NodeList list = _document.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			if (element.hasAttribute("id") && element.getAttribute("id").equals(id)) {
				return element;
			}
		}
		return null;
	}

	public List<Element> getElementsByTagName(String localName, String ns) {
		NodeList list = _document.getElementsByTagNameNS(ns, localName);
		List<Element> elements = new ArrayList<Element>();
		for (int i = 0; i < list.getLength(); i++) {
			elements.add((Element) list.item(i));
		}
		return elements;
	}

	/** The selected element models (live). */
	public Vector<ElementModel> getSelectedElement() {
		return _selection;
	}

	public ElementModel getFirstSelectedElement() {
		return _selection.isEmpty() ? null : _selection.firstElement();
	}

	public void setSelectedElements(List<ElementModel> selection) {
		_selection.clear();
		// Copied into the kept vector so holders of getSelectedElement see the new selection.
		_selection.addAll(selection);
	}

	public String getTagDelimiter() {
		return TAG_DELIMITER;
	}

	/** The parser of the schema of the root element's (UI) namespace. */
	public SchemaParser getUiSchemaParser() {
		return SchemaManager.getSchemaRepository(getProject()).getSchemaParser(_root.getNamespaceUri());
	}

	public UISyntaxType getUiSyntax() {
		return ObnonorProjectSettings.getProjectUiSyntaxType(getProject());
	}

	/**
	 * The session of the project's web application, whose URL the optional server bundle
	 * com.obnonor.wtp gives (NxServerUtil.createFullURL); null URL without it.
	 */
	public ClientSession getClientSession() {
		// Made once and cached, so a server URL that changes later is not picked up.
		if (_session == null) {
			String url = null;
			// The bundle is optional, so it is reached by reflection; any failure is printed and
			// the session gets a null URL.
			Bundle bundle = Platform.getBundle("com.obnonor.wtp");
			if (bundle != null) {
				try {
					Method method = bundle.loadClass("com.obnonor.wtp.utils.NxServerUtil")
							.getMethod("createFullURL", IProject.class, String.class);
					// "/" asks for the web application's root.
					Object fullUrl = method.invoke(null, getProject(), "/");
					url = fullUrl == null ? null : ((URL) fullUrl).toString();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			_session = new ClientSession(url);
		}
		return _session;
	}

	public UndoRedoAction getUndoRedoAction() {
		return _undoRedo;
	}

	/** Called by the element models before they change the document. */
	public void beforeChange() {
		// Only records the snapshot; the undo step stays open until the next fired event.
		_undoRedo.record();
	}

	public void addDesignerListener(IDesignerListener listener) {
		_listeners.add(listener);
	}

	public void removeDesignerListener(IDesignerListener listener) {
		_listeners.remove(listener);
	}

	public void fireElementAdded(ElementModel child, ElementModel parent) {
		// Every fired event closes the undo step; the parent is reported because its children
		// changed.
		_undoRedo.endStep();
		notifyListeners(parent);
	}

	public void fireAttributeChanged(ElementModel model, String name, String newValue, String oldValue) {
		_undoRedo.endStep();
		notifyListeners(model);
	}

	public void fireElementsRemoved(Vector<ElementModel> models, ElementModel parent) {
		// Removed models leave the selection before listeners run, so no listener sees them
		// selected.
		_selection.removeAll(models);
		_undoRedo.endStep();
		notifyListeners(parent);
	}

	/**
	 * While frozen the listeners are not told of changes; they are told once at the end.
	 */
	public void freezeUiUpdates(boolean freeze) {
		// Freezes nest as a counter: two freezes need two releases, and a release at zero is
		// ignored. A single null notification follows only if something changed.
		if (freeze) {
			_frozen++;
		} else if (_frozen > 0 && --_frozen == 0 && _changedWhileFrozen) {
			_changedWhileFrozen = false;
			notifyListeners(null);
		}
	}

	private void notifyListeners(ElementModel model) {
		// While frozen, which element changed is not kept, so the final notification passes null.
		if (_frozen > 0) {
			_changedWhileFrozen = true;
			return;
		}
		// ListenerList iterates over a snapshot, so a listener may remove itself while being
		// notified.
		for (IDesignerListener listener : _listeners) {
			listener.modelChanged(model);
		}
	}
}
