/*
 * Installs three shared static actions as the global undo, redo and delete handlers. Each action
 * looks up the active product editor when run, so setActivePage has nothing to switch. On the
 * source page the ITextOperationTarget code goes to the source viewer. Otherwise undo and redo go
 * to the designer's undo-redo action and delete removes the selected elements, and this
 * design-side path ends by recomputing the editor's dirty state.
 */
package com.obnonor.designer.editors;

import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

import com.obnonor.designer.outline.ContentOutlineObject;
import com.obnonor.designer.outline.SourcedComponentContentOutlineObject;
import com.obnonor.designer.outline.StructuralContentOutlineObject;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/**
 * The action bar contributor of the product editor. Its undo, redo and delete actions work on
 * the active product editor: on its source text on the source page, else on its designer.
 */
public class ObnonorXmlEditorContributor extends MultiPageEditorActionBarContributor {
	/**
	 * Static, so every contributor instance registers the same three action objects.
	 */
	public static IAction _undoAction = new DesignerAction("Undo", ITextOperationTarget.UNDO);
	public static IAction _redoAction = new DesignerAction("Redo", ITextOperationTarget.REDO);
	public static IAction _deleteAction = new DesignerAction("Delete", ITextOperationTarget.DELETE);

	public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), _undoAction);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), _redoAction);
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), _deleteAction);
	}

	public void setActivePage(IEditorPart activeEditor) {
	}

	private static class DesignerAction extends Action {
		private int _operation;

		DesignerAction(String text, int operation) {
			super(text);
			_operation = operation;
		}

		public void run() {
			ObnonorXmlEditor editor = DesignerIDEHelper.getActiveObnonorXmlEditor2();
			if (editor == null) {
				return;
			}
			if (editor.getActivePage() == ObnonorXmlEditor.SOURCE_PAGE) {
				editor.getSourceViewer().doOperation(_operation);
				return;
			}
			Designer designer = editor.getObnonorVisualEditor().getDesigner();
			if (_operation == ITextOperationTarget.UNDO) {
				designer.getUndoRedoAction().undo();
			} else if (_operation == ITextOperationTarget.REDO) {
				designer.getUndoRedoAction().redo();
			} else if (editor.getSite().getPage().getSelection() instanceof IStructuredSelection) {
				delete(designer, (IStructuredSelection) editor.getSite().getPage().getSelection());
			}
			editor.updateIsDirty();
		}

		/** Removes the selected elements of the designer's file (design page or outline), as one undo step. */
		private void delete(Designer designer, IStructuredSelection selection) {
			// Between trap on and off, every removal joins a single undo step.
			designer.getUndoRedoAction().setMultipleUndoRedoTrap(true);
			for (Object o : selection.toList()) {
				// Only the two outline object types and bare element models map to a model; other
				// selected objects are skipped.
				ElementModel model = o instanceof StructuralContentOutlineObject || o instanceof SourcedComponentContentOutlineObject
						? ((ContentOutlineObject) o)._element : o instanceof ElementModel ? (ElementModel) o : null;
				// Elements of another editor's designer and the root element, which has no parent,
				// are never removed. Each removal fires its own one-element event.
				if (model != null && model.getDesigner() == designer && model.getParentElement() != null) {
					Vector<ElementModel> removed = new Vector<ElementModel>();
					removed.add(model);
					model.getParentElement().removeChild(model);
					designer.fireElementsRemoved(removed, model.getParentElement());
				}
			}
			designer.getUndoRedoAction().setMultipleUndoRedoTrap(false);
		}
	}
}
