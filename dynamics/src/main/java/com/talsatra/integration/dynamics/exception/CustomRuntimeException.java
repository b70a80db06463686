/*
 * Unchecked exception that stores a title next to its message and cause, or either of them. Each
 * constructor passes the message and cause to RuntimeException.
 */
package com.talsatra.integration.dynamics.exception;

/**
 * Runtime exception that carries a title alongside its message.
 *
 */
public class CustomRuntimeException extends RuntimeException {

  /**
   * Assigned only in the constructors and never reassigned; it is null if a caller passes null.
   */
  private String title;


  public CustomRuntimeException(String title, String message) {
    super(message);
    this.title = title;
  }


  public CustomRuntimeException(String title, Exception e) {
    super(e);
    this.title = title;
  }

  public CustomRuntimeException(String title, String message, Exception e) {
    super(message, e);
    this.title = title;
  }

  public String getTitle() { return title; }
}
