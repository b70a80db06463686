// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.security.external;

import com.appiancorp.exceptions.ObjectNotFoundException;

import java.util.HashMap;
import java.util.Map;

/** The host's credentials store kept in memory: site-wide and per-user values under each external-system key. */
public class InMemorySecureCredentialsStore implements SecureCredentialsStoreInternal {
  private final Map<String, Map<String, String>> systemValues = new HashMap<>();
  private final Map<String, Map<String, String>> userValues = new HashMap<>();

  public InMemorySecureCredentialsStore putSystemValues(String externalSystemKey, Map<String, String> values) {
    systemValues.put(externalSystemKey, new HashMap<>(values));
    return this;
  }

  public InMemorySecureCredentialsStore putUserValues(String externalSystemKey, Map<String, String> values) {
    userValues.put(externalSystemKey, new HashMap<>(values));
    return this;
  }

  @Override
  public Map<String, String> getSystemSecuredValues(String externalSystemKey) throws ObjectNotFoundException {
    return lookUp(systemValues, externalSystemKey);
  }

  @Override
  public Map<String, String> getUserSecuredValues(String externalSystemKey) throws ObjectNotFoundException {
    return lookUp(userValues, externalSystemKey);
  }

  private static Map<String, String> lookUp(Map<String, Map<String, String>> store, String key)
      throws ObjectNotFoundException {
    Map<String, String> values = store.get(key);
    if (values == null) {
      throw new ObjectNotFoundException("No external system " + key);
    }
    return values;
  }
}
