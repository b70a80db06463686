/*
 * Builds the user-facing error texts for connector failures by filling String.format templates
 * with a system key and details. Two of the builders choose between site-wide and per-user
 * credential wording from a boolean flag, which only changes where the user is told to fix their
 * credentials.
 */
package com.talsatra.integration.core.exception;

public final class ExceptionMessageFactory {

	private ExceptionMessageFactory() {};

	private static String generateConnectorFunctionDescription(String key, String function) {
		String format = "[%s] When calling %s";
		return String.format(format, key, function);
	}

	public static String generateConnectionExceptionMessage(String key, String externalSystemMessage, boolean isPerUserCredentials) {
		String format = "Failed to connect to the external system [key=%s]. The site-wide credentials may be incorrect. Please ask an administrator to update the credentials in the Third-Party Credentials page in the Administration Console. Connection failure details: %s";
		// The site-wide text is the default and is replaced only when isPerUserCredentials is
		// true; both texts take the key first, then the external message, so argument order must
		// match.
		if (isPerUserCredentials) {
			format = "Failed to connect to the external system [key=%s]. Your credentials may be incorrect. Please navigate to the Third-Party Credentials page in your Settings and provide credentials for this system. Connection failure details: %s";
		}
		return String.format(format, key, externalSystemMessage);
	}

	public static String generateSCSKeyMissingMessage(String key) {
		String format = "There is no matching external system [key=%s] in the secure credentials store. Check that the Third-Party Credentials have been configured correctly for this system in the Administration Console.";
		return String.format(format, key);
	}

	public static String generateSCSCredentialsMissingMessage(String key, boolean isPerUserCredentials) {
		String format = "The site-wide credentials for this system [key=%s] have not been configured in the secure credentials store. Please ask an administrator to update the credentials in the Third-Party Credentials page in the Administration Console.";
		if (isPerUserCredentials) {
			format = "You do not have credentials configured for this system [key=%s]. Please navigate to the Third-Party Credentials page in your Settings and provide credentials for this system.";
		}
		return String.format(format, key);
	}

	/**
	 * Used by ConnectorRuntimeException; for key K, function F and message M the result reads
	 * "...[key=K]...function [F]. Details from external system: M", and a null argument is
	 * formatted as the text null.
	 */
	public static String generateExternalSystemExceptionMessage(String key, String functionName, String message) {
		String format = "The external server for this system [key=%s] generated an exception when calling a function [%s]. Details from external system: %s";
		return String.format(format, key, functionName, message);
	}
}
