package com.obnonor.wtp.data.actions;

import com.obnonor.data.utils.DataSourceHelper;
import com.obnonor.data.utils.DataUtil;
import com.obnonor.data.views.DataSourceDataViewOutlineObject;
import com.obnonor.data.views.DocumentDataSourceDataViewOutlineObject;
import com.obnonor.data.views.ObjectDataSourceDataViewOutlineObject;
import com.obnonor.plugin.common.treeview.AbstractNxTreeViewObject;
import com.obnonor.plugin.common.treeview.actions.NxTreeViewBaseActionDelegate;
import com.obnonor.wtp.launch.util.ServerManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.wst.server.core.IServer;

/**
 * Connects data view data sources to their sources: the document or JSON read from the source
 * (a project file, or a URL) becomes the node's children. Also the "Connect" popup action.
 */
public class DataSourceConnectActionDelegate extends NxTreeViewBaseActionDelegate {

	protected void execute(AbstractNxTreeViewObject treeObject) {
		try {
			// Any failure, including a node of another type, ends in an error dialog;
			// Display.getCurrent() is null off the UI thread, so this must run there.
			connect((DataSourceDataViewOutlineObject) treeObject);
		} catch (Exception e) {
			MessageDialog.openError(Display.getCurrent().getActiveShell(), "Connect", "Reading the source failed: " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Reads the data source's source into the node and marks it connected; a data source with nothing to read is left as it is. */
	public void connect(final DataSourceDataViewOutlineObject dataSource) throws CoreException, IOException {
		IFile file = DataUtil.getSourceFile(dataSource);
		// A project file wins; a URL is used only without a file and for a URL source.
		URL url = file == null && DataUtil.isURLSource(dataSource)
				? DataUtil.createFullURL(dataSource.getDesigner().getProject(), dataSource.getElement().getAttribute("source")) : null; //$NON-NLS-1$
		// Returns before setConnected, so a source with nothing to read stays unconnected.
		if (file == null && url == null) return;
		// With force true, a file out of sync with the file system is still read.
		InputStream in = file != null ? file.getContents(true) : url.openStream();
		try {
			// Every data source that is not a document data source is read as an object data
			// source.
			if (dataSource instanceof DocumentDataSourceDataViewOutlineObject) {
				((DocumentDataSourceDataViewOutlineObject) dataSource).setDocument(DataSourceHelper.getDocumentDataSourceDocument(in));
			} else {
				((ObjectDataSourceDataViewOutlineObject) dataSource).setJSON(in);
			}
		} finally {
			// The stream is closed even when reading fails; the node is marked connected only
			// after a successful read.
			in.close();
		}
		dataSource.setConnected(true);
		final TreeViewer viewer = dataSource.getTreeViewContributor().getTreeViewer();
		// connecting on expansion happens while the viewer is busy, which would ignore the refresh
		if (viewer.isBusy()) {
			Display.getCurrent().asyncExec(() -> viewer.refresh(dataSource, true));
		} else {
			viewer.refresh(dataSource, true);
		}
	}

	/** Connects data sources whose source is relative to the web application, starting the project's server first if needed. */
	public void connectRelativeURLDS(final DataSourceDataViewOutlineObject[] dataSources) throws CoreException {
		// The server comes from the first data source's project, so the array must be non-empty
		// and all data sources should share that project.
		IServer server = ServerManager.getInstance().getServer(dataSources[0].getDesigner().getProject(), ILaunchManager.RUN_MODE, new NullProgressMonitor());
		// A UIJob runs the connects on the UI thread, which execute needs for
		// Display.getCurrent().
		UIJob job = new UIJob("Connect data sources") { //$NON-NLS-1$
			public IStatus runInUIThread(IProgressMonitor monitor) {
				for (int i = 0; i < dataSources.length; i++) {
					execute(dataSources[i]);
				}
				return Status.OK_STATUS;
			}
		};
		// A stopped server runs the job only after a successful start; with no server or a started
		// one, the job runs at once.
		if (server != null && server.getServerState() != IServer.STATE_STARTED) {
			ServerManager.getInstance().startServer(server, ILaunchManager.RUN_MODE, job, Display.getCurrent().getActiveShell());
		} else {
			job.schedule();
		}
	}
}
