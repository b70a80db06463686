// Stand-in for a CMIS server: a launcher of the real OpenCMIS in-memory repository behind its AtomPub servlet, in embedded Jetty on 127.0.0.1.
package com.talsatra.integration.stubs;

import java.net.InetSocketAddress;

import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Starts an empty repository (id A1, from repository.properties) on a free port; it lets any user in. */
public class InMemoryCmisServer implements AutoCloseable {
  public static final String REPOSITORY_ID = "A1";

  private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));

  public InMemoryCmisServer() throws Exception {
    ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
    context.setContextPath("/inmemory");
    context.setInitParameter("org.apache.chemistry.opencmis.REPOSITORY_CONFIG_FILE", "/repository.properties");
    context.addEventListener(new CmisRepositoryContextListener());
    ServletHolder atomPub = new ServletHolder(new CmisAtomPubServlet());
    atomPub.setInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
    atomPub.setInitParameter("cmisVersion", "1.1");
    context.addServlet(atomPub, "/atom11/*");
    server.setHandler(context);
    server.start();
  }

  public String getAtomPubUrl() {
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/inmemory/atom11";
  }

  @Override
  public void close() throws Exception {
    server.stop();
  }
}
