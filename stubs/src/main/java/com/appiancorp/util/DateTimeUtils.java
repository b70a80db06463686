// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.util;

import java.sql.Timestamp;

public final class DateTimeUtils {
  private DateTimeUtils() {
  }

  /** Milliseconds since the epoch to a timestamp. */
  public static Timestamp toTimestamp(double millis) {
    return new Timestamp((long) millis);
  }
}
