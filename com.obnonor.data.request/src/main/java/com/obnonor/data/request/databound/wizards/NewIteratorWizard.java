package com.obnonor.data.request.databound.wizards;

import com.obnonor.data.utils.DataUtil;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds an IteratorSubElementPage; Finish writes its checked rows into the iterator. Without a
 * parent page the model is an iterator of the open file, whose content is replaced; from a parent
 * page's "Insert Iterator" the model is the row that gets a new nested iterator over the outer
 * iterator's items.
 */
public class NewIteratorWizard extends Wizard {

	private IteratorSubElementPage parentPage;

	private ElementModel model;

	/** the page works on this copy of the iterator, without its content */
	private Element preview;

	private IteratorSubElementPage page;

	public NewIteratorWizard(IteratorSubElementPage parentPage, ElementModel model) {
		this.parentPage = parentPage;
		this.model = model;
		setWindowTitle("Iterator");
		if (parentPage == null) {
			preview = (Element) model.getFileElement().cloneNode(false);
			page = new IteratorSubElementPage(null, model.getParentElement());
		} else {
			preview = model.getFileElement().getOwnerDocument().createElementNS(DataUtil.getDataNamespace(model.getDesigner().getProject()), "iterator");
			preview.setPrefix("data");
			preview.setAttribute("dataSource", parentPage.createdIterator.getAttribute("name"));
			preview.setAttribute("name", "cellIterator");
			preview.setAttribute("select", "*");
			preview.setAttribute("type", "ONE_WAY");
			page = new IteratorSubElementPage(null, model);
		}
		page.setCreatedIterator(preview);
		page.setBindingSyntaxes(new String[] { "{*('.')}" });
	}

	public void addPages() {
		addPage(page);
	}

	public void createPageControls(Composite pageContainer) {
		super.createPageControls(pageContainer);
		page.updateSubElementsTree();
	}

	public boolean performFinish() {
		// The checked rows go into a fresh shallow clone, so the preview the page worked on can be
		// detached afterwards without taking the result with it.
		Element iterator = page.addSubElementsToIterator((Element) preview.cloneNode(false));
		detachPreview();
		if (parentPage != null) {
			model.getFileElement().appendChild(iterator);
			parentPage.subElementsTreeViewer.refresh();
			parentPage.subElementsTreeViewer.expandAll();
			parentPage.subElementsTreeViewer.setSubtreeChecked(iterator, true);
			return true;
		}
		Designer designer = model.getDesigner();
		// Walks a copy, since children are removed while the list is being iterated.
		for (ElementModel child : new Vector<ElementModel>(model.getChildren())) {
			model.removeChild(child);
		}
		// Each load must take the first child out of iterator, or this loop never ends.
		while (iterator.getFirstChild() != null) {
			designer.load((Element) iterator.getFirstChild(), model, true);
		}
		designer.fireElementAdded(model, model.getParentElement());
		return true;
	}

	public boolean performCancel() {
		detachPreview();
		return true;
	}

	/**
	 * A comboBox's page moves the iterator it works on into the comboBox's listBox, which it makes
	 * (each time it fills the iterator) when the comboBox has none; those listBoxes go too.
	 */
	private void detachPreview() {
		// The page may have attached the preview somewhere, and it must not stay in the document.
		if (preview.getParentNode() != null) {
			preview.getParentNode().removeChild(preview);
		}
		// Only a wizard opened without a parent page has a widget to clean up; otherwise the loop
		// does not run.
		Node widget = parentPage == null ? model.getParentElement().getFileElement() : null;
		for (Node child = widget == null ? null : widget.getFirstChild(); child != null;) {
			// Read before removal, because a removed DOM node has no next sibling.
			Node next = child.getNextSibling();
			if ("listBox".equals(child.getNodeName()) && !child.hasChildNodes() && model.getDesigner().getElementModelByFileElement((Element) child) == null) {
				widget.removeChild(child);
			}
			child = next;
		}
	}
}
