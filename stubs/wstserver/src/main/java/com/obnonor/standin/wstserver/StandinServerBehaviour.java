/*
 * Stand-in for the user's WTP server's control: starting it runs the stand-in application server
 * (AppServer) on the server's host and port, stopping it stops that.
 */
package com.obnonor.standin.wstserver;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

import com.obnonor.standin.server.AppServer;

public class StandinServerBehaviour extends ServerBehaviourDelegate {

	private AppServer appServer;

	/** Runs the application server and reports the server started. */
	void start(String mode) throws CoreException {
		setServerState(IServer.STATE_STARTING);
		int port = ((StandinServer) getServer().loadAdapter(StandinServer.class, null)).getPort();
		try {
			appServer = AppServer.start(getServer().getHost(), port);
		} catch (IOException e) {
			setServerState(IServer.STATE_STOPPED);
			throw new CoreException(new Status(IStatus.ERROR, "com.obnonor.standin.wstserver", "Cannot listen on " + getServer().getHost() + ":" + port, e));
		}
		setMode(mode);
		setServerState(IServer.STATE_STARTED);
	}

	/** The running application server, or null when stopped. */
	public AppServer getAppServer() {
		return appServer;
	}

	@Override
	public void stop(boolean force) {
		if (appServer != null)
			appServer.stop();
		appServer = null;
		setServerState(IServer.STATE_STOPPED);
	}
}
