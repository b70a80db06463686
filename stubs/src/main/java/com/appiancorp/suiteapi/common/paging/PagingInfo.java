// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.common.paging;

public class PagingInfo {
  private final int startIndex;
  private final int batchSize;

  public PagingInfo(int startIndex, int batchSize) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  @Override
  public String toString() {
    return "PagingInfo[startIndex=" + startIndex + ", batchSize=" + batchSize + "]";
  }
}
