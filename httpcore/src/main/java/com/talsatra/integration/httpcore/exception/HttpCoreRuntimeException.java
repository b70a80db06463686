/*
 * Defines an unchecked exception that carries a title next to its message and cause, with helpers
 * that log it through log4j before it is thrown. Constructors that take a key and function name
 * build the message with ExceptionMessageFactory, then hand off to the two- or three-argument
 * constructor.
 */
package com.talsatra.integration.httpcore.exception;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class HttpCoreRuntimeException extends RuntimeException {

  private String title;

  public HttpCoreRuntimeException(String title, String key, String functionName, Throwable exception) {
    // exception.toString() is called directly, so a null exception fails with NullPointerException
    // before the message is built.
    this(title, ExceptionMessageFactory.generateExternalSystemExceptionMessage(key, functionName, exception.toString()), exception);
  }

  public HttpCoreRuntimeException(String title, String key, String functionName, String message) {
    this(title, ExceptionMessageFactory.generateExternalSystemExceptionMessage(key, functionName, message));
  }

  public HttpCoreRuntimeException(String title, String message) {
    super(message);
    this.title = title;
  }

  /**
   * super(e) makes the message the cause's toString(), or null when e is null.
   */
  public HttpCoreRuntimeException(String title, Exception e) {
    super(e);
    this.title = title;
  }

  public HttpCoreRuntimeException(String title, String message, Throwable e) {
    super(message, e);
    this.title = title;
  }

  public String getTitle() {
    return title;
  }
  
  /**
   * Logs this exception at error level and returns it.
   */
  public HttpCoreRuntimeException log(Logger log) {
    log.error(this.toString(), this);
    return this;
  }

  /**
   * Logs this exception at the given level and returns it.
   */
  public HttpCoreRuntimeException log(Logger log, Level level) {
    log.log(level, this.toString(), this);
    return this;
  }

  /**
   * Logs at error level and then always throws, so it never returns normally.
   */
  public void logAndThrow(Logger LOG) {
    this.log(LOG);
    throw this;
  }

  public static void logAndThrow(Logger LOG, String title, String key, String functionName, Throwable exception) {
    HttpCoreRuntimeException hcre = new HttpCoreRuntimeException(title, key, functionName, exception);
    hcre.log(LOG);
    throw hcre;
  }

  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ConnectorRuntimeException [");
    builder.append("title=").append(title).append(", ");
    // super.toString() adds the class name and message, giving output such as
    // "ConnectorRuntimeException [title=T, ...HttpCoreRuntimeException: msg]".
    builder.append(super.toString());
    builder.append("]");
    return builder.toString();
  }

}
