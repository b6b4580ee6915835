/*
 * Builds the first page of a service request wizard, where the user picks embedded or
 * client-and-server placement and a request type from a tree filled from the
 * "com.obnonor.data.request.serviceRequestType" extension point. The constructor reads every
 * configuration element of that point once. createControl builds the widgets and calls
 * iniServiceRequest, which turns "category" elements into top-level nodes and attaches to each the
 * elements whose "parent" attribute equals the category's "id", both levels sorted by
 * sortElements. Selecting a leaf makes its wizard node the page's selected node and writes label
 * and type into that node's request model, while selecting a category clears the selection. A
 * browser pane shows either the chosen type's description or a placement text from
 * PreferenceStore.
 */
package com.obnonor.data.request.newImpl.wizards;

import com.obnonor.common.utils.SWTUtil;
import com.obnonor.data.request.utils.PreferenceStore;
import com.obnonor.data.request.wizards.ServiceRequestWizardNode;
import com.obnonor.designer.decorators.DescriptionFormatter;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Wizard Page to select the type of service request to build.
 */
public class SelectServiceRequestPage extends WizardSelectionPage
{
    /**
     * Both placement texts are read once when the class loads and shared by every page instance;
     * updateDescription chooses between them by isEmbedded.
     */
    private static final String SERVICE_REQUEST_DESCRIPTION = PreferenceStore.getReadOnlyPreferenceString("service_request_description");
    private static final String EMBEDDED_SERVICE_REQUEST_DESCRIPTION = PreferenceStore.getReadOnlyPreferenceString("embedded_service_request_description");
    
    /**
     * The description of what is being selected.
     */
    private Browser descBrowser;
   
    /** Current project */
    private IProject project;
    
    /**
     * Controls whether the request is embedded on the client or not.
     */
    private boolean isEmbedded = true;
    
    /**
     * Service Request model that is being set.  Updated as the selection changes to ensure that
     * the selected node is set.
     */
    private ServiceRequestModel requestModel;
    
    /**
     * Configuration elements that provide this interface support.
     */
    private IConfigurationElement[] configurationElements;

    /**
     * Create a new selection page. 
     * 
     * @param pageName the name of this page.
     * @param project the project for this service request
     */
    public SelectServiceRequestPage(String pageName, IProject project)
    {
        // The page name goes to WizardSelectionPage; title and description are fixed strings shown
        // in the wizard header.
        super(pageName);
        setTitle("Select Service Request");
        setDescription("Select the type of service request and the type of data that you will be accessing");
        this.project = project;
        // createChildNodes later hands this same instance to every wizard node it builds, and a
        // leaf selection replaces this reference with that node's own model.
        requestModel = new ServiceRequestModel(project);
        // Categories and request types come back in one flat array, linked only by id and parent
        // attributes; getCategories and getRequestType both filter this array.
        configurationElements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.obnonor.data.request.serviceRequestType");
    }
    
    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
     */
    @Override
    public void createControl(Composite parent)
    {
        // Main Frame
        Composite inputComposite =
            new Composite( parent, SWT.NONE );
        // FILL_BOTH lets the page body take all the space the wizard dialog gives it.
        inputComposite.setLayoutData(
            new GridData( GridData.FILL_BOTH ) );

        GridLayout layout = new GridLayout();
        // 10 pixels between the stacked rows of labels, buttons, tree and browser.
        layout.verticalSpacing = 10;
        inputComposite.setLayout( layout );
        
        final Label embeddedRequestLabel = new Label(inputComposite, SWT.NONE);
        embeddedRequestLabel.setLayoutData(
            new GridData() );
        embeddedRequestLabel.setText("Select the location of the service request - this can be changed later");
        SWTUtil.setBold(embeddedRequestLabel);
        
        final Button embedDataBtn = new Button (inputComposite, SWT.RADIO);
        embedDataBtn.setLayoutData(
            new GridData() );
        embedDataBtn.setText("Embedded Service Request(Client Only)");
        // SWT sends widgetSelected to a radio button both when it gains and when it loses
        // selection, so this handler also runs when the other button is chosen, and getSelection
        // tells which case it is. It pushes the flag into the model and refreshes the placement
        // text.
        embedDataBtn.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent evt)
            {
                if( embedDataBtn.getSelection() )
                {
                    isEmbedded = true;
                }
                else
                {
                    isEmbedded = false;
                }
                requestModel.setEmbedded(isEmbedded);
                updateDescription();
            }
        });
        // Matches the initial isEmbedded value of true; setSelection does not fire the selection
        // listener, so the model keeps its own default here.
        embedDataBtn.setSelection( true );
        
        Label description = new Label(inputComposite, SWT.WRAP);
        GridData descGridData = new GridData(
                SWT.FILL, SWT.FILL, true,
                false);
        // Indents the explanation by 18 pixels so it sits under the radio button's text rather
        // than under its circle.
        descGridData.horizontalIndent = 18;
        description.setLayoutData(descGridData);
        description.setText("An embedded service request is self contained on the client. " +
                        "This provides a simple mechanism for making the request without making server changes " +
                        "but does imply that the service request information is available on the client.");

        final Button refDataBtn = new Button (inputComposite, SWT.RADIO);
        refDataBtn.setLayoutData(
            new GridData() );
        refDataBtn.setText("Service Request(Client and Server)");
        // This listener only sets the local flag; the model and the placement text are updated by
        // the embedded button's listener, which also runs when that button loses selection.
        refDataBtn.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent evt)
            {
                if( refDataBtn.getSelection() )
                {
                    isEmbedded = false;
                }
                else
                {
                    isEmbedded = true;
                }
            }
        });
        
        Label refDescription = new Label(inputComposite, SWT.WRAP);
        GridData refDescGridData = new GridData(
                SWT.FILL, SWT.FILL, true,
                false);
        refDescGridData.horizontalIndent = 18;
        refDescription.setLayoutData(refDescGridData);
        refDescription.setText("A service request places only the stub on the client and retains most of the request information on the server.");

        Label requestLabel = new Label(inputComposite, SWT.WRAP);
        GridData requestLabelGridData = new GridData(
                SWT.FILL, SWT.FILL, true, false);
        requestLabel.setLayoutData(requestLabelGridData);
        requestLabel.setText("Select the type of service request");
        SWTUtil.setBold(requestLabel);
       
		TreeViewer treeViewer = new TreeViewer(inputComposite, SWT.BORDER);
		Tree t = treeViewer.getTree();
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		// A fixed 80-pixel height keeps the tree short, so the description browser below gets the
		// remaining vertical space.
		gridData.heightHint = 80;
		t.setLayoutData(gridData);
		
		// The tree is filled before descBrowser exists; this works because its listeners touch
		// descBrowser only on user selection, after createControl has returned.
		iniServiceRequest(treeViewer);
      	
        Label descriptionLabel = new Label( inputComposite, SWT.WRAP );
        GridData descriptionLabelGridData = new GridData(
                SWT.FILL, SWT.FILL, true, false);
        descriptionLabel.setLayoutData(descriptionLabelGridData);
        descriptionLabel.setText("Description");
        SWTUtil.setBold(descriptionLabel);
       
        
        final Composite descComposite = new Composite(inputComposite, SWT.BORDER);
        GridLayout descLayout = new GridLayout( 1, false);
        descLayout.marginWidth = 0;
        descLayout.marginHeight = 0;
        descComposite.setLayout(descLayout);
        // The browser's composite grabs extra space in both directions, making it the part of the
        // page that grows with the dialog.
        descComposite.setLayoutData( new GridData(
                SWT.FILL, SWT.FILL, true, true, 2, 1));
		descBrowser = new Browser(descComposite, SWT.NONE);
		GridData browserData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		browserData.heightHint = 50;
		descBrowser.setLayoutData(browserData);
		// Uses the JFace default font for the browser widget.
		descBrowser.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
        
		// No node is selected yet and isEmbedded starts true, so this shows the embedded placement
		// text.
		updateDescription();
        
        // Registers the composite as this page's control, which the wizard needs before it can
        // show the page.
        setControl( inputComposite ); 
    }
    
	/**
	 * Update the description for the newly selected type.
	 */
	private void updateDescription()
	{
		// Placement text is shown only while no request type is selected; once a leaf is chosen,
		// the browser keeps that type's description even when the radio buttons change.
		if (this.getSelectedNode() == null)
		{
			if (isEmbedded)
			{
				descBrowser.setText(DescriptionFormatter.getInstance().format( EMBEDDED_SERVICE_REQUEST_DESCRIPTION ));
			}
			else
			{
				descBrowser.setText(DescriptionFormatter.getInstance().format( SERVICE_REQUEST_DESCRIPTION ));
			}
		}
	}
	
    /**
     * Method iniServiceRequest.
     * 
     * @param treeViewer
     */
    private void iniServiceRequest(TreeViewer treeViewer) 
    {
   		// Categories arrive already sorted, so the nodes array and the tree's top level follow
   		// their order attribute, then their label.
   		IConfigurationElement[] categories = getCategories();
		ServiceRequestTreeNode[] nodes = new ServiceRequestTreeNode[categories.length];
		for (int i = 0; i < categories.length; i++)
		{
			nodes[i] = new ServiceRequestTreeNode();
			String label = categories[i].getAttribute("label");
			String icon = categories[i].getAttribute("icon");
			
			nodes[i].setLabel(label);
			nodes[i].setType("category");
			// A missing or blank icon gets the workbench folder image; a non-blank icon attribute
			// leaves the image unset, so the label provider returns null for it.
			if (icon == null || icon.trim().length() <= 0)
			{
				nodes[i].setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER));
			}
			
			// Fills this category's children list from the request types whose parent attribute
			// names this category's id.
			createChildNodes(categories[i], nodes[i]);
		}
		
		treeViewer.setLabelProvider(new ServiceRequestTreeLabelProvider());
		treeViewer.setContentProvider(new ServiceRequestTreeContentProvider());
		treeViewer.addDoubleClickListener(new IDoubleClickListener()
		{
			public void doubleClick(DoubleClickEvent event)
			{
				// WizardSelectionPage allows flipping only while a selected node is set, so a
				// double click on a category, which clears the selection, does nothing.
				if (canFlipToNextPage())
				{
					// The cast requires the wizard to run inside a ObnonorDataWizardDialog.
					ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog)getWizard().getContainer();
					dialog.gotoNextPage();
				}
			}
		});
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				ISelection selection = event.getSelection();
				if (selection != null)
				{
					if (selection instanceof IStructuredSelection)
					{
						// The cast holds because the content provider only ever supplies
						// ServiceRequestTreeNode elements.
						ServiceRequestTreeNode node = (ServiceRequestTreeNode)((IStructuredSelection)selection).getFirstElement();
						if (node != null)
						{
							// Leaf nodes carry the request type's own "type" attribute, so only
							// category nodes normally hold the string "category".
							if (node.getType().equals ("category"))
							{
								setSelectedNode(null);
								updateDescription();
							}
							else
							{
								
								// The model is taken from the wizard node first, so the label and
								// type set just after land on the model that wizard node will use.
								requestModel = node.getWizardNode().getRequestModel();
								setSelectedNode(node.getWizardNode());
								requestModel.setLabel(node.getLabel());
								requestModel.setRequestType(node.getType());
								// Leaf descriptions are never null here because createChildNodes
								// substitutes "No description." for a missing attribute.
								descBrowser.setText(DescriptionFormatter.getInstance().format(node.getDescription()));
							}
						}
					}
				}
			}
		});
		// The input is the category array itself; getElements casts it back to return the
		// top-level nodes.
		treeViewer.setInput(nodes);
		// Expanding every category shows all request types at once without the user opening
		// folders.
		treeViewer.setExpandedElements(nodes);
    }
    
    private class ServiceRequestTreeLabelProvider extends LabelProvider
    {
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
		 */
		@Override
        public Image getImage(Object element)
		{
			// Non-node elements fall back to LabelProvider's default, which has no image.
			if (element != null && element instanceof ServiceRequestTreeNode)
				return ((ServiceRequestTreeNode)element).getImage();
			else
				return super.getImage(element);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
		 */
		@Override
        public String getText(Object element)
		{
			// Non-node elements fall back to LabelProvider's default text.
			if (element != null && element instanceof ServiceRequestTreeNode)
				return ((ServiceRequestTreeNode)element).getLabel();
			else
				return super.getText(element);
		}
    }

    private class ServiceRequestTreeContentProvider implements ITreeContentProvider
    {
		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
		 */
		public void dispose()
		{
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		 */
		public Object[] getChildren(Object parentElement)
		{
			// Only category nodes report children; leaves return null, which the viewer does not
			// request because hasChildren returns false for them.
			if (parentElement != null && 
					parentElement instanceof ServiceRequestTreeNode && 
					((ServiceRequestTreeNode)parentElement).getType().equals("category"))
			{
				
				return ((ServiceRequestTreeNode)parentElement).getChildren().toArray();
			}
			else
			{
				return null;
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
		 */
		public Object getParent(Object element)
		{
			// Nodes keep no link to their parent, so this always returns null.
			return null;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
		 */
		public boolean hasChildren(Object element)
		{
			// A category reports children even when its list is empty, for example when it has no
			// id; the viewer then shows an expander that opens to nothing.
			if (element != null && 
					element instanceof ServiceRequestTreeNode && ((ServiceRequestTreeNode)element).getType().equals("category"))
				return true;
			else
				return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		 */
		public Object[] getElements(Object inputElement)
		{
			// Relies on setInput having been given a ServiceRequestTreeNode array.
			return (ServiceRequestTreeNode[])inputElement;
		}
    }
    
	/**
	 * Categories use label, image, type "category" and children; leaves use label, image, type,
	 * description and the wizard node that builds the next wizard pages.
	 */
	private class ServiceRequestTreeNode
	{
		private String label;
		private Image image;
		private ServiceRequestWizardNode wizardNode;
		private String type;
		private String description;
		/**
		 * Starts as an empty list, which leaves keep and createChildNodes appends to for
		 * categories.
		 */
		private ArrayList<ServiceRequestTreeNode> children = new ArrayList<ServiceRequestTreeNode>();
		
		/**
		 * @return Returns the label.
		 */
		public String getLabel()
		{
			return label;
		}
		/**
		 * @param label The label to set.
		 */
		public void setLabel(String label)
		{
			this.label = label;
		}
		/**
		 * @return Returns the image.
		 */
		public Image getImage()
		{
			return image;
		}
		/**
		 * @param image The image to set.
		 */
		public void setImage(Image image)
		{
			this.image = image;
		}
		/**
		 * @return Returns the wizardNode.
		 */
		public ServiceRequestWizardNode getWizardNode()
		{
			return wizardNode;
		}
		/**
		 * @param wizardNode The wizardNode to set.
		 */
		public void setWizardNode(ServiceRequestWizardNode wizardNode)
		{
			this.wizardNode = wizardNode;
		}
		/**
		 * @return Returns the type.
		 */
		public String getType()
		{
			return type;
		}
		/**
		 * @param type The type to set.
		 */
		public void setType(String type)
		{
			this.type = type;
		}
		/**
		 * @return Returns the description.
		 */
		public String getDescription()
		{
			return description;
		}
		/**
		 * @param description The description to set.
		 */
		public void setDescription(String description)
		{
			this.description = description;
		}
		
		/**
		 * @return Returns the children.
		 */
		public ArrayList<ServiceRequestTreeNode> getChildren()
		{
			return children;
		}

		/**
		 * @param children The children to set.
		 */
		public void setChildren(ArrayList<ServiceRequestTreeNode> children)
		{
			this.children = children;
		}
	}
	
	/**
	 * Create the child nodes
	 * 
	 * @param parent
	 * @param node
	 */
	private void createChildNodes(IConfigurationElement parent, ServiceRequestTreeNode node)
	{
		// Request types whose parent attribute matches this category's id, already sorted.
		IConfigurationElement[] children = getRequestType(parent);
		ServiceRequestTreeNode[] nodes = new ServiceRequestTreeNode[children.length];
		for (int i = 0; i < children.length; i++)
		{
			nodes[i] = new ServiceRequestTreeNode();
			String label = children[i].getAttribute("label");
			String description = children[i].getAttribute("description");
			// A missing description becomes "No description." so the browser always has text to
			// format.
			if (description == null)
				description = "No description.";
			String icon = children[i].getAttribute("icon");
			String type = children[i].getAttribute("type");
			
			nodes[i].setLabel(label);
			nodes[i].setDescription(description);
			nodes[i].setType(type);
			// As with categories, only a blank or missing icon gets a shared image, here the
			// generic element image.
			if (icon == null || icon.trim().length() <= 0)
			{
				nodes[i].setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT));
			}

			ServiceRequestWizardNode wizardNode = null;
			try
			{
				// Instantiates the class named by the wizardNodeClass attribute; on CoreException
				// the stack trace is printed and the node keeps a null wizard node.
				wizardNode = (ServiceRequestWizardNode)children[i].createExecutableExtension("wizardNodeClass");
				// Every wizard node created here receives the page's current requestModel, the one
				// made in the constructor.
				wizardNode.setRequestModel(requestModel);
			}
			catch (CoreException e)
			{
				e.printStackTrace();
			}
			nodes[i].setWizardNode(wizardNode);
			// Appends to the parent's existing list; the local nodes array only holds the nodes
			// while they are filled in.
			node.getChildren().add(nodes[i]);
		}
	}
	
	/**
	 * All the categories suported by this wizard.
	 * 
	 * @return IConfigurationElement[]
	 */
	private IConfigurationElement[] getCategories()
	{
		ArrayList<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement element : configurationElements)
		{
			// Request-type elements and any other element names are skipped, leaving only category
			// elements.
			if (element.getName().equals("category"))
				list.add(element);
		}
		return sortElements(list.toArray(new IConfigurationElement[list.size()]));
	}
		
	/**
	 * Sort the list of configuration elements by the "order" attribute if
	 * defined.
	 * 
	 * @param elements
	 * @return IConfigurationElement[]
	 */
	private IConfigurationElement[] sortElements(IConfigurationElement[] elements)
	{
		// Ordering is by numeric order attribute, then by label; the TreeSet both sorts and drops
		// any element its comparator finds equal to one already added.
		java.util.SortedSet<IConfigurationElement> sortedSet = new TreeSet<IConfigurationElement>(new Comparator<IConfigurationElement>()
		{
			public int compare(IConfigurationElement object1, IConfigurationElement object2)
			{
				// If not specified, stick it at the end.
				String orderAttr1 = object1.getAttribute("order");
				String orderAttr2 = object2.getAttribute("order");
				
				String labelAttr1 = object1.getAttribute("label");
				String labelAttr2 = object2.getAttribute("label");
				
				// A missing order counts as Integer.MAX_VALUE, so order "2" sorts before an
				// element without one; a non-numeric order makes parseInt throw
				// NumberFormatException.
				int orderValue1 = Integer.MAX_VALUE;
				int orderValue2 = Integer.MAX_VALUE;
				if (orderAttr1 != null)
					orderValue1 = Integer.parseInt(orderAttr1);
				if (orderAttr2 != null)
					orderValue2 = Integer.parseInt(orderAttr2);
				
				// On equal order, labels compare as strings, so "Alpha" comes before "Beta"; two
				// equal labels compare as 0 and only the first one added is kept, and if either
				// label is missing the first argument is placed before the second.
				if (orderValue1 == orderValue2)
				{
					if (labelAttr1 != null && labelAttr2 != null)
						return labelAttr1.compareTo(labelAttr2);
					else
						return -1;
				}
				else
				{
					// Integer.compare keeps the sign right even against MAX_VALUE, where a
					// subtraction could overflow.
					return Integer.compare(orderValue1, orderValue2);
				}
			}
		});
		
		for (IConfigurationElement element : elements)
		{
			// Insertion order matters only for ties the comparator resolves as 0 or -1, where the
			// earlier element wins.
			sortedSet.add(element);
		}
		// The array follows the set's sorted iteration order.
		return sortedSet.toArray(new IConfigurationElement[sortedSet.size()]);
	}
	
	  /**
     * Get the children of a the configuration element.
     * 
     * @param element
     * @return IConfigurationElement[]
     */
    private IConfigurationElement[] getRequestType(IConfigurationElement element)
    {
    	// The category's id is the key that its request types name in their parent attribute.
    	String parentId = element.getAttribute("id");
    	
		ArrayList<IConfigurationElement> list = new ArrayList<IConfigurationElement>();
		// A category without an id has no request types.
		if (parentId == null || parentId.trim().length() == 0)
			return new IConfigurationElement[0];
		
		for (IConfigurationElement childElement : configurationElements)
		{
			// Calling equals on parentId means elements with no parent attribute, including the
			// categories themselves, never match.
			if (parentId.equals(childElement.getAttribute("parent")))
				list.add(childElement);
		}
		
		// Request types are sorted by the same order-then-label rules as categories.
		return sortElements(list.toArray(new IConfigurationElement[list.size()]));
    }

}
