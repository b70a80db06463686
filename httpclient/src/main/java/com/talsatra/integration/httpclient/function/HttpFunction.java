package com.talsatra.integration.httpclient.function;

import com.talsatra.integration.core.converter.HttpResponseToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseFunction;
import com.talsatra.integration.httpcore.HttpBasicAuthentication;
import com.talsatra.integration.httpcore.HttpContextFactory;
import com.talsatra.integration.httpcore.HttpCore;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.httpcore.converters.HttpHeaderConverter;
import com.talsatra.integration.httpcore.converters.HttpParameterConverter;
import com.talsatra.integration.httpcore.converters.HttpScsValueConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.expr.TalsatraScriptContext;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This Talsatra Function is used to execute HTTP requests in an Talsatra Expression. The Talsatra
 * runtime invokes the httpquery_talsatra_internal method when the function is executed.
 */
@HiddenCategory
@Deprecated
public class HttpFunction extends BaseFunction {
    private static final Logger LOG = Logger.getLogger(HttpFunction.class);
    @VisibleForTesting
    static final String HTTPQUERY_WRAPPER_RULE_NAME = "execute";
    @VisibleForTesting
    HttpResponseToUnifiedReturnObjectConverter converter = new HttpResponseToUnifiedReturnObjectConverter();

    private HttpCore httpCore;

    private HttpScsValueConverter scsConverter = new HttpScsValueConverter();
    private HttpContextFactory httpContextFactory = new HttpContextFactory(scsConverter);

    /**
     * Metric key used to count executions
     */
    private static final String HTTP_QUERY_FUNCTION_METRIC_KEY = "connector.execution.http.httpQueryFunction";

    /**
     * Executes an HTTP request in an expression
     *
     * @param contextFactory          Ssl Context Factory for Talsatra certificates
     * @param scs                     The secure credentials storage
     * @param sc                      The service context
     * @param scriptContext           Talsatra script context
     * @param endpoint                The URL to submit the request to
     * @param method                  The HTTP request method (GET, POST, etc)
     * @param headers                 The request headers (an array of headers which are Key, Value pairs)
     * @param parameters              The request query parameters (an array of parameters which are Key, Value pairs)
     * @param auth                    The credentials used for basic authentication
     * @param requestBody             The request body
     * @param connectionTimeoutMillis The connection timeout in milliseconds
     * @return TypedValue             The response body
     */
    @Function
    public TypedValue httpquery_talsatra_internal(CertificateSslContextFactory contextFactory,
                                                SecureCredentialsStoreInternal scs,
                                                ServiceContext sc,
                                                TalsatraScriptContext scriptContext,
                                                @Parameter String endpoint,
                                                @Parameter String method,
                                                @Parameter HttpKeyValuePair[] headers,
                                                @Parameter HttpKeyValuePair[] parameters,
                                                @Parameter HttpBasicAuthentication auth,
                                                @Parameter String requestBody,
                                                @Parameter Integer connectionTimeoutMillis) {
        // metric to count how often this function is used
        ProductMetricsAggregatedDataCollector.recordData(HTTP_QUERY_FUNCTION_METRIC_KEY);
        TypedValue result = null;
        scsConverter.setSecureCredentialsStore(scs);
        httpCore = new HttpCore(
                new HttpHeaderConverter(scsConverter),
                httpContextFactory,
                new HttpParameterConverter(scsConverter),
                contextFactory);
        try {
            result = executeHttpRequest(endpoint, method, headers, parameters, auth, requestBody, connectionTimeoutMillis);
        } catch (HttpCoreRuntimeException hcre) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException(hcre.getTitle(), hcre.getMessage());
            LOG.error(cre.toString());
            cre.log(LOG, Level.DEBUG);
            result = exceptionConverter.convert(cre);
        } catch (Exception e) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error Calling " + HTTPQUERY_WRAPPER_RULE_NAME, "Failed to connect to " + endpoint, e);
            LOG.error(cre.toString());
            cre.log(LOG, Level.DEBUG);
            result = exceptionConverter.convert(cre);
        }
        return result;
    }

    private TypedValue executeHttpRequest(final String endpoint,
                                          final String method,
                                          final HttpKeyValuePair[] headers,
                                          final HttpKeyValuePair[] parameters,
                                          final HttpBasicAuthentication basicAuthentication,
                                          final String requestBody,
                                          final Integer connectionTimeoutMillis) throws ObjectNotFoundException, InsufficientPrivilegesException, IOException, URISyntaxException, MethodNotSupportedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[REST] %s [request=%s]", HTTPQUERY_WRAPPER_RULE_NAME, "endpoint=" + endpoint + ", headers=" + Arrays.toString(headers) + ", request body=" + requestBody));
        }
        HttpResponse httpResult = httpCore.httpQuery(endpoint, method, headers, parameters, basicAuthentication, requestBody, connectionTimeoutMillis);
        TypedValue result = converter.convert(httpResult);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("[REST] %s [response=%s]", HTTPQUERY_WRAPPER_RULE_NAME, "response=" + result));
        }
        return result;
    }
}
