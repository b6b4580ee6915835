/*
 * Builds the wizard page where the user enters a formatter's ID and the schema-defined attributes
 * for the chosen formatter type, checks them, and writes them onto a DOM element held by the
 * wizard model. createControl builds the fixed rows once. Each time the page is shown with a new
 * type, setVisible rebuilds the attribute controls from the schema and, when editing, loads the
 * existing element's values into them. Every edit runs validatePage, which checks the ID, then the
 * locale, then the format, and on success copies the control values onto the element through
 * updatePage. The attNameToControl map is the shared link between the schema attribute names and
 * the widgets holding their values.
 */
package com.obnonor.data.wizards.formatter;

import com.obnonor.common.utils.IDGenerator;
import com.obnonor.common.utils.StringUtil;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.visualeditor.element.ElementModel;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;
import org.eclipse.xsd.XSDAttributeUse;
import org.w3c.dom.Element;

public class FormatterPage extends WizardPage  {

    private static final String PAGE_TITLE = FormatterWizardBundle.getString("FormatterPage.title");
    private static final String PAGE_DESC = FormatterWizardBundle.getString("FormatterPage.desc");

    private static final String ERROR_ID_DEFINED = FormatterWizardBundle.getString("FormatterPage.ERROR_ID_DEFINED");
    private static final String ERROR_ID_EMPTY = FormatterWizardBundle.getString("FormatterPage.ERROR_ID_EMPTY");
    private static final String ERROR_LOCALE_INVALID = FormatterWizardBundle.getString("FormatterPage.ERROR_LOCALE_INVALID");

    private static final String ERROR_MESSAGEFORMAT_INVALID = FormatterWizardBundle.getString("FormatterPage.ERROR_MESSAGEFORMAT_INVALID");
    private static final String ERROR_DECIMALFORMAT_INVALID = FormatterWizardBundle.getString("FormatterPage.ERROR_DECIMALFORMAT_INVALID");
    private static final String ERROR_DATEFORMAT_INVALID = FormatterWizardBundle.getString("FormatterPage.ERROR_DATEFORMAT_INVALID");


    private static final String FORMAT_ATTRIBUTE = "format";
    private static final String LOCALE_ATTRIBUTE = "locale";

    /**
     * Passed to the model to get the ID proposed for a new formatter; the model decides the final
     * text.
     */
    private static final String FORMATTER_ID_DEFAULT = "formatter";
    private Composite attributeComposite;
    private Composite advancedComposite = null;
    private Text formatterID = null;
    private Button advancedButton = null;
    private SchemaParser schemaParser = null;
    /**
     * Starts empty, so the first showing with any non-empty model type counts as a type change and
     * builds the attribute controls.
     */
    private String formatterType = "";
    
    /**
     * Maps each editable attribute name to the widget holding its value; validation and updatePage
     * read values only through this map, and attributes with no entry are never written.
     */
    private Map<String, Control> attNameToControl = new HashMap<String, Control>();
    /**
     * Schema attribute uses keyed by name; only the entry for the format attribute is read, to see
     * whether an empty format is allowed.
     */
    private Map<String, XSDAttributeUse> attNameToXSDAttributeUse = new HashMap<String, XSDAttributeUse>();
    
    private Label dynamicLabel;
    /**
     * Created once and reused: it is the format field for most types and the locale field for
     * currencyFormatter, so updateDialogArea never disposes it.
     */
    private Text dynamicText;
    private FormatterWizardModel formatterWizardModel;
    /**
     * While editing, stays false until fillValueToControls has loaded the stored values; until
     * then validatePage returns true without checking, so the controls filled during loading do
     * not cause validation or write-back.
     */
    private boolean isEditValueInitalized = false;	
    public FormatterPage(String pageName, FormatterWizardModel formatterWizardModel,
            SchemaParser schemaParser) {
        super(pageName);
        this.setTitle(PAGE_TITLE);
        this.setDescription(PAGE_DESC);
        this.formatterWizardModel = formatterWizardModel;
        this.schemaParser = schemaParser;
    }
 

    /**
     * Rebuilds only when the page is reached from the type selection page, or has no previous
     * page, and the model's type differs from the one last built, so moving back and forth without
     * a type change keeps what the user typed.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
             IWizardPage previoutPage = getPreviousPage();
            if (previoutPage == null || previoutPage instanceof FormatterTypeSelectionPage) {               

                String type = formatterWizardModel.getType();
                if (!type.equals(this.formatterType)) {
                    this.formatterType = type;
                    this.setTitle(StringUtil.capitalizeFirstChar(type));
                    // Must run before the ID and values are filled in, because updateDialogArea
                    // clears both text fields and replaces the attribute controls.
                    updateDialogArea();

                    if (formatterWizardModel.isEditFormatter()) {
                        Element formatterElement = formatterWizardModel.getElement();
                        formatterID.setText(formatterElement.getAttribute("id"));
                        // An existing formatter keeps its ID; no ID modify listener exists in edit
                        // mode, so this setText runs no validation.
                        formatterID.setEnabled(false);
                        fillValueToControls(formatterElement);
                    } else {
                        formatterID.setText(formatterWizardModel.getDefaultFormatterID(FORMATTER_ID_DEFAULT));
                    }

                    // For currencyFormatter the advanced composite left over from an earlier type
                    // is already disposed, so this block is skipped and no advanced button is
                    // shown.
                    if (advancedComposite != null && !advancedComposite.isDisposed()) {
                        advancedComposite.setVisible(false);
                        advancedButton.setText(IDEWorkbenchMessages.showAdvanced);
                        getShell().layout(true, true);
                    }
                    // New formatters are validated at once so that an invalid default ID shows its
                    // error and marks the page incomplete before the user types anything.
                    if (!formatterWizardModel.isEditFormatter()) {
                        validatePage();
                    }
                }
            }
        }
    }

    /**
     * Lays out two columns: an ID row, a dynamic row whose label and meaning updateDialogArea sets
     * later, and a full-width composite for the per-type controls. It must run before setVisible,
     * which uses formatterID and dynamicText.
     */
    public void createControl(Composite parent) {
        Composite c = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        c.setLayout(gl);
        c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Label idLabel = new Label(c, SWT.NONE);
        idLabel.setText("ID:");
        GridData data = new GridData( SWT.LEFT, SWT.TOP, false, false);
        data.horizontalIndent = 5;
        idLabel.setLayoutData(data);
        idLabel.setToolTipText(schemaParser.getDataAttributeDescription("id"));

        formatterID = new Text(c, SWT.BORDER);
        formatterID.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // The ID listener is added only for new formatters; in edit mode the ID is fixed and
        // validatePage skips the ID check.
        if(!formatterWizardModel.isEditFormatter()){
            formatterID.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                    validatePage();
                }
            });
        }

        dynamicLabel = new Label(c, SWT.NONE);
        dynamicLabel.setText("Format:");
        data = new GridData( SWT.LEFT, SWT.TOP, false, false);
        data.horizontalIndent = 5;
        dynamicLabel.setLayoutData(data);
        dynamicText = new Text(c, SWT.BORDER);
        dynamicText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        dynamicText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validatePage();
            }
        });


        // Spans both columns and holds the advanced button and advanced composite that
        // updateDialogArea recreates for each type.
        attributeComposite = new Composite(c, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        attributeComposite.setLayout(layout);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        attributeComposite.setLayoutData(layoutData);

          	
        setControl(c);
    }
    
    /**
     * Tears down the controls built for the previous type and builds new ones from the schema
     * properties of formatterType. Order matters: widgets are disposed and both maps cleared
     * before new controls are added. Clearing the text fields fires their modify listeners, which
     * may run validatePage against the new empty state.
     */
    private void updateDialogArea() {

        if (advancedButton != null) {
            advancedButton.dispose();
        }

        for (Iterator iterator = attNameToControl.keySet().iterator(); iterator.hasNext();) {
            String attName = (String) iterator.next();
            Control control = attNameToControl.get(attName);
            // dynamicText is mapped to format or locale but belongs to the fixed layout, so it is
            // kept while every other mapped control is disposed.
            if(!control.equals(dynamicText)){
                control.dispose();
            }
        }
        attNameToControl.clear();
        attNameToXSDAttributeUse.clear();
        if (advancedComposite != null) {
            advancedComposite.dispose();
        }
        formatterID.setText("");
        dynamicText.setText("");
        // currencyFormatter gets only a locale field in the dynamic row, with no advanced section.
        // Every other type uses the dynamic row for the format and places the remaining attributes
        // in the advanced composite.
        if(!formatterType.equals("currencyFormatter")){
            advancedButton = new Button(attributeComposite, SWT.PUSH);
            advancedButton.setText(IDEWorkbenchMessages.hideAdvanced);
            GridData data = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
            advancedButton.setLayoutData(data);
            advancedButton.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // Passes the current visibility, so each click toggles the advanced section.
                    handleAdvancedButton(advancedComposite.getVisible());
                }
            });
            dynamicLabel.setText(StringUtil.capitalizeFirstChar(FORMAT_ATTRIBUTE)+":");
            dynamicLabel.setToolTipText(schemaParser.getDataAttributeDescription(FORMAT_ATTRIBUTE));
            // The format value is read from the shared dynamicText rather than from a control in
            // the advanced section.
            attNameToControl.put(FORMAT_ATTRIBUTE, dynamicText);
    
            advancedComposite = new Composite(attributeComposite, SWT.NONE);
            GridLayout gl = new GridLayout(2, false);
            advancedComposite.setLayout(gl);
            GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
            layoutData.heightHint = 300;
            advancedComposite.setLayoutData(layoutData);
    
            EList props = schemaParser.getProperties(formatterType);
            // Sorts required attributes first by name, then optional ones with format first,
            // locale second and the rest by name. For example, optional lenient, locale, format
            // and dateStyle come out as format, locale, dateStyle, lenient. A required attribute
            // would come before all four.
            TreeSet set = new TreeSet(new Comparator<XSDAttributeUse>() {
                public int compare(XSDAttributeUse o1, XSDAttributeUse o2) {
                    XSDAttributeUse att1 = o1;
                    XSDAttributeUse att2 = o2;
    
                    String att1Name = att1.getAttributeDeclaration().getName();
                    String att2Name = att2.getAttributeDeclaration().getName();
    
                    if (att1.isRequired()) {
                        if (att2.isRequired()) {
                            return att1Name.compareTo(att2Name);
                        } else {
                            return -1;
                        }
                    }
                    if (att2.isRequired()) {
                        return 1;
                    }
                    if (att1Name.equals(FORMAT_ATTRIBUTE)) {
                        return -1;
                    }
                    if (att1Name.equals(LOCALE_ATTRIBUTE)) {
                        if (att2Name.equals(FORMAT_ATTRIBUTE)) {
                            return 1;
                        } else {
                            return -1;
                        }
                    }
                    if (att2Name.equals(FORMAT_ATTRIBUTE) || att2Name.equals(LOCALE_ATTRIBUTE)) {
                        return 1;
                    }
    
                    // Two uses whose names compare equal here count as one element to the TreeSet,
                    // so only the first added is kept.
                    return att1Name.compareTo(att2Name);
                }
            });
            set.addAll(props);
    
            for (Iterator iterator = set.iterator(); iterator.hasNext();) {
                XSDAttributeUse attUse = (XSDAttributeUse) iterator.next();
                String attName = attUse.getAttributeDeclaration().getName();
    
                // id has its own row and class is not offered for editing, so neither gets a
                // control here.
                if (attName.equals("id") || attName.equals("class") ) {
                    continue;
                }
    
                // Format gets no new widget, since dynamicText already holds it; only its schema
                // use is stored for the required check in isValidFormat.
                if (attName.equals(FORMAT_ATTRIBUTE)) {
                    attNameToXSDAttributeUse.put(attName, attUse);                
                } else {
                    Label label = new Label(advancedComposite, SWT.NONE);
                    label.setText(StringUtil.capitalizeFirstChar(attName) + ":");
                    label.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
                    label.setToolTipText(schemaParser.getDataAttributeDescription(attName));
                    // Attributes with a fixed set of values get a read-only combo whose first item
                    // is empty; choosing it leaves the attribute unset, because updatePage removes
                    // blank attributes.
                    if (attName.equals("dateFormatInstance")) {
                        String[] values = {"", "date", "time", "date,time"};
                        Combo combo = createCombo(advancedComposite, values);
                        attNameToControl.put(attName, combo);
                    } else if (attName.equals("dateStyle")) {
                        String[] values = {"", "short", "medium", "long", "full"};
                        Combo combo = createCombo(advancedComposite, values);
                        attNameToControl.put(attName, combo);
                    } else if (attName.equals("timeStyle")) {
                        String[] values = {"", "short", "medium", "long", "full"};
                        Combo combo = createCombo(advancedComposite, values);
                        attNameToControl.put(attName, combo);
                    } else if (attName.equals("lenient")) {
                        String[] values = {"", "true", "false"};
                        Combo combo = createCombo(advancedComposite, values);
                        attNameToControl.put(attName, combo);
                    } else {
                        Text text = new Text(advancedComposite, SWT.BORDER);
                        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
                        attNameToControl.put(attName, text);
                        text.addModifyListener(new ModifyListener() {
                            public void modifyText(ModifyEvent e) {
                                validatePage();
                            }
                        });
                    }
                    attNameToXSDAttributeUse.put(attName, attUse);
                }
            }
        }else{
            // For currencyFormatter no format entry is mapped, so isValidFormat finds no format
            // control and passes.
            dynamicLabel.setText(StringUtil.capitalizeFirstChar(LOCALE_ATTRIBUTE)+":");
            dynamicLabel.setToolTipText(schemaParser.getDataAttributeDescription(LOCALE_ATTRIBUTE));
            attNameToControl.put(LOCALE_ATTRIBUTE, dynamicText);
            
        }
        
    }
    
    /**
     * Builds a read-only combo holding the given values; selecting an item triggers validation
     * like typing in a text field.
     */
    private Combo createCombo(Composite c, String[] values) {
        Combo combo = new Combo(c, SWT.READ_ONLY);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
        combo.setLayoutData(layoutData);
        combo.setItems(values);
        combo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validatePage();
            }
        });

        return combo;
    }
    
   /**
    * Runs the checks in order: ID (new formatters only), locale, format. The first failure sets
    * its own error message and stops the chain. On success the error is cleared, which the
    * override below turns into page complete, and the values are written to the element. Callers
    * ignore the returned flag.
    */
   private boolean validatePage() {
    	// while editing, skip validation until the existing values have been loaded
    	if(formatterWizardModel.isEditFormatter() && !isEditValueInitalized) return true;       
        if (formatterWizardModel.isEditFormatter() || isValidFormatterID()) {
            if (isValidLocale()) {
                if (isValidFormat()) {
                    setErrorMessage(null);
                    updatePage();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Copies the current control values onto the formatter element, creating it first when needed.
     * It runs only after a successful validatePage, so the element reflects only values that
     * passed validation.
     */
    private void updatePage() {
        Element formatterElement = null;
        Element element = formatterWizardModel.getElement();
        // The model's element is reused only if its local name matches the selected type; after a
        // type change a new element is made instead.
        if (element != null && element.getLocalName().equals(formatterWizardModel.getType())) {
            formatterElement = formatterWizardModel.getElement();
        } else {
            // The new element is created in the designer's document, in the data namespace with
            // the data prefix, and stored in the model, so later calls reuse it rather than create
            // another one.
            ElementModel elementModel = formatterWizardModel.getElementModel();
            formatterElement = elementModel.getDesigner().getFileDocument().createElementNS(
                    DataUtil.getDataNamespace(elementModel), formatterType);
            formatterElement.setPrefix("data");
            formatterWizardModel.setElement(formatterElement);            
        }
        // In edit mode the ID attribute is left as it was loaded.
        if(!formatterWizardModel.isEditFormatter()) {
            formatterElement.setAttribute("id", formatterID.getText());
        }
            
        for (Iterator iterator = schemaParser.getProperties(formatterType).iterator(); iterator.hasNext();) {
            XSDAttributeUse attribute = (XSDAttributeUse) iterator.next();
            String name = attribute.getAttributeDeclaration().getName();
            if (name.equals("id") || name.equals("class")) {
                continue;
            }
            // Schema attributes without a control, such as format for currencyFormatter, are left
            // untouched on the element.
            Control control = attNameToControl.get(name);
            if (control != null) {
                String value = null;
                if (control instanceof Text) {
                    value = ((Text)control).getText();
                } else if (control instanceof Combo) {
                    value = ((Combo)control).getText();
                }
                // A value that is empty or only spaces removes the attribute, so clearing a field
                // or picking the empty combo item unsets it; other values are stored untrimmed.
                if (value != null && value.trim().length() != 0) {
                    formatterElement.setAttribute(name, value);
                } else {
                    formatterElement.removeAttribute(name);
                }
            }            
        }
    }
    
    /**
     * Loads an existing element's attribute values into the mapped controls and then enables
     * validation in edit mode. It must run after updateDialogArea has built the controls for the
     * element's type.
     */
    private void fillValueToControls(Element formatterElement) {
        for (Iterator iterator = schemaParser.getProperties(formatterType).iterator(); iterator.hasNext();) {
            XSDAttributeUse attribute = (XSDAttributeUse) iterator.next();
            String name = attribute.getAttributeDeclaration().getName();

            if (name.equals("id") || name.equals("class")) {
                continue;
            }

            Control control = attNameToControl.get(name);
            // Element.getAttribute returns an empty string for an absent attribute, so such
            // controls are cleared. Names with no mapped control match neither instanceof test and
            // are skipped.
            String value = formatterElement.getAttribute(name);
            if (value != null) {
                if (control instanceof Text) {
                    ((Text)control).setText(value);
                } else if (control instanceof Combo) {
                    ((Combo)control).setText(value);
                }
            }
        }
        // Set only after all controls are filled, so the modify events fired during loading pass
        // through validatePage without checking or writing.
        isEditValueInitalized = true;
    }

    /**
     * The parameter is the section's current visibility: true hides it and switches the button to
     * show, false shows it and switches the button to hide. Relaying out the whole shell lets the
     * dialog resize. Calls on a disposed composite or button do nothing.
     */
    private void handleAdvancedButton(boolean visiable) {
        if (advancedComposite == null || advancedComposite.isDisposed())
            return;
        if (advancedButton == null || advancedButton.isDisposed())
            return;

        if (visiable) {
            advancedComposite.setVisible(false);
            advancedButton.setText(IDEWorkbenchMessages.showAdvanced);
            getShell().layout(true, true);
        } else {
            advancedComposite.setVisible(true);
            advancedButton.setText(IDEWorkbenchMessages.hideAdvanced);
            getShell().layout(true, true);
        }
    }

    /**
     * Checks in order: not blank, accepted by IDGenerator, then not already used according to the
     * model. The format check uses the untrimmed text and the uniqueness check the trimmed text.
     * Each failure sets its own error message.
     */
    private boolean isValidFormatterID() {
        String id = formatterID.getText();
        if (id.trim().length() == 0) {
            setErrorMessage(ERROR_ID_EMPTY);
            return false;
        }
        
        if (!IDGenerator.isValidStringValue(id)) {
            setErrorMessage(FormatterWizardBundle.getString("FormatterPage.ERROR_INVALID_STRING", new Object[]{id}));
            return false;
        }
        
        else {
            if (!formatterWizardModel.isValidDataFormatterId(id.trim())) {
                setErrorMessage(ERROR_ID_DEFINED);
                return false;
            }
        }

        return true;
    }

    /**
     * Any exception from getLocal, such as an ill-formed language or region from Locale.Builder,
     * is caught and reported as an invalid locale.
     */
    private boolean isValidLocale() {
        try {
            getLocal();
            return true;
        } catch (Exception e) {
            setErrorMessage(ERROR_LOCALE_INVALID);
            return false;
        }
    }

    /**
     * An empty or blank field means the platform default locale.
     */
    private Locale getLocal() {
        String locale = ((Text) attNameToControl.get(LOCALE_ATTRIBUTE)).getText();
        if(locale.trim().length() == 0) {
            return Locale.getDefault();
        }        
        String country = "";
        int idx = locale.indexOf('_');
        // Splits at the first underscore only when it is not the first character. For example
        // "en_US" gives language en and region US. "_US" is not split and fails as a language.
        // "en_US_POSIX" gives region US_POSIX, which the builder rejects.
        if(idx > 0) {
            country = locale.substring(idx + 1);
            locale = locale.substring(0, idx);
        }

        // The part after the underscore is the country; an ill-formed language or country throws.
        return new Locale.Builder().setLanguage(locale).setRegion(country).build();
    }

    /**
     * Checks that the format text is a valid pattern for the selected type, using the same JDK
     * class that would parse it, built with the current locale.
     */
    private boolean isValidFormat() {
        Text formatTextControl = ((Text) attNameToControl.get(FORMAT_ATTRIBUTE));
        // No format control is mapped for currencyFormatter, so there is nothing to check.
        if (formatTextControl == null) {
            return true;
        }
        String format = formatTextControl.getText();
        // A blank format passes only when the schema marks format as optional; if it is required,
        // the type checks below report it as invalid.
        if (format.trim().length() == 0) {
            XSDAttributeUse attUse = attNameToXSDAttributeUse.get(FORMAT_ATTRIBUTE);
            if (!attUse.isRequired()) {
                return true;
            }
        }

        if (formatterType.equals("messageFormatter")) {
            if (format == null || format.trim().length() == 0) {
                setErrorMessage(ERROR_MESSAGEFORMAT_INVALID);
                return false;
            }
            try {
                // MessageFormat's constructor rejects bad patterns, for example "{0" with an
                // unclosed brace, and the exception is turned into the message-format error.
                MessageFormat mf = new MessageFormat(format);
                mf.setLocale(getLocal());
            } catch (Exception e) {
                setErrorMessage(ERROR_MESSAGEFORMAT_INVALID);
                return false;
            }
        }
        if (formatterType.equals("decimalFormatter")) {
            if (format == null || format.trim().length() == 0) {
                setErrorMessage(ERROR_DECIMALFORMAT_INVALID);
                return false;
            }
            try {
                // applyPattern rejects patterns such as "0.0.0" with two decimal separators.
                // getLocal runs inside the try, so its failures also land here.
                DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(getLocal());
                df.applyPattern(format);
            } catch (Exception e) {
                setErrorMessage(ERROR_DECIMALFORMAT_INVALID);
                return false;
            }
        }
        if (formatterType.equals("dateFormatter")) {
            if (format == null || format.trim().length() == 0) {
                setErrorMessage(ERROR_DATEFORMAT_INVALID);
                return false;
            }
            try {
                // The constructor rejects pattern letters it does not know, for example "q". Types
                // other than these three accept any non-blank format.
                SimpleDateFormat df = new SimpleDateFormat(format, getLocal());
            } catch (Exception e) {
                setErrorMessage(ERROR_DATEFORMAT_INVALID);
                return false;
            }
        }
        return true;
    }

    /**
     * Ties page completion to the error state: a non-blank message makes the page incomplete, and
     * null or blank makes it complete. So setErrorMessage(null) in validatePage is what lets the
     * wizard go on.
     */
    @Override
    public void setErrorMessage(String newMessage) {
        super.setErrorMessage(newMessage);
        if (newMessage != null && newMessage.trim().length() > 0) {
            setPageComplete(false);
        } else {
            setPageComplete(true);
        }
    }
}
