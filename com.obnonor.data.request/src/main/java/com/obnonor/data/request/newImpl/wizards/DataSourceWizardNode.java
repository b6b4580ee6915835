/*
 * Wizard node that supplies a RequestDataSourceWizard on demand, creating it only when first
 * requested. getWizard builds it once and caches it, isContentCreated reports whether that has
 * happened, and dispose releases it only if it exists.
 */
package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.graphics.Point;

public class DataSourceWizardNode implements IWizardNode {
	private IWizard wizard;

	private ServiceRequestModel requestModel;

	/**
	 * Constructs an instance of <code>DataSourceWizardNode</code> class with
	 * the given <code>ServiceRequestModel</code>.
	 * 
	 * @param requestModel
	 */
	public DataSourceWizardNode(ServiceRequestModel requestModel) {
		this.requestModel = requestModel;
	}

	/**
	 * Dispose the resources.
	 */
	public void dispose() {
		if (wizard != null)
			wizard.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardNode#getExtent()
	 */
	public Point getExtent() {
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardNode#getWizard()
	 */
	public IWizard getWizard() {
		if (wizard == null) {
			// The wizard targets the active designer's first selected element, falling back to the
			// root element when nothing is selected, and receives the shared request model.
			ElementModel selection = DesignerIDEHelper.getActiveDesigner()
					.getFirstSelectedElement();
			if (selection == null) {
				selection = DesignerIDEHelper.getActiveDesigner()
						.getRootElement();
			}
			wizard = new RequestDataSourceWizard(selection, requestModel);
		}
		return wizard;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.IWizardNode#isContentCreated()
	 */
	public boolean isContentCreated() {
		if (wizard != null)
			return true;
		return false;
	}
}
