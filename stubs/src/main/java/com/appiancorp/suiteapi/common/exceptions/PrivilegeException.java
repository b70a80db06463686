// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
  public PrivilegeException(String message) {
    super(message);
  }
}
