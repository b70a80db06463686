// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

/** A business service of the server: a plain stand-in that answers any method with its input properties. */
public class SiebelService {

  public boolean invokeMethod(String methodName, SiebelPropertySet inputs, SiebelPropertySet outputs) {
    inputs.copyTo(outputs);
    return true;
  }

  public void release() {
  }
}
