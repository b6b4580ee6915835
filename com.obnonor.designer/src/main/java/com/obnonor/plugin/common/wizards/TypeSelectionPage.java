/*
 * Shows the subclass's type names in a single-selection table and turns a selection into the
 * page's selected wizard node, creating each type's node only on its first selection. A
 * double-click acts like Next when the page allows moving to the next page.
 */
package com.obnonor.plugin.common.wizards;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Lists the types a subclass offers; choosing one selects its wizard node (kept per type), which
 * Next or a double-click opens.
 */
public abstract class TypeSelectionPage extends WizardSelectionPage {

	/**
	 * Caches nodes by type name, so selecting a type again gives back the same node and whatever
	 * wizard it already holds.
	 */
	private Map<String, IWizardNode> nodes = new HashMap<String, IWizardNode>();

	public TypeSelectionPage() {
		super("TypeSelectionPage");
	}

	protected abstract String[] getTypes();

	protected abstract IWizardNode getWizardNode(String type);

	public void createControl(Composite parent) {
		TableViewer viewer = new TableViewer(parent, SWT.SINGLE | SWT.BORDER);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setInput(getTypes());
		viewer.addSelectionChangedListener(event -> {
			String type = (String) ((IStructuredSelection) event.getSelection()).getFirstElement();
			// An empty selection clears the selected node.
			setSelectedNode(type == null ? null : nodes.computeIfAbsent(type, t -> getWizardNode(t)));
		});
		viewer.addDoubleClickListener(event -> {
			if (canFlipToNextPage()) {
				getContainer().showPage(getNextPage());
			}
		});
		setControl(viewer.getControl());
	}
}
