/*
 * Lets the user choose the tag name of a component to add under a parent tag, either from the
 * names the schema parser allows for that parent or as free text typed into a combo. The schema
 * parser is resolved once at construction from the element's namespace, and createDialogArea fills
 * the table from the parent tag. Listeners on the two radios, the table and the combo keep OK
 * enabled only while the active mode has a selected row or non-blank text. okPressed stores the
 * chosen name, which callers read with getAddComponentName after open returns; setParentComponent
 * before a later open refreshes the table.
 */
package com.obnonor.data.wizards.iterator;

import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.ObnonorImages;
import com.obnonor.common.utils.SWTUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.designer.ui.DesignerPluginImages;
import com.obnonor.visualeditor.element.ElementModel;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ComponentDialog extends TrayDialog
{
	private String parentComponent;
	
	private String title = "Add Component";

	private TableViewer componentsTableViewer;
	
	private SchemaParser schemaParser;
	
	private Combo customizeCombo;
	
	/**
	 * Set by setParentComponent only when the parent really changes, and cleared by open once the
	 * table has been reloaded.
	 */
	private boolean changeInput = false;
	
	/**
	 * Stays null until OK is pressed, so callers get null after a cancel on a dialog that was
	 * never confirmed.
	 */
	private String addComponentName;
	
	private Button schemaRadio;
	
	private Button customerRadio;
	
	public ComponentDialog(Shell parent, String parentTagName, ElementModel model)
	{
		super(parent);
		this.parentComponent = parentTagName;
		// Resolved once here; a parent changed later through setParentComponent is still looked up
		// in this same parser.
		this.schemaParser = getSchemaParser(model);
		setHelpAvailable(false);
	}

	//  See Dialog.createButtonBar
	protected Control createButtonBar(Composite parent)
	{
		Control control = super.createButtonBar(parent);
		// Dialog builds the dialog area before the button bar, so this runs after the initial mode
		// is chosen and OK starts disabled even when the table has rows.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		return control;
	}

	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		if (title != null) newShell.setText(title);
	}

	protected Control createDialogArea(Composite parent) 
	{
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);		
		
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 300;
		composite.setLayoutData(data);
		
		Label typeLabel = new Label(composite, SWT.LEFT);
		typeLabel.setText("Select component type");
		SWTUtil.setBold(typeLabel);
		
		schemaRadio = new Button(composite, SWT.RADIO);
		schemaRadio.setText("Schema components (Select an existing schema component)");
		schemaRadio.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				// SWT sends a selection event to the radio being turned off as well, so this check
				// ignores the deselect event.
				if(((Button)event.widget).getSelection())
				{
					componentsTableViewer.getTable().setEnabled(true);
					customizeCombo.setEnabled(false);
					// An index of -1 means no row is selected, so OK is enabled only when a row
					// can be read in okPressed.
					if(componentsTableViewer.getTable().getSelectionIndex() > -1)
						ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
					else
						ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
			}
		});
		createSchemaComponent(composite);
		
		customerRadio = new Button(composite, SWT.RADIO);
		customerRadio.setText("Customize components (fill customize component name or select a customize component)");
		customerRadio.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent event)
			{
				if(((Button)event.widget).getSelection())
				{
					componentsTableViewer.getTable().setEnabled(false);
					customizeCombo.setEnabled(true);
					String name = customizeCombo.getText();
					// Whitespace-only text counts as empty, so a name of "  " keeps OK disabled.
					if(name != null && name.trim().length() > 0)
						ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
					else
						ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
				}
			}
		});
		createCustomizeComponent(composite);
		
		// Setting radio selection from code sends no selection events, so the widget states are
		// set directly below rather than by the radio listeners.
		List tableInputs = getTableInputFromTagName(parentComponent);
		componentsTableViewer.setInput(tableInputs);
		
		// With no schema names for the parent, the dialog opens in free-text mode; otherwise it
		// opens in schema mode.
		if(tableInputs.size() > 0)
		{
			schemaRadio.setSelection(true);
			customerRadio.setSelection(false);
			componentsTableViewer.getTable().setEnabled(true);
			customizeCombo.setEnabled(false);
		}
		else
		{
			schemaRadio.setSelection(false);
			customerRadio.setSelection(true);
			componentsTableViewer.getTable().setEnabled(false);
			customizeCombo.setEnabled(true);
		}
		return composite;
	}

	private void createSchemaComponent(Composite composite)
	{
		componentsTableViewer = new TableViewer(composite, SWT.FULL_SELECTION | SWT.BORDER | SWT.V_SCROLL);
		// Spans two rows and grabs spare space both ways, so the table takes most of the dialog's
		// height.
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		data.heightHint = 80;
		data.widthHint = 200;
		componentsTableViewer.getTable().setLayoutData(data);
		componentsTableViewer.setContentProvider(new ArrayContentProvider());
		componentsTableViewer.setLabelProvider(new TableLabelProvider());
		componentsTableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				if(componentsTableViewer.getTable().getSelectionIndex() > -1)
					ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
				else
					ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		});
	}
	
	private void createCustomizeComponent(Composite composite)
	{
		customizeCombo = new Combo(composite, SWT.BORDER);
		customizeCombo.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// Runs on each text change, so OK follows the combo text as the user types.
		customizeCombo.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e)
			{
				String name = customizeCombo.getText();
				if(name != null && name.trim().length() > 0)
					ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(true);
				else
					ComponentDialog.this.getButton(IDialogConstants.OK_ID).setEnabled(false);
			}
		});		
	}
	
	public void setParentComponent(String newParent)
	{
		// Example: with parent "window", passing "window" leaves changeInput false, while passing
		// "panel" stores "panel" and sets it true; a null current parent is kept as is.
		if(parentComponent == null || parentComponent.equals(newParent))
			changeInput = false;
		else
		{
			parentComponent = newParent;
			changeInput = true;
		}
	}
	
	protected void okPressed()
	{
		// The enabled widget marks the active mode; getSelection()[0] relies on OK being enabled
		// only while a row is selected.
		if(componentsTableViewer.getTable().getEnabled())
		{
			addComponentName = ((TableComponent)componentsTableViewer.getTable().getSelection()[0].getData()).getTagName();
		}
		if(customizeCombo.getEnabled())
		{
			addComponentName = customizeCombo.getText();
		}
		super.okPressed();
	}
	
	public int open()
	{
		// The table is rebuilt when setParentComponent changed the parent while the widgets exist.
		// Without them (before the first open or after a close) createDialogArea reads the parent.
		if(changeInput && getShell() != null)
		{
			// Rebuilt from the updated parent so the existing table matches it before the dialog
			// shows again.
			List tableInputs = getTableInputFromTagName(parentComponent);
			componentsTableViewer.setInput(tableInputs);
			changeInput = false;
		}
		return super.open();
	}
	
	public String getAddComponentName()
	{
		return addComponentName;
	}
	
	private List<TableComponent> getTableInputFromTagName(String tagName)
	{
		List<TableComponent> component = new ArrayList<TableComponent>();
		// Each returned name is used both as the shown label and as the tag name returned on OK.
		String[] compNames = schemaParser.getTagNames(tagName, null);
		for(String name : compNames)
		{
			component.add(new TableComponent(name, name));
		}
		return component;		
	}
	
	private SchemaParser getSchemaParser(ElementModel element)
	{
		SchemaParser parser = null;
		String namespaceUri = element.getNamespaceUri();
		// A null or blank namespace uses the designer's UI schema parser; any other namespace is
		// looked up in the project's schema repository.
		if(namespaceUri == null || namespaceUri.trim().length() == 0)
			parser = element.getDesigner().getUiSchemaParser();
		else
		{
			parser = SchemaManager.getSchemaRepository(element.getDesigner().getProject()).getSchemaParser(namespaceUri);
		}
		return parser;
	}
	
	/**
	 * Pairs a label with a tag name; this dialog always builds it with the same string for both.
	 */
	private class TableComponent
	{
		String componentName;
		String tagName;
		
		public TableComponent(String componentName, String tagName)
		{
			this.componentName = componentName;
			this.tagName = tagName;
		}
		
		public String getComponentName()
		{
			return componentName;
		}
		
		public String getTagName()
		{
			return tagName;
		}
	}
	
	private class TableLabelProvider extends LabelProvider
	{
		public String getText(Object element)
		{
			// Non-TableComponent input gets a null label.
			if(element instanceof TableComponent)
			{
				return ((TableComponent)element).getComponentName();
			}
			else
				return null;
		}
		
		public Image getImage(Object element)
		{
			Image image = null;
			if(element instanceof TableComponent)
			{
				image = ObnonorImages.createTagImage(((TableComponent)element).getTagName());
				// Falls back to the generic XML element icon when no tag-specific image exists.
				if(image == null)
					image =  DesignerPluginImages.getImage("com.obnonor.designer.xml_element.gif");
			}
			return image;
		}
	}
}
