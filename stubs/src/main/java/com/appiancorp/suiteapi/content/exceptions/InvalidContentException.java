// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {
  public InvalidContentException(String message) {
    super(message);
  }
}
