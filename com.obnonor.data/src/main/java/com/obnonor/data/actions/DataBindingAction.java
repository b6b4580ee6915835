/*
 * Base class for editor actions that need data binding support. Subclasses implement run().
 * run(IAction) calls it at once when the active project has data binding or jRex support.
 * Otherwise it offers to open the project's property dialog so the user can turn support on.
 * selectionChanged keeps the element model taken from the current selection in _elementModel for
 * subclasses. The inner SelectionProvider passes the project selection to the property dialog
 * through the shared _selection field.
 */
package com.obnonor.data.actions;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.IDEHelper;
import com.obnonor.common.utils.SafeMessageDialog;
import com.obnonor.designer.outline.StructuralContentOutlineObject;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.LinkedList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.actions.PartEventAction;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public abstract class DataBindingAction extends PartEventAction implements IObjectActionDelegate,IWorkbenchWindowActionDelegate{

	protected DataBindingAction(String text) {
		super(text);
	}
	public DataBindingAction(){
		super("");
	}

	/**
	 * Set by selectionChanged from the first selected item, and null when that item is neither an
	 * outline object nor an element model.
	 */
	protected ElementModel _elementModel = null;
	/**
	 * Backs the inner SelectionProvider, which is the only code that reads or writes it.
	 */
	protected ISelection _selection = null;
	
	public abstract void run();

	public void run(IAction action) {
		IProject proj = IDEHelper.getActiveProject();
		// Either data binding or jRex support is enough to run the action straight away.
		if( ObnonorProjectSettings.getInstance(proj).hasDataBindingSupport()||ObnonorProjectSettings.getInstance(proj).getjRexSupport())
			run();
		else{
			if(SafeMessageDialog.questionMessage("Data support required","Do you want to add data support to your project?")){
				IEditorPart part = IDEHelper.getActiveEditor();
				if (part != null) { 
					// Open the project's property dialog
					if (proj != null) {
						// Only the project is wrapped in a structured selection, so the property
						// dialog shows the project's properties, hosted by the active editor's
						// site.
						LinkedList data = new LinkedList();
						data.add(proj);
						StructuredSelection structuredSelection = new StructuredSelection(data);
						SelectionProvider selectionProvider = new SelectionProvider();
						selectionProvider.setSelection(structuredSelection);
						PropertyDialogAction propertyDialogAction = new PropertyDialogAction(part.getSite(), selectionProvider);
						propertyDialogAction.run();
						
						// Only data binding support is checked once the dialog action returns, so
						// run() follows when the user turned it on there.
						if( ObnonorProjectSettings.getInstance(proj).hasDataBindingSupport())
							run();
					}
				}
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// A selection that is not structured leaves the previous element model in place.
		if( selection instanceof StructuredSelection ){
			_elementModel = null;
			StructuredSelection ssel = (StructuredSelection)selection;
			Object st = ssel.getFirstElement();
			if( st instanceof StructuralContentOutlineObject ){
				_elementModel = ((StructuralContentOutlineObject)st).getElement();
			}else if( st instanceof ElementModel ){
				_elementModel = ((ElementModel)st);
			}
		}
	}

	public void dispose() {
		
	}
	public void init(IWorkbenchWindow window) {
		
	}

	public void createControl(Composite parent) {		
	}
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		
	}
	
	/**
	 * Keeps no listeners; it only stores and returns the selection handed to PropertyDialogAction.
	 */
	public class SelectionProvider implements ISelectionProvider{
		
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			
		}

		public ISelection getSelection() {
			return _selection;
		}

		public void removeSelectionChangedListener(	ISelectionChangedListener listener) {
			
		}

		public void setSelection(ISelection selection) {
			_selection = selection;
		}
		
	}
}
