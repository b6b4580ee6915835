/*
 * A text field and a button are laid out by hand: the text takes the width left after the button's
 * preferred width. The editor's value is the field's text. The button opens a list of handler
 * strings, and picking one applies the value and closes the editor. The strings come from the
 * extension point: each handlerCollector whose filter accepts the project adds those of its
 * collector's handlers that have an id. Focus listeners on both controls end the edit only when
 * neither holds focus and no dialog or proposal popup is open.
 */
package com.obnonor.data.wizards.datasource;

import com.obnonor.designer.wizards.event.BasicHandlerCollector;
import com.obnonor.designer.wizards.event.EventModel;
import com.obnonor.designer.wizards.event.HandlerModel;
import com.obnonor.designer.wizards.event.NxConfigElementFilter;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Cell editor of an event attribute: a text field and a button that picks a handler of the open
 * file. A handler is written as the type of its collector in com.obnonor.designer.eventWizardSelectHandlers,
 * the tag delimiter and the element's id, e.g. "dataSource://ds1"; content assist (Ctrl+Space)
 * offers the same handlers.
 */
public class EventWizardDialogCellEditor extends CellEditor {

	private String buttonText;
	private String event;
	private ElementModel elementModel;
	/**
	 * True while the handler dialog is open, so focus moving into the dialog does not end the
	 * edit.
	 */
	private boolean dialogOpen;
	private ContentProposalAdapter proposalAdapter;

	protected Composite composite;
	protected Text text;
	protected Button button;

	public EventWizardDialogCellEditor(TableViewer viewer, int column, String buttonText) {
		this.buttonText = buttonText;
		// create() calls createControl, so buttonText must be set first. elementModel is set later
		// and must be set before the button or content assist is used, since getHandlers reads it.
		create(viewer.getTable());
	}

	/**
	 * @param event the name of the attribute being edited
	 */
	public void setEvent(String event) {
		this.event = event;
	}

	public void setElementModel(ElementModel elementModel) {
		this.elementModel = elementModel;
	}

	/**
	 * Offers the handlers of the element model's file as content assist of the text field.
	 */
	public void installSourceContentAssist() {
		// The adapter is made once per editor, triggered by Ctrl+Space with no auto-activation
		// characters. Later calls only replace the provider, so the proposals are recomputed from
		// the current element model's file.
		if (proposalAdapter == null) {
			proposalAdapter = new ContentProposalAdapter(text, new TextContentAdapter(), null, KeyStroke.getInstance(SWT.CTRL, ' '), null);
			// Accepting a proposal replaces the whole text instead of inserting at the caret.
			proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
		}
		SimpleContentProposalProvider provider = new SimpleContentProposalProvider(getHandlers());
		// With filtering on, only proposals starting with the typed text are listed.
		provider.setFiltering(true);
		proposalAdapter.setContentProposalProvider(provider);
	}

	protected Control createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		text = new Text(composite, SWT.NONE);
		button = new Button(composite, SWT.PUSH);
		button.setText(buttonText);
		composite.setLayout(new Layout() {
			protected Point computeSize(Composite c, int wHint, int hHint, boolean flushCache) {
				// The preferred size is the text field's alone; the button adds no width.
				return text.computeSize(wHint, hHint, flushCache);
			}

			protected void layout(Composite c, boolean flushCache) {
				Rectangle area = c.getClientArea();
				// A hidden button gets zero width, so the text fills the cell. With a 200-pixel
				// cell and a 30-pixel button, the text spans 0 to 170 and the button 170 to 200.
				int width = button.getVisible() ? button.computeSize(SWT.DEFAULT, area.height).x : 0;
				text.setBounds(0, 0, area.width - width, area.height);
				button.setBounds(area.width - width, 0, width, area.height);
			}
		});
		addListeners(text);
		addListeners(button);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				openDialog();
			}
		});
		return composite;
	}

	/**
	 * Enter applies and Escape cancels; the edit ends when the focus leaves the text field and the
	 * button for good.
	 */
	private void addListeners(Control control) {
		control.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				keyReleaseOccured(e);
			}
		});
		control.addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				// Deferred because, when focus moves from the text to the button, focusLost fires
				// before the button holds focus; run later, isFocusControl reflects the new owner.
				composite.getDisplay().asyncExec(new Runnable() {
					public void run() {
						// Also checks disposal, since the editor may be gone by the time the
						// runnable runs.
						if (!dialogOpen && !composite.isDisposed() && !text.isFocusControl() && !button.isFocusControl()
								&& (proposalAdapter == null || !proposalAdapter.isProposalPopupOpen()))
							EventWizardDialogCellEditor.this.focusLost();
					}
				});
			}
		});
	}

	private void openDialog() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(button.getShell(), new LabelProvider());
		dialog.setTitle("Select Handler");
		dialog.setMessage("Select the handler of \"" + event + "\":");
		dialog.setElements(getHandlers());
		dialogOpen = true;
		// open() blocks until the dialog closes; Cancel or an empty choice leaves the text
		// unchanged.
		boolean ok = dialog.open() == Window.OK && dialog.getFirstResult() != null;
		dialogOpen = false;
		if (ok) {
			text.setText((String) dialog.getFirstResult());
			// The value is marked dirty and applied before deactivate() closes the editor.
			markDirty();
			fireApplyEditorValue();
			deactivate();
		}
	}

	private String[] getHandlers() {
		List<String> handlers = new ArrayList<String>();
		Designer designer = elementModel.getDesigner();
		for (IConfigurationElement config : Platform.getExtensionRegistry().getConfigurationElementsFor(
				"com.obnonor.designer.eventWizardSelectHandlers")) {
			String type = config.getAttribute("type");
			// Only handlerCollector elements with a type attribute count; the rest are skipped.
			if (!config.getName().equals("handlerCollector") || type == null)
				continue;
			try {
				// The filter decides whether the collector applies to this project. Each call
				// creates new filter and collector instances.
				if (((NxConfigElementFilter) config.createExecutableExtension("filterClass")).shouldShow(designer.getProject())) {
					BasicHandlerCollector collector = (BasicHandlerCollector) config.createExecutableExtension("collectorClass");
					// The collector gets a new EventModel of the element being edited.
					collector.setEventModel(new EventModel(elementModel));
					for (HandlerModel handler : collector.getHandlers()) {
						String id = handler.getElement().getAttribute("id");
						// Handlers without an id cannot be written as a reference, so they are
						// left out.
						if (id != null)
							handlers.add(type + designer.getTagDelimiter() + id);
					}
				}
			} catch (CoreException e) {
				// A failing extension is printed and skipped; the others still contribute.
				e.printStackTrace();
			}
		}
		return handlers.toArray(new String[handlers.size()]);
	}

	protected boolean dependsOnExternalFocusListener() {
		// False because the editor watches focus itself through the listeners added in
		// addListeners.
		return false;
	}

	protected Object doGetValue() {
		return text.getText();
	}

	protected void doSetFocus() {
		text.setFocus();
	}

	protected void doSetValue(Object value) {
		// A null value shows as empty text.
		text.setText(value == null ? "" : value.toString());
	}
}
