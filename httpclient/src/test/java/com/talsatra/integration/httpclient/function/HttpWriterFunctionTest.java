/*
 * Tests the writer function: building a Writer sends nothing, execute sends the request, an HTTP
 * error status surfaces as an exception, and the connection is closed once the answer is read.
 */
package com.talsatra.integration.httpclient.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talsatra.integration.httpclient.LocalHttpServer;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.expression.Writer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

public class HttpWriterFunctionTest {
  /**
   * A field initializer that can throw a checked exception forces every constructor to declare it,
   * hence the empty constructor; JUnit builds one instance per test, so each test gets its own
   * server.
   */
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
    // Nothing has been received yet, so creating the Writer alone makes no request.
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

  @Test
  public void executeClosesItsConnection() throws Exception {
    // A raw loopback socket replaces the echo server so the test can watch what the client does
    // with the connection after the answer.
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
        try (Socket socket = listener.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
              StandardCharsets.ISO_8859_1));
          // Skips the request line and headers up to the blank line that ends them; this GET has
          // no body.
          while (!in.readLine().isEmpty()) {
          }
          // Content-Length 2 matches the two bytes ok, so the client can finish reading without
          // waiting for more.
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
          socket.setSoTimeout(5000);
          // A read of -1 is end of stream, meaning the client closed the socket; an open
          // connection would block here until the 5 s timeout and make get() fail.
          return in.read();
        } catch (IOException e) {
          throw new UncheckedIOException(e);
        }
      });

      new HttpWriterFunction().httpwriter_talsatra_internal(new CertificateSslContextFactory(),
          new InMemorySecureCredentialsStore(), null, "http://127.0.0.1:" + listener.getLocalPort() + "/orders",
          "GET", null, null, null, null, 5000).execute();

      assertEquals("the client closed the connection", -1, (int) afterAnswer.get());
    }
  }
}
