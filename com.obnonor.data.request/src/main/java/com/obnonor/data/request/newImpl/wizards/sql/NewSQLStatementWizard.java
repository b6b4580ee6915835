package com.obnonor.data.request.newImpl.wizards.sql;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.data.DataPluginImages;
import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.newImpl.wizards.ServiceRequestModel;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.w3c.dom.Element;

/**
 * New SQL Statement wizard: the connection page, then the page of the chosen statement type. That
 * page comes from its SQLOperationConfigureWizard but joins this wizard, so Finish is this wizard's:
 * it writes a new connection and the statement into the project's SQL XML, and a request running
 * the statement into the open file.
 */
public class NewSQLStatementWizard extends Wizard implements ISQLOperationWizard {

	protected SQLWizardModel sqlWizardModel;

	private ServiceRequestModel requestModel;

	/**
	 * One node per statement type. Going back and choosing a type seen before reuses its wizard
	 * and page.
	 */
	private Map<String, SQLOperationConfigureWizardNode> nodes = new HashMap<String, SQLOperationConfigureWizardNode>();
	private ISQLOperationWizard operationWizard;

	public NewSQLStatementWizard(ServiceRequestModel requestModel) {
		this(new SQLWizardModel(requestModel.getProject()));
		this.requestModel = requestModel;
		// Runs after the chained constructor, so the request model's type is the one the first
		// page preselects.
		sqlWizardModel.setType(requestModel.getRequestType());
	}

	protected NewSQLStatementWizard(SQLWizardModel sqlWizardModel) {
		this.sqlWizardModel = sqlWizardModel;
		setWindowTitle("New SQL Statement Wizard - Exampleware Designer");
		setDefaultPageImageDescriptor(DataPluginImages.getDescriptor("com.obnonor.data.service_request_wizard.gif"));
		// Only the connection page is added, so Next has to be forced for the statement page to be
		// reachable.
		setForcePreviousAndNextButtons(true);
	}

	public void addPages() {
		addPage(new NewConnectionConfigurationPage(sqlWizardModel));
	}

	/** After the first page comes the statement page of the model's type. */
	public IWizardPage getNextPage(IWizardPage page) {
		// Only the connection page has a next page, and none when no type is chosen.
		if (page != getStartingPage() || sqlWizardModel.getType() == null) {
			return null;
		}
		SQLOperationConfigureWizardNode node = nodes.get(sqlWizardModel.getType());
		if (node == null) {
			node = new SQLOperationConfigureWizardNode();
			node.setSqlWizardModel(sqlWizardModel);
			node.setElementType(sqlWizardModel.getType());
			nodes.put(sqlWizardModel.getType(), node);
		}
		IWizard wizard = node.getWizard();
		// The inner wizard's pages are added only the first time its node is used.
		if (wizard.getPageCount() == 0) {
			wizard.addPages();
		}
		// The statement comes from the wizard of the type shown last.
		operationWizard = (ISQLOperationWizard) wizard;
		IWizardPage next = wizard.getStartingPage();
		// The page now reports this wizard, so Finish and the page's getWizard go through it.
		next.setWizard(this);
		return next;
	}

	public boolean canFinish() {
		IWizardPage page = getContainer().getCurrentPage();
		// Finish is enabled only on a complete statement page, never on the connection page.
		return page instanceof SQLOperationPage && page.isPageComplete();
	}

	/**
	 * Besides the SQL XML, unless the request model says otherwise, the open file gets a request
	 * running the statement: an embedded request holding it or a request naming it.
	 */
	public boolean performFinish() {
		// A failed save leaves the wizard open with the error shown on the current page.
		if (!save(((NewConnectionConfigurationPage) getStartingPage()).createConnectionDefinition())) {
			return false;
		}
		Designer designer = DesignerIDEHelper.getActiveDesigner();
		// Without an open designer, or when the model says not to, only the SQL XML is written.
		if (requestModel.isCreateInCurrentDesigner() && designer != null) {
			// The request id is made unique in the designer's file, with a prefix by request kind.
			requestModel.setId(IDGenerator.getID(requestModel.isEmbedded() ? "embeddedRequestID" : "requestID", designer.getFileDocument()));
			requestModel.setExistingServiceId(getRequestIDofSubElementCreated());
			Element request = requestModel.getRequestElement();
			if (requestModel.isEmbedded()) {
				// An embedded request holds a copy of the statement, imported into the request's
				// own document.
				request.appendChild(request.getOwnerDocument().importNode(getSubElementCreated(), true));
			}
			ElementModel root = designer.getRootElement();
			designer.fireElementAdded(designer.load(request, root, true), root);
		}
		return true;
	}

	/** Writes the connection, when not null, and the statement into the project's SQL XML. */
	protected boolean save(Element connection) {
		try {
			if (connection != null) {
				// The connection is written before the statement that names it.
				DatabaseUtils.addToSqlXml(sqlWizardModel.getProject(), "connectionDefinitions", connection);
			}
			DatabaseUtils.addToSqlXml(sqlWizardModel.getProject(), "statementDefinitions", getSubElementCreated());
			return true;
		} catch (CoreException e) {
			((WizardPage) getContainer().getCurrentPage()).setErrorMessage(e.getMessage());
			return false;
		}
	}

	public String getRequestIDofSubElementCreated() {
		return operationWizard.getRequestIDofSubElementCreated();
	}

	public Element getSubElementCreated() {
		return operationWizard.getSubElementCreated();
	}

	public void dispose() {
		super.dispose();
		for (SQLOperationConfigureWizardNode node : nodes.values()) {
			node.dispose();
		}
	}
}
