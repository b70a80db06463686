// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.type.cdt;

public class ScsField {
  private String externalSystemKey;
  private String fieldKey;
  private boolean usePerUser;

  public ScsField(String externalSystemKey, String fieldKey, boolean usePerUser) {
    this.externalSystemKey = externalSystemKey;
    this.fieldKey = fieldKey;
    this.usePerUser = usePerUser;
  }

  public String getExternalSystemKey() {
    return externalSystemKey;
  }

  public String getFieldKey() {
    return fieldKey;
  }

  public boolean isUsePerUser() {
    return usePerUser;
  }

  @Override
  public String toString() {
    return "ScsField[" + externalSystemKey + "." + fieldKey + (usePerUser ? ", per user" : "") + "]";
  }
}
