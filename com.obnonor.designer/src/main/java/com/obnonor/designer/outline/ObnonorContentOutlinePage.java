/*
 * Builds the product editor's outline from three RootContentOutlineObject nodes and keeps it in
 * step with the editor's Designer. createControl installs the providers and the drag and drop
 * handlers, then calls setDesigner, which fills the input. As a designer listener, the page
 * refreshes or rebuilds the tree on modelChanged. Drag and drop goes to the contributor classes
 * created in the constructor: each drag over asks which of them accept, and drop hands the
 * selection to those. A selection in the tree is passed on to the design page and to the designer.
 */
package com.obnonor.designer.outline;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import com.obnonor.designer.editors.ObnonorVisualEditor;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.editors.ObnonorXmlEditorContributor;
import com.obnonor.designer.draganddrop.IDragAndDropContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.visualeditor.ui.IDesignerListener;

/**
 * The content outline of the product editor: the UI components, the data components and the
 * mcos. Drag and drop goes to the contributors of the extension point
 * com.obnonor.designer.outlineDragAndDropContributors.
 */
public class ObnonorContentOutlinePage extends ContentOutlinePage implements IDesignerListener {
	public static final String CONTRIBUTORS_POINT = "com.obnonor.designer.outlineDragAndDropContributors";

	private ObnonorXmlEditor _editor;
	private Designer _designer;
	private List<IDragAndDropContributor> _contributors = new ArrayList<IDragAndDropContributor>();
	/** the contributors that accepted the drag at the last move */
	private List<IDragAndDropContributor> _accepting = new ArrayList<IDragAndDropContributor>();

	public ObnonorContentOutlinePage(ObnonorXmlEditor editor) {
		_editor = editor;
		for (IConfigurationElement config : Platform.getExtensionRegistry().getConfigurationElementsFor(CONTRIBUTORS_POINT)) {
			try {
				// A contributor whose class cannot be created is printed and left out, so the
				// other contributors still take part.
				_contributors.add((IDragAndDropContributor) config.createExecutableExtension("class"));
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object parent) {
				return ((ContentOutlineObject) parent).getChildren();
			}

			public Object getParent(Object element) {
				// Returns null because ContentOutlineObject keeps no parent link, and nodes are
				// rebuilt on each getChildren call.
				return null;
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((ContentOutlineObject) element).getText();
			}

			public Image getImage(Object element) {
				// Root nodes get the shared folder icon. Every other node gets the icon the visual
				// editor gives its element.
				return element instanceof RootContentOutlineObject ? PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER)
						: ObnonorVisualEditor.imageOf(((ContentOutlineObject) element)._element);
			}
		});
		getSite().registerContextMenu(ObnonorXmlEditor.ID + ".outline", ObnonorVisualEditor.createContextMenu(viewer), viewer);
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		viewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, new DragSourceAdapter() {
			public void dragStart(DragSourceEvent event) {
				// The drag is cancelled unless a contributor sets event.doit back to true. Each
				// contributor also returns the element models it drags, and these are pooled into
				// the local selection transfer.
				event.doit = false;
				Vector<ElementModel> dragged = new Vector<ElementModel>();
				for (IDragAndDropContributor contributor : _contributors) {
					dragged.addAll(contributor.dragStart(event));
				}
				LocalSelectionTransfer.getTransfer().setSelection(new StructuredSelection(dragged));
			}

			public void dragSetData(DragSourceEvent event) {
				event.data = LocalSelectionTransfer.getTransfer().getSelection();
			}

			public void dragFinished(DragSourceEvent event) {
				LocalSelectionTransfer.getTransfer().setSelection(null);
			}
		});
		viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, transfers, new DropTargetAdapter() {
			// the operation the user chose (DND.DROP_COPY | DND.DROP_MOVE for none): a drag-over
			// event carries the last accepted one instead
			private int operation;

			public void dragEnter(DropTargetEvent event) {
				// dragOver runs at once, so the feedback and the detail are set on entry, before
				// the first move.
				operation = event.detail == DND.DROP_DEFAULT ? DND.DROP_COPY | DND.DROP_MOVE : event.detail;
				dragOver(event);
			}

			public void dragOperationChanged(DropTargetEvent event) {
				// A change of modifier key is handled like a new entry, so the stored operation is
				// worked out again from the new event.detail.
				dragEnter(event);
			}

			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
				// _accepting is kept for drop, which calls only the contributors that accepted the
				// last hover.
				_accepting = accepting(event, operation);
				if (_accepting.isEmpty()) {
					event.detail = DND.DROP_NONE;
				} else {
					// When no operation was chosen, MOVE is shown. So a stored DROP_COPY |
					// DROP_MOVE becomes DROP_MOVE, while an explicit DROP_COPY stays DROP_COPY.
					event.detail = operation == (DND.DROP_COPY | DND.DROP_MOVE) ? DND.DROP_MOVE : operation;
				}
			}

			public void drop(DropTargetEvent event) {
				// The target is the data of the tree item under the pointer, which is a
				// ContentOutlineObject. It is null when the drop lands on empty space.
				Object target = event.item == null ? null : event.item.getData();
				for (IDragAndDropContributor contributor : _accepting) {
					contributor.performDrop(LocalSelectionTransfer.getTransfer().getSelection(), DND.Drop, event.detail, target);
				}
				// On a move onto an outline node, the dragged models are also re-parented here,
				// beyond what the contributors did with them.
				if (!_accepting.isEmpty() && event.detail == DND.DROP_MOVE && target instanceof ContentOutlineObject) {
					move((IStructuredSelection) LocalSelectionTransfer.getTransfer().getSelection(), ((ContentOutlineObject) target)._element);
				}
				_editor.updateIsDirty();
			}
		});
		setDesigner(_editor.getObnonorVisualEditor().getDesigner());
	}

	/**
	 * Moves the dragged element models of the file into the target element, as one undo step.
	 */
	private void move(IStructuredSelection selection, ElementModel target) {
		// The trap is turned off in finally, so an exception from a model change cannot leave undo
		// grouping on.
		_designer.getUndoRedoAction().setMultipleUndoRedoTrap(true);
		try {
			for (Object o : selection.toList()) {
				// Skips anything that is not a model, the root (it has no parent) and models
				// already directly under the target.
				if (!(o instanceof ElementModel) || ((ElementModel) o).getParentElement() == null || ((ElementModel) o).getParentElement() == target) {
					continue;
				}
				ElementModel model = (ElementModel) o;
				ElementModel ancestor = target;
				// Walks up from the target; reaching the model means the target is that model or
				// lies inside it. For example, dragging A onto its grandchild C visits C, B and A,
				// then stops, so A is not moved into its own subtree.
				while (ancestor != null && ancestor != model) {
					ancestor = ancestor.getParentElement();
				}
				if (ancestor == null) {
					model.getParentElement().removeChild(model);
					target.appendChild(model, true);
					_designer.fireElementAdded(model, target);
				}
			}
		} finally {
			_designer.getUndoRedoAction().setMultipleUndoRedoTrap(false);
		}
	}

	/**
	 * The contributors that accept the drag over the event's item. An operation the user did
	 * not choose is passed as DND.DROP_COPY | DND.DROP_MOVE.
	 */
	private List<IDragAndDropContributor> accepting(DropTargetEvent event, int operation) {
		List<IDragAndDropContributor> result = new ArrayList<IDragAndDropContributor>();
		ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
		// Nothing accepts when the pointer is over empty space or the transfer holds no non-empty
		// structured selection.
		if (event.item == null || !(selection instanceof IStructuredSelection) || selection.isEmpty()) {
			return result;
		}
		Object target = event.item.getData();
		// Only the first element is checked. A selection led by an IJavaElement goes only to
		// contributors that declare themselves Java element drop handlers.
		boolean javaElement = ((IStructuredSelection) selection).getFirstElement() instanceof IJavaElement;
		for (IDragAndDropContributor contributor : _contributors) {
			if ((!javaElement || contributor.isJavaElementDropHandler())
					&& contributor.validateDrop(target, DND.DragOver, event.currentDataType, operation, event.detail, target)) {
				result.add(contributor);
			}
		}
		return result;
	}

	/** Undo, redo and delete work on the editor here too. */
	public void setActionBars(IActionBars bars) {
		super.setActionBars(bars);
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), ObnonorXmlEditorContributor._undoAction);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), ObnonorXmlEditorContributor._redoAction);
		bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), ObnonorXmlEditorContributor._deleteAction);
	}

	/** Shows the given designer's file (a new designer comes with a reload). */
	public void setDesigner(Designer designer) {
		// The old designer's listener is removed first, so a replaced designer no longer drives
		// this page.
		if (_designer != null) {
			_designer.removeDesignerListener(this);
		}
		_designer = designer;
		designer.addDesignerListener(this);
		for (IDragAndDropContributor contributor : _contributors) {
			contributor.setDesigner(designer);
		}
		// Before createControl there is no viewer; createControl calls this method again once the
		// viewer exists.
		if (getTreeViewer() != null) {
			ElementModel root = designer.getRootElement();
			getTreeViewer().setInput(new Object[] { new RootContentOutlineObject(root, RootContentOutlineObject.COMPONENTS),
					new RootContentOutlineObject(root, RootContentOutlineObject.DATA), new RootContentOutlineObject(root, RootContentOutlineObject.MCOS) });
			// Opens the tree a few levels deep, so the nodes directly under each root are visible
			// at once.
			getTreeViewer().expandToLevel(3);
		}
	}

	public void modelChanged(ElementModel model) {
		// Events can arrive before the control exists or after it is disposed; both cases are
		// ignored.
		if (getTreeViewer() == null || getTreeViewer().getControl().isDisposed()) {
			return;
		}
		// A changed root element means the file was reloaded, so setDesigner rebuilds the input.
		// Otherwise refresh is enough: nodes compare equal by element and name, so the new node
		// objects keep their expansion and selection.
		if (((RootContentOutlineObject) ((Object[]) getTreeViewer().getInput())[0])._element != _designer.getRootElement()) {
			setDesigner(_designer);
		} else {
			getTreeViewer().refresh();
		}
	}

	/**
	 * Makes the selected elements of the file the designer's selection, and the design page's.
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		List<ElementModel> models = new ArrayList<ElementModel>();
		for (Object o : ((IStructuredSelection) event.getSelection()).toList()) {
			// Only the components of the open file reach the designer. Roots, events and
			// components of other files are left out.
			if (o instanceof StructuralContentOutlineObject || o instanceof SourcedComponentContentOutlineObject) {
				models.add(((ContentOutlineObject) o)._element);
			}
		}
		_editor.getObnonorVisualEditor().select(models);
		_designer.setSelectedElements(models);
	}

	public void dispose() {
		if (_designer != null) {
			_designer.removeDesignerListener(this);
		}
		super.dispose();
	}
}
