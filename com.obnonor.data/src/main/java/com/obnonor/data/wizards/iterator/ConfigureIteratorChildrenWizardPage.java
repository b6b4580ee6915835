/*
 * Lets the user build a tree of component nodes under the iterator model's iterator node, bind
 * attributes of the selected node to entries of the model's source data, and watch the resulting
 * markup in a read-only preview. Selecting a tree node loads that node's attribute list into the
 * componentAttributes field and the right-hand table. The add and remove buttons, the cell
 * modifier and drag-and-drop all change the node tree or that list directly, then call
 * updatePreview, which walks the whole tree again. createControl must run before setVisible,
 * because setVisible fills the statement combo from the model's source data.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.data.utils.PreferenceStore;
import com.obnonor.designer.dialogs.AttributeChooserDialog;
import com.obnonor.designer.dialogs.AttributeDialogCellEditor;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;

public class ConfigureIteratorChildrenWizardPage extends WizardPage
{
	/**
	 * Passed to the superclass as the page's name.
	 */
	public static final String PAGE_NAME = "ConfigureIteratorChildrenWizardPage";	

	//properties of ComponetAttribute.
	private static final String[] PROPERTIES = new String[]{ "Attribute", "Select Statements" };

	/**
	 * Column index of the statement combo editor; it matches PROPERTIES[1], the property name the
	 * cell modifier checks.
	 */
	private static final int STATEMENT_INDEX = 1;
	
	/**
	 * Column index of the attribute dialog editor; it matches PROPERTIES[0].
	 */
	private static final int ATTRIBUTE_INDEX = 0;  //attribute column
	
	/**
	 * Round-robin counter that picks the source data entry for each newly added attribute; it is
	 * taken modulo the number of entries before use.
	 */
	private int statementIndex = 0;  //the statement selection combo value index.

	/**
	 * Only read and written through isUpdate and setUpdate.
	 */
	private boolean isUpdate = true;
	
	/**
	 * Derived once in the constructor from the model's selected element, then handed to every
	 * ComponentDialog opened by the add component button.
	 */
	private ElementModel uiElement;

	//components tree viewer and its button composite
	private TreeViewer componentsTreeViewer;
	
	/**
	 * Shows the attributes of the node selected in the tree; its input is replaced on each tree
	 * selection change.
	 */
	private TableViewer attributeTableViewer;
	
	/**
	 * Receives the full markup text rebuilt by updatePreview.
	 */
	private Text previewText;

	//temporary attributes of  selected component element.
	private java.util.List<ComponentAttribute> componentAttributes; 

	//the addComponent/removeComponent button
	private Button addComponent, removeComponent;

	// The add/remove attribute buttons
	private Button addAttribute, removeAttribute;

	/**
	 * Reconfigured in canModify with the tag, attribute name and model of the selected node each
	 * time an attribute cell edit starts.
	 */
	private AttributeDialogCellEditor attributeEditor;

	/**
	 * Starts with no items; setVisible loads the source data strings, so a combo index is also an
	 * index into getSourceDatas().
	 */
	private ComboBoxCellEditor statementEditor;

	
	//the IteratorModel with parse data.
	private IteratorModel iteratorModel;

	
	public ConfigureIteratorChildrenWizardPage(IteratorModel iteratorModel)
	{
		super(PAGE_NAME);
		setTitle("Configure the iterator children.");
		setDescription("Select a component in left tree and configure attribute you want to bind.");
		this.iteratorModel = iteratorModel;
		// Computed once, so a later change to the model's selected element does not reach
		// uiElement.
		uiElement = ComponentHelper.getUIElement(iteratorModel.getSelectedElement());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.IWizardPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		// Two equal columns hold the tree and the table side by side; the preview below spans
		// both.
		composite.setLayout(new GridLayout(2, true));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		{
			Label label = new Label(composite, SWT.LEFT);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			label.setLayoutData(gd);
			label.setText("Configure the Iterator children");
			SWTUtil.setBold(label);
		}
		
		//Main composite
		{
			Composite mainComposite = new Composite(composite, SWT.NONE);
			mainComposite.setLayout(new GridLayout(2, false));
			mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			createLeftControl(mainComposite);
		}

		{
			Composite mainComposite = new Composite(composite, SWT.NONE);
			mainComposite.setLayout(new GridLayout(2, false));
			mainComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
			createRightControl(mainComposite);
		}
		
		{
			Composite mainComposite = new Composite(composite, SWT.NONE);
			mainComposite.setLayout(new GridLayout(2, false));
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.horizontalSpan = 2;
			mainComposite.setLayoutData(gd);
			createBottomControl(mainComposite);
		}
		
		// Setting the selection fires the tree's selection listener, which fills the attribute
		// table and sets the button states. The first child is chosen if there is one; otherwise
		// the iterator node itself.
		setControl(composite);
		
		//init selection
		if(iteratorModel.getIteratorNode().getChildren().size()>0)
		{
			componentsTreeViewer.setSelection(new StructuredSelection(iteratorModel.getIteratorNode().getChildren().get(0)));
		}else{
			componentsTreeViewer.setSelection(new StructuredSelection(iteratorModel.getIteratorNode()));			
		}
	}

	protected void createLeftControl(Composite composite)
	{
		//component tree viewer, its buttons are below it.
		{
			// Single selection means getSelection()[0] in the handlers below is the only selected
			// item.
			componentsTreeViewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER);
			componentsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			componentsTreeViewer.getTree().setToolTipText("You can drag and drop the tree item.");
			componentsTreeViewer.setLabelProvider(new LabelProvider()
			{
				public String getText(Object element)
				{
					if (element instanceof ComponentNode)
					{
						return ((ComponentNode) element).getComponentName();
					}
					return null;
				}

				public Image getImage(Object element)
				{
					Image image = null;
					if (element instanceof ComponentNode)
					{
						ComponentNode treeNode = (ComponentNode) element;
						// A node named "iterator" gets the iterator icon. Other nodes use an image
						// made from the model's local name, or from the tag name when there is no
						// model, and fall back to a generic element image when none is made.
						if(treeNode.getComponentName().equals("iterator"))
						{
							return CommonPluginImages.get("com.obnonor.common.ui.iterator.gif");
						}else{
							String tagName = null;
							if(treeNode.getComponentModel()!=null)
								tagName = treeNode.getComponentModel().getLocalName();
							else
								tagName = treeNode.getTagName();
							image = ObnonorImages.createTagImage(tagName);
							if(image==null)
							{
								image = DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif");
							}
						}
					}
					return image;
				}
			});
			componentsTreeViewer.setContentProvider(new ComponentContentProvider());
			componentsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					if (selection == null)
					{
						return;
					}
					// A selection with no first element is ignored, so the table keeps the
					// previous node's attributes.
					ComponentNode node = (ComponentNode) selection.getFirstElement();
					if (node == null)
					{
						return;
					}
					// The add and remove attribute handlers and the cell modifier all work on
					// componentAttributes, so it must point at the selected node's list before
					// they run.
					componentAttributes = node.getAttributes();
					attributeTableViewer.setInput(componentAttributes);
					updateButtons();
				}
			});
			// Drag and drop only move nodes, and pass the selection through LocalSelectionTransfer
			// rather than serialising it; ComponentTreeDropTargetListener performs the move.
			componentsTreeViewer.addDragSupport(DND.DROP_MOVE, new Transfer[]{ LocalSelectionTransfer.getTransfer() }, new ComponentTreeDragSourceListener(componentsTreeViewer));
			componentsTreeViewer.addDropSupport(DND.DROP_MOVE, new Transfer[]{ LocalSelectionTransfer.getTransfer() }, new ComponentTreeDropTargetListener(componentsTreeViewer));
			// The input is a one-element array, so the iterator node is the single root;
			// ComponentContentProvider.getElements casts the input back to ComponentNode[].
			componentsTreeViewer.setInput(new ComponentNode[]{ iteratorModel.getIteratorNode() });
			componentsTreeViewer.expandAll();
		}

		/**
		 * The components tree viewer's column buttons
		 */
		{
			addComponent = new Button(composite, SWT.PUSH);
			addComponent.setText("Add component...");
			addComponent.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// Reads the single selected tree item; updateButtons enables this button only
					// while the tree has a selection.
					ComponentNode selectedComponent = (ComponentNode) componentsTreeViewer.getTree().getSelection()[0].getData();
					String tagName = "";
					// When the iterator node is selected, the tag offered to the dialog comes from
					// its parent instead of the node itself. getUITagName is used whenever a model
					// exists; otherwise the plain tag name is used.
					if (selectedComponent.getComponentName().equals("iterator"))
					{
						if (selectedComponent.getParent() != null && selectedComponent.getParent().getComponentModel() != null)
						{
							tagName = getUITagName(selectedComponent.getParent().getComponentModel());
						}else{
							tagName = selectedComponent.getParent().getTagName();
						}
					}else{
						if (selectedComponent.getComponentModel() != null)
						{
							tagName = getUITagName(selectedComponent.getComponentModel());
						}else{
							tagName = selectedComponent.getTagName();
						}
					}
					
					ComponentDialog dialog = new ComponentDialog(getShell(), tagName, uiElement);
					if (dialog.open() == IDialogConstants.OK_ID)
					{
						String tag = dialog.getAddComponentName();
						// The new child takes the tag wrapped in angle brackets as its first
						// argument, so a chosen tag "button" gives "<button>", followed by the
						// bare tag, a null third argument and the selected node.
						selectedComponent.addChild(new ComponentNode("<" + tag + ">", tag, null, selectedComponent));
						// Expanding one level makes the new child visible under its parent before
						// the refresh.
						componentsTreeViewer.expandToLevel(selectedComponent, 1);
						componentsTreeViewer.refresh();
						updatePreview();
					}
				}
			});

			removeComponent = new Button(composite, SWT.PUSH);
			removeComponent.setText("Remove");
			removeComponent.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					ComponentNode selectedComponent = (ComponentNode) componentsTreeViewer.getTree().getSelection()[0].getData();
					ComponentNode parent = selectedComponent.getParent();
					// The index is taken before removal so a neighbour can be selected afterwards.
					int index = parent.getChildren().indexOf(selectedComponent);
					parent.getChildren().remove(selectedComponent);
					int count =  parent.getChildren().size();
					
					if(count>0)
					{
						// With children [A,B,C], removing C (index 2) leaves count 2; index equals
						// count, so B at index 1 is selected. Removing A (index 0) selects the new
						// index 0, which is B. With no children left, the parent is selected. The
						// selection event then reloads the table.
						index=(index==count)?(index-1):index;
						componentsTreeViewer.setSelection(new StructuredSelection(parent.getChildren().get(index)));
					}else{
						componentsTreeViewer.setSelection(new StructuredSelection(parent));
					}
					componentsTreeViewer.refresh();
					updatePreview();
				}
			});
		}
	}
	
	/**
	 * Creates the right side control.
	 * 
	 * @param composite
	 */
	protected void createRightControl(Composite composite)
	{
		/**
		 * The attributes table viewer.
		 * 
		 */
		{
			attributeTableViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.SINGLE | SWT.BORDER);
			TableColumn column = new TableColumn(attributeTableViewer.getTable(), SWT.NONE, 0);
			column.setResizable(true);
			column.setText(PROPERTIES[0]);
			column.setWidth(70);
			column = new TableColumn(attributeTableViewer.getTable(), SWT.NONE, 1);
			column.setResizable(true);
			column.setText(PROPERTIES[1]);
			column.setWidth(150);
			attributeTableViewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
			attributeTableViewer.getTable().setHeaderVisible(true);
			attributeTableViewer.getTable().setLinesVisible(true);
			attributeTableViewer.setColumnProperties(PROPERTIES);
			attributeTableViewer.setContentProvider(new ArrayContentProvider());
			attributeTableViewer.setLabelProvider(new ComponentAttributeLabelProvider());
			// The editors array is indexed by column, so ATTRIBUTE_INDEX and STATEMENT_INDEX must
			// stay in the same order as PROPERTIES.
			CellEditor[] editors = new CellEditor[PROPERTIES.length];
			editors[ATTRIBUTE_INDEX] = attributeEditor = new AttributeDialogCellEditor(attributeTableViewer, SWT.NONE);
			
			editors[STATEMENT_INDEX] = statementEditor = new ComboBoxCellEditor(attributeTableViewer.getTable(), new String[0]);
			attributeTableViewer.setCellEditors(editors);
			attributeTableViewer.setCellModifier(new ComponentAttributeCellModifier());
			attributeTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
			{
				public void selectionChanged(SelectionChangedEvent event)
				{
					updateButtons();
				}
			});
		}

		/**
		 * The column buttons.
		 * 
		 */
		{
			addAttribute = new Button(composite, SWT.PUSH);
			addAttribute.setText("Add bound attribute...");
			addAttribute.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{

					// The tag and model are passed to the chooser through initAttr. After OK, the
					// chosen attribute name is read back from the same Properties under the key
					// "name".
					Properties initAttr = new Properties();
					ISelection selection = componentsTreeViewer.getSelection();
					if(selection!=null && (selection instanceof StructuredSelection))
					{
						ComponentNode node = (ComponentNode)((StructuredSelection)selection).getFirstElement();
						if(node.getTagName()!=null) initAttr.put("tag", node.getTagName());
						if(node.getComponentModel() != null) initAttr.put("model", node.getComponentModel());
					
						AttributeChooserDialog dlg = new AttributeChooserDialog(getShell(), initAttr);
						if (dlg.open() == IDialogConstants.OK_ID)
						{
							String attribute = initAttr.getProperty("name");
							// Names are compared exactly against the selected node's current
							// attributes, so a duplicate only shows a message and changes nothing.
							if (containsAttribute(componentAttributes, attribute))
							{
								MessageDialog.openInformation(getShell(), "Message", "The \"" + attribute + "\" attribute has already been added, can't add again.");
							}else{
								//TODO:by default, use select statements[]
								int selectedIndex = statementIndex % iteratorModel.getSourceDatas().length;
								statementIndex = selectedIndex+1;
								// The new attribute is built from the chosen source data string.
								// Its list index records which combo item it matches, and its wrap
								// value is that string formatted with the bind-query pattern from
								// PreferenceStore.
								ComponentAttribute attrs = new ComponentAttribute(iteratorModel.getSourceDatas()[selectedIndex]);
								attrs.setName(attribute);
								attrs.setListIndex(selectedIndex);
								attrs.setWrapValue(PreferenceStore.getBindQueryOnly().format(new Object[]{iteratorModel.getSourceDatas()[selectedIndex]}));
								componentAttributes.add(attrs);
								attributeTableViewer.refresh();

								// The node's label is recomputed after its attributes change, and
								// only that node is refreshed in the tree.
								node.setComponentName(ComponentHelper.getComponentLabel(node));
								componentsTreeViewer.refresh(node);
								updatePreview();
							}
						}
					}
				}
			});

			removeAttribute = new Button(composite, SWT.PUSH);
			removeAttribute.setText("Remove");
			removeAttribute.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// The button is enabled only while the table has a selection, so index 0 of
					// getSelection() is present.
					ComponentAttribute attribute = (ComponentAttribute) attributeTableViewer.getTable().getSelection()[0].getData();
					int index = componentAttributes.indexOf(attribute);
					componentAttributes.remove(attribute);
					int count = componentAttributes.size();
					
					if(count>0)
					{
						// Uses the same neighbour rule as removing a component. When the last
						// attribute is removed, nothing is selected.
						index=(index==count)?(index-1):index;
						attributeTableViewer.setSelection(new StructuredSelection(componentAttributes.get(index)));
					}
					attributeTableViewer.refresh();
					// The tree's selected node owns componentAttributes, so its label is
					// recomputed from what remains.
					ComponentNode selectedComponent = (ComponentNode) ((IStructuredSelection) componentsTreeViewer.getSelection()).getFirstElement();
					selectedComponent.setComponentName(ComponentHelper.getComponentLabel(selectedComponent));
					componentsTreeViewer.refresh(selectedComponent);
					updatePreview();
				}
			});
		}
	}
	
	protected void createBottomControl(Composite composite)
	{
		Label label = new Label(composite, SWT.LEFT);
		label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		label.setText("Preview");
		SWTUtil.setBold(label);
		
		// The preview is read-only; it is rebuilt by updatePreview from the node tree and never
		// edited directly.
		previewText = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
		previewText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		SWTUtil.autoHideVerticalScrollBar(previewText);
	}
	
	protected void updateButtons()
	{
		// Remove attribute follows the table selection; the other three buttons follow the tree
		// selection.
		if (attributeTableViewer.getTable().getSelectionIndex() < 0)
		{
			removeAttribute.setEnabled(false);
		}else{
			removeAttribute.setEnabled(true);
		}
		
		if(componentsTreeViewer.getTree().getSelectionCount()>0)
		{
			TreeItem treeItem = componentsTreeViewer.getTree().getSelection()[0];
			//the iteratorNode is the root
			if(treeItem.getText().equals("iterator"))
			{
				addAttribute.setEnabled(false);
				removeComponent.setEnabled(false);
			}else{
				removeComponent.setEnabled(true);
				addAttribute.setEnabled(true);
			}
			addComponent.setEnabled(true);
		}else{
			addComponent.setEnabled(false);
			removeComponent.setEnabled(false);
			addAttribute.setEnabled(false);
		}
	}

	/**
	 * Walks up parent elements until one has a screen element or the designer's root element is
	 * reached, then returns that element's tag name. The root's tag is returned even when the root
	 * has no screen element.
	 */
	private String getUITagName(ElementModel elm)
	{
		while (elm.getScreenElement() == null && elm != elm.getDesigner().getRootElement())
		{
			elm = elm.getParentElement();
		}
		return elm.getTagName();
	}
	
	private class ComponentContentProvider implements ITreeContentProvider
	{
		/**
		 * Children come from the node's own child vector. Any other object yields null.
		 */
		public Object[] getChildren(Object parentElement)
		{
			if (parentElement instanceof ComponentNode)
			{
				return ((ComponentNode) parentElement).getChildren().toArray();
			}
			return null;
		}

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/**
		 * Returns null rather than the node's parent; the handlers in this page use
		 * ComponentNode.getParent() themselves.
		 */
		public Object getParent(Object element)
		{
			return null;
		}

		public boolean hasChildren(Object element)
		{
			if (element instanceof ComponentNode)
			{
				return ((ComponentNode) element).getChildren().size() > 0 ? true : false;
			}
			return false;
		}

		/**
		 * Requires the input to be a ComponentNode[], as passed to setInput in createLeftControl.
		 */
		public Object[] getElements(Object inputElement)
		{
			return (ComponentNode[]) inputElement;
		}
	}

	//label provider for component attributes.
	private class ComponentAttributeLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		/**
		 * Column 0 shows the attribute name and column 1 its value; any other column index throws.
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			ComponentAttribute attribute = (ComponentAttribute) element;
			switch (columnIndex)
			{
				case 0:
					return attribute.getName();
				case 1:
					return attribute.getValue();
				default:
					throw new IllegalArgumentException(columnIndex + ": " + element);
			}
		}
	}

	// the attribute cell modifier
	private class ComponentAttributeCellModifier implements ICellModifier
	{

		/**
		 * Set in canModify and read in modify, so modify relies on canModify having run first for
		 * the same edit.
		 */
		ComponentNode selectedComponent;

		public boolean canModify(Object element, String property)
		{
			selectedComponent = (ComponentNode) ((IStructuredSelection) componentsTreeViewer.getSelection()).getFirstElement();

			// prepare the attribute editor for the selected component.
			if (property.equals(PROPERTIES[0]))
			{
				ISelection selection = componentsTreeViewer.getSelection();
				if (selection != null && selection instanceof StructuredSelection)
				{
					ComponentNode node = (ComponentNode) (((StructuredSelection) selection).getFirstElement());
					// The dialog editor is primed with the selected node's tag and model and with
					// the attribute being edited, so it can offer that node's attributes.
					attributeEditor.setTagName(node.getTagName());
					attributeEditor.setAttributeName(((ComponentAttribute) element).getName());
					attributeEditor.setElementModel(node.getComponentModel());
				}
				return true;
			}
			else if (property.equals(PROPERTIES[1]))
			{
				return true;
			}
			return false;
		}

		public Object getValue(Object element, String property)
		{
			if (property.equals(PROPERTIES[0]))
			{
				return ((ComponentAttribute) element).getName();
			}
			else if (property.equals(PROPERTIES[1]))
			{
				// Returns the Integer list index, which the combo editor uses as its selected
				// item.
				return ((ComponentAttribute) element).getListIndex();
			}
			return null;
		}

		public void modify(Object element, String property, Object value)
		{
			// The viewer may pass the table item instead of the row object, so its data is
			// unwrapped first.
			if (element instanceof TableItem)
			{
				element = ((TableItem) element).getData();
			}
			if (!(element instanceof ComponentAttribute))
			{
				return;
			}

			ComponentAttribute attribute = (ComponentAttribute) element;
			if (property.equals(PROPERTIES[0]))
			{
				String newAttr = value.toString();
				// A rename happens only when the name actually changes and is not already used by
				// another attribute; otherwise the old name stays.
				if (!newAttr.equals(attribute.getName()))
				{
					if (containsAttribute(componentAttributes, newAttr))
					{
						MessageDialog.openInformation(getShell(), "Message", "The \"" + newAttr + "\" attribute has been add, can't add again.");
					}
					else
					{
						attribute.setName(newAttr);
					}
				}
			}
			else if (property.equals(PROPERTIES[1]))
			{
				int index = ((Integer) value).intValue();
				// An index of -1 means no combo item was chosen, so the attribute keeps its
				// previous binding.
				if (index > -1)
				{
					attribute.setListIndex(index);
					// The combo items are the source data strings, so the index picks the same
					// entry that addAttribute would. The value and the wrap value are both
					// refreshed from it.
					String statement = statementEditor.getItems()[index];
					attribute.setValue(statement);
					attribute.setWrapValue(PreferenceStore.getBindQueryOnly().format(new Object[]{statement}));
				}
			}

			// After any edit, the row, the node's label and the preview are all redrawn, even when
			// a rename was refused.
			attributeTableViewer.update(attribute, PROPERTIES);
			selectedComponent.setComponentName(ComponentHelper.getComponentLabel(selectedComponent));
			componentsTreeViewer.refresh(selectedComponent);
			updatePreview();
		}

	}

	private class ComponentTreeDragSourceListener implements DragSourceListener
	{
		private Viewer viewer;

		public ComponentTreeDragSourceListener(Viewer viewer)
		{
			this.viewer = viewer;
		}

		public void dragStart(DragSourceEvent event)
		{
		}

		public void dragSetData(DragSourceEvent event)
		{
			// Puts the tree's current selection into the local transfer; performDrop receives it
			// back as its data argument.
			LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
		}

		public void dragFinished(DragSourceEvent event)
		{
			// The move itself is done in performDrop, so nothing is removed from the source here.
			if (!event.doit)
			{
				return;
			}
		}
	}

	private class ComponentTreeDropTargetListener extends ViewerDropAdapter
	{
		protected ComponentTreeDropTargetListener(Viewer viewer)
		{
			super(viewer);
			// Shows insertion feedback and scrolls or expands tree items while dragging over them.
			this.setFeedbackEnabled(true);
			this.setScrollExpandEnabled(true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeorg.eclipse.jface.viewers.ViewerDropAdapter#validateDrop(java.lang.Object,
		 *      int, org.eclipse.swt.dnd.TransferData)
		 */
		public boolean validateDrop(Object target, int operation, TransferData transferType)
		{
			//always validate.
			return true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @seeorg.eclipse.jface.viewers.ViewerDropAdapter#performDrop(java.lang.Object)
		 */
		public boolean performDrop(Object data)
		{
			ComponentNode target = null, sourceElement = null;
			// There is no target when the drop lands on empty space in the tree, and the drop is
			// refused.
			Object obj = getCurrentTarget();
			if (obj == null)
			{
				return false;
			}

			target = (ComponentNode) obj;
			sourceElement = (ComponentNode) ((IStructuredSelection) data).getFirstElement();
			int location = getCurrentLocation();
			ComponentNode dropedContainer = null;
			int index = 0;

			// Refuses a drop onto the dragged node itself or onto any node below it.
			if (!validateTarget(sourceElement, target))
			{
				return false;
			}
			// The iterator node is the only root, so nothing may be placed before or after it.
			if (target == iteratorModel.getIteratorNode() && (location == LOCATION_BEFORE || location == LOCATION_AFTER))
			{
				return false;
			}

			// Before places the node at the target's index in the target's parent, and after
			// places it one past that. On, or any other location, places it as the first child of
			// the target, since index stays 0.
			switch (location)
			{
				case LOCATION_BEFORE:
					index = target.getParent().getChildren().indexOf(target);
					dropedContainer = target.getParent();
					break;
				case LOCATION_AFTER:
					index = target.getParent().getChildren().indexOf(target) + 1;
					dropedContainer = target.getParent();
					break;
				case LOCATION_ON:
				default:
					dropedContainer = target;
					break;
			}

			// if dropping on another node in the same parent.
			if (dropedContainer == sourceElement.getParent())
			{
				// Insert then remove; when the insert lands at or before the old index, the old
				// copy has shifted right by one. With [A,B,C], dropping C before A inserts at 0 to
				// give [C,A,B,C]; oriIdx 2 becomes 3, leaving [C,A,B]. Dropping A after C inserts
				// at 3 to give [A,B,C,A]; removing index 0 leaves [B,C,A].
				int oriIdx = dropedContainer.getChildren().indexOf(sourceElement);
				dropedContainer.getChildren().insertElementAt(sourceElement, index);
				if (index <= oriIdx)
				{
					oriIdx = oriIdx + 1;
				}
				dropedContainer.getChildren().remove(oriIdx);
			}
			else
			{ // in another parent
				// In a new parent the node is inserted first, then detached from its old parent,
				// and its parent link is updated last.
				dropedContainer.getChildren().add(index, sourceElement);
				sourceElement.getParent().removeChild(sourceElement);
				sourceElement.setParent(dropedContainer);
			}
			componentsTreeViewer.expandToLevel(dropedContainer, 1);
			// Selecting the container fires the tree's selection listener, so the table shows the
			// container's attributes.
			getViewer().setSelection(new StructuredSelection(dropedContainer));
			getViewer().refresh();
			updatePreview();
			return true;
		}

		/**
		 * Walks the source's subtree recursively and fails if the target is the source or any of
		 * its descendants.
		 */
		private boolean validateTarget(ComponentNode source, ComponentNode target)
		{
			if (source == target)
			{
				return false;
			}
			else
			{
				Iterator i = source.getChildren().iterator();
				while (i.hasNext())
				{
					ComponentNode element = (ComponentNode) i.next();
					if (!validateTarget(element, target))
					{
						return false;
					}
				}
			}
			return true;
		}
	}

	public void dispose()
	{
		super.dispose();
	}

	public boolean isUpdate()
	{
		return isUpdate;
	}
	public void setUpdate(boolean isUpdate)
	{
		this.isUpdate = isUpdate;
	}
	
	/**
	 * Each time the page is shown, the statement combo items are reloaded from the model's current
	 * source data, and the tree and preview are rebuilt before the page becomes visible.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			statementEditor.setItems(iteratorModel.getSourceDatas());
			componentsTreeViewer.refresh();
			componentsTreeViewer.expandAll();
			updatePreview();
		}
		super.setVisible(visible);
	}
	
	protected void updatePreview()
	{
		// The whole tree is rendered from the iterator node on every change, not just the edited
		// part.
		ComponentNode root = iteratorModel.getIteratorNode();
		StringBuffer toXmlBuf = new StringBuffer();
		appendNodeXml(root, toXmlBuf, "");
		previewText.setText(toXmlBuf.toString());
	}
	
	/**
	 * Exact, case-sensitive match on the attribute name; an empty list gives false.
	 */
	protected boolean containsAttribute(java.util.List<ComponentAttribute> attributes, String attr)
	{
		boolean contain = false;
		for (ComponentAttribute attribute : attributes)
		{
			if (attr.equals(attribute.getName()))
			{
				contain = true;
				break;
			}
		}
		return contain;
	}
	
	/**
	 * Writes prefix, "<" and the tag. Next come the model's attributes that are not bound, then
	 * each bound attribute with its wrap value. Children follow one tab deeper. For example, a
	 * "div" node with model attribute id="a", a bound attribute text wrapped as X and no children
	 * gives <div id="a" text="X"/>.
	 */
	protected void appendNodeXml(ComponentNode node, StringBuffer toXmlBuf, String prefix)
	{
		toXmlBuf.append(prefix+"<").append(node.getTagName());
		java.util.List<ComponentAttribute> attributes = node.getAttributes();
		if(node.getComponentModel()!=null)
		{
			//unbound model attributes first, bound ones after.
			String[] attrs = node.getComponentModel().getAttributeNames();
			for (String attr : attrs)
			{
				if (!containsAttribute(attributes, attr))
				{
					String val = node.getComponentModel().getAttribute(attr);
					// Model attributes whose value is null or only whitespace are left out.
					if (val != null && val.trim().length() > 0)
					{
						toXmlBuf.append(" ").append(attr).append("=\"").append(val).append("\"");
					}
				}
			}
		}

		for (ComponentAttribute attr : attributes)
		{
			toXmlBuf.append(" ").append(attr.getName()).append("=\"").append(attr.getWrapValue()).append("\"");
		}
		Vector children = node.getChildren();
		// A node with no children closes itself as "/>"; otherwise its children go on their own
		// lines, followed by a closing tag at the node's own indent.
		if (children != null && children.size() > 0)
		{
			toXmlBuf.append(">\n");
			for (Object object : children)
			{
				ComponentNode it = (ComponentNode) object;
				appendNodeXml(it, toXmlBuf, prefix+"\t");
			}
			toXmlBuf.append(prefix+"</").append(node.getTagName()).append(">\n");
		}
		else
		{
			toXmlBuf.append("/>\n");
		}
	}
	
}
