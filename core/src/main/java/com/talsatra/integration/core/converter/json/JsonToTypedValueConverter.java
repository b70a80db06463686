package com.talsatra.integration.core.converter.json;

import com.talsatra.integration.core.converter.Converter;
import com.appiancorp.suiteapi.type.TypedValue;

/**
 * A JSONToTypedValueConverter defines behavior for converters that will convert a JSON string to a TypedValue as well
 * as convert a TypedValue back to a JSON string.
 */
public interface JsonToTypedValueConverter extends Converter<String, TypedValue> {

  String convertToJson(TypedValue typedValue) throws Exception;
}
