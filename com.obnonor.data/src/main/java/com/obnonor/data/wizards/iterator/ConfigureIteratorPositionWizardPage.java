/*
 * A wizard page for placing a single iterator node into a tree of ComponentNode objects. The tree
 * comes from the IteratorModel, and the user can also remove components and reorder siblings,
 * either with buttons or by drag and drop. Every edit changes the node objects in place, through
 * their children vectors and parent links, and then refreshes the TreeViewer. Each selection
 * change runs updateButtons and validatePage. Those two methods read the isBindingTargetAdd flag
 * to set which buttons are enabled, the error message, and whether Next is allowed. createControl
 * must run before setVisible, because setVisible uses the viewer and the buttons.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.designer.ui.DesignerPluginImages;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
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
import org.eclipse.swt.widgets.Widget;

/**
 * Wizard page for configuring the position of the iterator.
 */
public class ConfigureIteratorPositionWizardPage extends WizardPage {
    /** Iterator tag name. */
    public static final String BINDING_TARGET = "iterator";
    /** Qualified tag name of the iterator. */
    public static final String BINDING_TARGET_TAG = "data:iterator";
    
    private Button addButton;
    private Button removeButton;
    private TreeViewer componentsTreeViewer;
    private IteratorModel iteratorModel;
    /**
     * True while iteratorNode sits in the tree. Add sets it, and Remove Iterator clears it. Remove
     * Component also clears it when the removed subtree holds a node named "iterator". Drag and
     * drop leaves it unchanged.
     */
    private boolean isBindingTargetAdd = false;
    private ComponentNode rootComponentNode;
    private ComponentNode iteratorNode;
    private Button removeComponent;
    private Button moveUp;
    private Button moveDown;
    
    /**
     * Constructs a new ConfigureIteratorPositionWizardPage.
     */
    public ConfigureIteratorPositionWizardPage(IteratorModel iteratorModel) {
        super("ConfigureIteratorPositionWizardPage");
        setTitle("Configure the location for iterator");
        setDescription("Select a component and add the iterator.");
        this.iteratorModel = iteratorModel;
        
        // Both nodes are kept as references, so the page edits the model's own node objects rather
        // than separate ones.
        this.iteratorNode = iteratorModel.getIteratorNode();
        this.rootComponentNode = iteratorModel.getRootNode();
	}
    
	/**
	 * {@inheritDoc}
	 */
	public void setVisible(boolean visible) {
	    if (visible) {
            // While shown, the page counts as incomplete. Whether Next is allowed is decided
            // separately by canFlipToNextPage, which looks only at the error message.
            setPageComplete(false);
	        // Reflect the position of the iterator on the model.
	        iteratorModel.setRootNode(rootComponentNode);

	        // Both calls below read the tree widget and the buttons, so the controls must already
	        // exist.
	        updateButtons();
	        validatePage();
		    componentsTreeViewer.refresh();
	    } else {
	        setPageComplete(true);
	    }

        super.setVisible(visible);
    }   
	
	/** {@inheritDoc} */
	public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: the label, the tree and the button row each span both columns.
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        Label label = new Label(composite, SWT.LEFT);
        label.setText("Select the location for the iterator");
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        SWTUtil.setBold(label);
        
        createComponentTree(composite);
        createButtonControl(composite);
        
        setControl(composite);
        // Setting the selection from code notifies the selection listener, so the buttons and the
        // error message get their first state here.
        componentsTreeViewer.setSelection(new StructuredSelection(rootComponentNode));
	}
	
	/**
     * Creates the tree viewer which displays the component tree.
     * 
     * @param parent A parent composite
     */
	private void createComponentTree(Composite parent) {
	    // Tree
	    componentsTreeViewer = new TreeViewer(parent, SWT.BORDER);
	    componentsTreeViewer.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	    componentsTreeViewer.getTree().setToolTipText("You can drag and drop the tree item.");
	    
	    // Setting the LabelProvider.
	    componentsTreeViewer.setLabelProvider(new LabelProvider() {
	        /** {@inheritDoc} */
	        public String getText(Object element) {
	            String text = null;
	            if (element instanceof ComponentNode) {
	                text = ((ComponentNode)element).getComponentName();
	            }
	            
	            return text;
			}
		    
            /** {@inheritDoc} */
			public Image getImage(Object element) {
				Image image = null;
				if (element instanceof ComponentNode) {
					ComponentNode node = (ComponentNode) element;
					// The iterator is found by its component name. Other nodes take their icon
					// from the model's local name, or from the node's own tag name when there is
					// no model. A generic element icon is used if no tag image is found.
					if (node.getComponentName().equals(BINDING_TARGET)) {
						image = CommonPluginImages.get("com.obnonor.common.ui.iterator.gif");
					}
					else {
						String tagName = null;
						if (node.getComponentModel() != null) {
							tagName = node.getComponentModel().getLocalName();
						}
						else {
							tagName = node.getTagName();
						}
						image = ObnonorImages.createTagImage(tagName);
						if (image == null) {
							image = DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif");
						}
					}
				}
				return image;
			}
	    });
	    
	    // Setting the ContentProvider.
	    componentsTreeViewer.setContentProvider(new ComponentContentProvider());
	    
	    // Adds a SelectionListener.
	    componentsTreeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
	        /**
	         * {@inheritDoc}
	         * 
	         * <p>
	         * Updates the buttons state.
	         * </p>
	         */
	        public void selectionChanged(SelectionChangedEvent event) {
	        	// Every selection change recomputes the enabled buttons and the error message.
	        	// Several handlers below rely on this when they call setSelection.
	        	updateButtons();
		        validatePage();
	        }
	    });
	    
	    // Enables D&D.
	    componentsTreeViewer.addDragSupport(DND.DROP_MOVE, new Transfer[] { LocalSelectionTransfer.getTransfer() }, 
	            new ComponentTreeDragSourceListener(componentsTreeViewer));
	    componentsTreeViewer.addDropSupport(DND.DROP_MOVE, new Transfer[] { LocalSelectionTransfer.getTransfer() }, 
	            new ComponentTreeDropTargetListener(componentsTreeViewer));
	    
	    // Displays the component tree.
	    componentsTreeViewer.setInput(new ComponentNode[] {rootComponentNode});
	    componentsTreeViewer.expandAll();
	}
	
	/**
     * Creates the composite holding the buttons.
     * 
     * @param parent A parent composite
     */
    private void createButtonControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        // Five columns, one for each button created below.
        composite.setLayout(new GridLayout(5, false));
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        composite.setLayoutData(data);
        
        // add button
        addButton = new Button(composite, SWT.PUSH);
        addButton.setText("Add Iterator");
        addButton.addSelectionListener(new SelectionAdapter() {
            /**
             * {@inheritDoc}
             * 
             * <p>
             * Adds iterator node to the selected node of the tree.
             * Refreshes the tree and controlls buttons state.
             * After that, validates.
             * </p>
             */
            public void widgetSelected(SelectionEvent e) {
                // Add is enabled only when a node is selected and the iterator is absent, so the
                // first element is always present here.
                IStructuredSelection selection = (IStructuredSelection)componentsTreeViewer.getSelection();
				ComponentNode data = (ComponentNode)selection.getFirstElement();
				
				// Both directions of the link are set, so later lookups through
				// iteratorNode.getParent() find this node.
				data.addChild(iteratorNode);
				iteratorNode.setParent(data);
                isBindingTargetAdd = true;

                // Expands the new parent one level so that the added iterator is visible.
                componentsTreeViewer.expandToLevel(data, 1);
	            componentsTreeViewer.refresh();
	            
                updateButtons();
		        validatePage();
            }
        });
        
        // remove button
        removeButton = new Button(composite, SWT.PUSH);
        removeButton.setText("Remove Iterator");
        removeButton.addSelectionListener(new SelectionAdapter(){
        	/** {@inheritDoc} */
            public void widgetSelected(SelectionEvent e) {
            	// This button is enabled only while isBindingTargetAdd is true, so the iterator
            	// has a parent here.
            	ComponentNode parentNode = iteratorNode.getParent();
            	// The index is taken before removal and is used to choose the node to select
            	// afterwards.
            	int index = parentNode.getChildren().indexOf(iteratorNode);
            	
            	parentNode.removeChild(iteratorNode);
            	isBindingTargetAdd = false;

	            // The viewer is refreshed before setSelection, so the removed item is gone when
	            // the new selection is applied.
	            componentsTreeViewer.refresh();

	            // select another node
	            int number = parentNode.getChildren().size();
	            // Selection moves to the sibling now at the removed slot, or to the previous one
	            // if the last slot was removed. For example, children [a, iterator, b]: index 1,
	            // size 2, so b is selected. For [a, iterator]: index 1 equals size 1, so it
	            // becomes 0 and a is selected. The selection change then updates the buttons.
	            if (number > 0) {
	            	if (index == number) {
						index -= 1;
					}
		            componentsTreeViewer.setSelection(new StructuredSelection(parentNode.getChildren().get(index)));
	            }
	            else {
		            componentsTreeViewer.setSelection(new StructuredSelection(iteratorNode.getParent()));
	            }
	            componentsTreeViewer.refresh();
            }
        });
        
        // remove component button
        removeComponent = new Button(composite, SWT.PUSH);
        removeComponent.setText("Remove Component");
        removeComponent.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Remove Component is enabled only when a node other than the root and the
				// iterator is selected, so element 0 exists and the node has a parent.
				Widget wdg = componentsTreeViewer.getTree().getSelection()[0];
				ComponentNode node = (ComponentNode) wdg.getData();
				ComponentNode parentNode = node.getParent();
				
				int index = parentNode.getChildren().indexOf(node);
				// The node is taken straight out of the parent's children vector, together with
				// its whole subtree.
				parentNode.getChildren().remove(node);
				// The iterator leaves the tree with the component that holds it.
				if (checkComponent(BINDING_TARGET, node)) {
					isBindingTargetAdd = false;
				}
				
				// Picks the neighbour to select in the same way as Remove Iterator. If no siblings
				// are left, the parent is selected.
				int number = parentNode.getChildren().size();
				if (number > 0) {
					if (index == number) {
						index -= 1;
					}
					componentsTreeViewer.setSelection(new StructuredSelection(parentNode.getChildren().get(index)));
				}
				else {
					componentsTreeViewer.setSelection(new StructuredSelection(parentNode));
				}
				componentsTreeViewer.refresh();
			}
		});
        
        // move up button
        moveUp = new Button(composite, SWT.PUSH);
        moveUp.setText("Move Up");
        moveUp.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget wdg = componentsTreeViewer.getTree().getSelection()[0];
				ComponentNode node = (ComponentNode) wdg.getData();
				ComponentNode parentNode = node.getParent();
				
				int index = parentNode.getChildren().indexOf(node);
				// Move Up is enabled only when the index is greater than 0, so index - 1 stays in
				// range.
				move(index - 1, parentNode.getChildren(), node);
				
				componentsTreeViewer.refresh();
            	updateButtons();
		        validatePage();
			}
		});
        
        // move down button
        moveDown = new Button(composite, SWT.PUSH);
        moveDown.setText("Move Down");
        moveDown.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Widget wdg = componentsTreeViewer.getTree().getSelection()[0];
				ComponentNode node = (ComponentNode) wdg.getData();
				ComponentNode parentNode = node.getParent();
				
				int index = parentNode.getChildren().indexOf(node);
				// Move Down is enabled only when the index is below the last position. After move
				// removes the node, index + 1 is at most the new size, which is a valid insert
				// position.
				move(index + 1, parentNode.getChildren(), node);
				componentsTreeViewer.refresh();
				
				updateButtons();
		        validatePage();
			}
		});
	}
    
    /**
     * Removes the node and then inserts it at an index that counts from the shortened vector. With
     * [a, b, c], moving c up gives index 1: removal leaves [a, b], and inserting gives [a, c, b].
     * Moving b down gives index 2: removal leaves [a, c], and inserting gives [a, c, b].
     */
    protected void move(int index, Vector<ComponentNode> vector, ComponentNode node) {
		vector.remove(node);
		vector.insertElementAt(node, index);
	}

	/**
     * Validates the page and updates the error message.
     */
    public void validatePage() {
        // The only check is that the iterator has been added to the tree.
        if (!isBindingTargetAdd) {
            setErrorMessage("Please add the necessary component \"" + BINDING_TARGET + "\" to the component tree.");
        }
        else {
            setErrorMessage(null);
        }
        
        // The container's buttons are refreshed only when this page is showing, so that
        // canFlipToNextPage is read again.
        if (isCurrentPage()) {
            getContainer().updateButtons();
        }
    }
    
    /**
     * Returns whether the next page can be shown, i.e. there is no error message.
     */
    public boolean canFlipToNextPage() {
        // Next depends only on the error message that validatePage sets, not on the page-complete
        // flag.
        return getErrorMessage() == null;
    }
    
    /**
     * Returns whether a component with the given name exists in the given subtree.
     * 
     */
    protected boolean checkComponent(String name, ComponentNode parentNode) {
    	// A depth-first search that matches on component name, starting with the given node
    	// itself. The name argument must not be null, because equals is called on it.
    	if (name.equals(parentNode.getComponentName())) {
    		return true;
    	}

    	for (Iterator<ComponentNode> itr = parentNode.getChildren().iterator(); itr.hasNext();) {
    		ComponentNode childNode = itr.next();
    		if (checkComponent(name, childNode)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Sets the enabled state of all five buttons from the flag and from the first selected tree
     * item.
     */
    private void updateButtons() {
    	// Add stays enabled only while nothing is added and a node is selected.
    	boolean isSelectionSelected = (componentsTreeViewer.getTree().getSelectionCount() > 0);
    	if (isBindingTargetAdd) {
    		addButton.setEnabled(false);
    		removeButton.setEnabled(true);
    	}
    	else {
    		addButton.setEnabled(isSelectionSelected);
    		removeButton.setEnabled(false);
    	}
    	
    	if (isSelectionSelected) {
    		Widget wdg = componentsTreeViewer.getTree().getSelection()[0];
    		ComponentNode node = (ComponentNode) wdg.getData();
    		
    		// The root cannot be removed, and the iterator has its own remove button.
    		if (rootComponentNode == node || node.getComponentName().equals(BINDING_TARGET)) {
    			removeComponent.setEnabled(false);
    		}
    		else {
    			removeComponent.setEnabled(true);
    		}
    		
    		// The root, which has no parent, and only children have no siblings to swap with.
    		if (node.getParent() == null || node.getParent().getChildren().size() <= 1) {
    			moveUp.setEnabled(false);
    			moveDown.setEnabled(false);
    		} 
    		else {
    			int size = node.getParent().getChildren().size();
    			int index = node.getParent().getChildren().indexOf(node);
    			
    			// The first child cannot move up, and the last child (size - 1) cannot move down.
    			if (index > 0) {
    				moveUp.setEnabled(true);
    			} else {
					moveUp.setEnabled(false);
				}

    			if (index < size - 1) {
    				moveDown.setEnabled(true);
    			} else {
					moveDown.setEnabled(false);
				}
    		}
    	}
    	else {
    		// With nothing selected, every button that acts on a node is disabled.
    		removeComponent.setEnabled(false);
    		moveUp.setEnabled(false);
    		moveDown.setEnabled(false);
    	}
    }

    /** {@inheritDoc} */
    public void dispose() {
        super.dispose();
    }
    
    /**
     * Reads children live from each node's vector, so refresh() shows the in-place edits without a
     * new input.
     */
    private class ComponentContentProvider implements ITreeContentProvider {
        /** {@inheritDoc} */
        public Object[] getChildren(Object element) {
            if (element instanceof ComponentNode) {
                ComponentNode node = (ComponentNode)element;
                return node.getChildren().toArray();
            }
            return null;
        }

        /** {@inheritDoc} */
        public Object getParent(Object element) {
            return null;
        }

        /** {@inheritDoc} */
        public boolean hasChildren(Object element) {
            if (element instanceof ComponentNode) {
                ComponentNode node = (ComponentNode)element;
                return node.getChildren().size() > 0 ? true : false;
            }
            return false;
        }

        /** {@inheritDoc} */
        public Object[] getElements(Object inputElement) {
            // The input must be the ComponentNode array set in createComponentTree.
            return (ComponentNode[])inputElement;
        }

        /** {@inheritDoc} */
        public void dispose() {
        }

        /** {@inheritDoc} */
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
    
    /**
     * Supplies the viewer selection through LocalSelectionTransfer when a drag starts.
     */
    private class ComponentTreeDragSourceListener implements DragSourceListener {
        private Viewer viewer;
        
        /** 
         * Constructs a new ComponentTreeDragSourceListener. 
         * 
         * @param viewer A viewer
         */
        public ComponentTreeDragSourceListener(Viewer viewer) {
            this.viewer = viewer;
        }
        
        /** {@inheritDoc} */
        public void dragFinished(DragSourceEvent event) {
            boolean doit = event.doit;
        }

        /** {@inheritDoc} */
        public void dragSetData(DragSourceEvent event) {
            // A local transfer is used.
            LocalSelectionTransfer.getTransfer().setSelection(viewer.getSelection());
        }

        /** {@inheritDoc} */
        public void dragStart(DragSourceEvent event) {
        }
    }

    private class ComponentTreeDropTargetListener extends ViewerDropAdapter {
        /**
         * Constructs a new ComponentTreeDropTargetListener.
         */
        protected ComponentTreeDropTargetListener(Viewer viewer) {
            super(viewer);
            setFeedbackEnabled(true);
            setScrollExpandEnabled(true);
            
        }

        /**
         * {@inheritDoc}
         */
        public boolean performDrop(Object data) {
            // The target is the node under the cursor. Only the first selected node is moved.
            Object target = getCurrentTarget();
            if (target == null) return false; 

            ComponentNode targetComp = (ComponentNode)target;
            IStructuredSelection sel = (IStructuredSelection)data;
            ComponentNode sourceComp = (ComponentNode)sel.getFirstElement();
            // Dropping a node onto itself or onto one of its descendants is refused, because that
            // would place the node inside its own subtree.
            if (! validateTarget(sourceComp, targetComp)) {
                return false;
            }

            ComponentNode parentComp = null;
            // Every drop whose target is the root is refused, including a drop onto the root
            // itself.
            if (targetComp.getParent() == null) {
            	// Do not move root component.
            	return false;
			} 
            
            int addIndex = 0;
            // Before inserts at the target's index in its parent, and After inserts at that index
            // plus 1. Any other location, such as on the node, makes the target the new parent,
            // with index 0, so the dragged node becomes its first child.
            switch (getCurrentLocation()) {
            	case LOCATION_BEFORE:
            		addIndex = targetComp.getParent().getChildren().indexOf(targetComp);
            		parentComp = targetComp.getParent();
            		break;
            	case LOCATION_AFTER:
            		addIndex = targetComp.getParent().getChildren().indexOf(targetComp) + 1;
            		parentComp = targetComp.getParent();
            		break;
            	default:
            		parentComp = targetComp;
            		break;
            }
            
            // Within one parent, the node is inserted first and its old entry is removed
            // afterwards. If the insert lands at or before the old index, the old entry has
            // shifted one place to the right. For [a, b, c], dropping c before a: insert at 0
            // gives [c, a, b, c], removeIndex 2 becomes 3, and the result is [c, a, b]. Dropping a
            // after c: insert at 3 gives [a, b, c, a], removeIndex stays 0, and the result is [b,
            // c, a].
            if (parentComp == sourceComp.getParent()) {
            	int removeIndex = parentComp.getChildren().indexOf(sourceComp);
            	parentComp.getChildren().insertElementAt(sourceComp, addIndex);
            	
            	if (addIndex <= removeIndex) removeIndex++;
            	parentComp.getChildren().remove(removeIndex);
            }
            else {
                // Across parents, the node is added to the new parent first, then taken from the
                // old one, and then its parent link is updated.
                parentComp.getChildren().add(addIndex, sourceComp);
                sourceComp.getParent().removeChild(sourceComp);
                sourceComp.setParent(parentComp);
            }

            // Expands the receiving parent so that the moved node is visible.
            componentsTreeViewer.expandToLevel(parentComp, 1);
            getViewer().refresh();
            
            return true;
        }

        /**
         * {@inheritDoc}
         */
        public boolean validateDrop(Object target, int operation, TransferData transferType) {
            // Always true.
            return true;
        }
        
        /**
         * Returns whether the target component is neither the current component nor one of its descendants.
         * 
         * @param current The component being moved.
         * @param target A ComponentNode object which has the combosite tree structure.
         * @return true if the target component is outside the subtree of the current component.
         */
        private boolean validateTarget(ComponentNode current, ComponentNode target) {
            // Returns false if the target is the dragged node or lies anywhere below it. For
            // example, dropping a node onto its grandchild fails one level down in the recursion.
            if (current == target) return false;
            
            for (Iterator<ComponentNode> itr = current.getChildren().iterator(); itr.hasNext();) {
                ComponentNode comp = itr.next();
                if (! validateTarget(comp, target)) return false;
            }

            return true;
        }
    }   
}
