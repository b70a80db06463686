// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.security.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/** Hands out the JVM's default SSL context. */
public class CertificateSslContextFactory {
  public SSLContext createSslContext() {
    try {
      return SSLContext.getDefault();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
