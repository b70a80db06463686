// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

/** An item of the host's content: a document (type 1) or a folder (type 2, subtype 0). */
public class Content {
  public static final Integer UNIQUE_NONE = ContentConstants.UNIQUE_NONE;

  private Long id;
  private Long parent;
  private String name;
  private String description;
  private Integer type;
  private Integer subtype = 0;

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Long getParent() {
    return parent;
  }

  public void setParent(Long parent) {
    this.parent = parent;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Integer getType() {
    return type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public Integer getSubtype() {
    return subtype;
  }
}
