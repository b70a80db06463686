// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.common.net;

import java.net.URLConnection;

/** MIME types by file extension, from the JDK's table; unknown ones are application/octet-stream. */
public class MimeTypeMapImpl implements MimeTypeMap {
  @Override
  public String getMimeType(String fileName) {
    String mimeType = URLConnection.guessContentTypeFromName(fileName);
    return mimeType == null ? "application/octet-stream" : mimeType;
  }
}
