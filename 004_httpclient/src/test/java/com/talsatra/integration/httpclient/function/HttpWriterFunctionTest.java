package com.talsatra.integration.httpclient.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talsatra.integration.httpclient.LocalHttpServer;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.expression.Writer;

import java.util.List;

import org.junit.After;
import org.junit.Test;

public class HttpWriterFunctionTest {
  private final LocalHttpServer server = new LocalHttpServer();

  public HttpWriterFunctionTest() throws Exception {
  }

  @After
  public void stopServer() {
    server.close();
  }

  private Writer writer(String path, String method, String body) {
    return new HttpWriterFunction().httpwriter_talsatra_internal(new CertificateSslContextFactory(),
        new InMemorySecureCredentialsStore(), null, server.url(path), method, null, null, null, body, 5000);
  }

  @Test
  public void executeSendsTheRequest() {
    Writer writer = writer("/orders", "PUT", "order 7");
    assertEquals(0, server.received.size());

    writer.execute();

    assertEquals(List.of("PUT /orders\nX-Token: null\nAuthorization: null\norder 7"), server.received);
  }

  @Test
  public void clientErrorThrows() {
    Writer writer = writer("/fail", "POST", "x");

    HttpCoreRuntimeException e = assertThrows(HttpCoreRuntimeException.class, writer::execute);
    assertEquals("HTTP/1.1 404 Not Found", e.getMessage());
  }
}
