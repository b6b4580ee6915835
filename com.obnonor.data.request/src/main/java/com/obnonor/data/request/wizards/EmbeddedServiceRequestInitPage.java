/*
 * Wizard page for an embedded service request that lets the user either build a new data request
 * through a sub-wizard or paste one in as XML. Two radio buttons switch between these modes:
 * create mode selects the sub-wizard node so Next leads into it, and specify mode clears the node
 * and enables the text box. validatePage checks the pasted XML on each edit. handleChildrenControl
 * later appends to the parent model whichever element the chosen mode produced.
 */
package com.obnonor.data.request.wizards;

import com.obnonor.common.xml.XmlParser;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.xml.ParserFactory;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.w3c.dom.Element;

public class EmbeddedServiceRequestInitPage extends ServiceRequestInitPage {	
	
	private Button createNewButton;
	protected Button specifyButton;
	private Text requestText;	
	private IWizardNode sqlStateWizardNode;
	
	/**
	 * Mirrors the specify radio, but each listener sets it after validatePage runs, so validation
	 * reads the text box's enabled state, not this flag.
	 */
	private boolean isSpecify = false;

	public EmbeddedServiceRequestInitPage(Designer designer) {
		super(designer);
	}
	
	protected String getType() {
		return "embeddedServiceRequest";
	}
	
	protected void createChildrenSettingControls(Composite parent) {
		// The node is selected before the radios exist, so the default create selection already
		// has a next page.
		sqlStateWizardNode = new ServiceRequestSubElementWizardNode();
		setSelectedNode(sqlStateWizardNode);
		
		Group requestGroup = new Group(parent, SWT.NONE);
		requestGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		requestGroup.setText("Request Definition");
		
		GridLayout layout = new GridLayout();
		requestGroup.setLayout(layout);
		
		createNewButton = new Button(requestGroup, SWT.RADIO);
		createNewButton.setSelection(true);
		createNewButton.setText("Create Data Request");
		createNewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				requestText.setEnabled(false);
				setSelectedNode(sqlStateWizardNode);
				validatePage();
				isSpecify = false;
			}
		});
		
		specifyButton = new Button(requestGroup, SWT.RADIO);
		specifyButton.setSelection(false);
		specifyButton.setText("Specify Data Request");
		specifyButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				requestText.setEnabled(true);
				// With no node selected there is no sub-wizard to flip to while the XML is typed
				// in by hand.
				setSelectedNode(null);
				validatePage();
				isSpecify = true;
			}
		});
		
		requestText = new Text(requestGroup, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);		
		// Starts disabled to match the default create selection; validatePage skips the XML check
		// while it is disabled.
		requestText.setEnabled(false);
		requestText.setLayoutData(new GridData(GridData.FILL_BOTH));
		requestText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validatePage();
			}
		});
		
	}
	
	public boolean canFlipToNextPage() {
		// Before the controls are built, the parent's rule applies alone. Afterwards Next also
		// needs create mode and a complete page, so specify mode always finishes on this page.
		if (createNewButton != null) {
			if (super.canFlipToNextPage() && createNewButton.getSelection() && isPageComplete()) {
				return true;
			}
			return false;
		}
		return super.canFlipToNextPage();
	}
	
	protected boolean validatePage() {
		if (!super.validatePage()) {
			return false;
		}
		
		// The text is only parsed in specify mode, where an unparseable request marks the page
		// incomplete.
		if (requestText != null && requestText.getEnabled()	&& !validateRequest()) {
			setErrorMessage("Please specify valid data request.");
			setPageComplete(false);
			return false;
		}
		setPageComplete(true);
		setErrorMessage(null);
		return true;
	}
	
	private boolean validateRequest() {
		// Any exception from the parser, not only a parse error, counts as an invalid request.
		try {
			String content = requestText.getText();
			ParserFactory.getParser().parseXml(content);
			return true;
		} catch (Exception e) {		
			return false;
		}
	}

	protected void handleChildrenControl(ElementModel parent) {
		if (specifyButton.getSelection()) {
			String specifiedDataRequest = requestText.getText();
			// Blank or whitespace-only text adds nothing; otherwise the root element of the parsed
			// text is loaded through the designer and appended.
			if (specifiedDataRequest.trim().length() > 0) {				
				Element document = XmlParser.parseString(specifiedDataRequest).getDocumentElement();
				parent.appendChild(designer.load(document, null, false), true);
			}			
		} else {
			IWizardNode selectedNode = getSelectedNode();
			IWizard wizard = selectedNode.getWizard();

			// Only a GeneralSRSubElementWizard supplies a created element; any other wizard leaves
			// the parent unchanged.
			if (wizard instanceof GeneralSRSubElementWizard) {
				Element child = ((GeneralSRSubElementWizard)wizard).getSubElementCreated();
				parent.appendChild(designer.load(child, null, false), true);
			}
		}

	}
	
	public boolean isSpecify() {
		return this.isSpecify;
	}
	
	class ServiceRequestSubElementWizardNode extends ServiceRequestWizardNode {		
		public IWizard getWizard() {
			// Built on the first call and reused afterwards, so the sub-element created in it
			// survives repeated getWizard calls.
			if (wizard == null) {
				wizard = new GeneralSRSubElementWizard(designer.getProject(), true);
			}
			return wizard;
		}
		
	}
}
