package com.obnonor.plugin.common.treeview.dnd;

import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Decides on and performs the drops on an NxTreeViewPage tree. Registered on the page's DnD
 * extension point.
 */
public abstract class NxTreeViewDnDContributor {

	protected Designer _designer;

	/**
	 * Accepts only a selection dragged inside the workbench.
	 * @param target the node under the cursor
	 * @param detail the ViewerDropAdapter location (LOCATION_BEFORE .. LOCATION_NONE)
	 * @param x the cursor's x
	 * @param eventTarget the node under the cursor
	 */
	public boolean validateDrop(Object target, int operation, TransferData transferData, int detail, int x, Object eventTarget) {
		// The default ignores the target, location and cursor, and accepts any local selection
		// drag. Subclasses narrow it.
		return LocalSelectionTransfer.getTransfer().isSupportedType(transferData);
	}

	/** @param detail the ViewerDropAdapter location of the drop */
	public abstract boolean performDrop(Object data, int detail, int operation, Object currentTarget);
}
