/*
 * Handles drag and drop onto a data tree view: validateDrop decides whether a dragged selection
 * may land on a tree node, and performDrop applies an accepted drop to the element model of the
 * active designer. Validation first asks the superclass, then reads the local selection transfer
 * and matches the kind of source (tree view objects, element models, files, Java elements) against
 * the kind of target node and its category label. performDrop sends file selections to per-file
 * handlers and all other selections to a visual editor drop handler. Both paths run inside a
 * multiple-undo trap with UI updates frozen, and getDesigner re-resolves the active editor on
 * every call.
 */
package com.obnonor.data.views;

import com.obnonor.common.utils.ObnonorPreferences;
import com.obnonor.data.draganddrop.DataFileDropHandler;
import com.obnonor.data.draganddrop.DataVisualEditorDropHandler;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.dnd.NxTreeViewDnDContributor;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.Iterator;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

public class DataViewDnDContributor extends NxTreeViewDnDContributor
{
  /**
   * return designer instance
   */
  public Designer getDesigner()
  {
    // The active editor is looked up again on each call; when none is active, whatever designer
    // was last stored in _designer is returned unchanged.
    ObnonorXmlEditor obnonorXmlEditor = DesignerIDEHelper.getActiveObnonorXmlEditor2();
    if (obnonorXmlEditor != null)
    {
      _designer = obnonorXmlEditor.getObnonorVisualEditor().getDesigner();
    }
    return _designer;
  }

  /**
   * Returns false for null or unsupported data and targets; for the non-file path it returns true
   * whatever the handler does, so only performDropFile can shape the result.
   */
  public boolean performDrop(Object data, int detail, int operation, Object currentTarget)
  {
    if ((data == null) || (currentTarget == null))
    {
      return false;
    }
    if ((data instanceof StructuredSelection) && (currentTarget instanceof AbstractNxTreeViewObject))
    {
      // validate source object
      StructuredSelection structuredSelection = (StructuredSelection) data;
      ElementModel rootElementModel = ((AbstractNxTreeViewObject) currentTarget).getElement();
      // A target node without its own element gets the designer's root element only when it is a
      // category node; any other node keeps null and passes it on to the handlers.
      if (rootElementModel == null)
      {
        if (currentTarget instanceof CategoryNxTreeViewObject)
        {
          rootElementModel = getDesigner().getRootElement();
        }
      }

      // The kind of the whole selection is decided from its first element alone.
      boolean isDropFile = structuredSelection.getFirstElement() instanceof IFile;

      boolean result = true;
      // The finally block unfreezes the UI and closes the undo trap even when a handler throws;
      // without it the editor would stay frozen and keep trapping commands.
      try
      {
        // start record a list of commands
        getDesigner().getUndoRedoAction().setMultipleUndoRedoTrap(true);
        // stop UI update to work on the model in memory only
        getDesigner().freezeUiUpdates(true);
        if (isDropFile)
        {
          result = performDropFile(structuredSelection.iterator(), rootElementModel);
        }
        else
        {
          DataVisualEditorDropHandler dataViewDropHandler = new DataVisualEditorDropHandler();
          dataViewDropHandler.setCurrentTarget((AbstractNxTreeViewObject) currentTarget);
          dataViewDropHandler.drop(rootElementModel, structuredSelection);
        }
      }
      finally
      {
        // resume UI update
        getDesigner().freezeUiUpdates(false);
        // end recording the list of commands
        getDesigner().getUndoRedoAction().setMultipleUndoRedoTrap(false);
      }

      return result;
    }
    return false;
  }

  /**
   * Walks every selected file and hands each xml, java, js or jsp file to its own new
   * DataFileDropHandler; files with any other extension are passed over without effect, and the
   * method returns true in every case that completes.
   */
  protected boolean performDropFile(Iterator iterator, ElementModel rootElementModel)
  {
    // file can be xml/js/java/jsp file
    while (iterator.hasNext())
    {
      IFile sourceFile = (IFile) iterator.next();
      String fileExtension = sourceFile.getFileExtension();
      // Extension matches are exact and case-sensitive, so a file ending in ".XML" is not handled
      // here.
      if (fileExtension.equals("xml"))
      {
        DataFileDropHandler fileDropHandler = new DataFileDropHandler();
        fileDropHandler.drop(rootElementModel, sourceFile);
      }
      else if (fileExtension.equals("java"))
      {
        DataFileDropHandler fileDropHandler = new DataFileDropHandler();
        fileDropHandler.drop(rootElementModel, sourceFile);
      }
      else if (fileExtension.equals("js"))
      {
        DataFileDropHandler fileDropHandler = new DataFileDropHandler();
        fileDropHandler.drop(rootElementModel, sourceFile);
      }
      else if (fileExtension.equals("jsp"))
      {
        DataFileDropHandler fileDropHandler = new DataFileDropHandler();
        fileDropHandler.drop(rootElementModel, sourceFile);
      }
    }
    return true;
  }

  @Override
  public boolean validateDrop(Object target, int operation, TransferData transferData, int detail, int x, Object eventTarget)
  {
    boolean result = true;
    // The superclass check must pass first; only then is the transfer data converted through
    // LocalSelectionTransfer and checked against this view's rules.
    result = result && super.validateDrop(target, operation, transferData, detail, x, eventTarget);
    if (result)
    {
      Object sourceObject = LocalSelectionTransfer.getTransfer().nativeToJava(transferData);
      result = validateDropOnDataView(target, operation, sourceObject, detail, x, eventTarget);
    }
    return result;
  }

  public boolean validateDropOnDataView(Object target, int operation, Object sourceObject, int detail, int x, Object eventTarget)
  {
    // LOCATION_NONE rejects the drop before any other check; the other locations are left to the
    // checks below.
    if (detail == ViewerDropAdapter.LOCATION_NONE)
    {
      return false;
    }
    if ((target == null) || (sourceObject == null))
    {
      return false;
    }
    if (!(sourceObject instanceof StructuredSelection) || !(target instanceof AbstractNxTreeViewObject))
    {
      return false;
    }

    // validate source object
    StructuredSelection structuredSelection = (StructuredSelection) sourceObject;
    boolean isDropDataComponent = structuredSelection.getFirstElement() instanceof ElementModel;
    // Tree view objects take precedence: when the first element is one, the file and Java element
    // checks are skipped.
    boolean isDropPageTreeViewObject = structuredSelection.getFirstElement() instanceof AbstractNxTreeViewObject;
    boolean isDropFile = false;
    boolean isDropJavaElement = false;
    if (!isDropPageTreeViewObject)
    {
      isDropFile = structuredSelection.getFirstElement() instanceof IFile;
      if (isDropFile)
      {
        // A file drop is accepted only as a single file; selecting two files rejects the drop
        // before the target is examined.
        if (structuredSelection.size() > 1)
        {
          return false;
        }
      }
      else if (structuredSelection.getFirstElement() instanceof IJavaElement)
      {
        isDropJavaElement = true;
      }
    }
    // validate target object
    ElementModel targetPageElementModel = ((AbstractNxTreeViewObject) target).getElement();
    String targetElementLabel = null;

    // A node backed by an element accepts only tree view objects dragged from the view itself;
    // files, element models and Java elements dropped on it are refused.
    if (eventTarget instanceof NxElementTreeViewObject)
    {
      if (isDropPageTreeViewObject)
      {
        return validateDropDataComponentToDataComponent(targetPageElementModel, structuredSelection.iterator(), detail);
      }
      return false;
    }
    else if (eventTarget instanceof CategoryNxTreeViewObject)
    {
      targetElementLabel = ((CategoryNxTreeViewObject) eventTarget).getElementLabel();
      if (isDropPageTreeViewObject)
      {
        // The source name is read from the first selected object, which is cast to
        // NxElementTreeViewObject.
        String sourceElementName = ((NxElementTreeViewObject) structuredSelection.getFirstElement()).getElement().getLocalName();

        // validate target category on page
        if ("objectDataSource".equals(sourceElementName) || "documentDataSource".equals(sourceElementName))
        {
          // For example, dragging a documentDataSource onto the "Bindings" category returns true,
          // while dropping it on "Formatter Chains" falls through to false.
          if (targetElementLabel.equals("Bindings"))
          {
            return true;
          }
        }
        else if ("formatter".equals(sourceElementName) || "currencyFormatter".equals(sourceElementName) || "dateFormatter".equals(sourceElementName)
            || "decimalFormatter".equals(sourceElementName) || "messageFormatter".equals(sourceElementName) || "stringToDateFormatter".equals(sourceElementName)
            || "formatterChain".equals(sourceElementName))
        {
          // Formatters and formatter chains are accepted on either the "Bindings" or the
          // "Formatter Chains" category and refused on any other label.
          if (targetElementLabel.equals("Bindings") || targetElementLabel.equals("Formatter Chains"))
          {
            return true;
          }
        }

        return false;
      }

      // only the data sources category accepts files, mco elements and java elements
      if (targetElementLabel.equals("Data Sources"))
      {
        // if file is of type xml/java/class/jsp/js
        // then valid
        if (isDropFile)
        {
          // For example, "orders.xml" yields "xml" and is accepted, while "notes.txt" yields "txt"
          // and returns false.
          String sourceFileExtension = ((IFile) structuredSelection.getFirstElement()).getFileExtension();
          if ("xml".equals(sourceFileExtension))
          {
            return true;
          }
          if ("java".equals(sourceFileExtension))
          {
            return true;
          }
          if ("class".equals(sourceFileExtension))
          {
            return true;
          }
          if ("jsp".equals(sourceFileExtension))
          {
            return true;
          }
          if ("js".equals(sourceFileExtension))
          {
            return true;
          }
          return false;
        }
        else if (isDropDataComponent)
        {
          // An element model dropped on Data Sources is accepted only when its local name is
          // "mco"; any other name ends at false.
          if ("mco".equals(((ElementModel) structuredSelection.getFirstElement()).getLocalName()))
          {
            return true;
          }
        }
        else if (isDropJavaElement)
        {
          // Only types, compilation units and class files are accepted; another Java element such
          // as a package fragment ends at false.
          if ((structuredSelection.getFirstElement() instanceof IType) || (structuredSelection.getFirstElement() instanceof ICompilationUnit)
              || (structuredSelection.getFirstElement() instanceof IClassFile))
          {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Validates dropping data components onto another data component.
   * 
   * @param targetElementModel
   * @param iterator
   * @param detail
   */
  protected boolean validateDropDataComponentToDataComponent(ElementModel targetElementModel, Iterator iterator, int detail)
  {
    // Checks the dragged objects one at a time and returns at the first that settles the answer;
    // objects that are not tree view objects, or that settle nothing, let the loop go on, and a
    // finished loop means false.
    if (targetElementModel == null)
    {
      return false;
    }
    String targetElementName = targetElementModel.getLocalName();
    while (iterator.hasNext())
    {
      Object source = iterator.next();
      if (source instanceof AbstractNxTreeViewObject)
      {
        ElementModel sourceElementModel = ((AbstractNxTreeViewObject) source).getElement();
        // do not allow to same object
        if (sourceElementModel == targetElementModel)
        {
          // A single source that is the target itself, or already its child, rejects the whole
          // drop even if other sources would qualify.
          return false;
        }
        // do not allow to create element with the same parent
        if (sourceElementModel.getParentElement() == targetElementModel)
        {
          return false;
        }
        String sourceElementName = sourceElementModel.getLocalName();

        // LOCATION_BEFORE and LOCATION_AFTER are always refused, and only LOCATION_ON can succeed.
        if ((detail == ViewerDropAdapter.LOCATION_BEFORE) || (detail == ViewerDropAdapter.LOCATION_AFTER))
        {
          return false;
        }
        else if (detail == ViewerDropAdapter.LOCATION_ON)
        {
          // only accepted when drops are validated against the schema
          if (ObnonorPreferences.isValidateDropAgainstSchema())
          {
            // With schema validation enabled, a data source or binding dropped ON any other data
            // component is accepted; for example a dateFormatter dropped ON a binding returns
            // true, while ON a documentDataSource the loop moves to the next source.
            if (("documentDataSource".equals(sourceElementName)) || ("objectDataSource".equals(sourceElementName)) || ("binding".equals(sourceElementName)))
            {
              return true;
            }
            else if ("formatter".equals(sourceElementName) || "currencyFormatter".equals(sourceElementName) || "dateFormatter".equals(sourceElementName)
                || "decimalFormatter".equals(sourceElementName) || "messageFormatter".equals(sourceElementName)
                || "stringToDateFormatter".equals(sourceElementName) || "formatterChain".equals(sourceElementName))
            {
              if (("binding".equals(targetElementName)) || ("formatterChain".equals(targetElementName)))
              {
                return true;
              }
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Reports true unconditionally.
   */
  public boolean isJavaElementDropHandler()
  {
    return true;
  }
}
