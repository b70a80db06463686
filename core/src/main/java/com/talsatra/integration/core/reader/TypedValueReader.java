package com.talsatra.integration.core.reader;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Convenient wrapper around {@link TypedValue} which exposes a convenient API for traversing deeply nested structures of lists and dictionaries.
 */
public final class TypedValueReader {

  final TypedValue typedValue;

  ObjectToTypedValueConverter toTypedValueConverter = new ObjectToTypedValueConverter();

  public static TypedValueReader unwrap(TypedValue typedValue) {
    return new TypedValueReader(typedValue);
  }

  public static TypedValueReader typedValueOf(TypedValue typedValue) {
    return unwrap(typedValue);
  }

  private TypedValueReader(TypedValue typedValue) {
    this.typedValue = typedValue;
  }

  /**
   * Get the raw unwrapped value.
   */
  public Object getValue() {
    if (typedValue == null) {
      return null;
    }
    return typedValue.getValue();
  }

  public Object getValueAt(Integer index) {
    if (typedValue == null) {
      return null;
    }
    List<Object> list = (List<Object>) typedValue.getValue();
    return list.get(index);
  }

  /**
   * Return a TypedValueReader that wraps the value under the given key. The underlying value is expected to be a
   * Map<TypedValue,TypedValue>.
   * 
   * Throws a {@link NoSuchElementException} if there is no entry in the dictionary for the given key.
   */
  public TypedValueReader get(String key) {
    if (typedValue == null) {
      return null;
    }
    Map<TypedValue, TypedValue> dictionary = (Map<TypedValue, TypedValue>) typedValue.getValue();
    TypedValue convertedKey = toTypedValueConverter.convert(key);
    if (!dictionary.containsKey(convertedKey)) {
      throw new NoSuchElementException("Path '" + key + "' does not exist.");
    }
    return new TypedValueReader(dictionary.get(convertedKey));
  }

  /**
   * Return a TypedValueReader that wraps the value under the given array or list index. Throws an
   * {@link IndexOutOfBoundsException} if the underlying array or list is empty.
   */
  public TypedValueReader get(Integer index) {
    if (typedValue == null) {
      return null;
    }
    List list = null;
    if (typedValue.getValue().getClass().isArray()) {
      list = Arrays.asList((Object[]) typedValue.getValue());
    }
    else {
      list = (List) typedValue.getValue();
    }
    if (list.isEmpty()) {
      throw new IndexOutOfBoundsException();
    }
    return new TypedValueReader(toTypedValueConverter.convert(list.get(index)));
  }

  /**
   * @return the raw TypedValue
   */
  public TypedValue getTypedValue() {
    return typedValue;
  }

  /**
   * Retrieval of the unwrapped value, cast to the type it is assigned to (unchecked).
   */
  public <T> T val() {
    return (T) getValue();
  }

  /**
   * Retrieval of the unwrapped value, cast to the given type (unchecked).
   */
  public <T> T val(Class<T> type) {
    return (T) getValue();
  }

  /**
   * Retrieves a wrapped {@link TypedValue} from the underlying nested data structure.
   * <p>
   * Path segments are separated by the '.' character. A segment is a dictionary key, optionally followed by an
   * array index in the form key[n], or just an index [n].
   * <p>
   * Note that if a key in one of the dictionaries contain a '.' character, it will cause an error.
   * 
   * @param path
   *          of nested dictionary keys and array indexes
   * @return the wrapped {@link TypedValue} found at the given path
   */
  public TypedValueReader at(String path) {
    TypedValueReader reader = this;
    Pattern pattern = Pattern.compile("(.*)\\[(\\d+)\\]");
    for (String key : Splitter.on('.').omitEmptyStrings().split(path)) {
      Matcher matcher = pattern.matcher(key);
      if (matcher.find()) {
        if (!Strings.isNullOrEmpty(matcher.group(1))) {
          reader = reader.get(matcher.group(1));
        }
        int index = Integer.parseInt(matcher.group(2));
        reader = reader.get(index);
      }
      else {
        reader = reader.get(key);
      }
    }
    return reader;
  }

}
