package com.obnonor.plugin.common.treeview.dnd;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drag listener of an NxTreeViewPage tree: drags the selected nodes as a StructuredSelection.
 */
public class NxTreeViewDragListener extends DragSourceAdapter {

	private StructuredSelection selection;

	/** The contributors decide on drops only; a drag needs just the tree's selection. */
	public NxTreeViewDragListener(NxTreeViewDnDContributor[] contributors) {
	}

	public void dragStart(DragSourceEvent event) {
		TreeItem[] items = ((Tree) ((DragSource) event.widget).getControl()).getSelection();
		Object[] nodes = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			// Each item's data is the tree node the viewer shows.
			nodes[i] = items[i].getData();
		}
		selection = new StructuredSelection(nodes);
		// Drop targets read the dragged nodes from LocalSelectionTransfer, not from the event, so
		// the selection is published at drag start.
		LocalSelectionTransfer.getTransfer().setSelection(selection);
		// An empty selection cancels the drag.
		event.doit = items.length > 0;
	}

	public void dragSetData(DragSourceEvent event) {
		event.data = selection;
	}

	public void dragFinished(DragSourceEvent event) {
		// Cleared when the drag ends, so a later drop cannot see this selection.
		LocalSelectionTransfer.getTransfer().setSelection(null);
		selection = null;
	}
}
