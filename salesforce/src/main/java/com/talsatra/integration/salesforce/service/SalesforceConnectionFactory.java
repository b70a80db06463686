/*
 * Builds SalesForceService instances. createSalesforceService first checks the API version in the
 * auth endpoint, then createPartnerConnection turns stored credentials into a ConnectorConfig and
 * logs in, and the resulting PartnerConnection is wrapped in a service. Credentials come from a
 * SecureCredentialsStore held behind Dagger's Lazy, so the store is resolved only when
 * getConfiguration first needs it. Connection failures surface as unchecked
 * ConnectorRuntimeException.
 */
package com.talsatra.integration.salesforce.service;

import com.talsatra.integration.core.credentials.CredentialsConfiguration;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.google.common.collect.ImmutableMap;
import com.sforce.soap.partner.Connector;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import dagger.Lazy;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.log4j.Logger;

public class SalesforceConnectionFactory {
    private static final Logger LOG = Logger.getLogger(SalesForceService.class);
    private static final String USERNAME_ATTRIBUTE_KEY = "username";
    private static final String PASSWORD_ATTRIBUTE_KEY = "password";
    private static final String[] supportedVersions = new String[] { "27", "28" };
    private static final String connectionFormat = "[Salesforce, external system key=%s] Connection configuration created. [auth end point=%s, username=%s]";
    private static final String unsupportedApiFormat = "[requestedVersion=%s, supportedVersions="
        + Arrays.asList(supportedVersions).toString() + "]";


    /**
     * Lazy defers obtaining the store until get() is first called, then reuses that instance.
     */
    private final Lazy<SecureCredentialsStore> secureCredentialsStore;


    @Inject
    public SalesforceConnectionFactory(Lazy<SecureCredentialsStore> secureCredentialsStore) {
        this.secureCredentialsStore = secureCredentialsStore;
    }

    public SalesForceService createSalesforceService(String externalSystemKey, boolean isPerUser, String endPoint) throws Exception {
        // Validation runs before any credential lookup or network call, so an unsupported version
        // fails without a login attempt.
        validateEndpoint(endPoint);
        PartnerConnection connection = createPartnerConnection(externalSystemKey, isPerUser, endPoint);
        return new SalesForceService(connection);
    }


    public PartnerConnection createPartnerConnection(String externalSystemKey, boolean isPerUser, String endpoint) {

        PartnerConnection connection;
        try {
            ConnectorConfig configuration = getConfiguration(externalSystemKey, isPerUser, endpoint);
            connection = Connector.newConnection(configuration);

            // Java evaluates these arguments even when debug is off, so getConfig and getUserInfo
            // run on every connection.
            LOG.debug(String.format(connectionFormat, externalSystemKey, connection.getConfig().getAuthEndpoint(), connection.getUserInfo().getUserName()));
        } catch (ConnectionException e) {
            // A ConnectionException from this block is rewrapped unchecked, with a message built
            // from the system key, the cause text and the per-user flag.
            String message = ExceptionMessageFactory.generateConnectionExceptionMessage(externalSystemKey, e.getMessage(), isPerUser);
            throw new ConnectorRuntimeException("Could not connect", message, e);
        }
        return connection;
    }


    public ConnectorConfig getConfiguration(String externalSystemKey, boolean isPerUser, String endpoint) {

        // The map is read back using the same two attribute keys requested here, so changing a key
        // constant changes both the lookup and the read.
        ImmutableMap<String, String> secureCredentials = CredentialsConfiguration.getCredentialsForSystem(secureCredentialsStore.get(), externalSystemKey,
            isPerUser, USERNAME_ATTRIBUTE_KEY, PASSWORD_ATTRIBUTE_KEY);

        String username = secureCredentials.get(USERNAME_ATTRIBUTE_KEY);
        String password = secureCredentials.get(PASSWORD_ATTRIBUTE_KEY);


        ConnectorConfig config = new ConnectorConfig();
        config.setUsername(username);
        config.setPassword(password);
        config.setAuthEndpoint(endpoint);
        // SOAP message tracing follows the logger level and is switched on only when trace is
        // enabled.
        if (LOG.isTraceEnabled()) {
            config.setTraceMessage(true);
        }

        return config;
    }

    private void validateEndpoint(String authEndpoint) {
        // Rejected explicitly, since Pattern.matcher would throw NullPointerException on null.
        if (authEndpoint == null) {
            throw new IllegalArgumentException("Illegal auth endpoint " + authEndpoint);
        }
        // For an endpoint ending ".../services/Soap/u/28.0" group 1 is "28" and passes, and one
        // ending "u/29.0" throws. An endpoint not ending in u/<digits>.<digits> skips the check
        // entirely.
        Pattern pattern = Pattern.compile(".*u/(\\d+)[.]\\d+$");
        Matcher matcher = pattern.matcher(authEndpoint);

        if (matcher.matches()) {
            String versionNumber = matcher.group(1);

            // The comparison is on strings, so "028" would not match "28".
            if (!Arrays.asList(supportedVersions).contains(versionNumber)) {
                final String format = String.format(unsupportedApiFormat, versionNumber);
                throw new ConnectorRuntimeException("Salesforce Unsupported API",format);
            }
        }

    }




}
