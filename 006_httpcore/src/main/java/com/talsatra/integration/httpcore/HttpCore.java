package com.talsatra.integration.httpcore;

import com.talsatra.integration.httpcore.converters.HttpHeaderConverter;
import com.talsatra.integration.httpcore.converters.HttpParameterConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.security.ssl.ClientCertificateProtocolSocketFactory;
import com.google.common.base.Optional;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class HttpCore {

    // All of the methods we support. This should be updated in case anything is added or deleted
    private enum HttpMethods {
        //@formatter:off
        GET     ("GET",     new MethodBuilder() { public HttpRequestBase build() { return new HttpGet();} }),
        TRACE   ("TRACE",   new MethodBuilder() { public HttpRequestBase build() { return new HttpTrace(); } }),
        HEAD    ("HEAD",    new MethodBuilder() { public HttpRequestBase build() { return new HttpHead(); } }),
        OPTIONS ("OPTIONS", new MethodBuilder() { public HttpRequestBase build() { return new HttpOptions(); } }),
        POST    ("POST",    new MethodBuilder() { public HttpRequestBase build() { return new HttpPost(); } }),
        PUT     ("PUT",     new MethodBuilder() { public HttpRequestBase build() { return new HttpPut(); } }),
        DELETE  ("DELETE",  new MethodBuilder() { public HttpRequestBase build() { return new HttpDelete(); } });
        //@formatter:on

        private String methodName;
        private MethodBuilder builder;

        private HttpMethods(final String method, final MethodBuilder builder) {
            this.methodName = method;
            this.builder = builder;
        }

        /**
         * Generates an {@link HttpRequestBase} based off of the HTTP method
         *
         * @param requestedMethod The desired HTTP method (GET, POST, etc.)
         * @return An {@link HttpRequestBase} instance based off of the HTTP method. It will be absent if it was unable to build the desired one.
         */
        public static Optional<HttpRequestBase> generateSupportedMethod(final String requestedMethod) {
            for (final HttpMethods method : values()) {
                if (method.methodName.equalsIgnoreCase(requestedMethod)) {
                    return Optional.of(method.builder.build());
                }
            }
            return Optional.absent();
        }

        // Helper inner class for building the individual HTTP request based on the HTTP method passed in
        private interface MethodBuilder {
            HttpRequestBase build();
        }
    }

    public static final String requestFormat = "[REST] %s [request=%s]";
    public static final String responseFormat = "[REST] %s [response=%s]";
    public static final String unsupportedMethodFormat = "[REST] method %s is not supported";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final Integer DEFAULT_TIMEOUT_MILLIS = Ints.checkedCast(TimeUnit.HOURS.toMillis(4));
    private static final String defaultAgent = "Talsatra";

    private HttpHeaderConverter httpHeaderConverter;
    private HttpContextFactory contextFactory;
    private HttpParameterConverter httpParameterConverter;
    private ClientCertificateProtocolSocketFactory socketFactory;

    public HttpCore(
            final HttpHeaderConverter httpHeaderConverter,
            final HttpContextFactory contextFactory,
            final HttpParameterConverter httpParameterConverter,
            final ClientCertificateProtocolSocketFactory socketFactory) {
        this.httpHeaderConverter = httpHeaderConverter;
        this.contextFactory = contextFactory;
        this.httpParameterConverter = httpParameterConverter;
        this.socketFactory = socketFactory;
    }

    public HttpResponse httpQuery(final String endpoint, final String method, final HttpKeyValuePair[] headers, final HttpKeyValuePair[] parameters,
            final HttpBasicAuthentication auth, String requestBody, final Integer connectionTimeoutMillis) throws ObjectNotFoundException, InsufficientPrivilegesException, IOException,
            URISyntaxException, MethodNotSupportedException {

        // Get the method we need to. If we can't find it throw a MethodNotSupportedException
        final Optional<HttpRequestBase> httpMethod = HttpMethods.generateSupportedMethod(method);

        // If we created a new method ...
        if (httpMethod.isPresent()) {
            // Get the request
            final HttpRequestBase httpRequest = httpMethod.get();

            // If of the type HttpEntityEnclosingRequestBase, it can have a body, so set the body
            if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
                final HttpEntityEnclosingRequestBase writeMethod = (HttpEntityEnclosingRequestBase) httpRequest;
                if (requestBody == null) {
                    requestBody = "";
                }
                final HttpEntity entity = EntityBuilder.create()
                                                       .setText(requestBody)
                                                       .setContentType(ContentType.APPLICATION_JSON)
                                                       .build();
                writeMethod.setEntity(entity);
            }

            return finalizeAndSendRequest(endpoint, headers, parameters, auth, httpRequest, connectionTimeoutMillis);
        }
        throw new MethodNotSupportedException(String.format(HttpCore.unsupportedMethodFormat, method));
    }

    public HttpResponse httpUpload(final String endpoint, final String method, final HttpKeyValuePair[] headers, final HttpKeyValuePair[] parameters,
            final HttpBasicAuthentication auth, final File fileToUpload, final String fileName,
            final String fileMimeType, final String partName, final Integer connectionTimeoutMillis) throws Exception {

        // Get the method we need to. If we can't find it or it can't carry a body, throw a MethodNotSupportedException
        final Optional<HttpRequestBase> httpMethod = HttpMethods.generateSupportedMethod(method);

        // If we created a new method ...
        if (httpMethod.isPresent()) {
            // Get the request
            final HttpRequestBase httpRequest = httpMethod.get();

            // If of the type HttpEntityEnclosingRequestBase it can have a body, so set the body
            if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
                final HttpEntityEnclosingRequestBase writeMethod = (HttpEntityEnclosingRequestBase) httpRequest;
                final HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.STRICT)
                                                                .addPart(partName, new FileBody(fileToUpload, ContentType.create(fileMimeType), fileName))
                                                                .build();
                writeMethod.setEntity(entity);
                return finalizeAndSendRequest(endpoint, headers, parameters, auth, httpRequest, connectionTimeoutMillis);
            }
        }
        throw new MethodNotSupportedException(String.format(HttpCore.unsupportedMethodFormat, method));
    }

    private HttpResponse finalizeAndSendRequest(final String endpoint,
                                                final HttpKeyValuePair[] headers,
                                                final HttpKeyValuePair[] parameters,
                                                final HttpBasicAuthentication auth,
                                                final HttpRequestBase httpRequest,
                                                final Integer connectionTimeoutMillis) throws URISyntaxException, InsufficientPrivilegesException, ObjectNotFoundException, IOException {
        // Add query parameters to the URI as if they are in the URI
        URIBuilder builder = new URIBuilder(new URI(endpoint));

        final ArrayList<NameValuePair> convertedParameters = httpParameterConverter.convert(parameters);
        if (!convertedParameters.isEmpty()) {
            // Update the builder
            builder.addParameters(convertedParameters);
        }

        // Update the URI
        httpRequest.setURI(builder.build());

        // Add headers to the request
        final List<Header> convertedHeaders = httpHeaderConverter.convertHeaders(headers);
        httpRequest.setHeaders(convertedHeaders.toArray(new Header[0]));

        // Create a context for the desired BASIC authentication information. And then execute
        final HttpClientContext context = contextFactory.createBasicAuthContext(httpRequest, auth);
        return execute(httpRequest, context, connectionTimeoutMillis);
    }

    // Sends the request; any status of 400 or above is thrown as an HttpCoreRuntimeException
    private HttpResponse execute(final HttpRequestBase request, final HttpClientContext context, Integer connectionTimeoutMillis) throws IOException {
        if (connectionTimeoutMillis == null) {
            connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        }
        final RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionTimeoutMillis)
                .setConnectTimeout(connectionTimeoutMillis)
                .setSocketTimeout(connectionTimeoutMillis)
                .build();
        final CloseableHttpClient client = HttpClients.custom()
                .useSystemProperties()
                .setSslcontext(socketFactory.createSslContext())
                .setUserAgent(defaultAgent)
                .setDefaultRequestConfig(requestConfig)
                .build();

        final HttpResponse result = client.execute(request, context);
        if (result.getStatusLine().getStatusCode() >= 400){
            throw new HttpCoreRuntimeException("HTTP error connecting to " + request.getURI().toString(), result.getStatusLine().toString());
        }
        return result;
    }
}
