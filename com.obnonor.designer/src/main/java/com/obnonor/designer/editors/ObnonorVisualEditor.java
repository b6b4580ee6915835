/*
 * Builds the design page: a tree viewer over a Designer's element models that shows only elements
 * having a screen element. The tree's selection is pushed into the designer, and its items accept
 * drops of local selections. setDesigner must run before the user selects or drops, since both
 * paths use the designer; the editor then refreshes the tree on each modelChanged. A drop goes to
 * every handler on the extension point as one undo step, and afterwards the owning editor
 * recomputes its dirty state.
 */
package com.obnonor.designer.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;

import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.views.visualeditor.ISelectionDropHandler;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.visualeditor.ui.IDesignerListener;

/**
 * The design page of the product editor, a plain stand-in for the renderer: a tree of the
 * visual element models. Its selection is the designer's selection, and selections dropped on
 * an element go to the handlers of the extension point com.obnonor.designer.selectionDropHandlers.
 */
public class ObnonorVisualEditor implements IDesignerListener {
	public static final String DROP_HANDLERS_POINT = "com.obnonor.designer.selectionDropHandlers";

	private ObnonorXmlEditor _editor;
	private Designer _designer;
	private TreeViewer _viewer;

	public ObnonorVisualEditor(Composite parent, ObnonorXmlEditor editor) {
		_editor = editor;
		_viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		_viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				// The input must be the Designer; its visual element model is the single root.
				return new Object[] { ((Designer) input).getVisualElementModel() };
			}

			public Object[] getChildren(Object parent) {
				List<ElementModel> children = new ArrayList<ElementModel>();
				// Children without a screen element are left out, and hasChildren reuses this
				// filter, so an element whose children are all non-visual shows no expand arrow.
				for (ElementModel child : ((ElementModel) parent).getChildren()) {
					if (child.getScreenElement() != null) {
						children.add(child);
					}
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				return ((ElementModel) element).getParentElement();
			}

			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		_viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				return ((ElementModel) element).getElementLabel();
			}

			public Image getImage(Object element) {
				return imageOf((ElementModel) element);
			}
		});
		_viewer.addSelectionChangedListener(event -> _designer.setSelectedElements(((IStructuredSelection) event.getSelection()).toList()));
		_viewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_DEFAULT, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new DropTargetAdapter() {
			// the operation the user chose: a drag-over event carries the last accepted one instead
			private int operation;

			// The user's operation is captured on enter and on every modifier change, because
			// later drag-over events report the detail last set here rather than the user's
			// choice.
			public void dragEnter(DropTargetEvent event) {
				operation = event.detail;
				dragOver(event);
			}

			public void dragOperationChanged(DropTargetEvent event) {
				dragEnter(event);
			}

			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
				// Dropping between items is refused. With no modifier (DROP_DEFAULT), copy is
				// chosen when the source allows it, else move: a source offering only DROP_MOVE
				// gets move.
				if (event.item == null) {
					event.detail = DND.DROP_NONE;
				} else if (operation == DND.DROP_DEFAULT) {
					event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_MOVE;
				} else {
					event.detail = operation;
				}
			}

			public void drop(DropTargetEvent event) {
				if (event.item != null) {
					dropSelection((ElementModel) event.item.getData());
				}
			}
		});
	}

	/** The image of an element: its tag's image, or the plain XML element image. */
	public static Image imageOf(ElementModel model) {
		Image image = ObnonorImages.createTagImage(model.getLocalName());
		return image != null ? image : DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif");
	}

	/** A context menu on the viewer with the "additions" group for popup contributions; the caller registers it with its site. */
	public static MenuManager createContextMenu(Viewer viewer) {
		MenuManager menu = new MenuManager();
		// The menu is emptied each time it is shown and the listener adds the additions group
		// again, so popup contributions are rebuilt for the current selection.
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(manager -> manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS)));
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
		return menu;
	}

	public Designer getDesigner() {
		return _designer;
	}

	void setDesigner(Designer designer) {
		// Detaching from the previous designer stops its events from refreshing this viewer.
		if (_designer != null) {
			_designer.removeDesignerListener(this);
		}
		_designer = designer;
		designer.addDesignerListener(this);
		_viewer.setInput(designer);
		_viewer.expandAll();
	}

	/** Selects the visual ones of the models. */
	public void select(List<ElementModel> models) {
		List<ElementModel> shown = new ArrayList<ElementModel>();
		for (ElementModel model : models) {
			// Models without a screen element are not in the tree, so they are filtered out before
			// selecting; true reveals the selection.
			if (model.getScreenElement() != null) {
				shown.add(model);
			}
		}
		_viewer.setSelection(new StructuredSelection(shown), true);
	}

	TreeViewer getViewer() {
		return _viewer;
	}

	/**
	 * Hands the dragged selection to every registered drop handler, as one undo step.
	 */
	private void dropSelection(ElementModel target) {
		// The trap gathers every handler's changes into one undo step, and UI updates stay frozen
		// while the handlers run. The finally block undoes both even when a handler throws an
		// unchecked exception. A CoreException from creating one handler is printed and the
		// remaining handlers still run, each instance created afresh for this drop.
		try {
			_designer.getUndoRedoAction().setMultipleUndoRedoTrap(true);
			_designer.freezeUiUpdates(true);
			for (IConfigurationElement config : Platform.getExtensionRegistry().getConfigurationElementsFor(DROP_HANDLERS_POINT)) {
				try {
					((ISelectionDropHandler) config.createExecutableExtension("class")).drop(target, LocalSelectionTransfer.getTransfer().getSelection());
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
		} finally {
			_designer.freezeUiUpdates(false);
			_designer.getUndoRedoAction().setMultipleUndoRedoTrap(false);
		}
		_editor.updateIsDirty();
	}

	public void modelChanged(ElementModel model) {
		if (_viewer.getControl().isDisposed()) {
			return;
		}
		// A null model stands for a change to the whole model, so the tree is rebuilt and expanded
		// again; otherwise only the changed element's subtree is refreshed.
		if (model == null) {
			_viewer.refresh();
			_viewer.expandAll();
		} else {
			_viewer.refresh(model);
		}
	}
}
