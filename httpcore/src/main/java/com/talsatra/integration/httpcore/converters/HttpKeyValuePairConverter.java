package com.talsatra.integration.httpcore.converters;

import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.type.cdt.ScsField;

import java.util.Optional;

/**
 * Abstract class for grabbing a converted value from an HTTP key-value pair. It will check if
 * the value needs to grab from the SCS. If it does, it will query the SCS for the value. If
 * not, it will take the value from the key-value pair
 */
public abstract class HttpKeyValuePairConverter  {
  
  private final HttpScsValueConverter scsConverter;
  
  public HttpKeyValuePairConverter(HttpScsValueConverter scsConverter) {
    this.scsConverter = scsConverter;
  }

  public String getValue(HttpKeyValuePair httpPair) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Optional<ScsField> scsFieldOptional = httpPair.getScsFieldOptional();
    Optional<String> valueOptional = httpPair.getValueOptional();
    if (scsFieldOptional.isPresent()) {
      return scsConverter.convert(scsFieldOptional.get());
    }
    return valueOptional.orElse("");
  }
}
