// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

public final class ContentConstants {
  private ContentConstants() {
  }

  public static final Integer VERSION_CURRENT = -1;
  public static final Integer ALLOCATE_FSID = -1;
  public static final Integer UNIQUE_NONE = 0;
}
