// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.type;

import java.util.Arrays;
import java.util.Objects;

public class TypedValue {
  private Long instanceType;
  private Object value;

  public TypedValue() {
  }

  public TypedValue(Long instanceType) {
    this.instanceType = instanceType;
  }

  public TypedValue(Long instanceType, Object value) {
    this.instanceType = instanceType;
    this.value = value;
  }

  public Long getInstanceType() {
    return instanceType;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TypedValue)) {
      return false;
    }
    TypedValue other = (TypedValue) o;
    return Objects.equals(instanceType, other.instanceType) && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Arrays.deepHashCode(new Object[] {instanceType, value});
  }

  @Override
  public String toString() {
    return "TypedValue[it=" + instanceType + ",v=" + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value) + "]";
  }
}
