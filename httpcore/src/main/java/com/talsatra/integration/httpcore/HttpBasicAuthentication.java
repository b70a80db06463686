package com.talsatra.integration.httpcore;

import com.appiancorp.type.cdt.ScsField;

/**
 * Basic authentication for an HTTP request: the username and password are fields of the secure credentials store.
 * A preemptive one sends the Authorization header with the first request.
 */
public class HttpBasicAuthentication {
  private ScsField username;
  private ScsField password;
  private boolean preemptive;

  public HttpBasicAuthentication(ScsField username, ScsField password, boolean preemptive) {
    this.username = username;
    this.password = password;
    this.preemptive = preemptive;
  }

  public ScsField getUsername() {
    return username;
  }

  public ScsField getPassword() {
    return password;
  }

  public boolean isPreemptive() {
    return preemptive;
  }
}
