// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.security.external;

import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;

import java.util.Map;

public interface SecureCredentialsStore {
  Map<String, String> getSystemSecuredValues(String externalSystemKey)
      throws ObjectNotFoundException, InsufficientPrivilegesException;

  Map<String, String> getUserSecuredValues(String externalSystemKey)
      throws ObjectNotFoundException, InsufficientPrivilegesException;
}
