/*
 * Edits the children of an iterator element in a DOM document as a checkbox tree on a JFace wizard
 * page, and copies the checked rows into another element when asked. Each row is a DOM Element
 * stored as its TreeItem's data, and the content and label providers read the tree straight from
 * the DOM: the tag goes in column 1, one bound attribute and its value in columns 2 and 3, and the
 * type attribute in column 4. A mouse-up listener hit-tests the clicked cell and places one of
 * four shared cell editors over it through a single TreeEditor, and their listeners write edits
 * back into the DOM through updateElement. The buttons clone, move, insert and delete DOM nodes
 * and then refresh the viewer from the changed parent. Callers set the iterator and the binding
 * syntaxes before updateSubElementsTree builds the rows, and addSubElementsToIterator turns the
 * checked rows into new elements of the designer's file document.
 */
package com.obnonor.data.request.databound.wizards;

import com.obnonor.common.utils.ElementUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.studio.log.LogFactory;
import com.obnonor.studio.log.Logger;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represent the WizardPage listing the inner elements of an
 * Iterator Element. Each inner element is an item of the iteration.
 * Each item can be bound for an attribute.
 *
 */
public class IteratorSubElementPage extends WizardPage
{

  /**
   * Local name that marks an iterator row: such rows get no widget-type or bind-location editor,
   * and they are the only rows that get the binding-type editor; createElement also matches it
   * against the tag in column 1.
   */
  private static final String ITERATOR_TAG = "iterator";
  
  public static final String PAGE_NAME = "IteratorSubElementPage";

  /**
   * The four cell editors (query text, widget type, binding type and, further down, bind
   * attribute) are created once by createTreeCellEditors and shared by every row; only the one for
   * the clicked cell is placed by tableEditor.
   */
  private TextCellEditor bindSyntaxTextCellEditor = null;
  private ComboBoxCellEditor widgetTypeComboCellEditor = null;
  private ComboBoxCellEditor bindTypeComboCellEditor = null;
  /**
   * Created in createControl once the tree exists; on each click it positions the chosen editor
   * control over the clicked cell.
   */
  private TreeEditor tableEditor = null;
  /**
   * The mouse listener enables the move buttons only when a row is hit and siblings exist, Insert
   * and Delete whenever a row is hit, and leaves Add enabled at all times.
   */
  private Button moveUpButton = null;
  private Button moveDownButton = null;
  private Button addTableItemButton = null;
  private Button deleteTableItemButton = null;

  protected Tree iteratorSubElementTree;

  /**
   * One entry per binding expression; createSubElements writes each one as the text attribute of a
   * new cell or listItem, and updateSubElementsTree does nothing while this is null.
   */
  private String[] bindingSyntaxes;
  private Button useInnerIteratorButton;
  /**
   * Select value given to the nested iterator that is built when the nested-iterator check box is
   * ticked.
   */
  private static final String innerIteratorSelect = "*";
  /**
   * Name of the enclosing iterator; populateWithInnerIterator reads it from the iterator's name
   * attribute and writes it as the nested iterator's dataSource.
   */
  private String outerIterName;

  protected Logger log = LogFactory.getLog(IteratorSubElementPage.class.getName());

  protected CheckboxTreeViewer subElementsTreeViewer;

  private Button insertTableItemButton;
  
  private Button insertIteratorButton;
  
  private ElementModel elementModel;
  private ComboBoxCellEditor bindAttributeComboCellEditor;
  private SchemaParser schemaParser;

  /**
   * Root of the DOM being edited: it is the viewer's input, so its element children are the top
   * rows, and Add with no selection appends to it.
   */
  protected Element createdIterator;


  /**
   * Reads the UI schema parser from the model's designer once; it then supplies the widget, child
   * and attribute lists offered by the editors and by the Add and Insert buttons.
   */
  public IteratorSubElementPage(IStructuredSelection selection, ElementModel elementModel)
  {
    super(PAGE_NAME);
    
    this.elementModel = elementModel;

    setTitle("Field binding and widget settings");
    setDescription("Choose the fields to place in the form and modify there properties.");
    schemaParser = elementModel.getDesigner().getUiSchemaParser();
  }

  /**
   * Builds the five-column checkbox tree, hooks cell editing to mouse clicks and sets the
   * providers; createTreeCellEditors runs last because it parents its editors on the tree obtained
   * here.
   */
  protected void createSubElementsTree(Composite parent)
  {
    subElementsTreeViewer = new CheckboxTreeViewer(parent, SWT.BORDER);
    // Ticking or clearing a box cascades to the whole subtree of that row, but only while exactly
    // one row is selected; otherwise only the clicked box changes.
    subElementsTreeViewer.addCheckStateListener(new ICheckStateListener() 
    {

      public void checkStateChanged(CheckStateChangedEvent event) 
      {
        TreeItem[] items = iteratorSubElementTree.getSelection();
        if((items!=null) && (items.length==1)) 
        {
          subElementsTreeViewer.setSubtreeChecked(event.getElement(),event.getChecked());
        }
      }
    });

    iteratorSubElementTree = subElementsTreeViewer.getTree();

    GridData gd = new GridData(GridData.FILL_BOTH);
    iteratorSubElementTree.setLayoutData(gd);
    iteratorSubElementTree.setHeaderVisible(true);
    iteratorSubElementTree.setLinesVisible(true);

    // Column 0 shows only the check box, since the label provider returns no text for it; columns
    // 1 to 4 show the tag name, the bound attribute, its value and the type attribute.
    TreeColumn treeColumn0 = new TreeColumn(iteratorSubElementTree, SWT.NONE);
    treeColumn0.setText("Bind");
    treeColumn0.setWidth(80);

    TreeColumn treeColumn1 = new TreeColumn(iteratorSubElementTree, SWT.NONE);
    treeColumn1.setText("Widget Type");
    treeColumn1.setWidth(100);

    TreeColumn treeColumn2 = new TreeColumn(iteratorSubElementTree, SWT.NONE);
    treeColumn2.setText("Bind Location");
    treeColumn2.setWidth(100);

    TreeColumn treeColumn3 = new TreeColumn(iteratorSubElementTree, SWT.NONE);
    treeColumn3.setText("Binding Query String");
    treeColumn3.setWidth(150);

    TreeColumn treeColumn4 = new TreeColumn(iteratorSubElementTree, SWT.NONE);
    treeColumn4.setText("Binding Type");
    treeColumn4.setWidth(120);

    // On mouse-up: finds the row under the pointer, selects it, opens the editor that suits the
    // clicked column and row kind, and then sets the buttons' enabled state.
    iteratorSubElementTree.addMouseListener(new MouseAdapter()
    {
      public void mouseUp(MouseEvent event)
      {
        final TreeItem treeItem = getSelectedTableItem(event.y);
        if (treeItem != null)
        {
          iteratorSubElementTree.setSelection(new TreeItem[] {treeItem});
          final int columnNumber = getSelectedColumn(event.x);
          Element element = (Element) treeItem.getData();
          if (columnNumber == 1)
          {
            if (element != null)
            {
              if (!ITERATOR_TAG.equals(element.getLocalName()))
              {
                // skip enclosing iterators to find the widget that holds the element
                Node grandParent = element.getParentNode();
                while ((grandParent != null) && (ITERATOR_TAG.equals(grandParent.getLocalName())))
                {
                  grandParent = grandParent.getParentNode();
                }
                // A row with no non-iterator ancestor falls back to the page's own widget element
                // for its list of allowed tags.
                if (grandParent == null)
                {
                  grandParent = elementModel.getFileElement();
                }
                // The combo lists the tags allowed under that ancestor, and addCellEditor then
                // preselects the row's current tag if the list holds it.
                updateWidgetTypeComboCellEditor(grandParent);
                addCellEditor(treeItem, widgetTypeComboCellEditor, columnNumber);
              }
            }
            else
            {
              // With no element behind the row there is no ancestor to ask, so null makes the
              // combo list every non-abstract complex type.
              updateWidgetTypeComboCellEditor(null);
              addCellEditor(treeItem, widgetTypeComboCellEditor, columnNumber);
            }
          }
          else if (columnNumber == 2)
          {
            // Bind-location choices are the schema attributes of the tag shown in column 1, so
            // changing the widget type first changes this list.
            if ((element != null) && (!ITERATOR_TAG.equals(element.getLocalName())))
            {
              updateBindAttributeComboCellEditor(treeItem.getText(1));
              addCellEditor(treeItem, bindAttributeComboCellEditor, columnNumber);
            }
          }
          else if (columnNumber == 3)
          {
            // Every row, iterators included, can edit its query text.
            addCellEditor(treeItem, bindSyntaxTextCellEditor, columnNumber);
          }
          else if (columnNumber == 4)
          {
            if (ITERATOR_TAG.equals(element.getLocalName())) 
            {
              addCellEditor(treeItem, bindTypeComboCellEditor, columnNumber);
            }
          }

          // The move buttons need a sibling: they are enabled when the row's parent row has more
          // than one child or when there is more than one top row.
          if (((treeItem.getParentItem() != null) && (treeItem.getParentItem().getItemCount() > 1))
              || (iteratorSubElementTree.getItemCount() > 1)) 
          {
            moveUpButton.setEnabled(true);
            moveDownButton.setEnabled(true);
          }
          else
          {
            moveUpButton.setEnabled(false);
            moveDownButton.setEnabled(false);
          }
          insertTableItemButton.setEnabled(true);
          deleteTableItemButton.setEnabled(true);
        }
        else
        {
          // A click on empty space disables every button that needs a selection; Add stays enabled
          // because with no selection it appends to the root.
          moveUpButton.setEnabled(false);
          moveDownButton.setEnabled(false);
          insertTableItemButton.setEnabled(false);
          deleteTableItemButton.setEnabled(false);
        }
      }

      // Hit-tests by y alone against the column 0 bounds of each top row, then searches that row's
      // expanded descendants; returns null when no visible row spans y.
      private TreeItem getSelectedTableItem(int y)
      {
        TreeItem[] treeItems = iteratorSubElementTree.getItems();
        for (int index = 0, length = treeItems.length; index < length; index++)
        {
          TreeItem rootItem = treeItems[index];
          Rectangle rect = rootItem.getBounds(0);
          // Both edges count, so a y on the border between two rows picks the upper one, which
          // comes first in this top-down search.
          if (y >= rect.y && y <= rect.y + rect.height)
          {
            return rootItem;
          }
          else
          {
            TreeItem result = getSelectedTableItem(rootItem, y);
            if (result != null)
            {
              return result;
            }
          }
        }
        return null;
      }

      // Depth-first search of one subtree; the children of a collapsed item are not searched,
      // since they are not on screen.
      private TreeItem getSelectedTableItem(TreeItem rootItem, int y)
      {
        if (rootItem == null)
        {
          return null;
        }

        Rectangle rect = rootItem.getBounds(0);
        if (y >= rect.y && y <= rect.y + rect.height)
        {
          return rootItem;
        }
        if ((rootItem.getItemCount() > 0) && rootItem.getExpanded())
        {
          TreeItem[] treeItems = rootItem.getItems();
          if (treeItems != null)
          {
            for (int index = 0; index < treeItems.length; index += 1)
            {
              rect = treeItems[index].getBounds(0);
              if (y >= rect.y && y <= rect.y + rect.height)
              {
                return treeItems[index];
              }
              else
              {
                TreeItem result = getSelectedTableItem(treeItems[index], y);
                if (result != null)
                {
                  return result;
                }
              }
            }
          }
          return null;
        }
        return null;
      }

      // Maps x to a column by adding up widths from the left. Example with widths 80, 100, 100,
      // 150, 120: x = 150 passes 80 and stops at 180, giving column 1. Past 550 it returns -1,
      // which matches no branch of the listener.
      private int getSelectedColumn(int x)
      {
        int columnX = 0;
        TreeColumn[] treeColumns = iteratorSubElementTree.getColumns();
        for (int index = 0; index < treeColumns.length; index++)
        {
          columnX += treeColumns[index].getWidth();
          if (x <= columnX)
            return index;
        }
        return -1;
      }

      // Activates the editor, copies its layout hints into the shared TreeEditor, loads the cell's
      // current value and places the control over the cell. Combo editors take an index and the
      // text editor takes a string, so columns 1, 2 and 4 turn the cell text into an index through
      // getSelectedComponent.
      private void addCellEditor(TreeItem item, CellEditor cellEditor, int columnIndex)
      {
        cellEditor.activate();
        Control control = cellEditor.getControl();
        CellEditor.LayoutData layoutData = cellEditor.getLayoutData();
        tableEditor.horizontalAlignment = layoutData.horizontalAlignment;
        tableEditor.grabHorizontal = layoutData.grabHorizontal;
        tableEditor.minimumWidth = layoutData.minimumWidth;

        if (columnIndex == 4)
        {
          int i = getSelectedComponent(cellEditor, item.getText(columnIndex));
          cellEditor.setValue(new Integer(i));
        }
        else if (columnIndex == 1)
        {
          int i = getSelectedComponent(cellEditor, item.getText(columnIndex));
          cellEditor.setValue(new Integer(i));
        }
        else if (columnIndex == 2)
        {
          int i = getSelectedComponent(cellEditor, item.getText(columnIndex));
          cellEditor.setValue(new Integer(i));
        }
        else
        {
          cellEditor.setValue(item.getText(columnIndex));
        }

        tableEditor.setEditor(control, item, columnIndex);
        // A null message from the editor clears any error shown on the page, so a message left by
        // an earlier action disappears here.
        setErrorMessage(cellEditor.getErrorMessage());
        cellEditor.setFocus();

        // Selecting the whole query means the first keystroke replaces it instead of appending to
        // it.
        if (columnIndex == 3)
        {
          Text text = (Text)cellEditor.getControl();
          text.setSelection(0, item.getText(columnIndex).length());
        }
      }

      // Returns the index of the combo item whose label equals the cell text; a text not in the
      // list gives 0, so for example a blank Binding Type cell preselects ONE_TIME.
      private int getSelectedComponent(CellEditor cellEditor, String itemText)
      {
        if (cellEditor instanceof ComboBoxCellEditor)
        {
          CCombo ccombo = (CCombo)((ComboBoxCellEditor)cellEditor).getControl();
          for (int index = 0; index < ccombo.getItemCount(); index++)
          {
            String item = ccombo.getItem(index);
            if (item.equals(itemText))
            {
              return index;
            }
          }
          return 0;
        }
        return 0;
      }
    });

    subElementsTreeViewer.setContentProvider(new NxElementContentProvider());
    subElementsTreeViewer.setLabelProvider(new IteratorSubElementLabelProvider());

    createTreeCellEditors();
  }

  /**
   * Creates the four shared editors. Each listener acts on the single selected row, writes the new
   * value into its cell text and then into its DOM element, and does nothing when the selection is
   * not exactly one row.
   */
  protected void createTreeCellEditors()
  {
    bindSyntaxTextCellEditor = new TextCellEditor(iteratorSubElementTree, SWT.SINGLE);
    ((Text) bindSyntaxTextCellEditor.getControl()).addModifyListener(new ModifyListener()
      {
        public void modifyText(ModifyEvent event)
        {
          // Runs on every keystroke, so the DOM attribute follows the typed text; until a bind
          // location is chosen only the cell text changes, because updateElement needs both cells
          // to be filled.
          TreeItem[] treeItems = iteratorSubElementTree.getSelection();
          String bindText = ((Text) bindSyntaxTextCellEditor.getControl()).getText();
          if (treeItems.length == 1)
          {
            treeItems[0].setText(3, bindText);
            updateElement((Element)treeItems[0].getData(), treeItems[0]);
          }
        }
      }
    );

    // Items are refilled on each click by updateWidgetTypeComboCellEditor, so the list fits the
    // row's enclosing widget.
    widgetTypeComboCellEditor = new ComboBoxCellEditor(iteratorSubElementTree, new String[] {}, SWT.READ_ONLY);
    ((CCombo) widgetTypeComboCellEditor.getControl()).addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          TreeItem[] treeItems = iteratorSubElementTree.getSelection();
          String widgetType = ((CCombo) widgetTypeComboCellEditor.getControl()).getText();
          if (treeItems.length == 1)
          {
            TreeItem treeItem = treeItems[0];
            treeItem.setText(1, widgetType);
            Element oldElement = (Element)treeItem.getData();
            // DOM cannot rename an element, so a new one with the chosen tag, without a namespace,
            // is made in the same document, and the old one's children are moved into it.
            Element newElement = oldElement.getOwnerDocument().createElement(widgetType);

            // The new element is appended as the parent's last child before the old one is
            // removed, so the row moves to the end of its siblings instead of keeping its place.
            oldElement.getParentNode().appendChild(newElement);
            oldElement.getParentNode().removeChild(oldElement);

            // The child list is live, so taking item 0 until the list is empty moves every child,
            // including text and comments, in its original order.
            NodeList nodeList = oldElement.getChildNodes();
            while (nodeList.getLength() > 0)
            {
              Node child = nodeList.item(0);
              oldElement.removeChild(child);
              newElement.appendChild(child);
            }
            // Pointing the row at the new element keeps later edits on it; the old element's
            // attributes are not copied, and updateElement restores only the bound attribute and
            // the type from the row's cells.
            treeItem.setData(newElement);
            updateElement(newElement, treeItem);
          }
        }
      }
    );

    bindTypeComboCellEditor = new ComboBoxCellEditor(iteratorSubElementTree, new String[] {}, SWT.READ_ONLY);
    ((CCombo) bindTypeComboCellEditor.getControl()).addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          TreeItem[] treeItems = iteratorSubElementTree.getSelection();
          String type = ((CCombo) bindTypeComboCellEditor.getControl()).getText();
          if (treeItems.length == 1)
          {
            treeItems[0].setText(4, type);
            updateElement((Element)treeItems[0].getData(), treeItems[0]);
          }
        }
      }
    );
    // The two fixed choices for an iterator's type attribute; index 0 is shown when the cell is
    // blank or holds any other value.
    bindTypeComboCellEditor.setItems(new String[] {"ONE_TIME", "ONE_WAY"});

    bindAttributeComboCellEditor = new ComboBoxCellEditor(iteratorSubElementTree, new String[] {}, SWT.READ_ONLY);
    ((CCombo) bindAttributeComboCellEditor.getControl()).addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent event)
        {
          TreeItem[] treeItems = iteratorSubElementTree.getSelection();
          String type = ((CCombo) bindAttributeComboCellEditor.getControl()).getText();
          if (treeItems.length == 1)
          {
            ((Element)treeItems[0].getData()).removeAttribute(treeItems[0].getText(2));
            treeItems[0].setText(2, type);
            updateElement((Element)treeItems[0].getData(), treeItems[0]);
          }
        }
      }
    );
  }

  /**
   * Writes the row's bound attribute (column 2) with its query (column 3), and its type, into the
   * element: the row's own while it is edited, so that redrawing the tree keeps them, and the
   * created one at Finish.
   */
  private void updateElement(Element element, TreeItem item)
  {
    String attribute = item.getText(2);
    String value = item.getText(3);
    String bindType = item.getText(4);

    // Both the location and the query must be non-blank, and nothing here removes an attribute, so
    // clearing the query leaves its earlier value in the element. Example: columns text and {a}
    // write text="{a}".
    if (attribute.trim().length() > 0 && value.trim().length() > 0)
    {
      element.setAttribute(attribute, value);
    }
    // A blank type cell likewise leaves any existing type attribute untouched.
    if (bindType.trim().length() > 0)
    {
      element.setAttribute("type", bindType);
    }
  }

  /**
   * Rebuilds the rows only after both setCreatedIterator and setBindingSyntaxes have supplied
   * non-null values.
   */
  public void updateSubElementsTree()
  {
    if ((createdIterator != null) && (bindingSyntaxes) != null)
      updateSubElementsTree(createdIterator);
  }

  /**
   * Only stores the element; no rows change until updateSubElementsTree runs.
   */
  public void setCreatedIterator(Element element)
  {
    createdIterator = element;
  }

  public void setBindingSyntaxes(String[] bindingSyntaxes)
  {
    this.bindingSyntaxes = bindingSyntaxes;
  }

  /**
   * Adds child row and cell elements or list items to the data element.
   * 
   * @param dataElement
   */
  public void createSubElements(Element dataElement)
  {
    if (dataElement == null)
      return;

    if (elementModel == null)
      return;


    // Removes all the existing nodes.
    ElementUtil.removeAllChildren(dataElement);
    Document document = dataElement.getOwnerDocument();

    String intermediateElementName = null;
    Element intermediateElement = null;
    String cellElementName = null;

    // Widgets with columns get a 'row' element holding the cells, so 2 levels (nodes) deep.
    if (ElementUtil.canHaveColumns(elementModel.getFileElement()))
    {
      intermediateElementName = "row";
      cellElementName = "cell";
      // This row element is replaced below before anything is attached, so only the one created
      // there reaches the document.
      intermediateElement = document.createElement(intermediateElementName);
    }
    else
    {
      // Widgets without columns take listItem children directly, with no row wrapper between them
      // and the data element.
      cellElementName = "listItem";
      intermediateElement = dataElement;

      // A comboBox keeps its items in a listBox child
      if (elementModel.getLocalName().equals("comboBox"))
      {
        Vector vector = elementModel.getChildren();
        Element listBox = null;
        // If several listBox children exist, the last one found is used; when there is none, one
        // is appended to the widget element.
        for (int index = 0; index < vector.size(); index++)
        {
          ElementModel model = (ElementModel)vector.get(index);
          if ("listBox".equals(model.getLocalName()))
          {
            listBox = model.getFileElement();
          }
        }
        if (listBox == null)
        {
          listBox = document.createElement("listBox");
          elementModel.getFileElement().appendChild(listBox);
        }
        // Appending moves dataElement from its current parent into the listBox, since a DOM node
        // has only one parent.
        listBox.appendChild(dataElement);
      }
    }

    if (intermediateElementName != null)
    {
      intermediateElement = document.createElement(intermediateElementName);
      dataElement.appendChild(intermediateElement);
    }

    // Example: syntaxes a and b on a widget with columns give dataElement, then row, then cell
    // text=a and cell text=b; on a list widget they give two listItem children of dataElement
    // itself. A null array leaves only the row, or nothing at all.
    if (bindingSyntaxes != null)
    {
      for (int index = 0; index < bindingSyntaxes.length; index++)
      {
        Element columnElement = document.createElement(cellElementName);
        columnElement.setAttribute("text", bindingSyntaxes[index]);
        intermediateElement.appendChild(columnElement);
      }
    }
  }

  /**
   * Makes element the edited root, regenerates its children from the binding syntaxes, shows them
   * as rows and checks every row, so by default each one is copied by addSubElementsToIterator.
   */
  protected void updateSubElementsTree(Element element)
  {
    if (element == null)
      return;

    if (elementModel == null)
      return;


    createdIterator = element;

    createSubElements(element);
    // A level of -1 expands every level, so all nested rows are visible (and checked below) and
    // their hit tests in getSelectedTableItem work; it applies from the next setInput.
    subElementsTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
    subElementsTreeViewer.setInput(element);
    subElementsTreeViewer.setAllChecked(true);
  }

  /**
   * Replaces the iterator's children with the same row or listItem layout as createSubElements,
   * but puts a nested data iterator where the cells would go; it reads from the outer iterator by
   * name with the given select and holds one cell bound to the current item.
   */
  protected void populateWithInnerIterator(Element iteratorElement, String select)
  {
    if (iteratorElement == null)
    {
      return;
    }

    createdIterator = iteratorElement;
    outerIterName = iteratorElement.getAttribute("name");

    // A missing or blank name stops here with an error and leaves both the children and the tree
    // unchanged.
    if ((outerIterName == null) || (outerIterName.trim().length() <= 0))
    {
      setErrorMessage("Outter Iterator name is not set.");
      return;
    }

    // Removes all the existing nodes.
    ElementUtil.removeAllChildren(createdIterator);
    Document document = iteratorElement.getOwnerDocument();

    String intermediateElementName = null;
    Element intermediateElement = null;
    String cellElementName = null;

    if(ElementUtil.canHaveColumns(elementModel.getFileElement()))
    {
      intermediateElementName = "row";
      cellElementName = "cell";
      intermediateElement = document.createElement(intermediateElementName);
    }
    else
    {
      cellElementName = "listItem";
      intermediateElement = createdIterator;

      // A comboBox keeps its items in a listBox child
      if(elementModel.getLocalName().equals("comboBox"))
      {
        Vector vector = elementModel.getChildren();
        Element listBox = null;

        for(int index = 0; index < vector.size(); index++)
        {
          ElementModel model = (ElementModel)vector.get(index);
          if("listBox".equals(model.getLocalName())){
            listBox = model.getFileElement();
          }
        }
        
        if (listBox == null)
        {
          listBox = document.createElement("listBox");
          elementModel.getFileElement().appendChild(listBox);
        }
        listBox.appendChild(createdIterator);
      }
    }


    if (intermediateElementName != null)
    {
      intermediateElement = document.createElement(intermediateElementName);
      createdIterator.appendChild(intermediateElement);
    }

    // Example with an outer iterator named orders and the select from the check box: data:iterator
    // dataSource=orders name=cellIterator select=* type=ONE_WAY, placed under the row, or directly
    // under the iterator for a list widget.
    Element iteratorElem = document.createElementNS("http://obnonor.com/data", "iterator");
    iteratorElem.setPrefix("data");
    iteratorElem.setAttribute("dataSource", outerIterName);
    iteratorElem.setAttribute("name",  "cellIterator");
    iteratorElem.setAttribute("select", select);
    iteratorElem.setAttribute("type", "ONE_WAY");

    intermediateElement.appendChild(iteratorElem);

    Element columnElement = document.createElement(cellElementName);
    // Bind to the current inner iterator item.
    columnElement.setAttribute("text", "{*('.')}");
    iteratorElem.appendChild(columnElement);

    subElementsTreeViewer.setInput(createdIterator);
    subElementsTreeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
    subElementsTreeViewer.setAllChecked(true);
    // Keeps the check box ticked when this method is called from outside the check-box listener.
    useInnerIteratorButton.setSelection(true);
  }

  /**
   * Creates the sub-element tree, the button panel and the nested iterator
   * check box of this wizard page.
   */
  public void createControl(Composite parent)
  {
    Composite composite = new Composite(parent, SWT.NONE);
    // Two columns: the tree and the button panel share the first row, and the check box wraps to
    // the start of the next row.
    GridLayout gridLayout = new GridLayout(2, false);
    gridLayout.horizontalSpacing = 10;
    gridLayout.verticalSpacing = 10;
    composite.setLayout(gridLayout);
    composite.setLayoutData(new GridData(GridData.FILL_BOTH));

    // create columns and their editor.
    createSubElementsTree(composite);
    // Must follow createSubElementsTree, which creates the tree this editor is bound to.
    tableEditor = new TreeEditor(iteratorSubElementTree);

    // create buttons
    createButtonPanel(composite);

    useInnerIteratorButton = new Button(composite, SWT.CHECK);
    useInnerIteratorButton.setText("Populate with nested Iterator");
    useInnerIteratorButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          // Ticking swaps the rows for a nested iterator, and clearing rebuilds them from the
          // binding syntaxes; both paths remove the existing children, so edits made in either
          // state are discarded.
          if (useInnerIteratorButton.getSelection())
          {
            populateWithInnerIterator(createdIterator, innerIteratorSelect);
          }
          else
          {
            updateSubElementsTree();
          }
        }
      }
    );

    setControl(composite);
  }

  /**
   * Each button edits the DOM first and then refreshes the changed parent so the viewer re-reads
   * its children; a node that was moved or added is then checked and selected.
   */
  protected void createButtonPanel(Composite parent)
  {
    Composite buttonPanel = new Composite(parent, SWT.NONE);
    GridLayout gridLayout= new GridLayout();
    gridLayout.marginHeight = 0;
    gridLayout.marginWidth = 0;
    buttonPanel.setLayout(gridLayout);
    GridData buttonPanelGD = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
    buttonPanelGD.minimumWidth = 90;
    buttonPanel.setLayoutData(buttonPanelGD);

    moveUpButton = new Button(buttonPanel, SWT.NONE);
    moveUpButton.setText("Move Up");
    moveUpButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    moveUpButton.setEnabled(false);
    moveUpButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          TreeItem[] items = iteratorSubElementTree.getSelection();
          if ((items != null) && (items.length == 1))
          {
            TreeItem item = items[0];
            // The viewer's check state belongs to the old node object, so it is saved here and set
            // again on the clone after the swap.
            boolean checked = item.getChecked();
            Element targetElement = (Element)item.getData();
            Node parentNode = (targetElement != null) ? targetElement.getParentNode() : null;
            if ((targetElement != null) && (parentNode != null))
            {
              // Moves by deep cloning, inserting the clone and removing the original. Example:
              // children A, whitespace, B; moving B skips the whitespace, puts B' before A and
              // drops B, giving B', A, whitespace.
              Node cloned = targetElement.cloneNode(true);
              Node previous = targetElement.getPreviousSibling();
              if (previous != null)
              {
                while ((previous != null) && (!(previous instanceof Element)))
                {
                  previous = previous.getPreviousSibling();
                }
                if (previous != null)
                {
                  parentNode.insertBefore(cloned, previous);
                }
                else
                {
                  parentNode.appendChild(cloned);
                }
              }
              else
              {
                parentNode.appendChild(cloned);
              }
              parentNode.removeChild(targetElement);
              subElementsTreeViewer.refresh(parentNode);

              subElementsTreeViewer.setChecked(cloned, checked);
              subElementsTreeViewer.setSelection(new StructuredSelection(cloned));
            }
          }
        }
      }
    );

    moveDownButton = new Button(buttonPanel, SWT.NONE);
    moveDownButton.setText("Move Down");
    moveDownButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    moveDownButton.setEnabled(false);
    moveDownButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
        TreeItem[] items = iteratorSubElementTree.getSelection();
        if ((items != null) && (items.length == 1)) 
        {
          TreeItem item = items[0];
          boolean checked = item.getChecked();
          Element targetElement = (Element)item.getData();
          Node parentNode = (targetElement != null) ? targetElement.getParentNode() : null;
          if ((targetElement != null) && (parentNode != null)) 
          {
            Node cloned = targetElement.cloneNode(true);
            // The clone goes after the next element, skipping non-element siblings. For the last
            // element, the clone wraps to before the parent's first element.
            Node nextSibling = targetElement.getNextSibling();
            while ((nextSibling != null) && (!(nextSibling instanceof Element)))
            {
              nextSibling = nextSibling.getNextSibling();
            }
            if (nextSibling != null)
            {
              // Inserting before the node that follows the next element puts the clone just after
              // that element, and a null reference appends. Example: A, B, C with A moved gives A,
              // B, A', C, then B, A', C once A is removed.
              parentNode.insertBefore(cloned, nextSibling.getNextSibling());
            }
            else
            {
              nextSibling = parentNode.getFirstChild();
              while ((nextSibling != null) && (!(nextSibling instanceof Element)))
              {
                nextSibling = nextSibling.getNextSibling();
              }
              if (nextSibling != null)
              {
                parentNode.insertBefore(cloned, nextSibling);
              }
              else
              {
                parentNode.appendChild(cloned);
              }
            }
            parentNode.removeChild(targetElement);
            subElementsTreeViewer.refresh(parentNode);

            subElementsTreeViewer.setChecked(cloned, checked);
            subElementsTreeViewer.setSelection(new StructuredSelection(cloned));
          }
        }
        }
      }
    );

    Composite spacer2 = new Composite(buttonPanel, SWT.NONE);
    GridData spacerGD = new GridData();
    spacerGD.heightHint = 10;
    spacer2.setLayoutData(spacerGD);

    addTableItemButton = new Button(buttonPanel, SWT.NONE);
    addTableItemButton.setText("Add");
    addTableItemButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    addTableItemButton.setEnabled(true);
    addTableItemButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          // With a selection, Add duplicates the first selected row, with its bindings and
          // subtree, as the last child of that row's parent.
          TreeItem[] items = iteratorSubElementTree.getSelection();
          if ((items != null) && (items.length > 0))
          {
            Element targetElement = (Element)items[0].getData();
            Node parentNode = targetElement.getParentNode();
            Node cloned = targetElement.cloneNode(true);
            parentNode.appendChild(cloned);
            subElementsTreeViewer.refresh(parentNode);

            subElementsTreeViewer.setChecked(cloned, true);
            subElementsTreeViewer.setSelection(new StructuredSelection(cloned));
          }
          else
          {
            // With no selection, the first child type the schema allows under the page's widget is
            // created and appended to the root; if the schema allows none, only an error is shown.
            Vector vector = schemaParser.getChildElements(elementModel.getLocalName());
            String elementType = null;
            if ((vector == null) || (vector.size() <= 0))
            {
              setErrorMessage("The selected element cannot have any child.");
              return;
            }
            elementType = (String)vector.get(0);

            Element targetElement = createdIterator.getOwnerDocument().createElement(elementType);
            createdIterator.appendChild(targetElement);
            subElementsTreeViewer.refresh(createdIterator);

            subElementsTreeViewer.setChecked(targetElement, true);
            subElementsTreeViewer.setSelection(new StructuredSelection(targetElement));
          }
        }
      }
    );

    insertTableItemButton = new Button(buttonPanel, SWT.NONE);
    insertTableItemButton.setText("Insert");
    insertTableItemButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    insertTableItemButton.setEnabled(false);
    insertTableItemButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          TreeItem[] items = iteratorSubElementTree.getSelection();
          if ((items != null) && (items.length > 0))
          {
            Element targetElement = (Element)items[0].getData();

            // Insert adds the first schema-allowed child type under the selected element and fails
            // with an error when the schema allows none.
            // The tag name, as the rows this page makes have no local name.
            Vector vector = schemaParser.getChildElements(targetElement.getTagName());
            String elementType = null;
            if ((vector == null) || (vector.size() <= 0))
            {
              setErrorMessage("The selected element cannot have any child.");
              return;
            }
            elementType = (String)vector.get(0);

            Element childElement = targetElement.getOwnerDocument().createElement(elementType);
            targetElement.appendChild(childElement);
            subElementsTreeViewer.refresh(targetElement);

            subElementsTreeViewer.setChecked(childElement, true);
            subElementsTreeViewer.setSelection(new StructuredSelection(childElement));
          }
        }
      }
    );
    
    
    insertIteratorButton = new Button(buttonPanel, SWT.NONE);
    insertIteratorButton.setText("Insert Iterator");
    insertIteratorButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    insertIteratorButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
        	NewIteratorWizard wizard;
          TreeItem[] items = iteratorSubElementTree.getSelection();
          // With a selection, the nested wizard works on a model loaded for the selected element,
          // otherwise on the page's own model; in both cases it also receives this page.
          if ((items != null) && (items.length > 0))
          {
            Element targetElement = (Element)items[0].getData();
            ElementModel embedModel = elementModel.getDesigner().load(targetElement, null, false);
            wizard = new NewIteratorWizard(IteratorSubElementPage.this, embedModel);            
          }
          else
          {
          	wizard = new NewIteratorWizard(IteratorSubElementPage.this, elementModel);
          }
          
          WizardDialog dlg = new WizardDialog(Display.getCurrent().getActiveShell(),  wizard);
          dlg.setPageSize(600,400);
          dlg.open();
        }
      }
    );

    Composite spacer3 = new Composite(buttonPanel, SWT.NONE);
    GridData spacerGD2 = new GridData();
    spacerGD2.heightHint = 10;
    spacer3.setLayoutData(spacerGD2);

    deleteTableItemButton = new Button(buttonPanel, SWT.NONE);
    deleteTableItemButton.setText("Delete");
    deleteTableItemButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    deleteTableItemButton.setEnabled(false);
    deleteTableItemButton.addSelectionListener(new SelectionAdapter()
      {
        public void widgetSelected(SelectionEvent e)
        {
          TreeItem[] items = iteratorSubElementTree.getSelection();
          if ((items != null) && (items.length > 0))
          {
            // Removes the first selected row together with its whole subtree, then selects the
            // parent element.
            Element element = (Element)items[0].getData();
            Node parentNode = element.getParentNode();
            parentNode.removeChild(element);
            subElementsTreeViewer.refresh(parentNode);
            subElementsTreeViewer.setSelection(new StructuredSelection(parentNode));
          }
        }
      }
    );
  }

  /**
   * The stored value is replaced whenever populateWithInnerIterator reads the iterator's name
   * attribute.
   */
  public void setOuterIterName(String outterIterName)
  {
    this.outerIterName = outterIterName;
  }

  /**
   * Elements created without a namespace, such as the row, cell and listItem elements this page
   * creates, report a null local name, so they also get the full list of types; any other node
   * gets the schema's allowed children of its local name.
   */
  private void updateWidgetTypeComboCellEditor(Node grandParent)
  {
    Vector vector = new Vector();
    String parentElemName = grandParent != null ? grandParent.getLocalName() : null;
    if (parentElemName == null)
    {
      // All non-abstract complex types of the schema
      EList list = schemaParser.getSchema().getTypeDefinitions();
      for (int index= 0; index < list.size(); index++)
      {
        XSDTypeDefinition type = (XSDTypeDefinition)list.get(index);
        if (type instanceof XSDComplexTypeDefinition)
        {
          XSDComplexTypeDefinition element = (XSDComplexTypeDefinition)type;

          if (element.isAbstract() == false)
          {
            vector.addElement(SchemaParser.getObnonorComponentName(element));
          }
        }
      }
    }
    else
    {
      vector = schemaParser.getChildElements(parentElemName);
      // a parent without schema children offers none
      if (vector == null)
        vector = new Vector();
    }


    String[] widgets = new String[vector.size()];
    vector.copyInto(widgets);
    widgetTypeComboCellEditor.setItems(widgets);
  }

  /**
   * The choices are the schema's attribute names for the tag shown in column 1 of the clicked row.
   */
  private void updateBindAttributeComboCellEditor(String localElemName)
  {
    String[] attributes = schemaParser.getAttributeNames(localElemName, new ArrayList<String>());
    bindAttributeComboCellEditor.setItems(attributes);
  }

  /**
   * Adds sub-elements to the dataElement if any of the columns to the table
   * are selected and returns the rootElement that was passed in as a parameter
   * upon return.
   * 
   * @param rootElement
   * @return The rootElement that was passed into this method.
   */
  public Element addSubElementsToIterator(Element rootElement)
  {
    // Only the top rows are walked here; createSubElement descends into each checked one.
    TreeItem[] rootItems = iteratorSubElementTree.getItems();
    for (int index = 0; index < rootItems.length; index++)
    {
      createSubElement(rootElement, rootItems[index]);
    }
    return rootElement;
  }

  /**
   * Creates an element for the item and appends it to the element if the item
   * is checked, then does the same for the item's children.
   * 
   * @param element
   * @param item
   */
  public void createSubElement(Element element, TreeItem item)
  {
    if (element == null || item == null)
      return;

    // An unchecked row drops its whole subtree, even checked descendants. Example: a row checked,
    // its cell unchecked and a grandchild checked create only the row element.
    if (item.getChecked()) 
    {
      Element elem = createElement(item);
      if ((element != null) && (elem != null)) 
      {
        element.appendChild(elem);
      }

      TreeItem[] items = item.getItems();
      for (int index = 0, length = items.length; index < length; index++) 
      {
        // Children attach to the element just made, so the output keeps the tree's nesting and its
        // current row order.
        createSubElement(elem, items[index]);
      }
    }
  }

  /* (non-javadoc)
   * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
   */
  @Override
  public void setVisible(boolean visible)
  {
    // Sets the shell to 670 pixels wide each time the page is shown, keeping its current height.
    if (visible == true)
    {
      int height = getShell().getSize().y;
      getShell().setSize(670,height);
    }

    super.setVisible(visible);
  }

  /**
   * Creates an XML element to represent the TreeNode which represents an iteration.
   * 
   * @param item TreeItem that represents an iteration
   * @return a ObnonorUI xml element.
   */
  private Element createElement(TreeItem item)
  {
    if (item == null)
      return null;

    // New elements are owned by the designer's file document, whichever document the edited rows
    // belong to.
    Document document = elementModel.getDesigner().getFileDocument();

    String localName = item.getText(1);
    if(localName != null) 
    {
      Element element = null;
      // Iterators are created in the project's data namespace with the "data" prefix. Other
      // widgets get no namespace.
      // Column 1 shows the tag name, "data:iterator" for a nested iterator.
      if (localName.equals(ITERATOR_TAG) || localName.endsWith(":" + ITERATOR_TAG))
      {
        element = document.createElementNS(DataUtil.getDataNamespace(elementModel.getDesigner().getProject()), ITERATOR_TAG);
        element.setPrefix("data");
        // A nested iterator keeps its own attributes (dataSource, name); the columns below add to them.
        NamedNodeMap attributes = ((Element)item.getData()).getAttributes();
        for (int index = 0; index < attributes.getLength(); index++)
        {
          // Names starting with xmlns are namespace declarations; they are skipped because
          // createElementNS above already gives the element its namespace.
          if (!attributes.item(index).getNodeName().startsWith("xmlns"))
            element.setAttribute(attributes.item(index).getNodeName(), attributes.item(index).getNodeValue());
        }
      }
      else
      {
        element = document.createElement(localName);
      }

      // The row's cells are applied last, so an edited query or type overrides a copied attribute
      // with the same name.
      updateElement(element, item);

      return element;
    }

    return null;
  }

  /**
   * This class our tree content provider for the Tree in this page.
   */
  private class NxElementContentProvider implements ITreeContentProvider
  {

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object,
     * java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose()
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object element)
    {
      // The input element is not a row itself; its element children are the top rows.
      return getChildren(element);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
     */
    public Object[] getChildren(Object element)
    {
      if (element instanceof Element == false)
      {
        return new Object[0];
      }

      Element nodeElement = (Element)element;
      NodeList childNodes = nodeElement.getChildNodes();

      Vector<Node> vector = new Vector<Node>();

      // Only Element nodes become rows; text, whitespace and comments are skipped, which is why
      // the move buttons step over non-element siblings.
      for (int index = 0; index < childNodes.getLength(); index++)
      {
        Node node = childNodes.item(index);
        if (node instanceof Element)
        {
          vector.add(node);
        }
      }
      return vector.toArray();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
     */
    public Object getParent(Object element)
    {
      if (element instanceof Element)
      {
        return ((Element)element).getParentNode();
      }
      return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
     */
    public boolean hasChildren(Object element)
    {
      // Derived from getChildren, so an element that holds only text shows no expand arrow.
      Object[] children = getChildren(element);
      if (children.length > 0)
      {
        return true;
      }
      return false;
    }
  }

  /**
   * This class represents the labels for the Tree.
   */
  private class IteratorSubElementLabelProvider extends LabelProvider implements ITableLabelProvider
  {

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex)
    {
      return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex)
    {
      if (element instanceof Element == false)
        return null;

      Element targetElement = (Element)element;
      String attrName = null;

      // The bound attribute is the last one in the map's order other than type and xmlns;
      // getAttribute never returns null, so only the name test filters. Example: a cell with
      // text={a} shows text in column 2 and {a} in column 3.
      NamedNodeMap namedNodeMap = targetElement.getAttributes();
      for (int index= 0; (namedNodeMap != null) && (index < namedNodeMap.getLength()); index++)
      {
        Node attribute = namedNodeMap.item(index);
        String name = attribute.getNodeName();
        if (!name.equals("type") && !name.equals("xmlns") && (targetElement.getAttribute(name) != null) )
        {
          attrName = name;
        }
      }

      switch (columnIndex)
      {
        case 1: return targetElement.getTagName();
        case 2: return attrName;
        case 3:
          if (attrName != null)
          {
            return targetElement.getAttribute(attrName);
          }
          // without a bound attribute the type is shown
        case 4: return targetElement.getAttribute("type");
        // Column 0 lands here, so it shows no text and only the check box.
        default: return null;
      }
    }
  }
}
