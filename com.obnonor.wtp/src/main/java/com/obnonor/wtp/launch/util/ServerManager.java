package com.obnonor.wtp.launch.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * Finds and starts the WTP server that runs a project's web application.
 */
public class ServerManager {

	/**
	 * Created eagerly; the manager holds no state.
	 */
	private static final ServerManager instance = new ServerManager();

	public static ServerManager getInstance() {
		return instance;
	}

	/** The first server holding the project's module that can run in the launch mode, or null. */
	public IServer getServer(IProject project, String mode, IProgressMonitor monitor) {
		IModule module = ServerUtil.getModule(project);
		// A project that is not a server module has no servers, so null is returned.
		IServer[] servers = module == null ? new IServer[0] : ServerUtil.getServersByModule(module, monitor);
		for (int i = 0; i < servers.length; i++) {
			// The first server in ServerUtil's order that supports the mode is returned.
			if (servers[i].getServerType().supportsLaunchMode(mode)) return servers[i];
		}
		return null;
	}

	/**
	 * Starts the server in the launch mode and schedules runAfterStart once it is started; a failed
	 * start is shown on the shell.
	 * @throws CoreException when the server cannot be started in that mode
	 */
	public void startServer(final IServer server, String mode, final Job runAfterStart, final Shell shell) throws CoreException {
		IStatus status = server.canStart(mode);
		// Checked first so a server that cannot start fails at the caller rather than in a dialog.
		if (!status.isOK()) throw new CoreException(status);
		server.start(mode, new IServer.IOperationListener() {
			public void done(final IStatus result) {
				if (result.isOK()) {
					// runAfterStart is scheduled only after a successful start.
					runAfterStart.schedule();
				} else {
					// asyncExec opens the dialog on the shell's UI thread.
					shell.getDisplay().asyncExec(() -> ErrorDialog.openError(shell, "Server", "The server " + server.getName() + " could not be started.", result)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		});
	}
}
