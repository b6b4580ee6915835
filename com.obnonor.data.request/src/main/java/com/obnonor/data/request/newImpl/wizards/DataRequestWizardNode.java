package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.utils.FileUtil;
import com.obnonor.data.request.wizards.ServiceRequestWizardNode;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.w3c.dom.Element;

/**
 * Request type reusing a service of the project's data XML (the contribution's type names its
 * tag): its wizard holds the existing service, attribute and data source pages, and Finish
 * appends the request to the root of the open file. An embedded request carries a copy of the
 * chosen service.
 */
public class DataRequestWizardNode extends ServiceRequestWizardNode {

	public IWizard getWizard() {
		// The wizard is built once and cached, so later calls return the same instance with the
		// same pages and the same dataSourcePage.
		if (wizard == null) {
			final Designer designer = DesignerIDEHelper.getActiveDesigner();
			final IFile dataXml = FileUtil.getObnonorDataXml(requestModel.getProject());
			// Created outside addPages so that canFinish can read this page's state directly.
			final SelectDataSourceWizardPage dataSourcePage = new SelectDataSourceWizardPage(designer, requestModel);
			wizard = new Wizard() {
				public void addPages() {
					setWindowTitle(requestModel.getLabel());
					addPage(new SelectExistingServicePage(dataXml, new String[] { getElementType() }, requestModel));
					addPage(new AttributesWizardPage(designer, requestModel));
					addPage(dataSourcePage);
				}

				public boolean canFinish() {
					return dataSourcePage.isCanFinish();
				}

				public boolean performFinish() {
					Element request = requestModel.getRequestElement();
					String id = requestModel.getExistingServiceId();
					// Only an embedded request with a chosen service gets the copy. importNode
					// with deep set to true copies the whole service subtree into the request's
					// document before it is appended.
					if (requestModel.isEmbedded() && id != null) {
						try {
							Element service = NodeUtil.getElementById(XmlParser.read(dataXml.getContents()), id);
							if (service != null) {
								request.appendChild(request.getOwnerDocument().importNode(service, true));
							}
						} catch (CoreException e) {
							e.printStackTrace();
						}
					}
					ElementModel root = designer.getRootElement();
					// Finish always loads the request under the designer root, fires the added
					// event and returns true.
					designer.fireElementAdded(designer.load(request, root, true), root);
					return true;
				}
			};
		}
		return wizard;
	}
}
