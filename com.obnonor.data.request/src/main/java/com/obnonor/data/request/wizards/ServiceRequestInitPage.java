/*
 * Serves as the abstract first page of the older service request wizard. It builds the id and
 * target fields, lets the subclass add content controls, and validates the id against the open
 * file. createRequest then assembles a detached request element from the page, and the subclass
 * adds its content to it.
 */
package com.obnonor.data.request.wizards;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.data.request.newImpl.utils.RequestUtils;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Init page of the older service request wizard: the request's id and target data source, then
 * the subclass's controls (in a three-column layout) for the request's content.
 */
public abstract class ServiceRequestInitPage extends WizardSelectionPage {

	/**
	 * Protected so that subclasses can reach the open file's designer when building and filling
	 * their controls.
	 */
	protected Designer designer;

	private Text idText;

	private Combo targetCombo;

	public ServiceRequestInitPage(Designer designer) {
		super("ServiceRequestInitPage");
		this.designer = designer;
		setTitle("Service Request");
		setDescription("Set the id and the target data source of the request, and its data request.");
	}

	/** The tag of the request element. */
	protected abstract String getType();

	protected abstract void createChildrenSettingControls(Composite parent);

	/** Adds the request's content to the new request element. */
	protected abstract void handleChildrenControl(ElementModel parent);

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Every row spans three columns: each label takes one and its field takes the other two.
		// Subclass controls added to this composite must fit the same grid.
		composite.setLayout(new GridLayout(3, false));
		new Label(composite, SWT.NONE).setText("Id:");
		idText = new Text(composite, SWT.BORDER);
		idText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Proposes an id of the kind that matches the tag. "serviceRequest" gets a requestID, and
		// any other type gets an embeddedRequestID.
		idText.setText(IDGenerator.getID("serviceRequest".equals(getType()) ? "requestID" : "embeddedRequestID", designer.getFileDocument()));
		// Only the id is revalidated on edit. The target combo has no listener and is never
		// checked.
		idText.addModifyListener(e -> validatePage());
		new Label(composite, SWT.NONE).setText("Target:");
		targetCombo = new Combo(composite, SWT.BORDER);
		targetCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Offers the data source ids already in the file. The combo is editable, so a typed value
		// is also accepted.
		targetCombo.setItems(RequestUtils.getAllExistDataSourceIDs(designer));
		createChildrenSettingControls(composite);
		setControl(composite);
		// Validates once before the first edit, so the page's state reflects the proposed id from
		// the start.
		validatePage();
	}

	/**
	 * Protected and returning the result, so subclasses can add their own checks on top of this
	 * one.
	 */
	protected boolean validatePage() {
		String id = idText.getText().trim();
		String error = null;
		if (!IDGenerator.isValidStringValue(id)) {
			error = "Please specify a valid ID.";
		} else if (!IDGenerator.isValidID(id, designer.getFileDocument())) {
			error = "ID '" + id + "' is already defined, please specify different ID.";
		}
		setErrorMessage(error);
		setPageComplete(error == null);
		return error == null;
	}

	/** The new request element with the page's attributes and content, not yet in the file. */
	ElementModel createRequest() {
		// Created in the file's document and namespace but not appended, so the caller decides
		// where the request goes.
		Element element = designer.getFileDocument().createElementNS("http://obnonor.com/service/data", getType());
		element.setAttribute("id", idText.getText().trim());
		// A blank target leaves out the attribute entirely instead of writing an empty one.
		if (targetCombo.getText().trim().length() > 0) {
			element.setAttribute("target", targetCombo.getText().trim());
		}
		// The model has no parent, which matches an element not yet placed in the file.
		ElementModel request = new ElementModel(element, null, designer);
		// The subclass adds the request's content before the model is returned.
		handleChildrenControl(request);
		return request;
	}
}
