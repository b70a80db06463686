// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.core.data;

import java.util.TimeZone;

/** A date as milliseconds since the epoch, with its time zone. */
public class DateWithTimezone {
  private final Double value;
  private final TimeZone timeZone;

  public DateWithTimezone(Double value, TimeZone timeZone) {
    this.value = value;
    this.timeZone = timeZone;
  }

  public boolean isNull() {
    return value == null;
  }

  public double doubleValue() {
    return value;
  }

  public double getDate() {
    return value;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }
}
