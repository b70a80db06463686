/*
 * Checks two conversions to typed values. A float scalar becomes a DOUBLE, and a float array
 * becomes a LIST_OF_DOUBLE whose elements are DOUBLE typed values. A null slot in an array of maps
 * stays null inside the LIST_OF_DICTIONARY.
 */
package com.talsatra.integration.core.converter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.junit.Test;

public class ObjectToTypedValueConverterTest {
  private final ObjectToTypedValueConverter converter = new ObjectToTypedValueConverter();

  @Test
  public void floatsAreDecimals() {
    // 2.5f and 0.5f convert to double exactly, so equality with the double literals is exact.
    assertEquals(new TypedValue(TalsatraTypeLong.DOUBLE, 2.5), converter.convert(2.5f));
    TypedValue list = converter.convert(new float[] {0.5f});
    assertEquals(TalsatraTypeLong.LIST_OF_DOUBLE, list.getInstanceType());
    assertArrayEquals(new Object[] {new TypedValue(TalsatraTypeLong.DOUBLE, 0.5)}, (Object[]) list.getValue());
  }

  @Test
  public void aNullDictionaryInAListStaysNull() {
    // Index 1 is the null slot checked below.
    TypedValue list = converter.convert(new Map<?, ?>[] {ImmutableMap.of("a", "b"), null});

    assertEquals(TalsatraTypeLong.LIST_OF_DICTIONARY, list.getInstanceType());
    assertEquals(null, ((Object[]) list.getValue())[1]);
  }
}
