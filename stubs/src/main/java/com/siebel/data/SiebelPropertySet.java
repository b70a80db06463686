// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class SiebelPropertySet {
  private final Map<String, String> properties = new LinkedHashMap<>();

  public boolean setProperty(String name, String value) {
    properties.put(name, value);
    return true;
  }

  void copyTo(SiebelPropertySet other) {
    other.properties.putAll(properties);
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder("PropertySet");
    for (Map.Entry<String, String> property : properties.entrySet()) {
      text.append(System.lineSeparator()).append(property.getKey()).append(" = ").append(property.getValue());
    }
    return text.toString();
  }
}
