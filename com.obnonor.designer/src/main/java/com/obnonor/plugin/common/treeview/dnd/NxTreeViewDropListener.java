/*
 * Picks, on each drop validation, the first contributor that accepts the drop and remembers it, so
 * that the later perform call goes to that same contributor. A drop is refused when none accepts,
 * and null entries in the array are skipped.
 */
package com.obnonor.plugin.common.treeview.dnd;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop listener of an NxTreeViewPage tree: the first contributor that accepts a drop performs it.
 */
public class NxTreeViewDropListener extends ViewerDropAdapter {

	private NxTreeViewDnDContributor[] contributors;
	/**
	 * Reset at the start of every validation, so a contributor that accepted an earlier hover
	 * cannot perform a drop it no longer accepts.
	 */
	private NxTreeViewDnDContributor acceptingContributor;

	public NxTreeViewDropListener(TreeViewer viewer, NxTreeViewDnDContributor[] contributors) {
		super(viewer);
		this.contributors = contributors;
	}

	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		acceptingContributor = null;
		for (int i = 0; i < contributors.length && acceptingContributor == null; i++) {
			if (contributors[i] != null
					&& contributors[i].validateDrop(target, operation, transferType, getCurrentLocation(), getCurrentEvent().x, target)) {
				acceptingContributor = contributors[i];
			}
		}
		return acceptingContributor != null;
	}

	public boolean performDrop(Object data) {
		return acceptingContributor != null && acceptingContributor.performDrop(data, getCurrentLocation(), getCurrentOperation(), getCurrentTarget());
	}
}
