package com.talsatra.integration.httpcore;

import java.util.Optional;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

/**
 * Supported HTTP methods enum, used to connect the user-provided string to the specific
 * HttpRequestBase builder
 */
public enum HttpMethods {

  GET("GET", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpGet();
    }
  }),
  
  TRACE("TRACE", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpTrace();
    }
  }),

  HEAD("HEAD", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpHead();
    }
  }),
  
  OPTIONS("OPTIONS", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpOptions();
    }
  }),
  
  POST("POST", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpPost();
    }
  }),

  PUT("PUT", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpPut();
    }
  }),
  
  DELETE("DELETE", new MethodBuilder() {
    @Override
    public HttpRequestBase build() {
      return new HttpDelete();
    }
  });

  private String methodName;
  private MethodBuilder builder;

  private HttpMethods(String method, MethodBuilder builder) {
    this.methodName = method;
    this.builder = builder;
  }

  /**
   * Generate an HTTP method request based on the user-provided string. If the string doesn't
   * match a supported method, return empty.
   * @param requestedMethod - user-provided string
   * @return Present if a method was created, empty otherwise
   */
  public static Optional<HttpRequestBase> generateSupportedMethod(String requestedMethod) {
    for (HttpMethods method : HttpMethods.values()) {
      if (method.methodName.equalsIgnoreCase(requestedMethod)) {
        return Optional.of(method.builder.build());
      }
    }
    return Optional.empty();
  }

  /**
   * Builder class for an HttpRequestBase.
   */
  private interface MethodBuilder {
    public HttpRequestBase build();
  }
}
