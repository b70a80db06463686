// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.process.exceptions;

public class SmartServiceException extends Exception {
  public SmartServiceException(String message) {
    super(message);
  }
}
