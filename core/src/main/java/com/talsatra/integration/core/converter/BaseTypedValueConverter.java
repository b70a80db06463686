package com.talsatra.integration.core.converter;

import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

/**
 * This base class implements the outline for TypedValue converters. As part of that it allows the ability to inject
 * which implementation of the ObjectToTypedValueConverter to use.
 *
 * @param <T> the input type that is converted to a TypedValue
 */
public abstract class BaseTypedValueConverter<T> implements Converter<T, TypedValue> {
  protected final Logger LOG = Logger.getLogger(getClass());

  protected ObjectToTypedValueConverter typedValueConverter;

  public BaseTypedValueConverter() {
    this(new ObjectToTypedValueConverter());
  }

  public BaseTypedValueConverter(ObjectToTypedValueConverter typedValueConverter) {
    this.typedValueConverter = typedValueConverter;
  }
}
