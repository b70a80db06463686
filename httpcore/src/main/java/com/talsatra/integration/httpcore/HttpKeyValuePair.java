package com.talsatra.integration.httpcore;

import com.appiancorp.type.cdt.ScsField;

import java.util.Optional;

/**
 * A header or query parameter of an HTTP request: a name, and either a value or a field of the secure credentials
 * store that holds the value.
 */
public class HttpKeyValuePair {
  private String name;
  private String value;
  private ScsField scsField;

  public HttpKeyValuePair(String name, String value, ScsField scsField) {
    this.name = name;
    this.value = value;
    this.scsField = scsField;
  }

  public String getName() {
    return name;
  }

  public Optional<String> getValueOptional() {
    return Optional.ofNullable(value);
  }

  public Optional<ScsField> getScsFieldOptional() {
    return Optional.ofNullable(scsField);
  }

  @Override
  public String toString() {
    return "HttpKeyValuePair [name=" + name + ", value=" + value + ", scsField=" + scsField + "]";
  }
}
