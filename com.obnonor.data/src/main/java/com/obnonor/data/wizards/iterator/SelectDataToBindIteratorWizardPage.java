/*
 * Lets the user choose what an iterator binds to: one select statement and a list of select
 * strings for its child components. Statements are XPath over an XML document data source or JSON
 * expressions over an object data source. Each tree viewer is paired with a text editor and kept
 * in sync both ways. Picking or checking nodes rewrites the text, and editing the text
 * re-evaluates it and reselects or rechecks nodes; flags stop the rewrite from echoing back.
 * setVisible drives setup: it finishes a preceding data-source wizard, rebuilds the controls when
 * the data source changed, and validates. Results reach IteratorModel through the "select"
 * attribute, setSourceDatas and setColumnNames.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.data.utils.DataSourceHelper;
import com.obnonor.data.wizards.datasource.CreateDataSourceWizard;
import com.obnonor.designer.json.JSONHelper;
import com.obnonor.designer.json.JSONItem;
import com.obnonor.designer.json.JSONObjectViewProvider;
import com.obnonor.designer.ui.xml.XMLNodeLabelProvider;
import com.obnonor.designer.ui.xml.XMLTableTreeContentProvider;
import com.obnonor.designer.xpath.w3c.XPathHelper;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TreeItem;
import org.json.JSONArray;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SelectDataToBindIteratorWizardPage extends WizardPage {
	
	public static final String PAGE_NAME = "CreateIteratorSelectSourceWizardPage";
	/**
	 * The data source the current controls were built for. initializePageControls compares it by
	 * identity, so controls are rebuilt only when the model points at a different data source
	 * object.
	 */
	private ElementModel fCachedDataSource;
	
	// the control group
	private Label statementLabel;
	private TreeViewer statementViewer;
	private SourceViewer statementSource;
	
	private Label stringsLabel;
	private TreeViewer stringsViewer;
	private SourceViewer stringsSource;
	
	// the nodes to use
	private Map<Node,Object> statementNodes = new HashMap<Node,Object>();
	private Map<Node,Object> stringsNodes = new HashMap<Node,Object>();
	
	// the items to use
	private Map<JSONItem, Object> statementItems = new HashMap<JSONItem, Object>();
	private Map<JSONItem, Object> stringsItems = new HashMap<JSONItem, Object>();
	
	private IteratorModel iteratorModel;
	/**
	 * Built in the constructor with the selected element's project, or with null when no element
	 * is selected.
	 */
	private XPathHelper xpathHelper = null;
	
	// root element of the document data source
	private Element fDocumentElement = null;
	// root item of the object data source
	private JSONItem fJSONItem = null;

	/**
	 * False after createSimpleControls. updatePage then copies the source data into the column
	 * names, because no checked tree nodes exist to supply them.
	 */
	private boolean isFullControl = true;
	
	// the flags to avoid circular update
	private boolean isFromStatementViewer = false;
	private boolean isFromStringsViewer = false;

	private Composite content;

	/**
	 * Matches an attribute value that is wholly of the form {*('...')}.
	 * extractElementBindingStrings strips the four-character prefix and the three-character suffix
	 * from the match.
	 */
	private Pattern stringPattern = Pattern.compile("\\{\\*\\(\\'.*\\'\\)\\}");

	
	/**
	 * With no selected element, a new iterator is being created and the XPath helper gets a null
	 * project.
	 */
	public SelectDataToBindIteratorWizardPage(IteratorModel iteratorModel) {
		super(PAGE_NAME);
		
		setTitle("Select the type of data binding");
		setDescription("Select source data you want to bind.");
		
		this.iteratorModel = iteratorModel;
		ElementModel selectedElement = iteratorModel.getSelectedElement();
		if(null == selectedElement) {
			xpathHelper = new XPathHelper(null);
		} else {
			xpathHelper = new XPathHelper(selectedElement.getDesigner().getProject());
		}
	}

	/**
	 * Starts with the full tree layout; initializePageControls may replace it with the text-only
	 * layout once the data source is known.
	 */
	public void createControl(Composite parent) {
		content = new Composite(parent, SWT.NONE);
		content.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		content.setLayoutData(gd);
		
		// create full controls for XML documents
		createFullControls();
		
		setControl(content);
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.DialogPage#setVisible(boolean)
	 */
	public void setVisible(boolean visible) {
		// The page starts incomplete each time it is shown, and hiding it marks it complete
		// regardless of errors. Navigation uses canFlipToNextPage, which reads only the error
		// message.
		if (visible) {
			setPageComplete(false);
			// coming from "Add new data source...", the new data source is made now and iterated
			IWizardPage previous = getPreviousPage();
			// When the user came from the data-source wizard, performFinish runs here, so the new
			// data source is created as this page opens. The model then receives it, its element
			// name as the type and its id as the iterator's dataSource attribute.
			if (previous != null && previous.getWizard() instanceof CreateDataSourceWizard) {
				CreateDataSourceWizard wizard = (CreateDataSourceWizard) previous.getWizard();
				wizard.performFinish();
				ElementModel dataSource = wizard.getCreatedDataSource();
				iteratorModel.setDataSource(dataSource);
				iteratorModel.setDataSourceType(dataSource.getLocalName());
				iteratorModel.setIteratorAttribute("dataSource", dataSource.getAttribute("id"));
			}
			// Controls must exist before validatePage, which reads both documents and the
			// statement tree selection.
			initializePageControls();
			validatePage();
		} else {
			setPageComplete(true);
		}	
		super.setVisible(visible);	
	}
		
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#canFlipToNextPage()
	 */
	public boolean canFlipToNextPage() {
		// Depends only on the error message set by validatePage or the document listeners, not on
		// setPageComplete.
		if (getErrorMessage() == null)
			return true;
		return false;
	}
	
	private void updateXPathStatementExpression() {
		String expression = xpathHelper.buildXPathExpression(statementNodes);
		// Writing the document still runs StatementDocumentListener, which resets the strings side
		// and loads the strings tree; the flag only skips the re-parse back into the statement
		// tree.
		isFromStatementViewer = true;
		statementSource.getDocument().set(expression);
		isFromStatementViewer = false;
		updatePage();
	}
	
	private void updateJSONStatementExpression() {
		List list = JSONHelper.buildJSONExpressions(statementItems);
		isFromStatementViewer = true;
		// Only the first expression built is written, since the iterator takes a single select
		// statement.
		statementSource.getDocument().set((String)list.get(0));
		isFromStatementViewer = false;
		updatePage();
	}
	
	/**
	 * Rebuilds statementNodes from the text. Each line is split on '|', and each trimmed part is
	 * evaluated against the root as a single node; for example "/a/b | /a/c" yields two nodes.
	 * Parts that fail to parse or match nothing are skipped. selectTreeItem sets a single-item
	 * selection, so the last match found is the one left selected.
	 */
	private void synchronizeXPathStatementViewer() {
		if (isFromStatementViewer || fDocumentElement == null)
			return;

		statementNodes.clear();
		uncheckTreeItems(statementViewer.getTree().getItems());
		
		String expression = statementSource.getDocument().get();
		String[] lines = expression.split("\n");
		for (int i = 0; i < lines.length; i++) {
			StringTokenizer st = new StringTokenizer(lines[i], "|");
			while (st.hasMoreElements()) {
				String nextToken = st.nextToken();
				expression = nextToken.trim();
				XPath xpath = XPathFactory.newInstance().newXPath();
				try {
					Object result = xpath.evaluate(expression, fDocumentElement, XPathConstants.NODE);
					if (result == null)
						continue;
					Node node = (Node) result;
					statementNodes.put(node, node.getNodeName());
					selectTreeItem(node, statementViewer.getTree().getItems());
				} catch (XPathExpressionException e) {
					// Do not respond to the invalid expression
				}
			}
		}
	}
	
	/**
	 * Same as the XPath variant, but each whole line is one JSON expression with no '|' splitting,
	 * evaluated from the root item.
	 */
	private void synchronizeJSONStatementViewer() {
		if(isFromStatementViewer || fJSONItem == null) {
			return;
		}
		
		statementItems.clear();
		uncheckTreeItems(statementViewer.getTree().getItems());
		String expression = statementSource.getDocument().get();
		String[] lines = expression.split("\n");
		for(int i=0; i<lines.length; i++) {
			JSONItem result = JSONHelper.evaluate(lines[i], fJSONItem);
			if(result != null) {
				statementItems.put(result, result.getName());
				selectTreeItem(result, statementViewer.getTree().getItems());
			}
		}
	}
	
	
	/**
	 * Column names come from the checked nodes. The relative expression is split on '|' into one
	 * line per node, dropping a leading '/'; for example "/name | /id" becomes "name" and "id" on
	 * two lines.
	 */
	private void updateXPathStringsExpression() {
		String[] nodeNames = XPathHelper.getCheckedNodeNames(stringsNodes);
		iteratorModel.setColumnNames(nodeNames);
		String rela = xpathHelper.buildRelativeXPathExpression(stringsNodes, (Element)stringsViewer.getInput());
		
		StringBuilder sb = new StringBuilder();
		String[] splitString = rela.split("\\|");
		for (int i = 0; i < splitString.length; i++) {
			String item = splitString[i].trim();
			sb.append(item.startsWith("/") ? item.substring(1) : item);
			if (i < splitString.length - 1)
				sb.append('\n');
		}
		isFromStringsViewer = true;
		stringsSource.getDocument().set(sb.toString());
		isFromStringsViewer = false;
		updatePage();
	}
	
	private void updateJSONStringsExpression() {
		String[] info = JSONHelper.getCheckedItemNames(stringsItems);
		iteratorModel.setColumnNames(info);
		
		// get the input of the stringsViewer
		Object input = stringsViewer.getInput();
		JSONItem start = null;
		// The strings tree input is a one-element array when the statement matched a JSON array,
		// and a single item otherwise. Expressions are built relative to that item either way.
		if(input instanceof JSONItem[]) {
			start = ((JSONItem[])input)[0];
		} else {
			start = (JSONItem)input;
		}
		
		List list = JSONHelper.buildRelativeJSONExpressions(stringsItems, start);
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<list.size(); i++) {
			sb.append((String)list.get(i));
			if(i<list.size()-1) {
				sb.append('\n');
			}
		}
		
		isFromStringsViewer = true;
		stringsSource.getDocument().set(sb.toString());
		isFromStringsViewer = false;
		updatePage();
	}
	
	/**
	 * Counterpart of synchronizeXPathStatementViewer for the strings side. Parts are evaluated
	 * relative to the strings tree root rather than the document root, and matches are checked
	 * instead of selected. Nothing is rechecked when the statement did not resolve to an element,
	 * because the input is then null.
	 */
	private void synchronizeXPathStringsViewer() {
		if (isFromStringsViewer || fDocumentElement == null)
			return;

		stringsNodes.clear();
		uncheckTreeItems(stringsViewer.getTree().getItems());
		String expression = stringsSource.getDocument().get();
		String[] lines = expression.split("\n");
		Element input = (Element) stringsViewer.getInput();
		if (input != null) {
			for (int i = 0; i < lines.length; i++) {
				StringTokenizer st = new StringTokenizer(lines[i], "|");
				while (st.hasMoreElements()) {
					String nextToken = st.nextToken();
					expression = nextToken.trim();
					XPath xpath = XPathFactory.newInstance().newXPath();
					try {
						Object result = xpath.evaluate(expression, input, XPathConstants.NODE);
						if (result == null)
							continue;
						Node node = (Node) result;
						stringsNodes.put(node, node.getNodeName());
						checkTreeItem(node, stringsViewer.getTree().getItems());
					} catch (XPathExpressionException e) {
						// Do not respond to the invalid expression
					}
				}
			}
		}
	}
	
	/**
	 * Each line is evaluated relative to the strings tree root item. A null root, meaning the
	 * statement matched nothing, leaves every item unchecked.
	 */
	private void synchronizeJSONStringsViewer() {
		if(isFromStringsViewer || fJSONItem == null) {
			return;
		}
		
		stringsItems.clear();
		uncheckTreeItems(stringsViewer.getTree().getItems());
		String expression = stringsSource.getDocument().get();
		String[] lines = expression.split("\n");
		
		Object input = stringsViewer.getInput();
		JSONItem start = null;
		if(input instanceof JSONItem[]) {
			start = ((JSONItem[])input)[0];
		} else {
			start = (JSONItem)input;
		}
		
		if(start != null) {
			for(int i=0; i<lines.length; i++) {
				JSONItem result = JSONHelper.evaluate(lines[i], start);
				if(result != null) {
					stringsItems.put(result, result.getName());
					checkTreeItem(result, stringsViewer.getTree().getItems());
				}
			}
		}
	}

	
	/**
	 * Returns the trimmed, non-empty lines of the strings text in order; for example "a\n\n b "
	 * gives ["a", "b"].
	 */
	public String[] getExpressions() {
		List<String> list = new ArrayList<String>();
		String txt = stringsSource.getDocument().get();
		String[] lines = txt.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line != null && line.length() > 0)
				list.add(line);
		}
		
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Disposes the current children first, so it can switch layouts at any time. Grid of two
	 * columns: the labels form the first row, then the statement tree sits left and the strings
	 * tree right spanning two rows. Below them the statement text sits under the statement tree,
	 * and the strings text spans both columns. Only the strings tree has check boxes, and its
	 * listener is attached to the raw Tree so that the check detail of each event is visible.
	 */
	private void createFullControls() {
		Control[] cs = content.getChildren();
		for (Control c : cs)
			c.dispose();
		
		isFullControl = true;
		
		// statement group
		statementLabel = new Label(content, SWT.LEFT);
		statementLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		statementLabel.setText("Choose the select statement that will be\n used for the iterator");
			
		statementLabel.setAlignment(SWT.LEFT);
		
		stringsLabel = new Label(content, SWT.LEFT);
		stringsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		stringsLabel.setText("Choose the select strings for each iterator\n child component");
		
		statementViewer = new TreeViewer(content, SWT.MULTI | SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd.heightHint = 190;
		statementViewer.getControl().setLayoutData(gd);
		statementViewer.addSelectionChangedListener(new StatementSelectionListener());
		
		stringsViewer = new TreeViewer(content, SWT.MULTI | SWT.CHECK | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gd.heightHint = 190;
		stringsViewer.getControl().setLayoutData(gd);
		stringsViewer.getTree().addSelectionListener(new StringsSelectionListener());
		
		statementSource = new SourceViewer(content, null, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		statementSource.getTextWidget().setLayoutData(gd);
		statementSource.setDocument(new Document(""));
		statementSource.getTextWidget().setLineSpacing(2);
		statementSource.getTextWidget().setIndent(1);
		statementSource.getDocument().addDocumentListener(new StatementDocumentListener());
		
		stringsSource = new SourceViewer(content, null, SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.heightHint = 120;
		stringsSource.getTextWidget().setLayoutData(gd);
		stringsSource.setDocument(new Document(""));
		stringsSource.getDocument().addDocumentListener(new StringsDocumentListener());
		
		content.layout();
	}
	
	/**
	 * Text-only layout used when the data source content could not be loaded. The trees are
	 * disposed along with the other children. The statement listener here only validates and
	 * stores the text as the "select" attribute, without touching any tree. The synchronize
	 * methods return early because the loaded root is null.
	 */
	private void createSimpleControls() {
		Control[] cs = content.getChildren();
		for (Control c : cs)
			c.dispose();
		
		isFullControl = false;
		
		// statement group		
		statementLabel = new Label(content, SWT.LEFT);
		statementLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		statementLabel.setText("Enter the select statement that will be\n used for the iterator");
			
		statementSource = new SourceViewer(content, null, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		statementSource.getTextWidget().setLayoutData(gd);
		statementSource.setDocument(new Document(""));
		statementSource.getTextWidget().setLineSpacing(2);
		statementSource.getTextWidget().setIndent(1);
		statementSource.getDocument().addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}
			public void documentChanged(DocumentEvent event) {
				validatePage();
				iteratorModel.setIteratorAttribute("select", statementSource.getTextWidget().getText());
			}
		});
		
		stringsLabel = new Label(content, SWT.LEFT);
		stringsLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		stringsLabel.setText("Enter the select strings for each iterator\n child component");
									
		stringsSource = new SourceViewer(content, null, SWT.V_SCROLL | SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		gd.heightHint = 120;
		stringsSource.getTextWidget().setLayoutData(gd);
		stringsSource.setDocument(new Document(""));
		stringsSource.getDocument().addDocumentListener(new StringsDocumentListener());
	
		content.layout();
	}
	
	/**
	 * Walks every descendant depth-first, excluding the element itself, collecting into the
	 * caller's set. The TreeSet passed by updatePageControls makes the result sorted and
	 * duplicate-free.
	 */
	private void extractChildrenBindingStrings(Set<String> list, ElementModel element) {
		for (ElementModel child : element.getChildren()) {
			extractElementBindingStrings(list, child);
			extractChildrenBindingStrings(list, child);
		}
	}
	
	private void extractElementBindingStrings(Set<String> list, ElementModel element) {
		String[] attributeNames = element.getAttributeNames();
		for (String name : attributeNames) {
			String attributeValue = element.getAttribute(name);
			Matcher matcher = stringPattern.matcher(attributeValue);
			if (matcher.matches()) {
				int start = matcher.start();
				int end = matcher.end();
				String group = matcher.group();
				// matches() covers the whole value, so start is 0 and end is its length;
				// "{*('price')}" yields "price". "{*('')}" yields an empty string, which is
				// skipped.
				String bindingString = group.substring(start + 4, end - 3);
				if (bindingString != null && bindingString.length() > 0) {
					list.add(bindingString);
				}
			}
		}		
	}

	/**
	 * Runs only when the model's data source object changed since the last call. If the data
	 * source is of neither known type, the previous controls stay as they are.
	 */
	private void initializePageControls() {
		// Determine if we have to re-create the controls
		if (iteratorModel.getDataSource() != fCachedDataSource) {
			fCachedDataSource = iteratorModel.getDataSource();
			
			if(isDocumentDataSource()) {
				Element documentDataSourceElement = null;
				// A new data source is read from its template file, while an existing one is read
				// from its model element.
				if (iteratorModel.isNewDataSource())
					documentDataSourceElement = DataSourceHelper
							.getDocumentDataSourceElement(iteratorModel.getTemplateFilePath());
				else
					documentDataSourceElement = DataSourceHelper.getDocumentDataSourceElement(fCachedDataSource);
				
				fDocumentElement = XPathHelper.recreateElement(documentDataSourceElement);
				// No usable root means the content cannot be browsed, so the user types
				// expressions instead.
				if (fDocumentElement == null) {
					createSimpleControls();
				} else {
					createFullControls();
					statementViewer.setLabelProvider(new XMLNodeLabelProvider());
					statementViewer.setContentProvider(new XMLTableTreeContentProvider(0));
					stringsViewer.setLabelProvider(new XMLNodeLabelProvider());
					stringsViewer.setContentProvider(new XMLTableTreeContentProvider(0));
					// The root is wrapped in a one-element array so that it appears as a visible
					// node, and three levels are expanded.
					statementViewer.setInput(new Node[] { fDocumentElement });
					statementViewer.expandToLevel(3);
				}
			} else if(isObjectDataSource()) {
				// use JSONItem instead of creating a simple control
				if(iteratorModel.isNewDataSource()) {
					fJSONItem = DataSourceHelper.getJSONItemFromSystemFile(iteratorModel.getTemplateFilePath());
				} else {
					Object result = DataSourceHelper.getObjectDataSourceElement(fCachedDataSource);
					fJSONItem = (result instanceof JSONItem ? (JSONItem)result : null);
				}
				
				// there is no initial JSONItem, create simple controls
				if(null == fJSONItem) {
					createSimpleControls();
				} else {
					createFullControls();
					JSONObjectViewProvider objectProvider = new JSONObjectViewProvider();
					statementViewer.setLabelProvider(objectProvider);
					statementViewer.setContentProvider(objectProvider);
					stringsViewer.setLabelProvider(objectProvider);
					stringsViewer.setContentProvider(objectProvider);
					statementViewer.setInput(new JSONItem[]{fJSONItem});
					statementViewer.expandToLevel(3);
				}
			}
			// Pre-filling happens only here, so it occurs once per data-source change.
			updatePageControls();
		}
	}

	/**
	 * For an existing iterator, copies its select attribute into the statement text and the
	 * binding strings of its descendants into the strings text. The statement text is written
	 * first because StatementDocumentListener clears the strings text. Writing the strings
	 * afterwards keeps them, one per line in sorted order.
	 */
	private void updatePageControls() {
		if (iteratorModel.isEditing()) {
			String select = iteratorModel.getSelectedElement().getAttribute("select");
			if (select != null && select.length() > 0) {
				statementSource.getDocument().set(select);
				iteratorModel.setIteratorAttribute("select", select);
			}
			
			Set<String> list = new TreeSet<String>();
			extractChildrenBindingStrings(list, iteratorModel.getSelectedElement());
			if (list.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (Iterator<String> iterator = list.iterator(); iterator.hasNext();) {
					String statement = iterator.next();
					sb.append(statement);
					if (iterator.hasNext())
						sb.append('\n');
				}
				if (sb.length() > 0) {
					stringsSource.getDocument().set(sb.toString());
					iteratorModel.setSourceDatas(getExpressions());
				}
			}
		}
	}
	
	/**
	 * Checks run in order: empty statement, invalid XPath (document sources only), then empty
	 * strings, and the first failure wins. A multi-node statement selection then overrides any of
	 * these. updateButtons makes the wizard re-query canFlipToNextPage.
	 */
	private void validatePage() {
		String source = stringsSource.getDocument().get();
		String path = statementSource.getDocument().get();
		if (path == null || path.trim().length() <= 0) {
			setErrorMessage("Please select source path.");
		} else if (isDocumentDataSource() && xpathHelper.validateMultiXPathExpression(path) != null) {
			setErrorMessage(xpathHelper.validateMultiXPathExpression(path));
		} else if (source == null || source.trim().length() <= 0) {
			setErrorMessage("Please select source data.");
		} else
			setErrorMessage(null);
		
		StructuredSelection selection = (StructuredSelection) statementViewer.getSelection();
		if (selection.size() > 1)
			setErrorMessage("Can't choose more than one select statement.");
		
		getContainer().updateButtons();
	}
	
	/**
	 * Updates the page with current state.
	 */
	private void updatePage() {
		// In simple mode the column names are a copy of the expression lines, because no checked
		// nodes supply names.
		iteratorModel.setSourceDatas(getExpressions());
		if (!isFullControl)
			iteratorModel.setColumnNames(iteratorModel.getSourceDatas().clone());
		validatePage();
	}
	
	/**
	 * The data source type is decided by the local name of its model element.
	 */
	private boolean isDocumentDataSource() {
		ElementModel dataSource = iteratorModel.getDataSource();
		if(dataSource != null 
				&& dataSource.getLocalName().equals("documentDataSource")) {
			return true;
		} 
		return false;
	}

	private boolean isObjectDataSource() {
		ElementModel dataSource = iteratorModel.getDataSource();
		if(dataSource != null 
				&& dataSource.getLocalName().equals("objectDataSource")) {
			return true;
		}
		
		return false;
	}
	/**
	 * Recursively unchecks the widget's TreeItems
	 * 
	 * @param items
	 */
	private void uncheckTreeItems(TreeItem[] items) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked())
				items[i].setChecked(false);
			uncheckTreeItems(items[i].getItems());
		}
	}
	
	/**
	 * Recursively find and check the TreeItem
	 *  
	 * @param data
	 * @param items
	 */
	private void checkTreeItem(Object data, TreeItem[] items) {
		// Matches by identity of the item's data, so the object must be the same node or item the
		// viewer was given. break leaves only the current level after a match, and children are
		// searched before the next sibling.
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() == data) {
				items[i].setChecked(true);
				break;
			}
			checkTreeItem(data, items[i].getItems());
		}
	}
	
	/**
	 * Recursively find and select the TreeItem
	 * 
	 * @param data
	 * @param items
	 */
	private void selectTreeItem(Object data, TreeItem[] items) {
		// Same identity search as checkTreeItem, but it makes the match the tree's single
		// selection.
		for (int i = 0; i < items.length; i++) {
			if (items[i].getData() == data) {
				items[i].getParent().setSelection(items[i]);
				break;
			}
			selectTreeItem(data, items[i].getItems());
		}
	}
	
	/**
	 * Synchronize the viewer's selection and the text selection changes 
	 */
	private class StatementDocumentListener implements IDocumentListener {
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		/**
		 * Any statement change resets the strings side: both maps, the tree input and the text.
		 * Clearing the input first makes the strings listener's re-sync a no-op.
		 */
		public void documentChanged(DocumentEvent event) {
			stringsNodes.clear();
			stringsItems.clear();
			stringsViewer.setInput(null);
			stringsSource.getDocument().set("");
			
			String txt = event.getDocument().get();
			
			if(isDocumentDataSource()) { // for document data source
				// For document sources the text is validated first. The whole text is then
				// evaluated as one node, and only an element result becomes the strings tree root.
				// A text that fails or matches a non-element leaves the strings tree empty.
				String validMessage = xpathHelper.validateMultiXPathExpression(txt);
				if (validMessage == null) {
					setErrorMessage(null);
					iteratorModel.setIteratorAttribute("select", txt);
					synchronizeXPathStatementViewer();
					
					XPath xpath = XPathFactory.newInstance().newXPath();
					try {
						Object result = xpath.evaluate(txt, fDocumentElement, XPathConstants.NODE);
						if (result != null) {
							Node node = (Node) result;
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								stringsViewer.setInput((Element)node);
								stringsViewer.expandToLevel(3);
							}
						}
					} catch (XPathExpressionException e) {
						// Do not respond to the invalid expression
					}
				} else {
					setErrorMessage(validMessage);
				}
			} else if (isObjectDataSource()) { // for json object data source
				// update the model
				iteratorModel.setIteratorAttribute("select", txt);
				// synchronize the statement viewer
				synchronizeJSONStatementViewer();
				
				// For object sources no validation is done. The matched item is mapped to its
				// sub-selection target, and an array target is wrapped in a one-element array so
				// that it shows as a root node.
				JSONItem match = JSONHelper.evaluate(txt, fJSONItem);
				if(match != null) {
					JSONItem target = DataSourceHelper.getJSONItemForSubSelection(match);
					if(target.getValue() instanceof JSONArray) {
						stringsViewer.setInput(new JSONItem[]{target});
					} else {
						stringsViewer.setInput(target);
					}
					stringsViewer.expandToLevel(3);
				}
			}
			
			validatePage();
		}
	}
	
	/**
	 * A single selection of an object not already chosen replaces the chosen set and rewrites the
	 * statement text. Both maps are checked since only one is in use per data-source type. A
	 * selection of more than one node only revalidates, which reports the multi-selection error.
	 */
	private class StatementSelectionListener implements ISelectionChangedListener {
		public void selectionChanged(SelectionChangedEvent event) {
			StructuredSelection selection  = (StructuredSelection) event.getSelection();
			if (selection.size() > 0) {
				if(selection.size() == 1) {
					Object data = selection.getFirstElement();
					if(!statementNodes.containsKey(data) && !statementItems.containsKey(data)) {
						if(isDocumentDataSource()) { // xml data source
							Node node = (Node) data;
							statementNodes.clear();
							statementNodes.put(node, node.getClass());
							updateXPathStatementExpression();
						} else if (isObjectDataSource()) {
							// json data source
							JSONItem item = (JSONItem)data;
							statementItems.clear();
							statementItems.put(item, item.getClass());
							updateJSONStatementExpression();
						}
					}
				}
				
				validatePage();
			}
		}
	}
	
	/**
	 * Used by both layouts. It also fires when the update methods write the strings text; the
	 * flags then skip the re-sync, but updatePage still runs.
	 */
	private class StringsDocumentListener implements IDocumentListener {
		public void documentAboutToBeChanged(DocumentEvent event) {
		}

		public void documentChanged(DocumentEvent event) {
			if(isDocumentDataSource()) {
				synchronizeXPathStringsViewer();
			} else if (isObjectDataSource()) {
				synchronizeJSONStringsViewer();
			}
			updatePage();
		}
	}
	
	// the listener for stringsViewer
	private class StringsSelectionListener extends SelectionAdapter {

		public void widgetSelected(SelectionEvent e) {
			TreeItem item = (TreeItem) e.item;
			if (e.detail == SWT.CHECK) { // Comes from check event
				if(isDocumentDataSource()) {
					Node node = (Node) item.getData();
					if (item.getChecked())
						stringsNodes.put(node, node.getClass());
					else
						stringsNodes.remove(node);
					updateXPathStringsExpression();
				} else if (isObjectDataSource()){
					JSONItem jsonItem = (JSONItem)item.getData();
					if(item.getChecked()) {
						stringsItems.put(jsonItem, jsonItem.getClass());
					} else {
						stringsItems.remove(jsonItem);
					}
					updateJSONStringsExpression();
				}
			}
		}
	}

}
