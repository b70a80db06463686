/*
 * Builds an Apache HttpClient context that carries basic-auth credentials read from SCS fields
 * through the injected converter. createBasicAuthContext gets both values from the two extract
 * helpers, sets credentials only when the username is non-empty, and in preemptive mode also adds
 * the auth header to the given request. Converter failures are rethrown as
 * HttpCoreRuntimeException.
 */
package com.talsatra.integration.httpcore;

import com.talsatra.integration.httpcore.converters.HttpScsValueConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.type.cdt.ScsField;
import com.google.common.base.Strings;

import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;

public class HttpContextFactory {
    /**
     * Turns SCS fields into plain strings; both extract helpers use it.
     */
    private HttpScsValueConverter converter;

    public HttpContextFactory(HttpScsValueConverter converter) {
       this.converter = converter;
    }

    /**
     * This function will create an HttpClientContext. If preemptive it will also add the relevant Authentication
     * headers.
     *
     * @param httpRequest The {@link HttpRequest} to add the headers to
     * @param auth The {@link HttpBasicAuthentication} object that will be using
     * @return The {@link HttpClientContext} for sending the request with
     */
    public HttpClientContext createBasicAuthContext(final HttpRequest httpRequest, final HttpBasicAuthentication auth) {
        final HttpClientContext context = HttpClientContext.create();
        // Empty defaults are handed to the helpers, which return them unchanged for a null field,
        // so a set username with no password gives credentials with an empty password.
        String username = "";
        String password = "";

        if (auth != null) {
            try {
                username = extractUsername(auth, username);
                password = extractPassword(auth, password);
            } catch (Exception e) {
                // If the password lookup fails, the username already resolved appears in this
                // message; if the username lookup fails, it is still empty.
                throw new HttpCoreRuntimeException("Failed to retrieve value from SCS username=" + username, e);
            }

            // A null or empty username skips all credential setup, so the context is returned
            // bare.
            if (!Strings.isNullOrEmpty(username)) {
                final UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
                final CredentialsProvider credsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY lets these credentials answer a challenge from any host, port or
                // realm.
                credsProvider.setCredentials(AuthScope.ANY, creds);
                context.setCredentialsProvider(credsProvider);
                if (auth.isPreemptive()) {
                    try {
                        // BasicScheme builds the Authorization header now, so the first request
                        // carries it without waiting for a 401 challenge.
                        httpRequest.addHeader(new BasicScheme().authenticate(creds, httpRequest, context));
                    } catch (AuthenticationException e) {
                        throw new HttpCoreRuntimeException("Failed to authenticate", e);
                    }
                }
            }
        }
        return context;
    }

    private String extractUsername(final HttpBasicAuthentication auth, String username) throws InsufficientPrivilegesException,
                                                                                               ObjectNotFoundException {
        if (auth.getUsername() != null) {
            final ScsField usernameScsValue = auth.getUsername();
            // Replaces the passed default only when a username field is present.
            username = converter.convert(usernameScsValue);
        }

        return username;
    }

    private String extractPassword(final HttpBasicAuthentication auth, String password) throws InsufficientPrivilegesException,
                                                                                               ObjectNotFoundException {
        if (auth.getPassword() != null) {
            final ScsField passwordScsValue = auth.getPassword();
            password = converter.convert(passwordScsValue);
        }

        return password;
    }
}
