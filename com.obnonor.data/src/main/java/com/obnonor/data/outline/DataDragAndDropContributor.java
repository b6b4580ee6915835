/*
 * Supports dragging data elements (data sources, bindings and formatters) in a designer outline
 * tree and dropping them or workspace files onto outline nodes. dragStart collects the
 * ElementModels behind the selected tree items whose tag is one of ten data tag names.
 * validateDrop reads the selection from LocalSelectionTransfer and hands it to
 * validateContentOutlineSource, which decides by the kind of outline node under the cursor.
 * performDrop sends element-model and other non-file selections to DataVisualEditorDropHandler,
 * and file selections to performDropFile. The Designer passed to setDesigner is shared state and
 * must be set before performDrop runs or the schema check is reached.
 */
package com.obnonor.data.outline;

import com.obnonor.common.utils.ObnonorPreferences;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.draganddrop.DataFileDropHandler;
import com.obnonor.data.draganddrop.DataVisualEditorDropHandler;
import com.obnonor.designer.draganddrop.EventItem;
import com.obnonor.designer.draganddrop.IDragAndDropContributor;
import com.obnonor.designer.outline.ContentOutlineObject;
import com.obnonor.designer.outline.ExpandedComponentOutlineObject;
import com.obnonor.designer.outline.ExpandedComponentOutlineObjectType;
import com.obnonor.designer.outline.RootContentOutlineObject;
import com.obnonor.designer.outline.SourcedComponentContentOutlineObject;
import com.obnonor.designer.outline.SourcedGlobalComponentContentOutlineObject;
import com.obnonor.designer.outline.StructuralContentOutlineObject;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.datatools.modelbase.sql.schema.SQLObject;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Drag and drop contributor for data elements (data sources, bindings and formatters).
 * It handles dropping elements onto the content outline.
 */

public class DataDragAndDropContributor implements IDragAndDropContributor {
	/**
	 * Stays null until setDesigner is called; performDrop calls methods on getDesigner() and the
	 * sibling schema check reads this field directly.
	 */
	private Designer _designer;
	
	public Designer getDesigner() {
		return _designer;
	}
	public void setDesigner(Designer designer) {
		_designer = designer;
	}
	
	/**
	 * Gets the data to be dragged into the proper format and sets enablement for the drag action
	 */
	public Vector<ElementModel> dragStart(final DragSourceEvent event) {
		// Returned empty when nothing qualifies; in that case event.doit is left as the caller set
		// it.
		Vector<ElementModel> vector = new Vector<ElementModel>();
		// The drag source's control must be a Tree, or this cast throws ClassCastException.
		Tree tree = (Tree) ((DragSource) event.getSource()).getControl();
		
		TreeItem[] selection = tree.getSelection();
		if(selection.length > 0) {
			for(int i = 0; i < selection.length; i++) {
				// Each tree item's data must be a ContentOutlineObject; items of other outline
				// kinds are skipped by the check below.
				ContentOutlineObject outlineObject = (ContentOutlineObject) selection[i].getData();
				if(outlineObject instanceof SourcedComponentContentOutlineObject ||
						outlineObject instanceof SourcedGlobalComponentContentOutlineObject) {
					if(outlineObject._element != null) {
						String tagelement = outlineObject._element.getLocalName();
						// Determine if the tag element being dragged
						// Is a drop handler for the visual editor
						if(	"documentDataSource".equals(tagelement) ||
								"objectDataSource".equals(tagelement) ||
								"binding".equals(tagelement) ||
								"formatter".equals(tagelement) ||
								"formatterChain".equals(tagelement) ||
								"currencyFormatter".equals(tagelement) ||
								"dateFormatter".equals(tagelement) ||
								"decimalFormatter".equals(tagelement) ||
								"messageFormatter".equals(tagelement) ||
								"stringToDateFormatter".equals(tagelement)) {
							// Items that don't qualify are skipped without any error, so a mixed
							// selection drags only its data elements; one qualifying item is
							// enough to enable the drag.
							vector.add(outlineObject._element);
							event.doit = true;
						}
					}
				}
			}
			// Returns the same vector as the fall-through return below, which is empty when the
			// tree has no selection.
			return vector;
		}
		return vector;
	}
	
	/**
	 * performs the drop action
	 * @param source the dragged selection
	 * @param operationType
	 * @param detail the drop operation
	 * @param dropTarget the content outline object dropped on
	 * @return
	 */
	public boolean performDrop(final Object source, final int operationType, final int detail, final Object dropTarget) {
		boolean result = true;
		if(source instanceof StructuredSelection) {
			StructuredSelection selection = (StructuredSelection) source;
			// dropTarget must be a non-null ContentOutlineObject; its element is the drop target
			// for every handler below.
			ElementModel targetelement = ((ContentOutlineObject) dropTarget)._element;
			// The copy flag only matters on the file path; the visual editor handler is not given
			// it.
			boolean bCopyOnly = (detail == DND.DROP_COPY);
			// EventItem also counts as element-model here, while validateContentOutlineSource
			// tests only for ElementModel.
			boolean bIsElementModel = (selection.getFirstElement() instanceof ElementModel || selection.getFirstElement() instanceof EventItem);
			boolean bIsNotFile = false;
			if(!bIsElementModel) {
				// Selections whose first element is not an IFile go to the visual editor handler,
				// and only IFile selections reach performDropFile.
				bIsNotFile = !(selection.getFirstElement() instanceof IFile);
				// More than one file is refused before the undo trap or UI freeze is set, so
				// nothing has to be restored.
				if (bIsNotFile == false && selection.size() > 1)
					return false;
			}
			// The finally block undoes the freeze and the trap in reverse order, so both are reset
			// even if a handler throws.
			try {
				// Prevent control from updating while processing the drop
				getDesigner().getUndoRedoAction().setMultipleUndoRedoTrap(true);
				getDesigner().freezeUiUpdates(true);
				if(bIsElementModel) {
					new DataVisualEditorDropHandler().drop(targetelement, selection);
				}
				else if(bIsNotFile) {
					// Non-file, non-element selections use the same handler as element models.
					new DataVisualEditorDropHandler().drop(targetelement, selection);
				} else {
					// performDropFile always returns true, so this result is only false through
					// the multi-file return above.
					result = performDropFile(
							selection.iterator(),
							targetelement,
							bCopyOnly
					);
				}
			} finally {
				// allow control to update changes now that we've finished
				// operation handler
				getDesigner().freezeUiUpdates(false);
				getDesigner().getUndoRedoAction().setMultipleUndoRedoTrap(false);
			}
		} 
		// A source that is not a StructuredSelection causes no drop and still returns true.
		return result;
	}
	
	/**
	 * Determines what kind of file is being dropped from a foreign source,
	 * and which drop handler to use to handle the drop.
	 * @param iterator the dropped files
	 * @param targetDropped
	 * @param isCopy
	 */
	protected boolean performDropFile( 
			final Iterator iterator,
			ElementModel targetDropped,
			boolean isCopy) {
		
		while(iterator.hasNext()) {
			// Every item is cast to IFile; from performDrop this is only reached with one file
			// whose type is IFile.
			IFile file = (IFile) iterator.next();
		
			String extension = file.getFileExtension();
			
			// Both xml and java files use DataFileDropHandler; any other extension is passed over
			// with no drop, and true is still returned.
			if(extension.equals("xml")) {
				new DataFileDropHandler().drop(
					targetDropped,
					file
				);
			} else if(extension.equals("java")) {
				new DataFileDropHandler().drop(
						targetDropped,
						file
					);
			}
		}
		return true;
	}
	
	/**
	 * Validates the dropping operation (if the source and target are compatible)
	 * @param currentTarget
	 * @param eventType
	 * @param eventDetail
	 * @param operation
	 */
	public boolean validateDrop(Object currentTarget,
												 int eventType,
										        TransferData eventDetail,
										        int operation,
										        int draggedEventModelToItemCount,
										        Object draggedEventModelToItem)
	{
		boolean result = false;
		// Only local selection transfers are considered; any other transfer type leaves the result
		// false.
		if(LocalSelectionTransfer.getTransfer().isSupportedType(eventDetail)) {
			Object contentOutlineSource = LocalSelectionTransfer.getTransfer().getSelection();
			if(contentOutlineSource == null) {
				// Falls back to converting the native data when the transfer holds no selection.
				contentOutlineSource = LocalSelectionTransfer.getTransfer().nativeToJava(eventDetail);
			}
			result = validateContentOutlineSource(currentTarget, eventType, contentOutlineSource, operation, draggedEventModelToItemCount, draggedEventModelToItem);
		}
		
		return result;
	}
	
	public boolean validateContentOutlineSource(Object currentTarget,
			 												 int eventType,
															 Object draggedEventObject,
													        int operation,
													        int draggedEventModelToItemCount,
													        Object draggedEventModelToItem)
	{
		boolean result = false;
		// The dragged object must be a StructuredSelection, or this cast throws.
		StructuredSelection selection = (StructuredSelection) draggedEventObject;
		boolean bCopyOnly = (operation == DND.DROP_COPY);
		// Only ElementModel counts here, so an EventItem selection is treated as a non-file
		// object.
		boolean bIsElementModel = (selection.getFirstElement() instanceof ElementModel);
		boolean bIsNotFile = false;
		if(!bIsElementModel) {
			// SQL model objects are refused.
			if (selection.getFirstElement() instanceof SQLObject)
				return false;
			bIsNotFile = !(selection.getFirstElement() instanceof IFile);
			if (bIsNotFile == false && selection.size() > 1)
				return false;
		}
		
		// Link operations are refused, but only after the selection checks above have run.
		if(operation == DND.DROP_LINK) {
			return false;
		}
		if(currentTarget == null) {
			return false;
		}
		// The element comes from currentTarget, while the branches below choose by
		// draggedEventModelToItem, the outline node under the cursor.
		ElementModel targetdropped = ((ContentOutlineObject) currentTarget)._element;
		// On a structural node, element models go through the element validator, other non-file
		// objects are accepted, and a single file is accepted by extension.
		if(draggedEventModelToItem instanceof StructuralContentOutlineObject) {
			if(bIsElementModel) {
				result = validateDropElementModelToStructuralContentOutlineObject(
						targetdropped,
						selection.iterator(),
						bCopyOnly,
						operation
				);
			} else if(bIsNotFile) {
				result = true;
			} else {
				// For example "Model.java" yields "java" and is accepted, while "notes.txt" yields
				// "txt" and leaves result false.
				String extension = ((IFile) selection.getFirstElement()).getFileExtension();
				if(	"xml".equals(extension) ||
						"java".equals(extension)) {
					result = true;
				}
			}
		} else if (draggedEventModelToItem instanceof ExpandedComponentOutlineObject) {
			// This branch never sets result, so expanded component nodes always return false,
			// whether by the early return or at the end.
			if (bIsNotFile) {
				if (((ExpandedComponentOutlineObject) draggedEventModelToItem).getType() == ExpandedComponentOutlineObjectType.EVENT) {
					if (selection.size() != 1) {
						return false;
					}
				}
			}
		} else if (draggedEventModelToItem instanceof RootContentOutlineObject) {
			if (bIsNotFile) {
				// A root node labelled "MCOs" accepts exactly one non-file object; two or more set
				// result back to false.
				if (((RootContentOutlineObject) draggedEventModelToItem).getText().equals("MCOs")) {
					result = true;
					if (selection.size() != 1) {
						result = false;
					}
				}
			}
		} else if (draggedEventModelToItem instanceof SourcedComponentContentOutlineObject) {
			// Sourced component nodes accept only element models, through the same validator;
			// files and other objects give false.
			if (bIsElementModel) {
				result = validateDropElementModelToStructuralContentOutlineObject(
						targetdropped,
						selection.iterator(),
						bCopyOnly,
						operation
				);
			}
		}
		return result;
	}
	
	/**
	 * validate drop of an element model list onto a target element
	 * @param draggedEventModelToItem the target element
	 * @param iterator the dragged elements
	 * @param bCopyOnly
	 * @param operation
	 * @return true if drop can happen successfully
	 */
	protected boolean validateDropElementModelToStructuralContentOutlineObject(
			ElementModel draggedEventModelToItem,
			Iterator iterator,
			boolean bCopyOnly,
			int operation) {
		
		// Stays false unless an allow case sets it, so a null target or an empty iterator gives
		// false.
		boolean returnVal = false;
		
		String targetLocalName = draggedEventModelToItem != null ? draggedEventModelToItem.getLocalName() : null;
		
		// Loop over all selected elements
		if (draggedEventModelToItem != null) {
			// Any one rejected element makes the whole drop fail at once; items that are not
			// ElementModel are skipped.
			while(iterator.hasNext()) {
				Object element = iterator.next();
				
				// Make sure it is really an element model
				if(element instanceof ElementModel) {
					ElementModel model = (ElementModel) element;

					// An element cannot be dropped onto itself
					if (model == draggedEventModelToItem) {
						return false;
					}

					// Dropping onto a sibling
					if (model.getParentElement() == draggedEventModelToItem.getParentElement()) {

						// If the user specified COPY then don't allow
						// dropping onto a sibling
						if (operation == DND.DROP_COPY) {
							// A plain copy onto a sibling is refused.
							return false;
						} else if (operation == (DND.DROP_COPY | DND.DROP_MOVE)) {
							
							// The combined copy-or-move value is the only operation that can be
							// allowed here, and the schema is only consulted when the preference
							// is on.
							if(ObnonorPreferences.isValidateDropAgainstSchema()) {
								SchemaParser _uiSchemaParser = _designer.getUiSchemaParser();
								
								// With no parser, or when the schema lists the element under the
								// target, nothing is returned and returnVal is left unchanged.
								// Otherwise the element passes only if it is a data source or
								// binding, a formatter dropped onto a binding or formatterChain,
								// or a formatterChain dropped onto a binding.
								if (_uiSchemaParser != null && 
										(_uiSchemaParser.containsElement(
										targetLocalName, model.getTagName(),
												model.getNamespaceUri()) == false)) {
									// Data elements may still be dropped where the schema
									// doesn't list them
									if (
											"documentDataSource".equals(model.getLocalName()) ||
											"objectDataSource".equals(model.getLocalName()) ||
											"binding".equals(model.getLocalName())
										) {

										returnVal = true;
									} 
									else if(
											(
												"formatter".equals(model.getLocalName())||
												"currencyFormatter".equals(model.getLocalName()) ||
												"dateFormatter".equals(model.getLocalName())	||
												"decimalFormatter".equals(model.getLocalName())	||
												"messageFormatter".equals(model.getLocalName()) ||
												"stringToDateFormatter".equals(model.getLocalName())
											) &&
											"binding".equals(draggedEventModelToItem.getLocalName())) 
										{
											returnVal = true;
									} 
									else if(
											(
												"formatter".equals(model.getLocalName())||
												"currencyFormatter".equals(model.getLocalName()) ||
												"dateFormatter".equals(model.getLocalName())	||
												"decimalFormatter".equals(model.getLocalName())	||
												"messageFormatter".equals(model.getLocalName()) ||
												"stringToDateFormatter".equals(model.getLocalName())
											) &&
											"formatterChain".equals(draggedEventModelToItem.getLocalName())) 
										{
											returnVal = true;
									} 
									else if ("formatterChain".equals(model.getLocalName()) &&
											"binding".equals(draggedEventModelToItem.getLocalName())) {
										returnVal = true;
									} else {
										return false;
									}		
								}
							}
							// Even after the checks above, an element whose parent is the target
							// itself is refused.
							if(model.getParentElement() == draggedEventModelToItem) {
								return false;
							}
											
						} else if (operation == DND.DROP_MOVE){
							// A plain move onto a sibling is refused.
							return false;
						}
					}
					// Dropping elsewhere
					else {
						// Away from siblings, plain copy and plain move are both refused, so only
						// the combined value goes on.
						if (operation == DND.DROP_COPY || operation == DND.DROP_MOVE)
							return false;
						else if (operation == (DND.DROP_COPY | DND.DROP_MOVE)) {
							
							// Unlike the sibling case, no schema parser is asked; the same list of
							// tag rules is applied whenever the preference is on.
							if(ObnonorPreferences.isValidateDropAgainstSchema()) {
							
								if ( ((model.getLocalName()).equals("documentDataSource")) ||
									((model.getLocalName()).equals("objectDataSource")) ||
									((model.getLocalName()).equals("binding"))
								) {

									returnVal = true;
								}
								else if(
										(((model.getLocalName()).equals("formatter")) ||
											("currencyFormatter".equals(model.getLocalName())) ||
											"dateFormatter".equals(model.getLocalName())	||
											"decimalFormatter".equals(model.getLocalName())	||
											"messageFormatter".equals(model.getLocalName()) ||
											"stringToDateFormatter".equals(model.getLocalName())
										) &&
										((draggedEventModelToItem.getLocalName()).equals("binding")))
									{
										returnVal = true;
								}
								else if(
										(((model.getLocalName()).equals("formatter")) ||
											("currencyFormatter".equals(model.getLocalName())) ||
											"dateFormatter".equals(model.getLocalName())	||
											"decimalFormatter".equals(model.getLocalName())	||
											"messageFormatter".equals(model.getLocalName()) ||
											"stringToDateFormatter".equals(model.getLocalName())
										) &&
										((draggedEventModelToItem.getLocalName()).equals("formatterChain")))
									{
										returnVal = true;
								}
								else if ((model.getLocalName()).equals("formatterChain") &&
										(draggedEventModelToItem.getLocalName()).equals("binding")) {
									returnVal = true;
								} else
									return false;
							}
							// An element already sitting directly under the target is refused.
							if (model.getParentElement() == draggedEventModelToItem) {
								return false;
							}
								
						}
					}
				}
			}
		}
		// With the preference off, a combined drop that fails no check still returns false, since
		// returnVal is only set inside the preference branches.
		return returnVal;
	}
	
	/**
	 * Always reports true, whatever the drag or drop state.
	 */
	public boolean isJavaElementDropHandler() {
		return true;
	}
}
