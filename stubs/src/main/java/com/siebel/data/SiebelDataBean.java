// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A session with a Siebel server; each connection string has its own records. */
public class SiebelDataBean {
  /** connection string, then business object and component name, then the records */
  private static final Map<String, Map<String, List<Map<String, String>>>> SERVERS = new ConcurrentHashMap<>();

  private Map<String, List<Map<String, String>>> server;

  public void login(String connectString, String username, String password, String language) throws SiebelException {
    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
      throw new SiebelException("Login failed for " + connectString + ": a username and password are required");
    }
    server = SERVERS.computeIfAbsent(connectString, key -> new ConcurrentHashMap<>());
  }

  public SiebelBusObject getBusObject(String name) throws SiebelException {
    return new SiebelBusObject(name, loggedIn());
  }

  public SiebelService getService(String name) throws SiebelException {
    loggedIn();
    return new SiebelService();
  }

  public void logoff() {
    server = null;
  }

  private Map<String, List<Map<String, String>>> loggedIn() throws SiebelException {
    if (server == null) {
      throw new SiebelException("Not logged in");
    }
    return server;
  }
}
