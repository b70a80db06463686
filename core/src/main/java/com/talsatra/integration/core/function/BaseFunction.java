/*
 * Base for connector functions that hands subclasses a typed-value converter and an exception
 * converter; the shorter constructors chain down, creating a default ObjectToTypedValueConverter
 * and then an ObjectToUnifiedReturnObjectConverter built from that same instance.
 */
package com.talsatra.integration.core.function;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;

public abstract class BaseFunction {

  protected ObjectToTypedValueConverter typedValueConverter;
  protected ObjectToUnifiedReturnObjectConverter exceptionConverter;

  protected BaseFunction() {
    this(new ObjectToTypedValueConverter());
  }

  protected BaseFunction(ObjectToTypedValueConverter typedValueConverter) {
    this(typedValueConverter, new ObjectToUnifiedReturnObjectConverter(typedValueConverter));
  }

  protected BaseFunction(ObjectToTypedValueConverter typedValueConverter, ObjectToUnifiedReturnObjectConverter exceptionConverter) {
    this.typedValueConverter = typedValueConverter;
    this.exceptionConverter = exceptionConverter;
  }

}
