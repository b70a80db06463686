package com.talsatra.integration.core.credentials;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Class with methods for getting access to credentials in SCS using a credential key
 */
public final class CredentialsConfiguration {
  private CredentialsConfiguration() {
    // private constructor for util class
  }

  /**
   * Method that returns an unmodifiable map of credentials for a credential key
   *
   * @param scs                     a SecureCredentialsStore instance to get credentials from
   * @param externalSystemKey       SCS Credential key to get properties from
   * @param perUserCredentials      - set to true for User Credentials, or false for Global Credentials
   * @param requiredCredentialProps varargs List of required credential properties in your SCS cred
   * @return an unmodifiable map of key value pairs of properties from the credentials stored in a credential key
   */
  public static ImmutableMap<String, String> getCredentialsForSystem(SecureCredentialsStore scs,
                                                                    final String externalSystemKey,
                                                                    final boolean perUserCredentials,
                                                                    final String... requiredCredentialProps) {
    Map<String, String> secureCredentials;

    try {
      // get the secure credentials
      if (perUserCredentials) {
        secureCredentials = scs.getUserSecuredValues(externalSystemKey);
      } else {
        secureCredentials = scs.getSystemSecuredValues(externalSystemKey);
      }
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      String message = ExceptionMessageFactory.generateSCSKeyMissingMessage(externalSystemKey);
      throw new ConnectorRuntimeException("SCS Key Not Found", message, e);
    }

    // validate that the credential has all the required properties for the connector
    for (String requiredProp : requiredCredentialProps) {
      if (secureCredentials.get(requiredProp) == null) {
        String message = ExceptionMessageFactory.generateSCSCredentialsMissingMessage(externalSystemKey, perUserCredentials);
        throw new ConnectorRuntimeException("Credential key not defined", message);
      }
    }

    return ImmutableMap.copyOf(secureCredentials);
  }

}
