// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

public class SiebelException extends Exception {
  public SiebelException(String message) {
    super(message);
  }
}
