package com.talsatra.integration.httpcore.exception;

/**
 * Utility class containing factory functions to construct exception messages.
 */

public final class ExceptionMessageFactory {

  /** This is a utility class that should not be instantiated */
  private ExceptionMessageFactory() {}

  /**
   * Generates a prefix to indicate which connector function threw an exception.
   *
   * @param externalSystemKey SCS key of the external system
   * @param connectorFunctionName string containing name of the plugin generating the exception
   *
   * @return string containing the connector function description to be included in the
   * exception message
   */
  private static String generateConnectorFunctionDescription(final String externalSystemKey,
      final String connectorFunctionName) {
    final String format = "[%s] When calling %s";
    return String.format(format, externalSystemKey, connectorFunctionName);
  }

  /**
   * Generates the error message when credentials are wrong.
   *
   * @param externalSystemKey SCS key for the external system
   * @param failedDetails string containing the details for the failure connecting to the
   *        external system
   * @param isPerUserCredentials boolean indicating if user is using per-user credentials
    *
   * @return string containing the full error message to be shown to the user
   */
  public static String generateConnectionExceptionMessage(
                                                          final String externalSystemKey,
                                                          final String failedDetails,
                                                          final boolean isPerUserCredentials) {
    String format =
        "Failed to connect to the external system [key=%s]. " +
        "The site-wide credentials may be incorrect. " +
        "Please ask an administrator to update the credentials in the Third-Party Credentials page " +
        "in the Administration Console. " +
        "Connection failure details: %s";

    if (isPerUserCredentials) {
    	format =
    	        "Failed to connect to the external system [key=%s]. " +
    	        "Your credentials may be incorrect. " +
    	        "Please navigate to the Third-Party Credentials page in your Settings " +
    	        "and provide credentials for this system. " +
    	        "Connection failure details: %s";
    }
    return String.format(format, externalSystemKey, failedDetails);
  }

  /**
   * Generates an error message when given key is not in the secure credentials store.
   *
   * @param externalSystemKey SCS key for the external system
   *
   * @return string containing the full error message to be shown to the user
   */
  public static String generateSCSKeyMissingMessage(final String externalSystemKey) {
    final String format = "There is no matching external system [key=%s] in the secure " +
      "credentials store. " +
      "Check that the Third-Party Credentials have been configured correctly " +
      "for this system in the Administration Console.";
    return String.format(format, externalSystemKey);
  }

  /**
   * Generates an error message when an ApiKey denotes site-wide access but lacks site-wide
   * credentials, or when an ApiKey denotes per-user access but lacks per-user credentials.
   *
   * @param externalSystemKey SCS key for the external system
   * @param isPerUserCredentials boolean indicating if per-user credentials are being used
   *
   * @return string containing the full error message to be shown to the user
   */
  public static String generateSCSCredentialsMissingMessage(final String externalSystemKey,
      final boolean isPerUserCredentials) {
    String format =
        "The site-wide credentials for this system [key=%s] have not been configured in the secure " +
    		"credentials store. " +
        "Please ask an administrator to update the credentials in the Third-Party Credentials page in " +
            "the Administration Console.";
    if (isPerUserCredentials) {
      format =
          "You do not have credentials configured for this system [key=%s]. " +
      		  "Please navigate to the Third-Party Credentials page in your Settings " +
      		  "and provide credentials for this system.";
    }
    return String.format(format, externalSystemKey);
  }

  /**
   * Generates an error message for when an exception is thrown by the external system the
   * connector is accessing.
   *
   * @param externalSystemKey SCS key for the external system
   * @param connectorFunctionName string containing the name of the function in the plugin
   * generating the error
   * @param message string from the exception thrown by the external system
   *
   * @return string containing the full error message to be shown to the user
   */
  public static String
      generateExternalSystemExceptionMessage(final String externalSystemKey,
                                             final String connectorFunctionName,
                                             final String message) {

	  final String format = "The external server for this system [key=%s] "
	          + "generated an exception when calling a function [%s]. "
	          + "Details from external system: %s";

    return String.format(format, externalSystemKey, connectorFunctionName, message);
  }
}
