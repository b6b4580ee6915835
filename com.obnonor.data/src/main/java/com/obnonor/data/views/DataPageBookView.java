/*
 * Gives each ObnonorXmlEditor its own DataViewPage inside a page book, and shows a message page
 * when no such editor is active. Pages are created per editor part and disposed with it, and the
 * page of an editor that already had one is reloaded when that editor is activated again.
 */
package com.obnonor.data.views;

import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.plugin.common.treeview.NxTreeViewPage;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.MessagePage;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.PageBookView;

/**
 * The Data view: shows a DataViewPage for the active product editor.
 */
public class DataPageBookView extends PageBookView {

	public static final String ID_DATA_VIEW = "com.obnonor.data.views.DataPageBookView"; //$NON-NLS-1$

	protected IPage createDefaultPage(PageBook book) {
		MessagePage page = new MessagePage();
		initPage(page);
		page.createControl(book);
		page.setMessage("The Data view shows the data of an open product UI file."); //$NON-NLS-1$
		return page;
	}

	protected PageRec doCreatePage(IWorkbenchPart part) {
		DataViewPage page = new DataViewPage();
		// The cast holds because isImportant admits only ObnonorXmlEditor parts, and only those
		// get a page created.
		page.setEditor((ObnonorXmlEditor) part);
		initPage(page);
		page.createControl(getPageBook());
		return new PageRec(part, page);
	}

	protected void doDestroyPage(IWorkbenchPart part, PageRec pageRecord) {
		pageRecord.page.dispose();
		pageRecord.dispose();
	}

	protected IWorkbenchPart getBootstrapPart() {
		IWorkbenchPage page = getSite().getPage();
		return page == null ? null : page.getActiveEditor();
	}

	protected boolean isImportant(IWorkbenchPart part) {
		return part instanceof ObnonorXmlEditor;
	}

	/** Shows the part's page; a page that already existed is rebuilt, so it takes in the project's changes. */
	public void partActivated(IWorkbenchPart part) {
		// Checked before super.partActivated, which creates the page for a new part; a freshly
		// created page needs no reload.
		boolean existed = getPageRec(part) != null;
		super.partActivated(part);
		if (existed && getCurrentPage() instanceof NxTreeViewPage) ((NxTreeViewPage) getCurrentPage()).loadComponents();
	}
}
