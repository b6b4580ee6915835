package com.obnonor.data.views;

import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.w3c.dom.Document;

/**
 * Data view node of a documentDataSource; once connected, the document's root element is its child.
 */
public class DocumentDataSourceDataViewOutlineObject extends DataSourceDataViewOutlineObject {

	public DocumentDataSourceDataViewOutlineObject(NxTreeViewContributor treeViewContributor, AbstractNxTreeViewObject parent, ElementModel element,
			Designer designer, String fileName, String filePath, boolean isGlobal) {
		super(treeViewContributor, parent, element, designer, fileName, filePath, isGlobal);
	}

	/** Replaces the shown data with the document read from the source (null shows nothing). */
	public void setDocument(Document document) {
		// Clearing first makes each call replace the shown tree rather than add to it.
		_children.clear();
		// The root node attaches itself through the parent passed to its constructor and builds
		// its whole subtree there, so the returned object is not kept.
		if (document != null) new XMLDataViewOutlineObject(this, document.getDocumentElement());
	}
}
