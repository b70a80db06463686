package com.talsatra.integration.httpclient.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.httpcore.HttpBasicAuthentication;
import com.talsatra.integration.httpcore.HttpContextFactory;
import com.talsatra.integration.httpcore.HttpCore;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.httpcore.converters.HttpHeaderConverter;
import com.talsatra.integration.httpcore.converters.HttpParameterConverter;
import com.talsatra.integration.httpcore.converters.HttpScsValueConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.google.common.annotations.VisibleForTesting;

import org.apache.log4j.Logger;

/**
 * This Talsatra Function is used to execute HTTP requests in an Talsatra write() statement. The
 * returned Writer performs the request when its execute() method is invoked.
 */
@HiddenCategory
public class HttpWriterFunction {

    private static final Logger LOG = Logger.getLogger(HttpWriterFunction.class);
    @VisibleForTesting
    static final String functionName = "httpWrite";
    private HttpCore httpCore;

    private HttpScsValueConverter scsConverter = new HttpScsValueConverter();
    private HttpContextFactory httpContextFactory = new HttpContextFactory(scsConverter);

    private static final String HTTP_WRITE_FUNCTION_METRIC_KEY = "connector.execution.http.httpWriteFunction";

    /**
     * Executes an HTTP request in an Talsatra write()
     *
     * @param sslContextFactory       Ssl Context Factory for Talsatra certificates
     * @param scs                     The secure credentials storage
     * @param sc                      The service context
     * @param endpoint                The URL to submit the request to
     * @param method                  The HTTP request method (GET, POST, etc)
     * @param headers                 The request headers (an array of headers which are Key, Value pairs)
     * @param parameters              The request query parameters (an array of parameters which are Key, Value pairs)
     * @param auth                    The credentials used for basic authentication
     * @param requestBody             The request body
     * @param connectionTimeoutMillis The connection timeout in milliseconds
     * @return Writer                 The Talsatra Writer
     */
    @Function
    public Writer httpwriter_talsatra_internal(CertificateSslContextFactory sslContextFactory,
                                             SecureCredentialsStoreInternal scs, ServiceContext sc,
                                             @Parameter String endpoint,
                                             @Parameter String method,
                                             @Parameter HttpKeyValuePair[] headers,
                                             @Parameter HttpKeyValuePair[] parameters,
                                             @Parameter HttpBasicAuthentication auth,
                                             @Parameter String requestBody,
                                             @Parameter Integer connectionTimeoutMillis) {
        // metric to count how often this function is used
        ProductMetricsAggregatedDataCollector.recordData(HTTP_WRITE_FUNCTION_METRIC_KEY);
        scsConverter.setSecureCredentialsStore(scs);
        httpCore = new HttpCore(
                new HttpHeaderConverter(scsConverter),
                httpContextFactory,
                new HttpParameterConverter(scsConverter),
                sslContextFactory);
        return new Writer() {

            @Override
            public void execute() {
                try {
                    LOG.debug(String.format("[REST] %s [request=%s]", functionName, "endpoint=" + endpoint + ", request body=" + requestBody));
                    httpCore.httpQuery(endpoint, method, headers, parameters, auth, requestBody, connectionTimeoutMillis);
                } catch (HttpCoreRuntimeException hcre) {
                    hcre.logAndThrow(LOG);

                } catch (Exception e) {
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName , endpoint, functionName, e);
                }
            }
        };
    }
}
