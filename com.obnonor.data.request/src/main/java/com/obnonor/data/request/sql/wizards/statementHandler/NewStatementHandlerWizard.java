/*
 * Builds a one-page wizard whose anonymous page asks for a handler id and a class, checking both
 * on every keystroke. On Finish it adds a statementHandlerDefinition element to the project's SQL
 * XML and records the id for the caller.
 */
package com.obnonor.data.request.sql.wizards.statementHandler;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.request.newImpl.utils.DatabaseUtils;
import com.obnonor.data.request.utils.PreferenceStore;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

/**
 * Defines a statement handler (an id and the class running the statements) in the project's SQL XML.
 */
public class NewStatementHandlerWizard extends Wizard {

	private IProject project;
	/**
	 * Set only by a successful performFinish, so it stays null after cancel or a failed write.
	 */
	private String statementHandlerID;
	private Text idText;
	private Text classText;
	private WizardPage page;

	public NewStatementHandlerWizard(IProject project) {
		this.project = project;
		setWindowTitle("New Statement Handler");
	}

	public void addPages() {
		// Anonymous page that writes idText and classText into the wizard's fields. performFinish
		// reads them, so it relies on this page's controls having been created.
		page = new WizardPage("statementHandlerPage", "Statement Handler", null) {
			public void createControl(Composite parent) {
				Composite composite = new Composite(parent, SWT.NONE);
				composite.setLayout(new GridLayout(2, false));
				new Label(composite, SWT.NONE).setText("ID*:");
				idText = new Text(composite, SWT.BORDER);
				idText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Proposes an id from DatabaseUtils for the "statementHandler" type, which the
				// user may edit.
				idText.setText(DatabaseUtils.getSQLIDFromType(project, null, "statementHandler"));
				new Label(composite, SWT.NONE).setText("Class*:");
				classText = new Text(composite, SWT.BORDER);
				classText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				idText.addModifyListener(e -> validate());
				classText.addModifyListener(e -> validate());
				setControl(composite);
				// Runs once before any edit, so the page opens complete or with its error message
				// according to the proposed id and the empty class field.
				validate();
			}

			private void validate() {
				String id = idText.getText().trim();
				String error = null;
				// The checks run in order and the first failure is the one shown. An invalid id is
				// reported before a duplicate id, and both before an empty class.
				if (!IDGenerator.isValidStringValue(id)) {
					error = "Please specify a valid id.";
				} else if (Arrays.asList(DatabaseUtils.getDataServiceIDsFromTag(project, "statementHandlerDefinition")).contains(id)) {
					error = "ID '" + id + "' is already defined, please specify different ID.";
				} else if (classText.getText().trim().length() == 0) {
					error = "Please specify the class.";
				}
				setErrorMessage(error);
				setPageComplete(error == null);
			}
		};
		page.setDescription("The class implements " + PreferenceStore.getStatementHandlerInterface() + ".");
		addPage(page);
	}

	public boolean performFinish() {
		// Built in a new empty document in the SQL namespace; DatabaseUtils.addToSqlXml then
		// places it in the project's file.
		Element handler = XmlParser.createEmptyDocument().createElementNS("http://obnonor.com/service/data/sql", "statementHandlerDefinition");
		handler.setAttribute("id", idText.getText().trim());
		handler.setAttribute("class", classText.getText().trim());
		try {
			// Added to the "statementDefinitions" section, the same section NewSQLStatementWizard
			// uses for statements.
			DatabaseUtils.addToSqlXml(project, "statementDefinitions", handler);
		} catch (CoreException e) {
			// On a write failure the message is shown on the page, and returning false keeps the
			// wizard open.
			page.setErrorMessage(e.getMessage());
			return false;
		}
		statementHandlerID = idText.getText().trim();
		return true;
	}

	/**
	 * Null until Finish has written the handler.
	 */
	public String getStatementHandlerID() {
		return statementHandlerID;
	}
}
