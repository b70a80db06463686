package com.talsatra.integration.httpcore.converters;

import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.type.cdt.ScsField;
import com.google.common.base.Throwables;

import java.util.Map;

/**
 * Converts an {@link ScsField} to its string value by retrieving the value from the secure
 * credentials store.
 */
public class HttpScsValueConverter {
  private SecureCredentialsStoreInternal secureCredentialsStore;

  public HttpScsValueConverter() {}

  /**
   * @param secureCredentialsStore - an instance of SecureCredentialsStoreInternal
   */
  public HttpScsValueConverter(SecureCredentialsStoreInternal secureCredentialsStore) {
    super();
    this.secureCredentialsStore = secureCredentialsStore;
  }

  /**
   * Converts the given ScsField to the value it represents from the secure credentials store.
   * 
   * @param input - the ScsField to convert
   * @return the value corresponding to the given ScsField
   * @throws InsufficientPrivilegesException If the calling user does not have Administrator
   *         privilege or, if the given field requires per-user access, your API key does not
   *         have elevated per-user access.
   * @throws ObjectNotFoundException If the key does not correspond to an external system in
   *         the secure credentials store or could not be found for the given field
   */
  public String convert(ScsField input) throws InsufficientPrivilegesException, ObjectNotFoundException {
    Map<String, String> scsMap = null;
    if (input.isUsePerUser()) {
      scsMap = secureCredentialsStore.getUserSecuredValues(input.getExternalSystemKey());
    } else {
      scsMap = secureCredentialsStore.getSystemSecuredValues(input.getExternalSystemKey());
    }
    return scsMap.get(input.getFieldKey());
  }
  
  public SecureCredentialsStoreInternal getSecureCredentialsStore() {
    return secureCredentialsStore;
  }

  public void setSecureCredentialsStore(SecureCredentialsStoreInternal scs) {
    this.secureCredentialsStore = scs;
  }

  /**
   * Converts the given ScsField to the value it represents from the secure credentials store.
   * Handles any exceptions thrown by {@link #convert(ScsField)} by propagating them.
   * 
   * @param input - the ScsField to convert
   * @return the value corresponding to the given ScsField
   */
  public String convertScsFieldWithExceptionHandling(ScsField input) {
    try {
      return this.convert(input);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }
}
