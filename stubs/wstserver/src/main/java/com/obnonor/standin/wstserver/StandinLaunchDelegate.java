/*
 * Stand-in for the user's WTP server's launch: the launch configuration type the server framework
 * starts a server through; it starts the configuration's server in place.
 */
package com.obnonor.standin.wstserver;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

public class StandinLaunchDelegate implements ILaunchConfigurationDelegate {

	@Override
	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IServer server = ServerUtil.getServer(configuration);
		((StandinServerBehaviour) server.loadAdapter(StandinServerBehaviour.class, monitor)).start(mode);
	}
}
