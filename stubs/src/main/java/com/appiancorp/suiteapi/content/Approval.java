// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

public class Approval {
  private final Long[] id;
  private final Long[] pendingId;

  public Approval(Long[] id, Long[] pendingId) {
    this.id = id;
    this.pendingId = pendingId;
  }

  public Long[] getId() {
    return id;
  }

  public Long[] getPendingId() {
    return pendingId;
  }
}
