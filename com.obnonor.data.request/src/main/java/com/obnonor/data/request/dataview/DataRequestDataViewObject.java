/*
 * Gives data-request tree nodes an execute action that sends the element's service request to the
 * project's server and loads the response into a matching document data source. execute checks
 * that the server is started or starting, then schedules ServiceRequestExecuteJob. The job
 * switches to the UI thread and builds the request from the element's first child element, asking
 * the user through ParameterInputDialog for the values of any {n} placeholders. executeRequest
 * sends the request and hands the parsed response to the document data source whose id matches the
 * element's target attribute. A network failure triggers one retry with the session of the
 * reloaded editor.
 */
package com.obnonor.data.request.dataview;

import com.obnonor.client.ClientSession;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.common.utils.NodeUtil;
import com.obnonor.common.xml.XmlParser;
import com.obnonor.data.utils.DataSourceHelper;
import com.obnonor.data.views.DataViewContributor;
import com.obnonor.data.views.DocumentDataSourceDataViewOutlineObject;
import com.obnonor.designer.editors.ObnonorXmlEditor;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.CategoryNxTreeViewObject;
import com.obnonor.plugin.common.treeview.NxElementTreeViewObject;
import com.obnonor.plugin.common.treeview.NxTreeViewContributor;
import com.obnonor.plugin.datarequest.datarequest.ServiceRequestImpl;
import com.obnonor.plugin.datarequest.exceptions.DataRequestInitializationException;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.wtp.launch.util.ServerManager;
import com.obnonor.xml.ParserException;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wst.server.core.IServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Representation of a treeViewObject in the DataRequest scheme
 * 
 */
public class DataRequestDataViewObject extends NxElementTreeViewObject
{

  /**
   * Constructs a DataRequestDataViewObject with the given parameters
   * 
   * @param contributor
   *          - the viewContributor responsible for putting objects into the treeview
   * @param parent
   *          - the parent objects of this tree object
   * @param element
   *          - the elementModel that this tree object corresponds to
   * @param designer
   *          - the designer that this tree object belongs to
   */

  public DataRequestDataViewObject(NxTreeViewContributor contributor, AbstractNxTreeViewObject parent, ElementModel element, Designer designer, String fileName, String filePath)
  {
    super(contributor, parent, element, designer, fileName, filePath);
  }



  /**
   * The extra flag is passed to the base class; the contributor sets it to true for nodes built
   * from global files.
   */
  public DataRequestDataViewObject(NxTreeViewContributor contributor, AbstractNxTreeViewObject parent, ElementModel element, Designer designer, String fileName, String filePath, boolean isGlobal)
  {
    super(contributor, parent, element, designer, fileName, filePath, isGlobal);
  }



  public void execute()
  {
    // Without an element there is nothing to send, so no job is created.
    if (_element == null) return;

    try
    {
      // Job to execute a service request
      Job job = new ServiceRequestExecuteJob();

      // if the server is not started or starting, start it and execute afterwards
      ServerManager sm = ServerManager.getInstance();
      // The server is looked up for the designer's project in run mode. When none is found,
      // nothing is scheduled and the request is not sent.
      IServer server = sm.getServer(_element.getDesigner().getProject(), ILaunchManager.RUN_MODE, new NullProgressMonitor());
      if (server != null)
        if (server.getServerState() != IServer.STATE_STARTED && server.getServerState() != IServer.STATE_STARTING)
        {
          // The job is handed to startServer rather than scheduled here.
          sm.startServer(server, ILaunchManager.RUN_MODE, job, getActiveWorkbenchWindow().getShell());
        }
        else
        {
          // A server that is already started, or still starting, gets the job at once.
          job.schedule();
        }
    }
    catch (CoreException e)
    {
      e.printStackTrace();
    }
  }



  /**
   * Returns the element unchanged when it has no placeholders. Otherwise it opens the dialog,
   * which blocks until closed, and returns the rebuilt element, or null if the user cancelled or
   * no document came back.
   */
  private Element formatParameters(Element requestEle)
  {
    if (needSpecifyParameter(requestEle))
    {
      ParameterInputDialog dialog = new ParameterInputDialog(Display.getCurrent().getActiveShell(), requestEle);
      dialog.open();
      return dialog.getFormattedElement();
    }

    return requestEle;

  }



  private boolean needSpecifyParameter(Element requestEle)
  {
    if (requestEle == null) return false;

    String xmlText = XmlParser.convertNodeToString(requestEle);
    // Placeholders are indices in braces with optional spaces around the digits, such as {0} or {
    // 12 }. The whole serialized element is searched, attributes included.
    Pattern pattern = Pattern.compile("\\{\\s*\\d+\\s*\\}");
    Matcher matcher = pattern.matcher(xmlText);
    if (matcher.find())
    {
      return true;
    }
    return false;
  }



  private ServiceRequestImpl createExecuteRequest(ClientSession clientSession) throws NetServiceException, ParserException, DataRequestInitializationException
  {
    // A missing element or file element yields null, which executeRequest treats as nothing to
    // run.
    if (_element == null || _element.getFileElement() == null) return null;

    ServiceRequestImpl request = null;

    if ("serviceRequest".equals(_element.getLocalName()))
    {
      Element parameterEle = null;

      // find the first child element
      NodeList inKids = _element.getFileElement().getChildNodes();
      // An element with no child nodes skips building entirely and returns null without an error.
      if (inKids != null && inKids.getLength() > 0)
      {
        for (int i = 0; i < inKids.getLength(); i++)
        {
          Node n = inKids.item(i);
          if (n instanceof Element)
          {
            parameterEle = (Element)n;
            break;
          }
        }

        // A serviceRequest's first child element must be parameters. Any other first element, or
        // text-only children, is reported as a format error before the id is checked.
        if (parameterEle == null || !"parameters".equals(parameterEle.getLocalName()))
        {
          throw new DataRequestInitializationException("invalidElementFormat", new String[] { "serviceRequest", "(parameters?)", (_element.toString()) });
        }
        // dataRequestId must be non-empty; the request is built with this id.
        String id = _element.getFileElement().getAttribute("dataRequestId");
        if (id == null || id.length() == 0) // check obligatory id
        {
          throw new DataRequestInitializationException("requiredAttributeMissing", new String[] { "dataRequestId",
              (_element.toString()) });
        }

        // Placeholder filling runs only after both checks pass, so a badly formed element never
        // opens the dialog.
        parameterEle = formatParameters(parameterEle);
        if (parameterEle == null) // cancel
        {
          return null;
        }

        // The W3C element is converted to the library's own element type before it is wrapped,
        // with the session, in the request.
        com.obnonor.xml.Element nexaElement = NodeUtil.getObnonorElementFromW3cElement(parameterEle);
        request = new ServiceRequestImpl(id, nexaElement, clientSession);
      }
    }
    else
    // embeddedServiceRequest
    {
      Element parameterEle = null;

      // find the first child element
      NodeList inKids = _element.getFileElement().getChildNodes();
      if (inKids != null && inKids.getLength() > 0)
      {
        for (int i = 0; i < inKids.getLength(); i++)
        {
          Node n = inKids.item(i);
          if (n instanceof Element)
          {
            parameterEle = (Element)n;
            break;
          }
        }

        // Any child element is accepted as the payload here, so only a request with no element
        // child at all fails.
        if (parameterEle == null)
        {
          throw new DataRequestInitializationException("invalidElementFormat", new String[] {
              "embeddedServiceRequest", "(*ANY*?)", (_element.toString()) });
        }

        parameterEle = formatParameters(parameterEle);
        if (parameterEle == null) // cancel
        {
          return null;
        }

        com.obnonor.xml.Element nexaElement = NodeUtil.getObnonorElementFromW3cElement(parameterEle);
        // Embedded requests are built from the payload and session alone, with no request id.
        request = new ServiceRequestImpl(nexaElement, clientSession);
      }
    }

    return request;
  }



  /**
   * A null request does nothing. Otherwise the request is sent once, and every
   * DataViewContributor's documentDataSource category is searched for outline nodes whose id
   * matches the target attribute.
   */
  private void executeRequest(ServiceRequestImpl request) throws NetServiceException, ParserException
  {
    if (_element == null)
    {
      return;
    }

    if (request != null) // everything is ok
    {
      Designer targetDesigner = _element.getDesigner();

      String targetId = _element.getAttribute("target");

      // The request is sent before the search, whether or not any data source matches.
      HttpResponse response = request.retrieve();

      Object[] staticContributors = getTreeViewContributor().getNxTreeView().getNxTreeViewContributors();
      for (int i = 0; i < staticContributors.length; i++)
      {
        if ((staticContributors[i] instanceof DataViewContributor))
        {
          DataViewContributor dataView = (DataViewContributor)staticContributors[i];
          CategoryNxTreeViewObject root = (CategoryNxTreeViewObject)dataView.tagNameToRootComponent.get("documentDataSource");
          // Passing null returns the category's direct children, one node per document data source
          // element.
          Object[] children = root.getChildren(null);//we need only one level of children: the individual elements
          for (int j = 0; j < children.length; j++)
          {
            if ((children[j] instanceof DocumentDataSourceDataViewOutlineObject))
            {
              DocumentDataSourceDataViewOutlineObject docOutline = (DocumentDataSourceDataViewOutlineObject)children[j];

              String id = docOutline.getElement().getAttribute("id");
              // Worked example: with a tag delimiter of "." and an outline id of orders, the
              // element's target must be exactly dataSource.orders for the response to load there.
              String selectedComp = "dataSource" + targetDesigner.getTagDelimiter() + id;

              if (targetId.equals(selectedComp))
              {
                try
                {
                  // The response stream is parsed into a DOM document and set on the outline,
                  // which is then marked connected and refreshed along with its labels. A failure
                  // is printed and the search goes on.
                  Document doc = DataSourceHelper.getDocumentDataSourceDocument(response.getInputStream());
                  docOutline.setDocument(doc);
                  docOutline.setConnected(true);
                  dataView.getTreeViewer().refresh(docOutline, true);
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                }
              }

            }
          }
        }
      }
    }
  }



  /**
   * Shows the serialized element read-only, with one labelled text field per placeholder, and
   * keeps OK disabled until validate passes. On OK it substitutes the typed values and reparses
   * the text into formattedElement.
   */
  private class ParameterInputDialog extends TitleAreaDialog
  {
    private static final String TITLE = "Parameter Input Dialog";

    private static final String MESSAGE = "Please specify values for service request parameters";

    private Element element = null;

    /**
     * Keys are placeholder indices. A placeholder repeated in the XML reuses its key, so only the
     * last field created for it is read.
     */
    private Map<Integer, Text> paramNumberToTextField = new HashMap<Integer, Text>(10);

    /**
     * Stays null until OK is pressed and the substituted text yields a document, so Cancel leaves
     * it null.
     */
    private Element formattedElement = null;



    public ParameterInputDialog(Shell parentShell, Element element)
    {
      super(parentShell);

      this.element = element;
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    protected Control createDialogArea(Composite parent)
    {
      // create composite
      setTitle(TITLE);

      Composite composite = new Composite(parent, SWT.NONE);
      GridLayout layout = new GridLayout(2, false);
      layout.marginHeight = 10;
      layout.marginWidth = 10;
      composite.setLayout(layout);
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      // create xml edit box
      Text xmlText = new Text(composite, SWT.BORDER | SWT.READ_ONLY | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);
      String xmlString = "";
      if (this.element != null) xmlString = XmlParser.convertNodeToString(this.element);
      xmlText.setText(xmlString);
      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.horizontalSpan = 2;
      gridData.widthHint = 400;
      xmlText.setLayoutData(gridData);

      // create parameter specification area
      createText(composite, this.element);
      // The OK button does not exist yet at this point, which is why setErrorMessage checks for
      // null; createButtonBar disables OK afterwards.
      validate();

      return composite;
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#configureShell(org.eclipse.swt.widgets.Shell)
     */

    protected void configureShell(Shell newShell)
    {
      super.configureShell(newShell);
      newShell.setText("Service Request Parameters");
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */

    protected void okPressed()
    {
      Iterator it = paramNumberToTextField.keySet().iterator();
      // Slot i holds the text for placeholder {i}. Validate keeps OK disabled unless every key is
      // below the map size, so each key fits the array: for {0} and {1}, params is [text0, text1].
      Object[] params = new Object[paramNumberToTextField.size()];
      while (it.hasNext())
      {
        Integer key = (Integer)it.next();
        params[key.intValue()] = (paramNumberToTextField.get(key)).getText();
      }
      String xmlString = XmlParser.convertNodeToString(this.element);
      // MessageFormat takes no spaces inside the braces, and a single quote of the XML is written
      // twice so that it stays one
      xmlString = xmlString.replaceAll("\\{\\s*(\\d+)\\s*\\}", "{$1}").replace("'", "''");
      // Example: <a v='{0}'/> with value 5 becomes <a v=''{0}''/> before formatting and <a v='5'/>
      // after it.
      xmlString = (new MessageFormat(xmlString)).format(params);

      Document doc = XmlParser.parseString(xmlString);
      // A null document leaves formattedElement null, which the caller handles like a cancel.
      if (doc != null)
      {
        this.formattedElement = doc.getDocumentElement();
      }

      super.okPressed();
    }



    private void createText(Composite parent, Element element)
    {
      if (element == null)
        return;
      String xmlString = XmlParser.convertNodeToString(element);
      Pattern pattern = Pattern.compile("\\{\\s*\\d+\\s*\\}");
      Matcher matcher = pattern.matcher(xmlString);
      // Each match adds a label showing the placeholder as written, such as { 2 }, and a text
      // field that revalidates on every change.
      while (matcher.find())
      {
        String paramNum = matcher.group();
        Label label = new Label(parent, SWT.NONE);
        label.setText(paramNum);
        Text paramText = new Text(parent, SWT.BORDER);
        paramText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        paramText.addModifyListener(new ModifyListener()
          {
          public void modifyText(ModifyEvent event)
          {
            validate();
          }
          });
        Integer key = getParamNumber(paramNum);
        paramNumberToTextField.put(key, paramText);
      }
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.TitleAreaDialog#setErrorMessage(java.lang.String)
     */

    public void setErrorMessage(String newErrorMessage)
    {
      // Every error message also drives the OK button, which is enabled only when the message is
      // null.
      super.setErrorMessage(newErrorMessage);

      // Disable OK button if error message not null
      if (getButton(IDialogConstants.OK_ID) != null)
        getButton(IDialogConstants.OK_ID).setEnabled(newErrorMessage == null);
    }



    /**
     * Runs two passes. First, every index must be below the number of distinct placeholders, so
     * {0} and {2} fail because 2 is not below 2. Then every field must hold non-blank text, and
     * the first problem found becomes the message.
     */
    private void validate()
    {
      Iterator it = paramNumberToTextField.keySet().iterator();

      //validate if enough parameter values were specified
      int paramNum = paramNumberToTextField.size();
      while (it.hasNext())
      {
        Integer key = (Integer)it.next();
        if (key.intValue() >= paramNum)
        {
          setErrorMessage("Parameter index {" + key + "} is out of range of " + paramNum + " value(s) provided.");
          return;
        }
      }

      it = paramNumberToTextField.keySet().iterator();
      while (it.hasNext())
      {
        Integer key = (Integer)it.next();
        String paramValue = (paramNumberToTextField.get(key)).getText();
        if (paramValue == null || paramValue.trim().length() == 0)
        {
          setErrorMessage("Please specify value for parameter {" + key + "}");
          return;
        }
      }
      setErrorMessage(null);
    }



    /* (non-Javadoc)
     * @see org.eclipse.jface.dialogs.Dialog#createButtonBar(org.eclipse.swt.widgets.Composite)
     */

    protected Control createButtonBar(Composite parent)
    {
      Control buttonBar = super.createButtonBar(parent);
      // Disable OK button initially
      getButton(IDialogConstants.OK_ID).setEnabled(false);
      setMessage(MESSAGE);
      return buttonBar;
    }



    private Integer getParamNumber(String paramString)
    {
      // Strips the braces and surrounding spaces, so "{ 3 }" becomes 3.
      return Integer.valueOf(paramString.substring(1, paramString.length() - 1).trim());
    }



    public Element getFormattedElement()
    {
      return formattedElement;
    }

  }



  private class ServiceRequestExecuteJob extends Job
  {

    /**
     * Constructor
     */

    public ServiceRequestExecuteJob()
    {
      super("ServiceRequestExecuteJob");
    }



    /**
     * {@inheritDoc}
     */

    protected IStatus run(IProgressMonitor monitor)
    {
      final Designer designer = _element.getDesigner();

      String targetId = _element.getAttribute("target");

      // A blank or missing target cancels the job before any UI or network work.
      if (targetId == null || targetId.trim().length() == 0) return Status.CANCEL_STATUS;

      final ClientSession clientSession = designer.getClientSession();

      // Building the request may open the parameter dialog, so both building and sending run
      // synchronously on the UI thread while the job thread waits.
      Display.getDefault().syncExec(new Runnable()
        {
        public void run()
        {
          ServiceRequestImpl request = null;

          try
          {
            request = createExecuteRequest(clientSession);
            executeRequest(request);
          }

          catch (NetServiceException e)
          {
            // A failure that happens before a request exists is not retried.
            if (request == null)
              return;

            // reload the editor to get a new designer and session, then retry
            ObnonorXmlEditor editor = DesignerIDEHelper.getEditorForDesigner(designer);
            // Reloading the editor gives a fresh designer and session, and the tree's components
            // are reloaded before the single retry. A second failure is only printed.
            editor.reload(); // must cause new designer
            Designer newDesigner = editor.getObnonorVisualEditor().getDesigner();
            DataRequestDataViewObject.this.getTreeViewContributor().getNxTreeView().loadComponents();

            ClientSession newSession = newDesigner.getClientSession();
            try
            {
              request.setSession(newSession);
              executeRequest(request);
            }
            catch (NetServiceException e1)
            {
              e1.printStackTrace();
            }
            catch (ParserException e1)
            {
              e1.printStackTrace();
            }
          }

          catch (ParserException e)
          {
            e.printStackTrace();
          }

          catch (DataRequestInitializationException e)
          {
            e.printStackTrace();
          }
        }
        });

      // The job reports OK even when building or sending failed, because those errors are printed
      // rather than returned.
      return Status.OK_STATUS;
    }
  }

}
