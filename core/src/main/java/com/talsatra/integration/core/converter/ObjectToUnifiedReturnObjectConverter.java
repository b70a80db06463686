/*
 * Wraps any input in the universal return object through the shared converter, reporting
 * exceptions under error and everything else as the result.
 */
package com.talsatra.integration.core.converter;

import com.appiancorp.suiteapi.type.TypedValue;

public class ObjectToUnifiedReturnObjectConverter extends BaseTypedValueConverter<Object> {

  public ObjectToUnifiedReturnObjectConverter() {
    super();
  }

  public ObjectToUnifiedReturnObjectConverter(ObjectToTypedValueConverter typedValueConverter) {
    super(typedValueConverter);
  }

  @Override
  public TypedValue convert(Object input) {
    // A null input is not an Exception, so it yields success with a null result.
    return typedValueConverter.uro(input, !(input instanceof Exception));
  }
}
