// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

import java.io.FileNotFoundException;

public class ContentUploadOutputStream extends ContentOutputStream {
  public ContentUploadOutputStream(ContentService contentService, Long contentId, String path)
      throws FileNotFoundException {
    super(contentService, contentId, null, path);
  }
}
