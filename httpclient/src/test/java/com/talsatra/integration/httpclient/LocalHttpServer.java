package com.talsatra.integration.httpclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests. It answers every request with its method, URI, X-Token and
 * Authorization headers and body, and keeps that text of every request; a path under /fail gets a 404, and /download/attachment names its file in
 * Content-Disposition.
 */
public class LocalHttpServer implements AutoCloseable {
  private final HttpServer server;
  public final List<String> received = new CopyOnWriteArrayList<>();

  public LocalHttpServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::answer);
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI()
        + "\nX-Token: " + exchange.getRequestHeaders().getFirst("X-Token")
        + "\nAuthorization: " + exchange.getRequestHeaders().getFirst("Authorization")
        + "\n" + body;
    received.add(answer);
    int status = path.startsWith("/fail") ? 404 : 200;
    if (path.equals("/download/attachment")) {
      exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.csv\"");
    }
    exchange.getResponseHeaders().add("Content-Type", "text/plain");
    byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
