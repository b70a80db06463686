/*
 * Tests the query function end to end against a LocalHttpServer that echoes each request's method,
 * URI, X-Token and Authorization headers and body as its response body, so each assertion on
 * result.body checks what was really sent. Results are read by TypedValueReader paths: success is
 * 1 or 0, a good call fills result.*, and a failed one fills error.title, error.message and
 * error.detail.
 */
package com.talsatra.integration.httpclient.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.core.reader.TypedValueReader;
import com.talsatra.integration.httpclient.LocalHttpServer;
import com.talsatra.integration.httpcore.HttpBasicAuthentication;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.cdt.ScsField;
import com.google.common.collect.ImmutableMap;

import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpFunctionTest {
  private LocalHttpServer server;
  /**
   * The api entry holds system values plus a per-user token; the tests expect an ScsField with a
   * true third argument to read u-456 from the user values, and false to read t-123 from the
   * system ones.
   */
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
      .putSystemValues("api", ImmutableMap.of("token", "t-123", "username", "ann", "password", "secret"))
      .putUserValues("api", ImmutableMap.of("token", "u-456"));

  @Before
  public void startServer() throws Exception {
    server = new LocalHttpServer();
  }

  @After
  public void stopServer() {
    server.close();
  }

  private TypedValue query(String path, String method, HttpKeyValuePair[] headers, HttpKeyValuePair[] parameters,
      HttpBasicAuthentication auth, String body) {
    // Resolves the path against the running server's port and uses a 5000 ms timeout for every
    // call.
    return new HttpFunction().httpquery_talsatra_internal(new CertificateSslContextFactory(), scs, null, null,
        server.url(path), method, headers, parameters, auth, body, 5000);
  }

  @Test
  public void getSendsHeadersParametersAndPreemptiveBasicAuth() {
    HttpKeyValuePair[] headers = {new HttpKeyValuePair("X-Token", null, new ScsField("api", "token", false))};
    HttpKeyValuePair[] parameters = {new HttpKeyValuePair("q", "connectors", null)};
    HttpBasicAuthentication auth = new HttpBasicAuthentication(new ScsField("api", "username", false),
        new ScsField("api", "password", false), true);

    TypedValueReader result = TypedValueReader.typedValueOf(query("/items", "GET", headers, parameters, auth, null));

    // The server only ever answers 200 or 404, never a 401 challenge, so an Authorization header
    // in the echo can come only from preemptive sending.
    assertEquals((Object) 1L, result.at("success").val());
    assertEquals((Object) 200L, result.at("result.statusCode").val());
    assertEquals("HTTP/1.1 200 OK", result.at("result.statusLine").val());
    assertEquals("text/plain", result.at("result.contentType").val());
    // The com.sun server sends header names with only the first letter capitalized, so the key is
    // Content-type.
    assertEquals("text/plain", result.at("result.headers.Content-type").val());
    String body = result.at("result.body").val();
    String basic = "Basic " + Base64.getEncoder().encodeToString("ann:secret".getBytes());
    // The parameter becomes ?q=connectors, the token resolves to the system value, and
    // Authorization is Basic plus the Base64 of ann:secret; a GET has no body, so the echo ends at
    // that newline.
    assertEquals("GET /items?q=connectors\nX-Token: t-123\nAuthorization: " + basic + "\n", body);
  }

  @Test
  public void perUserFieldsAreReadFromTheUsersCredentials() {
    HttpKeyValuePair[] parameters = {new HttpKeyValuePair("token", null, new ScsField("api", "token", true))};

    TypedValueReader result = TypedValueReader.typedValueOf(query("/items", "GET", null, parameters, null, null));

    assertTrue(result.at("result.body").<String>val().startsWith("GET /items?token=u-456\n"));
  }

  @Test
  public void postSendsTheRequestBody() {
    TypedValueReader result = TypedValueReader.typedValueOf(query("/items", "post", null, null, null, "{\"a\":1}"));

    // The method is given in lower case yet arrives as POST, and absent headers echo as the text
    // null.
    assertEquals("POST /items\nX-Token: null\nAuthorization: null\n{\"a\":1}", result.at("result.body").val());
  }

  @Test
  public void clientErrorUnknownMethodAndMissingKeyAnswerTheErrorDictionary() {
    // A 404 is reported in the error dictionary, with the full URL in the title and the status
    // line as the message.
    TypedValueReader notFound = TypedValueReader.typedValueOf(query("/fail", "GET", null, null, null, null));
    assertEquals((Object) 0L, notFound.at("success").val());
    assertEquals("HTTP error connecting to " + server.url("/fail"), notFound.at("error.title").val());
    assertEquals("HTTP/1.1 404 Not Found", notFound.at("error.message").val());

    // FETCH is not a supported method, so the unsupportedMethodFormat text lands in error.detail.
    TypedValueReader fetch = TypedValueReader.typedValueOf(query("/items", "FETCH", null, null, null, null));
    assertEquals((Object) 0L, fetch.at("success").val());
    assertEquals("[REST] method FETCH is not supported", fetch.at("error.detail").val());

    // No credentials exist under nope, so the header cannot be resolved and the message names the
    // endpoint.
    HttpKeyValuePair[] unknownKey = {new HttpKeyValuePair("X-Token", null, new ScsField("nope", "token", false))};
    TypedValueReader missing = TypedValueReader.typedValueOf(query("/items", "GET", unknownKey, null, null, null));
    assertEquals((Object) 0L, missing.at("success").val());
    assertEquals("Failed to connect to " + server.url("/items"), missing.at("error.message").val());

    // A header with a null name is rejected with its own title and message.
    HttpKeyValuePair[] unnamed = {new HttpKeyValuePair(null, "x", null)};
    TypedValueReader malformed = TypedValueReader.typedValueOf(query("/items", "GET", unnamed, null, null, null));
    assertEquals("Malformed HttpHeader", malformed.at("error.title").val());
    assertEquals("Key value cannot be null", malformed.at("error.message").val());
  }
}
