// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.common.exceptions;

public final class ErrorCode {
  public static final ErrorCode GENERIC_ERROR = new ErrorCode(0, 0, 0);

  private final int category;
  private final int namespace;
  private final int detail;

  private ErrorCode(int category, int namespace, int detail) {
    this.category = category;
    this.namespace = namespace;
    this.detail = detail;
  }

  public int getCategory() {
    return category;
  }

  public int getNamespace() {
    return namespace;
  }

  public int getDetail() {
    return detail;
  }
}
