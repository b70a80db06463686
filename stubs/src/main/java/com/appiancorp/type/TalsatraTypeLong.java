// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.type;

public final class TalsatraTypeLong {
  private TalsatraTypeLong() {
  }

  public static final Long INTEGER = 1L;
  public static final Long DOUBLE = 2L;
  public static final Long STRING = 3L;
  public static final Long DATE = 7L;
  public static final Long TIMESTAMP = 9L;
  public static final Long BOOLEAN = 26L;
  public static final Long NULL = 57L;
  public static final Long VARIANT = 88L;
  public static final Long DICTIONARY = 94L;
  public static final Long LIST_OF_INTEGER = 101L;
  public static final Long LIST_OF_DOUBLE = 102L;
  public static final Long LIST_OF_STRING = 103L;
  public static final Long LIST_OF_DATE = 107L;
  public static final Long LIST_OF_TIMESTAMP = 109L;
  public static final Long LIST_OF_BOOLEAN = 126L;
  public static final Long LIST_OF_NULL = 157L;
  public static final Long LIST_OF_VARIANT = 188L;
  public static final Long LIST_OF_DICTIONARY = 194L;
}
