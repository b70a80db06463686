/*
 * Tests the plain HTTP node: run POSTs ping to the echo server and fills the response outputs,
 * while an HTTP error status sets errorOccurred and errorInfo and leaves the response code null.
 */
package com.talsatra.integration.httpclient.smartnode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.httpclient.LocalHttpServer;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class HttpSmartNodeTest {
  /**
   * Constructing the server can throw IOException, which is why the empty constructor declares
   * Exception.
   */
  private final LocalHttpServer server = new LocalHttpServer();

  public HttpSmartNodeTest() throws Exception {
  }

  @After
  public void stopServer() {
    server.close();
  }

  private HttpSmartNode run(String path) throws Exception {
    HttpSmartNode node = new HttpSmartNode(new CertificateSslContextFactory(), new InMemorySecureCredentialsStore());
    node.setEndpoint(server.url(path));
    node.setMethod("POST");
    node.setRequestBody("ping");
    node.run();
    return node;
  }

  @Test
  public void runSetsTheResponseOutputs() throws Exception {
    HttpSmartNode node = run("/echo");

    assertFalse(node.getErrorOccurred());
    assertEquals(Long.valueOf(200), node.getResponseCode());
    assertEquals("POST /echo\nX-Token: null\nAuthorization: null\nping", node.getResponseBody());
    // Header names and values come as parallel arrays, so the index of Content-type among the
    // names picks its value at the same index.
    int contentType = Arrays.asList(node.getResponseHeaderNames()).indexOf("Content-type");
    assertEquals("text/plain", node.getResponseHeaderValues()[contentType]);
    assertNull(node.getErrorInfo());
  }

  @Test
  public void clientErrorSetsErrorOccurredAndInfo() throws Exception {
    HttpSmartNode node = run("/fail");

    assertTrue(node.getErrorOccurred());
    // An HTTP status error carries no details, so the details part reads No details available.
    assertEquals("Title: HTTP error connecting to " + server.url("/fail")
        + ", Message: HTTP/1.1 404 Not Found, Details: No details available", node.getErrorInfo());
    assertNull(node.getResponseCode());
  }
}
