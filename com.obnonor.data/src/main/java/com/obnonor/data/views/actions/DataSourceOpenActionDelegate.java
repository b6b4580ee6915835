/*
 * Opens the file or URL behind a selected data-source node in the tree view. A document data
 * source whose source is a URL opens in a read-only XML editor, and an object data source with a
 * URL source opens in a read-only JavaScript editor. Non-URL sources are turned into a path inside
 * the designer's project and opened with the workbench's default editor for that file. URL content
 * is fetched with an HTTP GET through the nested editor input, each time the editor asks for the
 * contents.
 */
package com.obnonor.data.views.actions;

import com.obnonor.common.utils.IDEHelper;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.views.DocumentDataSourceDataViewOutlineObject;
import com.obnonor.data.views.ObjectDataSourceDataViewOutlineObject;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.actions.NxTreeViewBaseActionDelegate;
import com.obnonor.studio.log.LogFactory;
import com.obnonor.studio.log.Logger;
import com.obnonor.visualeditor.element.ElementModel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

public class DataSourceOpenActionDelegate extends NxTreeViewBaseActionDelegate {

	/**
	 * Collects editor-opening failures and non-OK HTTP responses. Errors are logged and never
	 * thrown to the caller.
	 */
	private Logger log = LogFactory.getLog(DataSourceOpenActionDelegate.class.getName()); 
	
    @Override
    protected void execute(AbstractNxTreeViewObject treeObject) {
        String filePath = null;
        IProject project = treeObject.getDesigner().getProject();
        if (treeObject instanceof DocumentDataSourceDataViewOutlineObject) {
            ElementModel element = treeObject.getElement();
            
            if (DataUtil.isURLSource(treeObject)) {
            	openEditorForSourceUrl(treeObject, false);
            	return;
            }
            
            String fileName = treeObject.getFileName();
            String filePath2 = treeObject.getFilePath();
            
            // The document's source attribute is relative to the folder of the file that holds the
            // node. That folder is found by cutting the path at the last occurrence of its own
            // file name. Example: "/proj/pages/main.xml" with name "main.xml" and source
            // "data/items.xml" gives "/proj/pages/data/items.xml".
            filePath2 = filePath2.substring(0, filePath2.lastIndexOf(fileName));
            filePath =  filePath2 + element.getAttribute("source");
        } else if (treeObject instanceof ObjectDataSourceDataViewOutlineObject) {
        	if (DataUtil.isURLSource(treeObject)) {
            	openEditorForSourceUrl(treeObject, true);
            	return;
            }
            filePath = ((ObjectDataSourceDataViewOutlineObject)treeObject).getObjectFilePath();
        }
        
        // open file on path variable.
        if (filePath == null) return;
        
        // Leading slashes and a leading project-name segment are stripped so the path resolves
        // relative to the project. The example above becomes "pages/data/items.xml".
        if(filePath.startsWith("/")) filePath = filePath.substring(1);
        String projectPath = treeObject.getDesigner().getProject().getName();
   		if(projectPath.startsWith("/")) projectPath = projectPath.substring(1);
   		if(filePath.startsWith(projectPath + "/")) filePath = filePath.substring(projectPath.length()+1);
    
        // Any node type other than the two data-source types leaves filePath null and returns
        // before this point.
        IFile file = project.getFile(new Path(filePath));
        try {
        	IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, true);
		} catch (PartInitException e) {
			log.error("opening file '" + filePath + "' failed: " + e.getMessage());
		}
    }

    /**
     * This method acts like <i>execute</i>, but opens a URL source from the given <code>treeObject</code> in a readonly-Eclipse-Editor.
     * @param treeObject
     * @param javaScript if <code>true</code> the document-editor will be set to <i>JavaScript</i> if <code>false</code>
     * it will be set to <i>XML</i> 
     */
	private void openEditorForSourceUrl(AbstractNxTreeViewObject treeObject, boolean javaScript) {
		IProject project = treeObject.getDesigner().getProject();
         ElementModel element = treeObject.getElement();
         try {
 			// createFullURL builds a full URL from the source attribute in the context of the
 			// project. A null result means there is nothing to open.
 			URL sourceUrl = DataUtil.createFullURL(project, element.getAttribute("source"));
 			if (sourceUrl == null) return;
			DataSourceEditorInput editorInput = new DataSourceEditorInput(sourceUrl, element);
			// The editor is chosen by id rather than by file extension, because a URL input has no
			// file to match against.
			String editorId = "org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart";
			if (javaScript) editorId = "org.eclipse.wst.javascript.ui.internal.editor.JSMultiPageEditorPart";
			IDEHelper.getActivePage().openEditor(editorInput, editorId, true);
		} catch (PartInitException e) {
			log.exception("The editor for the DataSource's URL could not be opened.", e);
		} catch (MalformedURLException e) {
			log.exception("The URL given as source for the DataSource is malformed.",e);
		}
	}
	
    /**
     * This internal class implements the <code>IStorageEditorInput</code> interface and is used by
     * openEditorForSourceUrl to open URL sources in a read-only editor.
     * @see IStorageEditorInput
     */
    private class DataSourceEditorInput implements IStorageEditorInput {
        /**
         * Each call to getContents fetches from this URL again.
         */
        private URL source;
        /**
         * The element's source attribute gives both the editor title and the storage name.
         */
        private ElementModel element;
        
        DataSourceEditorInput (URL source, ElementModel element) {
            this.source = source;
            this.element = element;
        }
        
        /**
         * Returns a new read-only storage each time it is called. It has no workspace path, so it
         * cannot be saved back.
         */
        public IStorage getStorage() throws CoreException {
            return new IStorage() {
                public InputStream getContents() throws CoreException {
                    try {
                        HttpClient client = new HttpClient();
                        GetMethod get = new GetMethod(source.toString());
                        // Any status other than 200 logs an error and returns null instead of a
                        // stream.
                        int resultCode = client.executeMethod(get);
                        if (resultCode != HttpStatus.SC_OK) {
                        	log.error("Error occured when try to load document from given URL.");
                        	return null;
                        }
                        // The body stream comes from the GET method, and the connection is not
                        // released here.
                        return get.getResponseBodyAsStream();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                public IPath getFullPath() {
                    // no implementation needed
                    return null;
                }

                public String getName() {
                    return element.getAttribute("source");
                }

                public boolean isReadOnly() {
                    return true;
                }

                @SuppressWarnings("unchecked")
				public Object getAdapter(Class adapter) {
                    // no implementation needed
                    return null;
                }
            };
        }

        /**
         * Returning false tells the workbench that this input does not stand for an existing
         * resource that it could reopen later.
         */
        public boolean exists() {
            return false;
        }

        public ImageDescriptor getImageDescriptor() {
            return null;
        }

        public String getName() {
            return element.getAttribute("source");
        }

        /**
         * With no persistable element, an editor opened on this input is not restored when the
         * workbench restarts.
         */
        public IPersistableElement getPersistable() {
            return null;
        }

        public String getToolTipText() {
            return this.getName();
        }

        @SuppressWarnings("unchecked")
		public Object getAdapter(Class adapter) {
            // no implementation needed
            return null;
        }
        
    }
    
}
