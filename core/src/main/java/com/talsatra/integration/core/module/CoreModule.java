package com.talsatra.integration.core.module;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import dagger.Module;
import dagger.Provides;

/**
 * The root of every connector's object graph. The host hands the secure credentials store to a function at call
 * time, after the graph is built, so the function sets it here and the store is provided when it is first read.
 */
@Module(library = true)
public class CoreModule {

  private SecureCredentialsStore secureCredentialsStore;

  public void setSecureCredentialsStore(SecureCredentialsStore secureCredentialsStore) {
    this.secureCredentialsStore = secureCredentialsStore;
  }

  @Provides
  SecureCredentialsStore provideSecureCredentialsStore() {
    return secureCredentialsStore;
  }

  @Provides
  ObjectToUnifiedReturnObjectConverter provideObjectToUnifiedReturnObjectConverter() {
    return new ObjectToUnifiedReturnObjectConverter();
  }
}
