/*
 * Modal dialog that collects a formatter type, an ID and the attributes the data schema defines
 * for that type, then adds a matching element under the designer's root when OK is pressed. The
 * type combo drives updateDialogArea, which disposes and rebuilds one label and control per schema
 * attribute. These widgets are kept in maps keyed by attribute name, which validation and
 * okPressed read back. Every edit runs validateForm, and its error message turns the OK button on
 * or off through the setErrorMessage override. Non-blank text entries are carried over by name
 * when the type changes.
 */
package com.obnonor.data.dialogs;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.schemas.SchemaManager;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.data.utils.DataComponentInjector;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.designer.utils.DesignerIDEHelper;
import com.obnonor.visualeditor.element.ElementModel;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.xsd.XSDAttributeUse;

public class CreateFormatterDialog extends TitleAreaDialog {
	
	private static final String TITLE = "Create Formatter";
	private static final String MESSAGE = "Use the fields below to define the properties of the formatter.";
	
	private Text _formatterID = null;
	private Combo _formatterType = null;
	
	private ElementModel _elementModel = null;	
	private String _defaultType = "messageFormatter";
	private SchemaParser schemaParser = null;
	
	/**
	 * All four maps are keyed by schema attribute name; the first three are cleared on every
	 * rebuild, while remembered values last for the dialog's lifetime.
	 */
	private Map<String, Label> attNameToLabel = new HashMap<String, Label>();
	private Map<String, Control> attNameToControl = new HashMap<String, Control>();
	private Map<String, XSDAttributeUse> attNameToXSDAttributeUse = new HashMap<String, XSDAttributeUse>();
	private Map<String, String> attNameToPrevAttValue = new HashMap<String, String>();
	
	
	public CreateFormatterDialog(Shell parentShell, ElementModel elementModel) {
		super(parentShell);
		setTitle(TITLE);
		_elementModel = elementModel;
		
		IProject proj = _elementModel.getDesigner().getProject();
		// The project's UI syntax picks which data schema namespace supplies the formatter
		// attributes; NXML projects use the other namespace.
		if( ObnonorProjectSettings.getProjectUiSyntaxType(proj) != UISyntaxType.NXML ){
			schemaParser = SchemaManager.getSchemaRepository(proj).getSchemaParser( "http://openxal.org/core/data" ); 
		}else{
			schemaParser = SchemaManager.getSchemaRepository(proj).getSchemaParser( "http://obnonor.com/data" );
		}
	}
	
	/**
	 * Lets the caller preselect a formatter type in place of messageFormatter.
	 */
	public CreateFormatterDialog(Shell parentShell, ElementModel elementModel, String defaultType){
		this(parentShell, elementModel);
		_defaultType = defaultType;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {

		setTitle(TITLE);
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gdLayout = new GridLayout();
		gdLayout.marginHeight = 10;
		gdLayout.marginWidth = 10;
		composite.setLayout(gdLayout);
		GridData gridData = new GridData(SWT.FILL,SWT.FILL,true,true);
		composite.setLayoutData(gridData);
		
		Label label = new Label(composite, SWT.NONE);
		label.setText("Type:");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		_formatterType = new Combo(composite, SWT.READ_ONLY);
		_formatterType.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent e) {
				validateForm();
				
				// Rebuild the attribute fields for the new type and grow or shrink the shell to fit
				Point oldSize = getShell().getSize();
				// orgSize and newSize are preferred sizes before and after the rebuild, and only
				// their height difference is added to the current size, so a user-set width is
				// kept. For example, a 500x400 shell whose preferred height goes from 300 to 360
				// becomes 500x460; equal heights just re-layout.
				Point orgSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
				updateDialogArea(composite);
				Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
				
				if( newSize.y ==  orgSize.y )
					getShell().layout(true, true);
				else
					getShell().setSize(new Point(oldSize.x, oldSize.y + (newSize.y-orgSize.y)));
				
				// Runs again against the rebuilt controls, since the locale and format checks read
				// whichever Text fields the maps now hold.
				validateForm();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				
			}
			
		});
		
		GridData gdFormatterTypeCombo = new GridData(SWT.NONE);
		gdFormatterTypeCombo.horizontalAlignment = GridData.FILL;
		gdFormatterTypeCombo.grabExcessHorizontalSpace = true;
		_formatterType.setLayoutData(gdFormatterTypeCombo);

		label = new Label(composite, SWT.NONE);
		label.setText("*ID:");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The ID tooltip comes from the schema's description of the id attribute.
		label.setToolTipText(schemaParser.getDataAttributeDescription("id"));
		
		_formatterID = new Text(composite, SWT.BORDER);
		GridData gdFormatterIDText = new GridData(SWT.NONE);
		gdFormatterIDText.horizontalAlignment = GridData.FILL;
		gdFormatterIDText.grabExcessHorizontalSpace = true;
		_formatterID.setLayoutData(gdFormatterIDText);
		_formatterID.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				validateForm();
			}
		});
		
		// initialize must run first, because updateDialogArea reads the selected type from the
		// combo to pick the schema attributes.
		initialize();
		updateDialogArea(composite);
		
		return composite;
	}
	
	private void initialize(){
		_formatterType.add("decimalFormatter");
		_formatterType.add("currencyFormatter");
		_formatterType.add("messageFormatter");
		_formatterType.add("dateFormatter");
		
		_formatterType.setText(_defaultType);
		// This runs before the button bar exists, which is why setErrorMessage null-checks the OK
		// button.
		validateForm();
	}
	
	private void updateDialogArea(Composite composite){
		
		// Old widgets are disposed so the new set is laid out after the ID field in schema order.
		for(Label label : attNameToLabel.values()){
			label.dispose();
		}
		attNameToLabel.clear();
		
		for(String attName : attNameToControl.keySet()){
			Control control = attNameToControl.get(attName);
			if( control instanceof Text ){
				// Only non-blank Text values are remembered; combo selections are not carried over
				// to the next type.
				if( ((Text)control).getText() != null && ((Text)control).getText().trim().length() > 0 )
					attNameToPrevAttValue.put(attName, ((Text)control).getText());
			}
			control.dispose();
		}
		attNameToControl.clear();
		attNameToXSDAttributeUse.clear();
		 
		EList list = null;
		if(schemaParser!=null){
			list = schemaParser.getProperties(_formatterType.getText());   
		} else{
			list = null;
		}
		
		// Required attributes first, then "format", then "locale", otherwise by name
		Comparator<XSDAttributeUse> comp = new Comparator<XSDAttributeUse>(){

			// Required attributes come first by name, then format, then locale, then the rest by
			// name; for example, optional lenient, locale, format and dateStyle sort as format,
			// locale, dateStyle, lenient.
			public int compare(XSDAttributeUse o1, XSDAttributeUse o2) {
				if( o1.isRequired()){
					if( o2.isRequired() )
						return o1.getAttributeDeclaration().getName().compareTo(o2.getAttributeDeclaration().getName()); 
					else
						return -1;
				}else{
					if( o2.isRequired() )
						return 1;
					else{
						if(o1.getAttributeDeclaration().getName().equals("format"))					
							return -1;
						else if( o1.getAttributeDeclaration().getName().equals("locale") ){
							if(o2.getAttributeDeclaration().getName().equals("format") )
								return 1;
							else
								return -1;
						}
						else if( o2.getAttributeDeclaration().getName().equals("format") || o2.getAttributeDeclaration().getName().equals("locale") )
							return 1;
						else
							return o1.getAttributeDeclaration().getName().compareTo(o2.getAttributeDeclaration().getName());  
					}
				}
			}
			
		};
		
		// A TreeSet keeps one entry per comparator-equal pair, so two uses with the same name and
		// required flag become one field.
		TreeSet<XSDAttributeUse> treeSet = new TreeSet<XSDAttributeUse>(comp);
		treeSet.addAll(list);

		for (Iterator iter = treeSet.iterator(); iter.hasNext();) {
			XSDAttributeUse attributeUse = (XSDAttributeUse) iter.next();
			String name = attributeUse.getAttributeDeclaration().getName();
			// id already has its own field above, and class gets no field.
			if(name.equals("id")||name.equals("class")){
				continue;
			}

			Label attribLabel = new Label(composite, SWT.NONE);
			if(attributeUse.isRequired()){
				attribLabel.setText("*"+StringUtil.capitalizeFirstChar(name) + ":");                  
			}else{
				attribLabel.setText(StringUtil.capitalizeFirstChar(name) + ":");                  
			}			
			attribLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			attribLabel.setToolTipText(schemaParser.getDataAttributeDescription(name));

			Control control = null;
			// These four attributes get read-only combos whose blank first item leaves the
			// attribute unset, since okPressed writes only non-empty values.
			if (name.equals("dateFormatInstance")){
				control = createCombo(composite);
				((Combo)control).add("");
				((Combo)control).add("date");
				((Combo)control).add("time");
				((Combo)control).add("date,time");
			} else if( name.equals("dateStyle")){
				control = createCombo(composite);
				((Combo)control).add("");
				((Combo)control).add("short");
				((Combo)control).add("medium");
				((Combo)control).add("long");
				((Combo)control).add("full");
			} else if( name.equals("timeStyle")){
				control = createCombo(composite);
				((Combo)control).add("");
				((Combo)control).add("short");
				((Combo)control).add("medium");
				((Combo)control).add("long");
				((Combo)control).add("full");
			} else if( name.equals("lenient")){
				control = createCombo(composite);
				((Combo)control).add("");
				((Combo)control).add("true");
				((Combo)control).add("false");
			}else{
				control = new Text(composite, SWT.BORDER);
				((Text)control).addModifyListener(new ModifyListener(){
					public void modifyText(ModifyEvent e) {
						validateForm();
					}
				});
				// Restores text typed for an attribute of the same name under an earlier type.
				if( attNameToPrevAttValue.get(name) != null )
					((Text)control).setText(attNameToPrevAttValue.get(name));
			}

			GridData gdata = new GridData(SWT.NONE);
			gdata.horizontalAlignment = GridData.FILL;
			gdata.grabExcessHorizontalSpace = true;
			control.setLayoutData(gdata);
			
			// Registers the widgets so the next rebuild can dispose them and validation and
			// okPressed can find them by name.
			attNameToLabel.put(name, attribLabel);
			attNameToControl.put(name, control);
			attNameToXSDAttributeUse.put(name, attributeUse);
		}
	}

	/**
	 * Checks run in the order name, locale, format and stop at the first failure, leaving that
	 * error shown; OK is enabled only when all three pass and the message is cleared.
	 */
	private void validateForm(){
		if( !validateName() ) return;
		setErrorMessage(null);
		
		if( !validateLocale() ) return;
		setErrorMessage(null);
		
		if( !validateFormat() ) return;
		setErrorMessage(null);
	}

	private boolean validateName(){
		String formatterID = _formatterID.getText();
		
		// The ID is trimmed before the duplicate check, so surrounding spaces do not make a taken
		// ID look new.
		if(formatterID == null || formatterID.trim().length()==0){
			setErrorMessage("Please fill in a valid formatter id.");
			return false;
		}
		else if( !isValidDataFormatterId(formatterID.trim())){
			setErrorMessage("Data formatter id already exists!");
			return false;
		}
		return true;
	}

	private boolean validateLocale(){
		try{
			getLocal();
		} catch(Exception e){
			setErrorMessage("Please fill in a valid locale.");
			return false;
		}
		return true;
	}

	/**
	 * Blank text gives the JVM default locale. Otherwise the text is split at the first underscore
	 * into language and region: en_US gives en and US, while de gives de with an empty region.
	 * Builder errors become an IllegalArgumentException, which validateLocale turns into a form
	 * error.
	 */
	private Locale getLocal() throws IllegalArgumentException {
		
		Text localeControl = (Text)attNameToControl.get("locale");
			
		String localeStr = localeControl.getText();
		if( localeStr == null || localeStr.trim().length()==0)
			return Locale.getDefault();
		
		Locale locale = null;
		String language = localeStr;

		int firstUnderScore = language.indexOf('_');
		String country = "";
		try {
			// A leading underscore, as in _US, is not split, so the whole string is tried as a
			// language.
			if( firstUnderScore > 0 ){
				country = language.substring(firstUnderScore+1);
				language = language.substring(0, firstUnderScore);
			}
			locale = new Locale.Builder().setLanguage(language).setRegion(country).build();
		} catch(Exception e) {
			throw new IllegalArgumentException("Illegal locale : "+language+"\n"+e.getMessage() );
		}
		
		return locale;
	}

	private boolean validateFormat(){
		String formatterType = _formatterType.getText();
		Text formatControl = (Text)attNameToControl.get("format");
		// Types whose schema has no format attribute pass.
		if( formatControl == null )
			return true;
		
		// An empty format is accepted only when the schema marks it optional.
		if( ( formatControl.getText() == null || formatControl.getText().trim().length()==0 ) && !attNameToXSDAttributeUse.get("format").isRequired() )
			return true;
		
		String format = formatControl.getText();
		// Each check builds the matching java.text formatter with the chosen locale, which throws
		// on a malformed pattern; currencyFormatter has no branch and passes once it gets here.
		if(formatterType.equals("messageFormatter")){
			// An empty value reaching this point means format is required.
			if(format == null || format.trim().length()==0 ){
				setErrorMessage("Please fill in a valid MessageFormat Pattern.");
				return false;
			} else {
				try {
					new MessageFormat(format).setLocale(getLocal());
				} catch (Exception ex) {
					setErrorMessage("Please fill in a valid MessageFormat Pattern.");
					return false;
				}
			}
		}

		if(formatterType.equals("decimalFormatter")){
			if(format == null || format.trim().length()==0 ){
				setErrorMessage("Please fill in a valid DecimalFormat Pattern.");
				return false;
			} else {
				// The number instance is cast to DecimalFormat so applyPattern checks the pattern
				// against that locale's symbols.
				try {
					((DecimalFormat) NumberFormat.getNumberInstance(getLocal()))
							.applyPattern(format);
				} catch (Exception ex) {
					setErrorMessage("Please fill in a valid DecimalFormat Pattern.");
					return false;
				}
			}
		}
		
		if(formatterType.equals("dateFormatter")){
			if(format == null || format.trim().length()==0 ){
				setErrorMessage("Please fill in a valid DateFormat Pattern.");
				return false;
			} else {
				try {
					new SimpleDateFormat(format, getLocal());
				} catch (Exception ex) {
					setErrorMessage("Please fill in a valid DateFormat Pattern.");
					return false;
				}
			}
		}
		return true;
	}	

	@Override
	protected void okPressed(){		
		
   		 // The insert position is worked out from the formatter type and the root's file element.
   		 int insertIndex = DataComponentInjector.getInsertIndex(_formatterType.getText(), 
   				 _elementModel.getDesigner().getRootElement().getFileElement());   
         
   		 // The element is created under the root with the data prefix and the namespace DataUtil
   		 // derives from the edited element.
   		 ElementModel emodel = _elementModel.getDesigner().createElementModel(_formatterType.getText(), 
         								DataUtil.getDataNamespace(_elementModel), "data", 
         								_elementModel.getDesigner().getRootElement(), insertIndex);
		emodel.setAttribute("id", _formatterID.getText());

		EList list = null;
		if(schemaParser!=null){
			list = schemaParser.getProperties(_formatterType.getText());
		}else{
			list = null; 
		}

		// Walks the schema list again rather than the maps, so only attributes of the current type
		// are written, and skipped or empty fields leave their attributes absent.
		for (int i = 0; i < list.size(); i++) {
			String attName = ((XSDAttributeUse) list.get(i)).getAttributeDeclaration().getName();
			if(attName.equals("id") || attName.equals("class") ){
				continue;
			}else{
				Control control = attNameToControl.get(attName);
				if( control != null ){
					String value = null;
					if( control instanceof Text )
						value = ((Text)control).getText();
					else if( control instanceof Combo )
						value =  ((Combo)control).getText();
					if( value != null && value.length() > 0 )
						emodel.setAttribute(attName, value);
				}
			}
		}
		
		// Tells the designer about the new element, then refreshes the editor's dirty state.
		_elementModel.getDesigner().fireElementAdded(emodel, _elementModel.getDesigner().getRootElement());
		DesignerIDEHelper.getEditorForDesigner(_elementModel.getDesigner()).updateIsDirty();
		
        super.okPressed();   
	}
	
	@Override
	protected void configureShell(Shell shell) {   
		super.configureShell(shell);
		shell.setText(TITLE);
	}   
	
	@Override
	protected Control createButtonBar(Composite parent) {   
		Control control = super.createButtonBar(parent);
		// OK starts disabled because the ID field starts empty; a later setErrorMessage(null) from
		// validateForm turns it on.
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		this.setMessage(MESSAGE);
		return control;  
	}
	
	@Override
	public void setErrorMessage(String errorMsg){
		super.setErrorMessage(errorMsg);
		// While createDialogArea runs, the button bar is not yet built, so getButton returns null
		// here.
		if( getButton(IDialogConstants.OK_ID) != null )
			getButton(IDialogConstants.OK_ID).setEnabled(errorMsg == null ? true : false);
	}
	
	private Combo createCombo(Composite parent){
		// Read-only, so only the listed values can be chosen; each selection revalidates the form.
		Combo combo =  new Combo(parent, SWT.READ_ONLY);
		combo.addSelectionListener(new SelectionListener(){
			
			public void widgetSelected(SelectionEvent e) {
				validateForm();
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		return combo;
	}
	
	/**
	 * An ID is free when DataUtil's list of existing formatter IDs is null, empty or does not
	 * contain it; the match is exact and case-sensitive.
	 */
	private boolean isValidDataFormatterId(String formatterId){
		List dataFormatterIdList = DataUtil.getExistedDataFormatterId();
		if( dataFormatterIdList != null && !dataFormatterIdList.isEmpty() ){
			if( dataFormatterIdList.contains(formatterId) )
				return false;
		}
		return true;
	}
}
