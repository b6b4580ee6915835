/*
 * Stand-in for the user's WTP server (the web application server): runs web modules on 127.0.0.1
 * at the port of its attribute "port" (a free port chosen when the server is made).
 */
package com.obnonor.standin.wstserver;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;
import org.eclipse.wst.server.core.util.SocketUtil;

public class StandinServer extends ServerDelegate {

	public static final String PORT = "port";

	@Override
	public void setDefaults(IProgressMonitor monitor) {
		getServerWorkingCopy().setHost("127.0.0.1");
		setAttribute(PORT, SocketUtil.findUnusedPort(20000, 40000));
	}

	public int getPort() {
		return getAttribute(PORT, 8080);
	}

	@Override
	public ServerPort[] getServerPorts() {
		return new ServerPort[] { new ServerPort("http", "HTTP", getPort(), "http") };
	}

	@Override
	public IStatus canModifyModules(IModule[] add, IModule[] remove) {
		return Status.OK_STATUS;
	}

	@Override
	public IModule[] getChildModules(IModule[] module) {
		return new IModule[0];
	}

	@Override
	public IModule[] getRootModules(IModule module) {
		return new IModule[] { module };
	}

	@Override
	public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
	}
}
