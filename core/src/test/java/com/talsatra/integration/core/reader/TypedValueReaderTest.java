/*
 * Checks that TypedValueReader paths walk converted values. Dots step into dictionary keys and [n]
 * picks a list element. A missing key throws NoSuchElementException naming only the missing
 * segment.
 */
package com.talsatra.integration.core.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableMap;

import java.util.NoSuchElementException;

import org.junit.Test;

public class TypedValueReaderTest {
  /**
   * Fixture: "a" holds "b", a list of two dictionaries, and "list" holds two strings. So
   * "a.b[1].c" reaches "second" and "list[1]" reaches "y".
   */
  private final TypedValue value = new ObjectToTypedValueConverter().convert(ImmutableMap.of("a",
      ImmutableMap.of("b", new Object[] {ImmutableMap.of("c", "first"), ImmutableMap.of("c", "second")}),
      "list", new String[] {"x", "y"}));

  @Test
  public void atReadsThroughNestedDictionariesAndLists() {
    assertEquals("second", TypedValueReader.typedValueOf(value).at("a.b[1].c").val());
    assertEquals("y", TypedValueReader.typedValueOf(value).at("list[1]").val());
  }

  @Test
  public void missingKeyThrows() {
    NoSuchElementException e = assertThrows(NoSuchElementException.class,
        () -> TypedValueReader.typedValueOf(value).at("a.missing"));
    // The message names only "missing", not the full "a.missing".
    assertEquals("Path 'missing' does not exist.", e.getMessage());
  }
}
