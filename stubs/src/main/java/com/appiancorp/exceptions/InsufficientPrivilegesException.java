// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.exceptions;

public class InsufficientPrivilegesException extends Exception {
  public InsufficientPrivilegesException(String message) {
    super(message);
  }
}
