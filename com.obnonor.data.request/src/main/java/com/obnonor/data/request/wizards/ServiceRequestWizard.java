package com.obnonor.data.request.wizards;

import com.obnonor.data.request.newImpl.utils.RequestUtils;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The older service request wizard: its init page builds a serviceRequest or an
 * embeddedServiceRequest, which Finish appends to the element selected on the design page (the
 * root when none is).
 */
public class ServiceRequestWizard extends Wizard {

	private Designer designer;

	private ServiceRequestInitPage page;

	public ServiceRequestWizard(Designer designer, boolean isEmbedded) {
		this.designer = designer;
		// The page is created after designer is set, because RequestInitPage reads the wizard's
		// designer in its constructor.
		page = isEmbedded ? new EmbeddedServiceRequestInitPage(designer) : new RequestInitPage();
		setWindowTitle("Create Service Request");
		setForcePreviousAndNextButtons(true);
	}

	public void addPages() {
		addPage(page);
	}

	/** Finishing here needs a complete page with no sub-wizard to go through first. */
	public boolean canFinish() {
		return page.isPageComplete() && !page.canFlipToNextPage();
	}

	public boolean performFinish() {
		ElementModel parent = designer.getFirstSelectedElement();
		// With nothing selected on the design page, the request goes under the root element.
		if (parent == null) {
			parent = designer.getRootElement();
		}
		ElementModel request = page.createRequest();
		parent.appendChild(request, true);
		// Fired only after the append, so listeners find the request already in the tree.
		designer.fireElementAdded(request, parent);
		return true;
	}

	/**
	 * Init page of a serviceRequest: the id of the server's data request definition; the request
	 * gets an empty parameters child.
	 */
	private class RequestInitPage extends ServiceRequestInitPage {

		private Combo dataRequestId;

		RequestInitPage() {
			super(ServiceRequestWizard.this.designer);
		}

		protected String getType() {
			return "serviceRequest";
		}

		protected void createChildrenSettingControls(Composite parent) {
			new Label(parent, SWT.NONE).setText("Data request id:");
			dataRequestId = new Combo(parent, SWT.BORDER);
			dataRequestId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			dataRequestId.setItems(RequestUtils.getAllExistingDataRequestDefIDs(designer));
			dataRequestId.addModifyListener(e -> validatePage());
		}

		protected boolean validatePage() {
			if (!super.validatePage()) {
				return false;
			}
			// The null check covers validation that runs before the combo exists.
			if (dataRequestId != null && dataRequestId.getText().trim().length() == 0) {
				setErrorMessage("Please specify the data request id.");
				// The super call has already marked the page complete, so the page is reset to
				// incomplete here.
				setPageComplete(false);
				return false;
			}
			return true;
		}

		protected void handleChildrenControl(ElementModel parent) {
			parent.setAttribute("dataRequestId", dataRequestId.getText().trim());
			// The parameters child is created empty in the edited file's document, in the data
			// namespace.
			parent.appendChild(designer.load(designer.getFileDocument().createElementNS("http://obnonor.com/service/data", "parameters"), null, false), true);
		}
	}
}
