// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.core.type;

public final class CoreTypeLong {
  private CoreTypeLong() {
  }

  public static final Long DATE_WITH_TZ = 300L;
  public static final Long TIMESTAMP_WITH_TZ = 301L;
  public static final Long LIST_OF_DATE_WITH_TZ = 400L;
  public static final Long LIST_OF_TIMESTAMP_WITH_TZ = 401L;
}
