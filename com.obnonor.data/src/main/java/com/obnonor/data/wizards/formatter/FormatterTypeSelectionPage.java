/*
 * Shows the formatter element types in a table and renders an HTML description of whichever one is
 * selected. The constructor reads the project's UI syntax type, and getInput uses it to offer
 * three types for XAL_HTML and six for any other syntax. Selecting a row asks the schema parser
 * for that type's XSD description and passes it through DescriptionFormatter into the browser;
 * double-clicking moves to the next page. setDefaultSelectionType only has an effect when called
 * before createControl, and getSelectedType reads the chosen row back once the control exists.
 */
package com.obnonor.data.wizards.formatter;

import com.obnonor.common.natures.ObnonorProjectSettings;
import com.obnonor.common.utils.CommonPluginImages;
import com.obnonor.common.xml.SchemaParser;
import com.obnonor.common.xml.UISyntaxType;
import com.obnonor.designer.decorators.DescriptionFormatter;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class FormatterTypeSelectionPage extends WizardPage {

    /**
     * Page strings are resolved from the formatter wizard bundle once, when the class loads.
     */
    private static final String PAGE_TITLE = FormatterWizardBundle.getString("FormatterTypeSelectionPage.title");
    private static final String PAGE_DESC = FormatterWizardBundle.getString("FormatterTypeSelectionPage.desc");
    private static final String FORMATTER_TYPES_LABEL = FormatterWizardBundle.getString("FormatterTypeSelectionPage.FORMATTER_TYPES_LABEL");
    private static final String DESCRIPTION_LABEL = FormatterWizardBundle.getString("FormatterTypeSelectionPage.DESCRIPTION_LABEL");
    private static final String DESCRIPTION_DEFAULT = FormatterWizardBundle.getString("FormatterTypeSelectionPage.DESCRIPTION_DEFAULT");

    /**
     * Type names double as table rows, as the keys handed unchanged to getXsdDescription, and as
     * the text getSelectedType returns.
     */
    private static final String DECIMAL_FORMATTER = "decimalFormatter";
    private static final String CURRENCY_FORMATTER = "currencyFormatter";
    private static final String DATE_FORMATTER = "dateFormatter";
    private static final String MESSAGE_FORMATTER = "messageFormatter";
    private static final String FORMATTER = "formatter";
    private static final String FORMATTER_CHAIN = "formatterChain";

    private SchemaParser schemaParser;
    private TableViewer formatterTypeTableViewer;
    private Browser descriptionBrowser;
    /**
     * The empty default matches no row, so nothing is preselected unless setDefaultSelectionType
     * supplies a listed name first.
     */
    private String selectionType = "";
    private UISyntaxType uiSyntaxType;

    public FormatterTypeSelectionPage(String pageName, FormatterWizardModel wizardModel, SchemaParser schemaParser) {
        super(pageName);
        setTitle(PAGE_TITLE);
        setDescription(PAGE_DESC);
        // The syntax type is read once here, so getInput keeps using this value for the life of
        // the page.
        uiSyntaxType = ObnonorProjectSettings.getProjectUiSyntaxType(wizardModel.getElementModel().getDesigner().getProject());
        this.schemaParser = schemaParser;
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
    }

    /**
     * Lays out one grid column: bold heading, type table, separator, bold description heading,
     * then a bordered composite holding the browser. The table is filled and preselected only at
     * the end, because setSelection fires the selection listener, which writes into
     * descriptionBrowser and needs it created.
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        composite.setLayoutData(data);
        Label label = new Label(composite, SWT.NONE);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText(FORMATTER_TYPES_LABEL);
        formatterTypeTableViewer = new TableViewer(composite, SWT.BORDER | SWT.TOP);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        // A 70-pixel height hint keeps the table short so the browser gets the remaining space.
        gridData.heightHint = 70;
        formatterTypeTableViewer.getTable().setLayoutData(gridData);
        // ArrayContentProvider turns the List from getInput into one row per String.
        formatterTypeTableViewer.setContentProvider(new ArrayContentProvider());
        formatterTypeTableViewer.setLabelProvider(new FormatterTypeLabelProvider());
        formatterTypeTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection selection = (IStructuredSelection) formatterTypeTableViewer.getSelection();
                Object element = selection.getFirstElement();
                // An empty selection, such as a preselected name that matched no row, leaves the
                // browser text as it was.
                if (element == null) {
                    return;
                }
                // Elements always come from getInput, so each one is a String type name.
                String source = (String) element;
                String description = schemaParser.getXsdDescription(source);
                String html = DescriptionFormatter.getInstance().format(description);
                descriptionBrowser.setText(html);
            }
        });
        formatterTypeTableViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Double-click behaves like pressing Next: the wizard shows whatever getNextPage
                // returns.
                getWizard().getContainer().showPage(getNextPage());
            }
        });
        //split bar
        new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
                SWT.FILL, SWT.CENTER, false, false));
        //description label
        label = new Label(composite, SWT.NONE);
        label.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        label.setText(DESCRIPTION_LABEL);
        //description browser
        Composite browserComposite = new Composite(composite, SWT.BORDER);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        browserComposite.setLayout(gridLayout);
        GridData gridData2 = new GridData(GridData.FILL_BOTH);
        gridData2.grabExcessHorizontalSpace = true;
        gridData2.grabExcessVerticalSpace = true;
        gridData2.horizontalSpan = 2;
        gridData2.verticalSpan = 1;
        browserComposite.setLayoutData(gridData2);
        descriptionBrowser = new Browser(browserComposite, SWT.NONE);
        GridData data2 = new GridData(GridData.FILL_BOTH);
        data2.grabExcessHorizontalSpace = true;
        data2.grabExcessVerticalSpace = true;
        data2.horizontalSpan = 1;
        data2.verticalSpan = 1;
        // FILL_BOTH with grab lets the browser grow past this 50-pixel preferred height.
        data2.heightHint = 50;
        descriptionBrowser.setLayoutData(data2);
        descriptionBrowser.setFont(JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
        // Placeholder text stays until a type is selected.
        descriptionBrowser.setText(DESCRIPTION_DEFAULT);
        //set input
        formatterTypeTableViewer.setInput(getInput());
        // Selecting the default here triggers the listener above, so the preselected type's
        // description appears immediately.
        formatterTypeTableViewer.setSelection(new StructuredSelection(selectionType));
        //finish
        setControl(composite);
    }

    /**
     * Returns the first selected row's text, which equals the type name because the label provider
     * keeps LabelProvider's toString-based text; null when no row is selected. Calling it before
     * createControl fails because the viewer field is still null.
     */
    public String getSelectedType() {
        TableItem[] selection = formatterTypeTableViewer.getTable().getSelection();
        if (selection != null && selection.length > 0) {
            return formatterTypeTableViewer.getTable().getSelection()[0].getText();
        } else {
            return null;
        }
    }

    public void setDefaultSelectionType(String selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * Builds a new list on each call, and list order is display order; for XAL_HTML the rows are
     * decimalFormatter, messageFormatter and formatterChain.
     */
    private List<String> getInput() {
        List<String> list = new ArrayList<String>();
        if (uiSyntaxType == UISyntaxType.XAL_HTML) {
            list.add(DECIMAL_FORMATTER);
            list.add(MESSAGE_FORMATTER);
            list.add(FORMATTER_CHAIN);
        } else {
            list.add(DECIMAL_FORMATTER);
            list.add(CURRENCY_FORMATTER);
            list.add(DATE_FORMATTER);
            list.add(MESSAGE_FORMATTER);
            list.add(FORMATTER);
            list.add(FORMATTER_CHAIN);
        }
        return list;
    }

    /**
     * Maps each type name to its icon; the six images are fetched from CommonPluginImages once,
     * when the provider is created in createControl.
     */
    private class FormatterTypeLabelProvider extends LabelProvider {

        Image decimalFormatter = CommonPluginImages.get("com.obnonor.common.ui.decimalFormatter.gif");
        Image currencyFormatter = CommonPluginImages.get("com.obnonor.common.ui.currencyFormatter.gif");
        Image dateFormatter = CommonPluginImages.get("com.obnonor.common.ui.dateFormatter.gif");
        Image messageFormatter = CommonPluginImages.get("com.obnonor.common.ui.messageFormatter.gif");
        Image formatter = CommonPluginImages.get("com.obnonor.common.ui.formatter.gif");
        Image formatterChain = CommonPluginImages.get("com.obnonor.common.ui.formatterChain.gif");

        public Image getImage(Object element) {
            if (element.equals(DECIMAL_FORMATTER)) {
                return decimalFormatter;
            } else if (element.equals(CURRENCY_FORMATTER)) {
                return currencyFormatter;
            } else if (element.equals(DATE_FORMATTER)) {
                return dateFormatter;
            } else if (element.equals(MESSAGE_FORMATTER)) {
                return messageFormatter;
            } else if (element.equals(FORMATTER)) {
                return formatter;
            } else if (element.equals(FORMATTER_CHAIN)) {
                return formatterChain;
            } else {
                // Any name not listed above falls back to the workbench's shared element image.
                return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_ELEMENT);
            }
        }

        public void dispose() {
            super.dispose();
        }
    }
}
