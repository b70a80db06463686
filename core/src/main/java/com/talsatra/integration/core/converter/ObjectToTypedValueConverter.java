package com.talsatra.integration.core.converter;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Convert a Java {@link Object} to an Talsatra {@link TypedValue}
 * <p>
 * Arrays are converted into arrays of {@link TypedValue}s that are
 * homogeneous and represent Talsatra Lists.
 * <p>
 * Aside from {@link Map}'s, all other {@link Object}'s are converted to a {@link TypedValue}.
 * <p>
 * {@link Map}'s are converted into dictionaries.
 */
public class ObjectToTypedValueConverter implements Converter<Object, TypedValue> {

  @Override
  public TypedValue convert(Object object) {
    if (object == null) {
      return null;
    }

    Long type = typeOf(object);
    if (isList(object.getClass())) {
      // if we're already typed value, get the value out and convert it
      Object listObject = object;
      if (object instanceof TypedValue) {
        listObject = ((TypedValue) object).getValue();
      }

      int length = Array.getLength(listObject);
      Class<?> componentType = TypedValue.class;

      // dictionary is special
      if (type.equals(TypeMappings.Dictionary.listType)) {
        componentType = LinkedHashMap.class;
      }

      // create new array
      Object tvArray = Array.newInstance(componentType, length);

      for (int i = 0; i < length; i++) {
        Object value = convert(Array.get(listObject, i));

        // for dictionaries we need value to be not type value; a null element stays null
        if (value != null && type.equals(TypeMappings.Dictionary.listType)) {
          value = ((TypedValue) value).getValue();
        }

        Array.set(tvArray, i, value);
      }

      return new TypedValue(type, tvArray);
    }

    if (object instanceof TypedValue) {
      return (TypedValue) object;
    }

    if (type.equals(TypeMappings.Dictionary.type)) {
      return convertToDictionary(object);
    } else if (type.equals(TypeMappings.Integer.type)) {
      return new TypedValue(type, ((Number) object).longValue());
    } else if (type.equals(TypeMappings.Double.type)) {
      return new TypedValue(type, ((Number) object).doubleValue());
    }

    return new TypedValue(type, object);
  }

  /**
   * Converts an Object to the standard universal return object used in all connectors.
   * <p>
   * The method returns a TypedValue that conforms to the following "universal return object" format
   * <p>
   * <pre>
   * {
   *    success: boolean,
   *    result: any,
   *    error: any
   * }
   *
   * </pre>
   */
  public TypedValue uro(Object object, boolean success) {
    // this maintains order but to remap the properties in the Dictionary
    final LinkedHashMap<Object, Object> map = Maps.newLinkedHashMap();

    // always create the success flag
    map.put("success", TypeMappings.Boolean.typedValueOf(success ? 1L : 0L));

    // place the result in the correct key and put null in the other
    if (success) {
      map.put("result", object);
      map.put("error", TypeMappings.Null.typedValueOf(null));
    } else {
      map.put("result", TypeMappings.Null.typedValueOf(null));
      map.put("error", object);
    }

    return convert(map);
  }

  private boolean isList(Class<?> type) {
    return type.isArray();
  }

  private Long typeOfClass(Class<?> inputType) {
    // wrap the input type so primitives are looked up as their wrapper classes
    final Class<?> type = Primitives.wrap(inputType);

    // check if incoming type is a list
    if (isList(type)) {
      // ask the enum to get the component type of this
      Optional<TypeMappings> mapping = TypeMappings.forJavaType(Primitives.wrap(type.getComponentType()));

      // return the list type
      return mapping.or(TypeMappings.Variant).listType;
    }

    // unmapped types fall back to the variant type
    Optional<TypeMappings> mapping = TypeMappings.forJavaType(type);

    // get the automatic type mapping
    return mapping.or(TypeMappings.Variant).type;
  }

  public Long typeOf(Object object) {
    if (object == null) {
      return TypeMappings.Null.type;
    }

    // if we're already typed value what is the instance type
    if (object instanceof TypedValue) {
      return ((TypedValue) object).getInstanceType();
    }

    return typeOfClass(object.getClass());
  }

  /**
   * Converts object into a Dictionary Type
   * <p>
   * To add support for new data sources that map to Dictionaries, you can add your
   * additional types here.
   */
  private TypedValue convertToDictionary(Object object) {
    if (object instanceof Map) {
      return convertMap((Map<Object, Object>) object);
    } else if (object instanceof ErrorCode) {
      return convertErrorCode((ErrorCode) object);
    } else if (object instanceof Exception) {
      return convertException((Exception) object);
    }

    return new TypedValue(TypeMappings.Dictionary.type, object);
  }

  private TypedValue convertMap(Map<Object, Object> object) {
    final LinkedHashMap<TypedValue, TypedValue> resultMap = Maps.newLinkedHashMap();
    for (Map.Entry<Object, Object> entry : object.entrySet()) {
      resultMap.put(convert(entry.getKey()), convert(entry.getValue()));
    }

    return new TypedValue(TypeMappings.Dictionary.type, resultMap);
  }

  private TypedValue convertException(Exception e) {
    TypedValue response = convert(null);
    if (e != null) {
      final Throwable cause = e.getCause();
      final String title = e instanceof ConnectorRuntimeException ?
          ((ConnectorRuntimeException) e).getTitle() :
          e.getClass().getSimpleName();
      String message = cause != null ? cause.getLocalizedMessage() : "No details available";
      if (message == null) {
        message = "No details available";
      }
      LinkedHashMap<Object, Object> errorMap = Maps.newLinkedHashMap();
      errorMap.put("code", ErrorCode.GENERIC_ERROR);
      errorMap.put("title", title);
      errorMap.put("message", e.getLocalizedMessage());
      errorMap.put("detail", message);
      response = convert(errorMap);
    }
    return response;
  }

  private TypedValue convertErrorCode(ErrorCode errorCode) {
    LinkedHashMap<Object, Object> map = Maps.newLinkedHashMap();

    map.put("category", errorCode.getCategory());
    map.put("namespace", errorCode.getNamespace());
    map.put("detail", errorCode.getDetail());

    return convert(map);
  }
}
