package com.talsatra.integration.core.converter;

/**
 * Generic representation of a converter.
 */
public interface Converter<From, To> {
  To convert(From input);
}
