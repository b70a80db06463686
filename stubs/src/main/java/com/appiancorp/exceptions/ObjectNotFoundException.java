// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.exceptions;

public class ObjectNotFoundException extends Exception {
  public ObjectNotFoundException(String message) {
    super(message);
  }
}
