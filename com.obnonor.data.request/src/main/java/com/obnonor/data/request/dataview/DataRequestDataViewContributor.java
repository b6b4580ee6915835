/*
 * Contributes data-request elements to the shared tree view. It creates two folder categories, one
 * for service requests and one for embedded service requests, and maps element tag names to the
 * XML namespace each belongs to. Elements tagged serviceRequest or embeddedServiceRequest become
 * executable DataRequestDataViewObject nodes filed under those categories. Every other tag gets a
 * plain NxElementTreeViewObject. Each new node is added to the tree viewer and registered against
 * its ElementModel, and the contributor applies only to projects whose settings enable data
 * request support.
 */
package com.obnonor.data.request.dataview;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.projectinfo.ObnonorFileInfo;
import com.obnonor.data.request.utils.DataRequestConstants;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.visualeditor.element.ElementModel;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PlatformUI;

public class DataRequestDataViewContributor extends NxTreeViewContributor
{
  /**
   * Labels are looked up in the message bundle once, when the class loads, and shared as public
   * constants.
   */
  public static final String REQUEST_PROCESSORS_ROOT_LABEL = Messages.getString("request_processors_label");
  public static final String GLOBAL_PROCESSORS_ROOT_LABEL = Messages.getString("global_processors_label");

  public static final String DATA_SERVICES_ROOT_LABEL = Messages.getString("data_services_label");
  public static final String DATA_REQUESTS_ROOT_LABEL = Messages.getString("data_service_requests_label");
  public static final String SERVICE_REQUESTS_ROOT_LABEL = Messages.getString("service_requests_label");
  public static final String EMBEDDED_SERVICE_REQUESTS_ROOT_LABEL = Messages.getString("embedded_service_requests_label");
  public static final String CONNECTIONS_ROOT_LABEL = Messages.getString("connections_label");
  public static final String DATASOURCE_CONNECTIONS_ROOT_LABEL = Messages.getString("data_source_connections_label");
  public static final String STATEMENT_HANDLERS_ROOT_LABEL = Messages.getString("statement_handlers_label");
  public static final String STATEMENTS_ROOT_LABEL = Messages.getString("sql_statements_label");

  public static final String DATA_MANAGER_LABEL = Messages.getString("data_service_manager_label");
  public static final String SQL_SERVICE_LABEL = Messages.getString("sql_service_label");
  public static final String SERVICE_REQUESTS_LABEL = Messages.getString("service_requests_label");



  /**
   * Category node that parents every serviceRequest node; it stays null until createCategories has
   * run.
   */
  protected CategoryNxTreeViewObject serviceRequestsRoot;

  /**
   * Category node that parents every embeddedServiceRequest node; it is also set only by
   * createCategories.
   */
  protected CategoryNxTreeViewObject embeddedServiceRequestsRoot;



  protected void createCategories()
  {
    // Both categories hang under _root with the workbench's shared folder image. Registering them
    // by tag name lets the base contributor find an element's category from its local name.
    serviceRequestsRoot = new CategoryNxTreeViewObject(this, SERVICE_REQUESTS_ROOT_LABEL, _root, _designer, PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_FOLDER"));
    embeddedServiceRequestsRoot = new CategoryNxTreeViewObject(this, EMBEDDED_SERVICE_REQUESTS_ROOT_LABEL, _root, _designer, PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_FOLDER"));

    tagNameToRootComponent.put("serviceRequest", serviceRequestsRoot);
    tagNameToRootComponent.put("embeddedServiceRequest", embeddedServiceRequestsRoot);
  }



  protected void init()
  {

  }



  /**
   * Tags fall into three groups, and each group maps to one namespace URI: data-manager
   * definitions, SQL service definitions, and the two request tags.
   */
  protected String[] getNamespacesForTag(String tagName)
  {
    if (tagName.equals("requestProcessorDefinitions") || tagName.equals("globalProcessors") ||
        tagName.equals("dataService") || tagName.equals("dataRequestDefinition"))
    {
      // data service definitions
      return new String[] { "http://obnonor.com/service/data/manager" };

    }

    else if (tagName.equals("connectionDefinition") || tagName.equals("dataSourceConnectionDefinition") ||
             tagName.equals("statementHandlerDefinition") || tagName.equals("statementDefinitions"))
    {
      // SQL service definitions
      return new String[] { "http://obnonor.com/service/data/sql" };

    }

    else if(tagName.equals("serviceRequest") || tagName.equals("embeddedServiceRequest"))
    {
      return new String[] { "http://obnonor.com/service/data" };

    }
    // Any tag not named above gets null rather than an empty array.
    return null;
  }



  protected String[] getContributedTags()
  {
    // The handled tags come from DataRequestConstants, not from the lists in getNamespacesForTag.
    return DataRequestConstants.DATA_REQUEST_COMPONENT_TYPES;
  }



  /**
   * {@inheritDoc}
   */
  public boolean isPluginAdded(IProject project)
  {
    // The contributor is active only when the project's settings report data request support.
    ObnonorProjectSettings settings = ObnonorProjectSettings.getInstance(project);
    return (settings.hasDataRequestSupport());
  }



  /**
   * This method is used to create the sub-tree of data request related objects
   * 
   * 
   * @param locationObject
   *          - the root of the sub-tree

   * @param value
   *          - the ElementModel that should be put in the sub-tree
   */

  protected void createNxElementTreeViewObject(AbstractNxTreeViewObject locationObject, ElementModel value, String fileName, String filePath)
  {
    TreeViewer treeViewer = getTreeViewer();


    // Request tags get a DataRequestDataViewObject so they can be executed. Their logical parent
    // is the matching category root whatever locationObject is, yet the viewer still adds them
    // under locationObject.
    NxElementTreeViewObject element = null;
    // Custom NxElementTreeViewObjects for Service Requests
    if (value.getLocalName().equals("serviceRequest"))
    {
      element = new DataRequestDataViewObject(this, serviceRequestsRoot, value, _designer, fileName, filePath);
    }

    else if (value.getLocalName().equals("embeddedServiceRequest"))
    {
      element = new DataRequestDataViewObject(this, embeddedServiceRequestsRoot, value, _designer, fileName, filePath);
    }
    else
    {
      element = new NxElementTreeViewObject(this, locationObject, value, _designer, fileName, filePath);
    }

    // Add the new object under the given locationObject and register it
    // in the element model to NxTreeViewObjects list table
    treeViewer.add(locationObject, element);

    // Registering the node against its model keeps the model-to-node table in step with the
    // viewer.
    putIntoElementModelToNxTreeViewObjectsListTable(value, element);
  }



  /* (non-Javadoc)
   * @see com.obnonor.plugin.common.treeview.NxTreeViewContributor#createGlobalNxElementTreeObject(com.obnonor.common.projectinfo.ObnonorFileInfo, com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject, com.obnonor.visualeditor.element.ElementModel)
   */

  @Override
  public AbstractNxTreeViewObject createGlobalNxElementTreeObject(ObnonorFileInfo fileInfo, AbstractNxTreeViewObject locationObject, ElementModel value)
  {
    // Same choice as createNxElementTreeViewObject, except that request nodes get the global flag
    // set to true and take their file name and path from fileInfo.
    AbstractNxTreeViewObject element = null;

    // Custom NxElementTreeViewObjects for Service Requests
    if (value.getLocalName().equals("serviceRequest"))
    {
      element = new DataRequestDataViewObject(this, serviceRequestsRoot, value, _designer, fileInfo.fileName(), fileInfo.filePath(), true);
    }

    else if (value.getLocalName().equals("embeddedServiceRequest"))
    {
      element = new DataRequestDataViewObject(this, embeddedServiceRequestsRoot, value, _designer, fileInfo.fileName(), fileInfo.filePath(), true);
    }
    else
    {
      // For other tags the base implementation builds the node, and the node it returns is added
      // to the viewer and registered below, like the request nodes.
      element = super.createGlobalNxElementTreeObject(fileInfo, locationObject, value);
    }

    getTreeViewer().add(locationObject, element);

    putIntoElementModelToNxTreeViewObjectsListTable(value, element);

    return element;
  }

}
