package com.talsatra.integration.httpcore;

import com.talsatra.integration.httpcore.converters.HttpHeaderConverter;
import com.talsatra.integration.httpcore.converters.HttpParameterConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 
 * Core functionality for making HTTP queries. Queries will currently use basic auth
 * provided from the Talsatra secure credentials store. Queries will block the user's thread
 * until a response is received (includes four hour default timeout) 
 */
public class HttpCore {

  public static final String requestFormat = "[REST] %s [request=%s]";
  public static final String responseFormat = "[REST] %s [response=%s]";
  public static final String unsupportedMethodFormat = "[REST] method %s is not supported";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final Integer DEFAULT_TIMEOUT_MILLIS = Ints.checkedCast(TimeUnit.HOURS.toMillis(4));
  private static final String defaultAgent = "Talsatra";
  public static final Long CLIENT_ERROR_CODE_START = 400L;

  private HttpHeaderConverter httpHeaderConverter;
  private HttpContextFactory contextFactory;
  private HttpParameterConverter httpParameterConverter;
  private CertificateSslContextFactory sslContextFactory;

  /**
   * Initialize the HttpCore with the appropriate builder classes.
   * @param httpHeaderConverter - Class for converting Talsatra headers to HTTP core headers
   * @param contextFactory - Class for creating the HTTP query's context
   * @param httpParameterConverter - Class for converting Talsatra query parameters to HTTP
   *        core query parameters
   * @param sslContextFactory - Class for creating an SSL context
   */
  public HttpCore(HttpHeaderConverter httpHeaderConverter, HttpContextFactory contextFactory,
      HttpParameterConverter httpParameterConverter, CertificateSslContextFactory sslContextFactory) {
    this.httpHeaderConverter = httpHeaderConverter;
    this.contextFactory = contextFactory;
    this.httpParameterConverter = httpParameterConverter;
    this.sslContextFactory = sslContextFactory;
  }

  /**
   * Create and execute an HTTP query with the inputs provided.
   * @param endpoint - URL endpoint for HTTP query
   * @param method - HTTP method to use
   * @param headers - Talsatra HTTP headers to pass in with request
   * @param parameters - Talsatra query parameters to pass in with request
   * @param auth - basic auth credentials for user to connect to endpoint
   * @param requestBody - body to send with the HTTP request. Only used with methods PUT and
   *        POST
   * @param connectionTimeoutMillis - amount of time to wait for an HTTP request before
   *        throwing an error
   * @return The result of an HTTP query
   * @throws ObjectNotFoundException The SCS credentials could not be found
   * @throws InsufficientPrivilegesException The user does not have privileges to use the SCS
   *         credentials
   * @throws IOException An error making the HTTP query
   * @throws URISyntaxException An error building the endpoint's URI
   * @throws MethodNotSupportedException The requested method is not supported
   */
  public HttpResponse httpQuery(String endpoint, String method, HttpKeyValuePair[] headers,
      HttpKeyValuePair[] parameters, HttpBasicAuthentication auth, String requestBody,
      Integer connectionTimeoutMillis) throws ObjectNotFoundException, InsufficientPrivilegesException,
      IOException, URISyntaxException, MethodNotSupportedException {
    Optional<HttpRequestBase> httpMethod = HttpMethods.generateSupportedMethod(method);
    if (httpMethod.isPresent()) {
      HttpRequestBase httpRequest = httpMethod.get();
      if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
        HttpEntityEnclosingRequestBase writeMethod = ((HttpEntityEnclosingRequestBase) httpRequest);
        if (requestBody == null) {
          requestBody = "";
        }
        HttpEntity entity = EntityBuilder.create().setText(requestBody)
            .setContentType(ContentType.APPLICATION_JSON).build();
        writeMethod.setEntity(entity);
      }
      return finalizeAndSendRequest(endpoint, headers, parameters, auth, httpRequest,
          connectionTimeoutMillis);
    }
    throw new MethodNotSupportedException(String.format(unsupportedMethodFormat, method));
  }

  /**
   * Create and execute an HTTP query with the inputs provided.
   * @param endpoint - URL endpoint for HTTP query
   * @param method - HTTP method to use to upload the document
   * @param headers - Talsatra HTTP headers to pass in with request
   * @param parameters - Talsatra query parameters to pass in with request
   * @param auth - basic auth credentials for user to connect to endpoint
   * @param fileToUpload - file that will be uploaded
   * @param fileName - name of the uploaded file
   * @param fileMimeType - MIME type of the uploaded file
   * @param partName - name of the multipart part holding the file
   * @param connectionTimeoutMillis - amount of time to wait for an HTTP request before
   *        throwing an error
   * @return The result of an HTTP query
   * @throws ObjectNotFoundException The SCS credentials could not be found
   * @throws InsufficientPrivilegesException The user does not have privileges to use the SCS
   *         credentials
   * @throws IOException An error making the HTTP query
   * @throws URISyntaxException An error building the endpoint's URI
   * @throws MethodNotSupportedException The requested method is not supported
   */
  public HttpResponse httpUpload(String endpoint, String method, HttpKeyValuePair[] headers,
      HttpKeyValuePair[] parameters, HttpBasicAuthentication auth, File fileToUpload,
      String fileName, String fileMimeType, String partName, Integer connectionTimeoutMillis)
      throws Exception {
    Optional<HttpRequestBase> httpMethod = HttpMethods.generateSupportedMethod(method);
    if (httpMethod.isPresent()) {
      HttpRequestBase httpRequest = httpMethod.get();
      if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
        HttpEntityEnclosingRequestBase writeMethod = ((HttpEntityEnclosingRequestBase) httpRequest);
        HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.STRICT)
            .addPart(partName, new FileBody(fileToUpload,
                ContentType.create(fileMimeType), fileName))
            .build();
        writeMethod.setEntity(entity);
        return finalizeAndSendRequest(endpoint, headers, parameters, auth, httpRequest,
            connectionTimeoutMillis);
      }
    }
    throw new MethodNotSupportedException(String.format(unsupportedMethodFormat, method));
  }

  private HttpResponse finalizeAndSendRequest(String endpoint, HttpKeyValuePair[] headers,
      HttpKeyValuePair[] parameters, HttpBasicAuthentication auth, HttpRequestBase httpRequest,
      Integer connectionTimeoutMillis) throws URISyntaxException, InsufficientPrivilegesException,
      ObjectNotFoundException, IOException {
    URIBuilder builder = new URIBuilder(new URI(endpoint));
    ArrayList<NameValuePair> convertedParameters = httpParameterConverter.convert(parameters);
    if (!convertedParameters.isEmpty()) {
      builder.addParameters(convertedParameters);
    }
    httpRequest.setURI(builder.build());
    List<Header> convertedHeaders = httpHeaderConverter.convertHeaders(headers);
    httpRequest.setHeaders(convertedHeaders.toArray(new Header[0]));
    HttpClientContext context = contextFactory.createBasicAuthContext(httpRequest, auth);
    return execute(httpRequest, context, connectionTimeoutMillis);
  }

  private HttpResponse execute(HttpRequestBase request, HttpClientContext context,
      Integer connectionTimeoutMillis) throws IOException {
    if (connectionTimeoutMillis == null) {
      connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    }
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectionRequestTimeout(connectionTimeoutMillis)
        .setConnectTimeout(connectionTimeoutMillis)
        .setSocketTimeout(connectionTimeoutMillis).build();
    // The client is closed before returning, with its connection; the body is read into memory first
    try (CloseableHttpClient client = HttpClients.custom().useSystemProperties()
        .setSslcontext(sslContextFactory.createSslContext()).setUserAgent(defaultAgent)
        .setDefaultRequestConfig(requestConfig).build()) {
      HttpResponse result = client.execute(request, context);
      if(result.getStatusLine().getStatusCode() >= CLIENT_ERROR_CODE_START) {
        throw new HttpCoreRuntimeException("HTTP error connecting to "+request.getURI().toString(),
            result.getStatusLine().toString());
      }
      if (result.getEntity() != null) {
        result.setEntity(new BufferedHttpEntity(result.getEntity()));
      }
      return result;
    }
  }
}
