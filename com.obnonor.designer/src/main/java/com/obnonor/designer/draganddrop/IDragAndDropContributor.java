package com.obnonor.designer.draganddrop;

import java.util.Vector;

import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TransferData;

import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

/**
 * Drag and drop in the content outline, contributed on the extension point
 * com.obnonor.designer.outlineDragAndDropContributors.
 */
public interface IDragAndDropContributor {

	/**
	 * The designer last given to setDesigner.
	 */
	Designer getDesigner();

	/**
	 * The outline calls this on every contributor each time it shows a designer, including one
	 * that comes with a reload.
	 */
	void setDesigner(Designer designer);

	/**
	 * Returns the element models to drag from the outline tree (the event's drag source control)
	 * and sets event.doit when there are some.
	 */
	Vector<ElementModel> dragStart(DragSourceEvent event);

	/**
	 * @param currentTarget the outline object under the cursor
	 * @param eventType the SWT event type
	 * @param transferData the data type of the drag
	 * @param operation the drop operation (DND.DROP_COPY | DND.DROP_MOVE when the user chose none)
	 * @param detail the drop operation of the event
	 * @param dropTarget the outline object under the cursor
	 */
	boolean validateDrop(Object currentTarget, int eventType, TransferData transferData, int operation, int detail, Object dropTarget);

	/**
	 * @param source the dragged selection
	 * @param operationType the SWT event type
	 * @param detail the drop operation
	 * @param dropTarget the outline object dropped on
	 */
	boolean performDrop(Object source, int operationType, int detail, Object dropTarget);

	/** Whether the contributor takes drops of Java elements. */
	boolean isJavaElementDropHandler();
}
