package com.talsatra.integration.core.converter;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Optional;

import java.sql.Date;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * Type mappings between Java Types and Talsatra types for use in the {@link ObjectToTypedValueConverter}.
 */
public enum TypeMappings {
  Integer(TalsatraTypeLong.INTEGER, TalsatraTypeLong.LIST_OF_INTEGER, false, //
      Integer.class, Byte.class, Short.class, Character.class, Integer.class, Long.class), //

  Boolean(TalsatraTypeLong.BOOLEAN, TalsatraTypeLong.LIST_OF_BOOLEAN, false, //
      Boolean.class), //

  Float(TalsatraTypeLong.DOUBLE, TalsatraTypeLong.LIST_OF_DOUBLE, false, //
      Float.class), //

  Double(TalsatraTypeLong.DOUBLE, TalsatraTypeLong.LIST_OF_DOUBLE, false, //
      Double.class), //

  String(TalsatraTypeLong.STRING, TalsatraTypeLong.LIST_OF_STRING, false, String.class), //
  Date(TalsatraTypeLong.DATE, TalsatraTypeLong.LIST_OF_DATE, false, Date.class), //

  Dictionary(TalsatraTypeLong.DICTIONARY, TalsatraTypeLong.LIST_OF_DICTIONARY, true, //
      Map.class, ErrorCode.class, Exception.class), //

  Variant(TalsatraTypeLong.VARIANT, TalsatraTypeLong.LIST_OF_VARIANT, false, Object.class), //

  Null(TalsatraTypeLong.NULL, TalsatraTypeLong.LIST_OF_NULL, false, Void.class), //
  ;

  /**
   * Talsatra Type
   */
  public final Long type;

  /**
   * Homogenous Talsatra List Type
   */
  public final Long listType;

  /**
   * Is Assignable
   */
  public final boolean isAssignable;

  /**
   * Java Types for this
   */
  public final Class<?>[] javaType;

  private TypeMappings(final Long type, final Long listType, final boolean isAssignable, final Class<?>... javaType) {
    this.type = type;
    this.listType = listType;
    this.isAssignable = isAssignable;
    this.javaType = javaType;
  }

  /**
   * Finds the mapping for a Java type.
   *
   * @param lookupType Java type to map
   * @return The mapping for the Java type, or absent if one could not be found
   */
  public static Optional<TypeMappings> forJavaType(Class<?> lookupType) {
    for (TypeMappings mapping : values()) {
      // linear lookup through the array of types
      if (ArrayUtils.contains(mapping.javaType, lookupType)) {
        return Optional.of(mapping);
      }
      // slow lookup of the isAssignable family
      else if (mapping.isAssignable) {
        for (Class<?> type : mapping.javaType) {
          if (ClassUtils.isAssignable(lookupType, type)) {
            return Optional.of(mapping);
          }
        }
      }
    }
    return Optional.absent();
  }

  /**
   * This method finds an instance of this type given an Talsatra type ID, matching either the type or the list type
   */
  public static Optional<TypeMappings> forTalsatraType(Long talsatraType) {
    for (TypeMappings mapping : values()) {
      if (mapping.type.equals(talsatraType) || mapping.listType.equals(talsatraType)) {
        return Optional.of(mapping);
      }
    }
    return Optional.absent();
  }

  public TypedValue typedValueOf(Object object) {
    return new TypedValue(type, object);
  }
}
