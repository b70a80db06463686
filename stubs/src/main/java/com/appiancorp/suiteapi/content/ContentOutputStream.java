// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.FilterOutputStream;

/** Writes the file of a document's new version; getContentId() names the document. */
public class ContentOutputStream extends FilterOutputStream {
  private final Long contentId;

  public ContentOutputStream(ContentService contentService, Long contentId, Approval approval, String path)
      throws FileNotFoundException {
    super(new FileOutputStream(path));
    this.contentId = contentId;
  }

  @Override
  public void write(byte[] bytes, int offset, int length) throws IOException {
    out.write(bytes, offset, length);
  }

  public Long getContentId() {
    return contentId;
  }
}
