/*
 * Runtime exception that carries a title next to its message; the constructors taking a key and
 * function name build the message through ExceptionMessageFactory, then delegate to the plain
 * title constructors. The log methods write toString plus the stack trace to a log4j Logger and
 * return this, so a call can be chained into a throw, while logAndThrow does both at error level.
 */
package com.talsatra.integration.core.exception;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ConnectorRuntimeException extends RuntimeException {

  private String title;

  public ConnectorRuntimeException(String title, String key, String functionName, Throwable exception) {
    // The cause's toString becomes the details text, so a null cause fails here with a
    // NullPointerException before the object is built.
    this(title, ExceptionMessageFactory.generateExternalSystemExceptionMessage(key, functionName, exception.toString()), exception);
  }

  public ConnectorRuntimeException(String title, String key, String functionName, String message) {
    this(title, ExceptionMessageFactory.generateExternalSystemExceptionMessage(key, functionName, message));
  }

  public ConnectorRuntimeException(String title, String message) {
    super(message);
    this.title = title;
  }

  public ConnectorRuntimeException(String title, Exception e) {
    // With no explicit message, Throwable uses the cause's toString as the message.
    super(e);
    this.title = title;
  }

  public ConnectorRuntimeException(String title, String message, Throwable e) {
    super(message, e);
    this.title = title;
  }

  public String getTitle() {
    return title;
  }

  public ConnectorRuntimeException log(Logger log ) {
    log.error(toString(), this);
    return this;
  }

  public ConnectorRuntimeException log(Logger log, Level level ) {
    log.log(level, toString(), this);
    return this;
  }

  public void logAndThrow(Logger LOG) {
    log(LOG);
    throw this;
  }

  public static void logAndThrow(Logger LOG, String title, String key, String functionName, Throwable exception) {
    ConnectorRuntimeException cre = new ConnectorRuntimeException(title, key, functionName, exception);
    cre.log(LOG);
    throw cre;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ConnectorRuntimeException [title=").append(title)
      .append(", ").append(super.toString())
      .append("]");
    return builder.toString();
  }
}
