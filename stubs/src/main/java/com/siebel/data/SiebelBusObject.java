// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SiebelBusObject {
  private final String name;
  private final Map<String, List<Map<String, String>>> server;

  SiebelBusObject(String name, Map<String, List<Map<String, String>>> server) {
    this.name = name;
    this.server = server;
  }

  public SiebelBusComp getBusComp(String componentName) {
    return new SiebelBusComp(server.computeIfAbsent(name + "/" + componentName, key -> new CopyOnWriteArrayList<>()));
  }

  public void release() {
  }
}
