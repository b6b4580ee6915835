package com.obnonor.designer.editors;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

import com.obnonor.common.xml.XmlParser;
import com.obnonor.designer.outline.ObnonorContentOutlinePage;
import com.obnonor.visualeditor.element.ElementModel;
import com.obnonor.visualeditor.ui.Designer;
import com.obnonor.visualeditor.ui.IDesignerListener;

/**
 * The editor of the product's UI XML files: a design page (the element tree of the file's
 * designer) and a source page, kept in step when the page changes, and a content outline.
 */
public class ObnonorXmlEditor extends MultiPageEditorPart implements IDesignerListener {
	public static final String ID = "com.obnonor.designer.editors.ObnonorXmlEditor";
	public static final int DESIGN_PAGE = 0;
	public static final int SOURCE_PAGE = 1;

	public IFile _file;
	private Designer _loaded;
	private String _loadedText;
	private ObnonorVisualEditor _visualEditor;
	private SourceViewer _source;
	private ObnonorContentOutlinePage _outline;
	/** the designer's text when the source page was last filled or read */
	private String _syncedText;
	/** the designer's text when the file was last read or saved */
	private String _savedText;
	private boolean _sourceChanged;
	private boolean _updatingSource;
	private boolean _dirty;

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Only workspace files can be opened, since reading and saving go through IFile.
		if (!(input instanceof IFileEditorInput)) {
			throw new PartInitException("Not a file: " + input.getName());
		}
		super.init(site, input);
		_file = ((IFileEditorInput) input).getFile();
		setPartName(_file.getName());
		// The file is read during init, so a malformed file makes opening fail rather than leaving
		// empty pages.
		_loaded = readDesigner();
		if (_loaded == null) {
			throw new PartInitException(_file.getFullPath() + " is not a well-formed XML file.");
		}
	}

	/** Reads the file into a new designer, or returns null when it isn't well-formed XML. */
	private Designer readDesigner() {
		// getContents(true) reads even when the workspace is out of sync with the file system. Any
		// read or decoding failure counts as unreadable.
		try (InputStream in = _file.getContents(true)) {
			_loadedText = new String(in.readAllBytes(), _file.getCharset());
		} catch (Exception e) {
			return null;
		}
		org.w3c.dom.Document document = XmlParser.parseString(_loadedText);
		return document == null ? null : new Designer(_file, document);
	}

	protected void createPages() {
		_visualEditor = new ObnonorVisualEditor(getContainer(), this);
		setPageText(addPage(_visualEditor.getViewer().getControl()), "Design");
		_source = new SourceViewer(getContainer(), null, SWT.H_SCROLL | SWT.V_SCROLL);
		_source.configure(new SourceViewerConfiguration());
		_source.getTextWidget().setFont(JFaceResources.getTextFont());
		_source.setDocument(new Document());
		_source.getDocument().addDocumentListener(new IDocumentListener() {
			public void documentAboutToBeChanged(DocumentEvent event) {
			}

			public void documentChanged(DocumentEvent event) {
				// _updatingSource marks programmatic sets, so only user edits count as source
				// changes.
				if (!_updatingSource) {
					_sourceChanged = true;
					updateIsDirty();
				}
			}
		});
		setPageText(addPage(_source.getControl()), "Source");
		// The design tree is the editor's selection provider on either page.
		getSite().setSelectionProvider(_visualEditor.getViewer());
		getSite().registerContextMenu(ObnonorVisualEditor.createContextMenu(_visualEditor.getViewer()), _visualEditor.getViewer());
		// The pages must exist before a designer is shown on them.
		startDesigner(_loaded);
	}

	/** Shows a freshly read designer on the pages, the source page showing the file's text. */
	private void startDesigner(Designer designer) {
		_visualEditor.setDesigner(designer);
		designer.addDesignerListener(this);
		if (_outline != null) {
			_outline.setDesigner(designer);
		}
		// The source page shows the file's own text, not the designer's serialisation, so the
		// file's formatting stays until the design changes.
		setSourceText(_loadedText);
		_sourceChanged = false;
		// Both baselines start at the designer's serialisation, so the editor opens clean even
		// when that differs from the file text.
		_syncedText = _savedText = designer.getDocumentText();
		updateIsDirty();
	}

	private void setSourceText(String text) {
		_updatingSource = true;
		_source.getDocument().set(text);
		// Resetting the undo history keeps text undo from stepping back past a programmatic
		// replace.
		_source.getUndoManager().reset();
		_updatingSource = false;
	}

	public IFile getFile() {
		return _file;
	}

	public ObnonorVisualEditor getObnonorVisualEditor() {
		return _visualEditor;
	}

	public SourceViewer getSourceViewer() {
		return _source;
	}

	public void setActivePage(int pageIndex) {
		super.setActivePage(pageIndex);
	}

	protected void pageChange(int newPageIndex) {
		if (newPageIndex == SOURCE_PAGE) {
			String text = getDesigner().getDocumentText();
			// The text is replaced only when the design changed since the last sync, so user
			// formatting survives page switches.
			if (!text.equals(_syncedText)) {
				setSourceText(text);
				_syncedText = text;
			}
		} else {
			// Leaving the source page takes its edits into the designer. Malformed text stays on
			// the page and stays marked changed.
			readSource();
		}
		super.pageChange(newPageIndex);
	}

	/**
	 * Takes edited source text into the designer, as one undo step; false when it isn't
	 * well-formed XML.
	 */
	private boolean readSource() {
		// Without edits the designer is left alone, so no undo step is recorded.
		if (!_sourceChanged) {
			return true;
		}
		org.w3c.dom.Document document = XmlParser.parseString(_source.getDocument().get());
		if (document == null) {
			return false;
		}
		// This is cleared only after a successful parse, so malformed text is tried again on the
		// next switch or save.
		_sourceChanged = false;
		// beforeChange comes first so the document replacement can be undone as one step.
		getDesigner().beforeChange();
		getDesigner().setFileDocument(document);
		// The new serialisation becomes the sync baseline, so switching back does not overwrite
		// the user's text.
		_syncedText = getDesigner().getDocumentText();
		return true;
	}

	private Designer getDesigner() {
		return _visualEditor.getDesigner();
	}

	public void doSave(IProgressMonitor monitor) {
		if (!readSource()) {
			MessageDialog.openError(getSite().getShell(), "Save", "The source is not well-formed XML; fix it before saving.");
			// A cancelled monitor tells the workbench the save did not happen.
			monitor.setCanceled(true);
			return;
		}
		try {
			XmlParser.save(_file, getDesigner().getFileDocument(), monitor);
			// The saved baseline moves only on success, so a failed save leaves the editor dirty.
			_savedText = getDesigner().getDocumentText();
		} catch (CoreException e) {
			MessageDialog.openError(getSite().getShell(), "Save", e.getMessage());
		}
		updateIsDirty();
	}

	public void doSaveAs() {
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	public boolean isDirty() {
		return _dirty;
	}

	/** Works out whether the file needs saving and tells the workbench when that changed. */
	public void updateIsDirty() {
		// Dirty when source edits are not yet taken in, or the design differs from the saved text.
		// Undoing back to the saved state clears it.
		boolean dirty = _sourceChanged || !getDesigner().getDocumentText().equals(_savedText);
		// The property event fires only on an actual change.
		if (dirty != _dirty) {
			_dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	/** Reads the file again into a new designer, dropping unsaved changes. */
	public void reload() {
		// A malformed file on disk leaves the current designer and its changes in place.
		Designer designer = readDesigner();
		if (designer != null) {
			getDesigner().removeDesignerListener(this);
			startDesigner(designer);
		}
	}

	public void modelChanged(ElementModel model) {
		updateIsDirty();
	}

	public <T> T getAdapter(Class<T> adapter) {
		if (adapter == IContentOutlinePage.class) {
			// A new page is made on each request. The newest one is the one reload hands the new
			// designer to.
			_outline = new ObnonorContentOutlinePage(this);
			return adapter.cast(_outline);
		}
		return super.getAdapter(adapter);
	}
}
