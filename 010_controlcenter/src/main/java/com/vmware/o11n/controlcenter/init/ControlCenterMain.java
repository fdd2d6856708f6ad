package com.vmware.o11n.controlcenter.init;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the control center in an embedded servlet container: the web application described by
 * webapp/WEB-INF/web.xml next to this class, under /vco-controlcenter, on port controlcenter.port
 * (default 8283). The Spring profile comes from spring.profiles.active (dev: files from devmode.*).
 */
public class ControlCenterMain {

	public static final String CONTEXT_PATH = "/vco-controlcenter";

	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("controlcenter.port", 8283));
		server.join();
	}

	/**
	 * Port 0 picks a free port; the server's connector then tells which.
	 */
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(CONTEXT_PATH);
		webapp.setBaseResource(Resource.newClassPathResource("/com/vmware/o11n/controlcenter/webapp"));
		// classes come from the application class path, there is no WEB-INF/lib
		webapp.setParentLoaderPriority(true);
		// no container defaults (JSP, default servlet): the application has only the servlets of web.xml
		webapp.setDefaultsDescriptor(null);
		webapp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webapp);
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}
}
