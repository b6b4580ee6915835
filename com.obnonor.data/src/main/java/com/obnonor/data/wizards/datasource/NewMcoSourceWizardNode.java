/*
 * Offers a nested wizard for choosing the Java class of a new mco data source. Its single page
 * takes a class name, typed or picked from a type dialog limited to the project's classes. Leaving
 * the page derives an mco id and reports "mco", the delimiter and that id as the source. Finishing
 * adds the mco to the element's file and records the class on the data source.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.designer.wizards.data.BasicSourceWizardNode;

import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Source creator of object data sources: an mco of a Java class of the project, declared in the
 * open file when the data source is made.
 */
public class NewMcoSourceWizardNode extends BasicSourceWizardNode {

	protected IWizard createWizard() {
		return new NewMcoWizard();
	}

	private class NewMcoWizard extends SourceWizard {

		private Text className;
		private String mcoId;

		NewMcoWizard() {
			super(NewMcoSourceWizardNode.this.eventModel);
			setWindowTitle("New MCO");
		}

		public void addPages() {
			addPage(new WizardPage("NewMcoPage", "New MCO", null) {
				public void createControl(Composite parent) {
					setDescription("Select the Java class of the managed client object.");
					Composite composite = new Composite(parent, SWT.NONE);
					// Three columns: the label, the text field stretched across the width, and the
					// Browse button.
					composite.setLayout(new GridLayout(3, false));
					new Label(composite, SWT.NONE).setText("Class:");
					className = new Text(composite, SWT.BORDER);
					className.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					// The page is complete only while the trimmed class name is not empty. It
					// starts incomplete, as set below.
					className.addModifyListener(e -> setPageComplete(className.getText().trim().length() > 0));
					Button browse = new Button(composite, SWT.PUSH);
					browse.setText("Browse...");
					browse.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> browse()));
					setPageComplete(false);
					setControl(composite);
				}
			});
		}

		private void browse() {
			try {
				// The search scope is the project's Java project. The last argument turns off
				// multiple selection, so on OK getResult holds one type.
				SelectionDialog dialog = JavaUI.createTypeDialog(getShell(), getContainer(),
						SearchEngine.createJavaSearchScope(new IJavaElement[] { JavaCore.create(eventModel.getProject()) }),
						IJavaElementSearchConstants.CONSIDER_CLASSES, false);
				if (dialog.open() == Window.OK)
					className.setText(((IType) dialog.getResult()[0]).getFullyQualifiedName());
			} catch (JavaModelException e) {
				e.printStackTrace();
			}
		}

		protected String getSource() {
			// This must run before performFinish, because it stores the id that performFinish
			// writes. SourceWizard calls it when leaving the last page.
			mcoId = CreateDataSourceWizard.getMcoId(eventModel.getDesigner(), className.getText().trim());
			return "mco" + eventModel.getDesigner().getTagDelimiter() + mcoId;
		}

		public boolean performFinish() {
			CreateDataSourceWizard.createMco(eventModel.getElementModel(), mcoId, className.getText().trim());
			eventModel.getDataSourceModel().setAttribute("class", className.getText().trim());
			return true;
		}
	}
}
