/*
 * Wizard page that lists the formatters a binding can use and records the choice in the shared
 * binding model. The constructor builds the list once. A no-formatter row comes first, then the
 * formatters of scope "current" found by six collectors for the selected element, then a row that
 * opens a nested create-formatter wizard. Picking a row writes its id to the model. Picking the
 * last row also makes the nested wizard node the selected node, which getNextPage and validatePage
 * then follow. A collected formatter whose id matches the model's formatter id is preselected;
 * otherwise the no-formatter row is.
 */
package com.obnonor.data.wizards.binding;

import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.data.wizard.event.CurrencyFormatterHandlerCollector;
import com.obnonor.data.wizard.event.DateFormatterHandlerCollector;
import com.obnonor.data.wizard.event.DecimalFormatterHandlerCollector;
import com.obnonor.data.wizard.event.FormatterChainHandlerCollector;
import com.obnonor.data.wizard.event.FormatterHandlerCollector;
import com.obnonor.data.wizard.event.MessageFormatterHandlerCollector;
import com.obnonor.data.wizards.formatter.CreateFormatterWizard;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.designer.wizards.data.ObnonorDataWizardDialog;
import com.obnonor.designer.wizards.event.BasicHandlerCollector;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.designer.wizards.event.HandlerModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page for selecting an existing formatter or creating a new one.
 * 
 */
public class CreateBindingSelectFormatterWizardPage extends WizardSelectionPage {

	public static final String PAGE_NAME = "CreateBindingSelectFormatterWizardPage";

	// label displayed when there is no formatter
	private static final String EMPTY_FORMATTER = "Do not use formatter";

	// label of the entry that opens the create formatter wizard
	private static final String NEW_FORMATTER = "Create New Formatter...";

	// base on the binding model
	private BindingModel bindingModel;

	// all the formatters
	private ArrayList<FormatterNode> formatterNodes;

	// wizard node for creating a new formatter
	private CreateFormatterWizardNode createFormatter = new CreateFormatterWizardNode();

	// default formatter node ,will be selected primarily ,in modify binding
	// condition
	private FormatterNode defaultNode;

	/**
	 * Builds the row list at once, so the preselected row comes from the formatter id the model
	 * holds at construction; a later change to that id moves neither the list nor the
	 * preselection.
	 */
	public CreateBindingSelectFormatterWizardPage(BindingModel bindingModel) {
		super(PAGE_NAME);
		setTitle("Select the formatter of data binding");
		setDescription("Select an existing formatter or create a new one.");
		this.bindingModel = bindingModel;
		initial();
	}

	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());
		composite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// the select formatter label
		Label selectFormatter = new Label(composite, SWT.LEFT);
		GridData gData = new GridData(GridData.FILL_HORIZONTAL);
		selectFormatter.setText("Select Formatter");
		selectFormatter.setLayoutData(gData);

		// the select formatter table start
		TableViewer fTableViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER);
		fTableViewer.setContentProvider(new ArrayContentProvider());
		fTableViewer.setLabelProvider(new FormatterLabelProvider());
		fTableViewer.addSelectionChangedListener(new FormatterSelectionChangedListener());
		fTableViewer.addDoubleClickListener(new FormatterDoubleClickListener());
		GridData gridData = new GridData(GridData.FILL_BOTH);
		fTableViewer.getTable().setLayoutData(gridData);
		// Selecting defaultNode fires the selection listener, so the model's formatter id is
		// written and the page validated before the user does anything.
		fTableViewer.setInput(formatterNodes);
		fTableViewer.setSelection(new StructuredSelection(defaultNode));
		// the select formatter table end

		Label setFormat = new Label(composite, SWT.LEFT);
		gData = new GridData(GridData.FILL_HORIZONTAL);
		setFormat.setText("Format");
		Text format = new Text(composite, SWT.WRAP | SWT.READ_ONLY);

		gridData = new GridData(GridData.FILL_BOTH);
		format.setText("formatter");
		format.setLayoutData(gridData);

		setControl(composite);
	}

	/**
	 * Initialization
	 */
	protected void initial() {
		// The no-formatter row goes first and stays the default unless collectFormatter finds a
		// matching id. Its empty id is what the model gets when it is picked, and
		// CreateBindingWizard then writes no formatter attribute.
		formatterNodes = new ArrayList<FormatterNode>();
		FormatterNode node1 = new FormatterNode();
		defaultNode = node1;
		node1.setText(EMPTY_FORMATTER);
		node1.setId(""); //$NON-NLS-1$
		node1.setImage(DesignerPluginImages.getImage("com.obnonor.designer.empty_node.gif"));
		formatterNodes.add(node1);

		// read extend and builtin formatter
		collectFormatter();
		// The create row is appended after every collected formatter. The selection listener
		// recognises it by its text, because its id is empty just like the no-formatter row's.
		FormatterNode newFormatterNode = new FormatterNode();
		newFormatterNode.setText(NEW_FORMATTER);
		newFormatterNode.setId(""); //$NON-NLS-1$
		newFormatterNode.setImage(DesignerPluginImages.getImage("com.obnonor.designer.create_new_object.gif"));
		formatterNodes.add(newFormatterNode);
	}

	/**
	 * collect all the formatters whose scope is "current"
	 */
	protected void collectFormatter() {
		// get the icons
		Image formatterImage = CommonPluginImages.get("com.obnonor.common.ui.formatter.gif");
		Image chainImage = CommonPluginImages.get("com.obnonor.common.ui.formatterChain.gif");
		// All six collectors share one event model built on the selected element. The blocks
		// differ only in the collector, the row text and the icon.
		BasicHandlerCollector collector = new CurrencyFormatterHandlerCollector();
		EventModel eventModel = new EventModel(bindingModel.getSelectedElement());
		collector.setEventModel(eventModel);
		List<HandlerModel> list = collector.getHandlers();
		for (HandlerModel handler : list) {
			// Handlers of any other scope are left out of the list.
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));
			// If several rows match the model's formatter id, the last one collected wins, since
			// each later match overwrites defaultNode.
			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("currencyFormatter");
			fn.setImage(formatterImage);
			formatterNodes.add(fn);
		}
		collector = new DateFormatterHandlerCollector();
		collector.setEventModel(eventModel);
		list = collector.getHandlers();
		for (HandlerModel handler : list) {
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));
			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("dateFormatter");
			fn.setImage(formatterImage);
			formatterNodes.add(fn);
		}
		collector = new DecimalFormatterHandlerCollector();
		collector.setEventModel(eventModel);
		list = collector.getHandlers();
		for (HandlerModel handler : list) {
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));
			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("decimalFormatter");
			fn.setImage(formatterImage);
			formatterNodes.add(fn);
		}
		collector = new MessageFormatterHandlerCollector();
		collector.setEventModel(eventModel);
		list = collector.getHandlers();
		for (HandlerModel handler : list) {
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));
			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("messageFormatter");
			fn.setImage(formatterImage);
			formatterNodes.add(fn);
		}
		collector = new FormatterHandlerCollector();
		collector.setEventModel(eventModel);
		list = collector.getHandlers();
		for (HandlerModel handler : list) {
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));
			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("formatter");
			fn.setImage(formatterImage);
			formatterNodes.add(fn);
		}
		collector = new FormatterChainHandlerCollector();
		collector.setEventModel(eventModel);
		list = collector.getHandlers();
		for (HandlerModel handler : list) {
			if (!handler.getScope().equals("current"))
				continue;
			FormatterNode fn = new FormatterNode();
			fn.setId(handler.getElement().getAttribute("id"));

			if (fn.getId().equals(bindingModel.getFormatterId()))
				defaultNode = fn;
			fn.setText("formatterChain");
			// Chains get their own icon; every other collected row uses the plain formatter icon.
			fn.setImage(chainImage);
			formatterNodes.add(fn);
		}
	}

	/**
	 * Next stays enabled whatever row is selected; getNextPage decides where it leads.
	 */
	public boolean canFlipToNextPage() {
		return true;
	}

	/**
	 * With no selected node, that is any row but the create row, the binding wizard's own page
	 * order is followed. With the create row, the WizardSelectionPage superclass takes the next
	 * page from the node's nested create-formatter wizard.
	 */
	public IWizardPage getNextPage() {
		if (getSelectedNode() == null) {
			IWizard w = getWizard();
			return w.getNextPage(this);
		}

		return super.getNextPage();
	}

	/**
	 * While the create row is selected the page is incomplete, which keeps the binding wizard's
	 * Finish disabled until the user goes through Next.
	 */
	protected void validatePage() {

		if (getSelectedNode() == null) {
			setPageComplete(true);
		} else {
			setPageComplete(false);
		}

	}

	/**
	 * Hiding marks the page complete whatever the selection, so moving on to the nested wizard or
	 * another page does not block Finish. Showing it again recomputes completion from the current
	 * selection.
	 */
	public void setVisible(boolean visible) {
		if (visible) {
			validatePage();
		} else {
			setPageComplete(true);
		}
		super.setVisible(visible);
	}

	// selectionChanged listener
	private class FormatterSelectionChangedListener implements ISelectionChangedListener {

		/**
		 * Every change writes the row's id to the model, so picking the create row resets the
		 * formatter id to empty until the nested wizard's finish sets the new one. Example:
		 * picking "dateFormatter(df1)" stores "df1" and clears the selected node.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection selection = event.getSelection();

			if (selection instanceof StructuredSelection) {
				Object selectedObj = ((StructuredSelection) selection).getFirstElement();
				// An empty selection returns early and leaves the selected node, the model and the
				// completion state untouched.
				if (selectedObj == null) {
					return;
				}
				FormatterNode row = (FormatterNode) selectedObj;

				// create new formatter
				if (row.getText().equals(NEW_FORMATTER)) {
					setSelectedNode(createFormatter);
				} else {
					setSelectedNode(null);
				}
				// selected formatter
				bindingModel.setFormatterId(row.getId());
			}
			validatePage();

		}
	}

	/**
	 * doubleClick listener
	 * 
	 */
	private class FormatterDoubleClickListener implements IDoubleClickListener {

		/**
		 * Since canFlipToNextPage is always true, a double click on any row acts like pressing
		 * Next.
		 */
		public void doubleClick(DoubleClickEvent event) {

			if (canFlipToNextPage()) {
				// Casts the container, so this page only works inside a ObnonorDataWizardDialog.
				ObnonorDataWizardDialog dialog = (ObnonorDataWizardDialog) getWizard().getContainer();
				dialog.gotoNextPage();
			}
		}
	}

	/**
	 * Builds the create-formatter wizard lazily on the first getWizard call and then keeps
	 * returning that same instance.
	 */
	private class CreateFormatterWizardNode implements IWizardNode {
		private Wizard wizard;

		public void dispose() {
		}

		public Point getExtent() {
			return null;
		}

		public IWizard getWizard() {
			if (wizard == null) {
				// finished before the binding wizard, it hands the new formatter's id on to the binding
				wizard = new CreateFormatterWizard(bindingModel.getSelectedElement()) {
					public boolean performFinish() {
						// The new formatter's id is read only after the superclass finish has run.
						// It is copied whatever that result was, and the result is returned
						// unchanged.
						boolean finished = super.performFinish();
						bindingModel.setFormatterId(model.getElement().getAttribute("id"));
						return finished;
					}
				};
			}
			return wizard;
		}

		/**
		 * True once getWizard has created the nested wizard.
		 */
		public boolean isContentCreated() {
			return wizard != null;
		}
	}

	/**
	 * One table row: the id is what goes into the model; the text and image are what the label
	 * provider shows.
	 */
	private class FormatterNode {
		private String id;
		private String text;
		private Image image;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	private class FormatterLabelProvider extends LabelProvider {

		public Image getImage(Object element) {
			return ((FormatterNode) element).getImage();
		}

		/**
		 * A non-blank id is appended in parentheses, so a date formatter with id "df1" reads
		 * "dateFormatter(df1)". The two rows with empty ids show their text alone.
		 */
		public String getText(Object element) {
			FormatterNode formatterNode = (FormatterNode) element;
			String label = formatterNode.getText();
			String id = formatterNode.getId();
			if (id != null && id.trim().length() != 0) {
				label += "(" + id + ")";
			}
			return label;
		}
	}
}
