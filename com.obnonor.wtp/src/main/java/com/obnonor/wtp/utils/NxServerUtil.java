package com.obnonor.wtp.utils;

import com.obnonor.wtp.launch.util.ServerManager;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;

/**
 * URLs of a project's web application on its server.
 */
public class NxServerUtil {

	/**
	 * The URL of source: an absolute URL as is; a path relative to the web application's root
	 * ("/data.jsp", "data.jsp") on the project's server, with the project name as context root.
	 * @return null when the project has no server
	 */
	public static URL createFullURL(IProject project, String source) throws MalformedURLException {
		// Any source containing "://" counts as absolute; a protocol that URL does not know throws
		// MalformedURLException.
		if (source.contains("://")) return new URL(source); //$NON-NLS-1$
		IServer server = ServerManager.getInstance().getServer(project, ILaunchManager.RUN_MODE, new NullProgressMonitor());
		if (server == null) return null;
		// Port 80 unless the server has an http port; with several, the last one wins.
		int port = 80;
		ServerPort[] ports = server.getServerPorts(new NullProgressMonitor());
		for (int i = 0; i < ports.length; i++) {
			if ("http".equalsIgnoreCase(ports[i].getProtocol())) port = ports[i].getPort(); //$NON-NLS-1$
		}
		return new URL("http", server.getHost(), port, "/" + project.getName() + (source.startsWith("/") ? "" : "/") + source); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
