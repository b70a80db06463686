// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.knowledge;

import com.appiancorp.suiteapi.content.Content;

import java.io.File;

public class Document extends Content {
  private String extension;
  private Integer size;
  private String internalFilename;
  private Integer fileSystemId;

  public Document() {
    setType(1);
  }

  public Document(Long parent, String name, String extension) {
    this();
    setParent(parent);
    setName(name);
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }

  public Integer getSize() {
    return size;
  }

  public void setSize(Integer size) {
    this.size = size;
  }

  public String getInternalFilename() {
    return internalFilename;
  }

  public void setInternalFilename(String internalFilename) {
    this.internalFilename = internalFilename;
  }

  public void setFileSystemId(Integer fileSystemId) {
    this.fileSystemId = fileSystemId;
  }

  public File accessAsReadOnlyFile() {
    return new File(internalFilename);
  }
}
