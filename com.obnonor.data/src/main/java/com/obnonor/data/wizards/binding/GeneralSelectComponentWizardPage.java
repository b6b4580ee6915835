/*
 * Wizard page that shows the active designer's visual element tree so the user can pick the
 * component to bind or iterate. Each selection change is passed to the listener given at
 * construction and then validated. A double click moves to the wizard's next page. The tree is
 * filled and the first selection set at the end of createControl, from the active designer rather
 * than from the element passed in.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class GeneralSelectComponentWizardPage extends WizardPage {

	public static final String PAGE_NAME = "GeneralSelectComponentWizardPage";
	private IGeneralSelectComponentListener listener;
	private TreeViewer componentsViewer;
	private ElementModel selectedModel;

	/**
	 * selectedModel only sets the initial selection; when it is null the tree root is selected
	 * instead.
	 */
	protected GeneralSelectComponentWizardPage(IGeneralSelectComponentListener listener, ElementModel selectedModel) {
		super(PAGE_NAME);
		this.listener = listener;
		this.selectedModel = selectedModel;
		setTitle("Select component");
		setMessage("Select the component that you want to bind or iterate.");
	}

	public void createControl(Composite parent) {
		Composite mainComposite = new Composite(parent, SWT.NONE);
		mainComposite.setLayout(new GridLayout(1, false));

		componentsViewer = new TreeViewer(mainComposite, SWT.BORDER | SWT.SINGLE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		componentsViewer.getTree().setLayoutData(gd);

		componentsViewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				if (element instanceof ElementModel) {
					return ((ElementModel) element).getElementLabel();
				}
				return null;
			}

			// Uses the tag image for the element's local name. It falls back to the generic XML
			// element image when there is no tag image or the item is not an ElementModel.
			public Image getImage(Object element) {
				Image image = null;
				if (element instanceof ElementModel) {
					image = ObnonorImages.createTagImage(((ElementModel) element).getLocalName());
				}
				if (image == null) {
					image = DesignerPluginImages
							.getImage("com.obnonor.designer.xml_element.gif");
				}
				return image;
			}

		});

		// The viewer input is an ElementModel array that holds the top-level items; children and
		// parent come from the models themselves.
		componentsViewer.setContentProvider(new ITreeContentProvider() {
			public void dispose() {
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof ElementModel) {
					ElementModel elementModel = (ElementModel) parentElement;
					return elementModel.getChildren().toArray();
				}
				return null;
			}

			public Object getParent(Object element) {
				if (element instanceof ElementModel) {
					ElementModel elementModel = (ElementModel) element;
					return elementModel.getParentElement();
				}
				return null;
			}

			public boolean hasChildren(Object element) {
				if (element instanceof ElementModel) {
					ElementModel elementModel = (ElementModel) element;
					if (elementModel.getChildren().size() > 0) {
						return true;
					}
				}
				return false;
			}

			// The cast requires the input to be an ElementModel array, as set at the end of
			// createControl.
			public Object[] getElements(Object parentElement) {
				return (ElementModel[]) parentElement;
			}
		});

		componentsViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {				
				IStructuredSelection selection = (IStructuredSelection) event.getSelection();
				// A selection whose first element is null is ignored, so clearing the tree neither
				// reaches the listener nor validates.
				if (selection != null) {
					ElementModel selectedElement = (ElementModel) selection.getFirstElement();
					if (selectedElement != null) {
						if (listener != null)
							listener.selectChanged(selectedElement);
						validatePage();
					}
				}
			}

		});

		componentsViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Shows the wizard's next page directly, whether or not this page is complete.
				IWizard wizard = getWizard();
				wizard.getContainer().showPage(wizard.getNextPage(GeneralSelectComponentWizardPage.this));
			}
		});

		setControl(mainComposite);

		// With no active designer the tree stays empty and nothing is selected. Otherwise
		// setSelection notifies the selection listener, so the listener gets the initial element
		// at once.
		ElementModel rootModel = getRootElementModel();
		if (rootModel != null) {
			componentsViewer.setInput(new ElementModel[] { rootModel });
			componentsViewer.expandAll();
			if (selectedModel == null)
				selectedModel = rootModel;
			componentsViewer.setSelection(new StructuredSelection(selectedModel));
		}
	}

	private ElementModel getRootElementModel() {
		// Returns null when no designer is active.
		Designer activeDesigner = DesignerIDEHelper.getActiveDesigner();
		if (activeDesigner != null) {			
			return activeDesigner.getVisualElementModel();
		}
		return null;
	}

	/**
	 * The page is complete only while the first selected item is an ElementModel; otherwise an
	 * error message asks for one component.
	 */
	private void validatePage() {
		ISelection selection = componentsViewer.getSelection();
		if (selection != null && selection instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection) selection;
			Object selectedObject = structuredSelection.getFirstElement();
			if (selectedObject instanceof ElementModel) {
				setErrorMessage(null);
				setPageComplete(true);
			} else {
				setErrorMessage("Please select one component.");
				setPageComplete(false);
			}
		}
	}
}
