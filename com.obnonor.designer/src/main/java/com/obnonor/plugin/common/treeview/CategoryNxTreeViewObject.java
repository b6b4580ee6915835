package com.obnonor.plugin.common.treeview;

import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.swt.graphics.Image;

/**
 * A labelled folder node that groups the element nodes of one kind.
 */
public class CategoryNxTreeViewObject extends AbstractNxTreeViewObject {

	private Image image;

	public CategoryNxTreeViewObject(NxTreeViewContributor treeViewContributor, String label, AbstractNxTreeViewObject parent,
			Designer designer, Image image) {
		// A category has no element and no file, and is never global, so getOpenedEditor returns
		// null.
		super(treeViewContributor, label, parent, null, designer, null, null, false);
		this.image = image;
	}

	/**
	 * The tag is ignored; the image given at construction is always returned, even if null.
	 */
	public Image getImage(String tag) {
		return image;
	}
}
