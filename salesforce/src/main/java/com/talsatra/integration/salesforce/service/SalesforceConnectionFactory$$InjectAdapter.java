/*
 * Supplies SalesforceConnectionFactory to the dependency graph: attach resolves the binding for a
 * Lazy SecureCredentialsStore, getDependencies reports it, and get builds a factory around it.
 * attach must run before get, because get dereferences the field that attach sets.
 */
package com.talsatra.integration.salesforce.service;

import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link SalesforceConnectionFactory} which is created by Dagger.
 */
public final class SalesforceConnectionFactory$$InjectAdapter extends Binding<SalesforceConnectionFactory> implements Provider<SalesforceConnectionFactory> {

  private Binding<Lazy<SecureCredentialsStore>> secureCredentialsStore;

  public SalesforceConnectionFactory$$InjectAdapter() {
    // NOT_SINGLETON makes each get() return a new factory; the two keys name the provided type and
    // its members injection.
    super("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory",
        "members/com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", NOT_SINGLETON,
        SalesforceConnectionFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key string must match the constructor parameter type Lazy<SecureCredentialsStore>.
    secureCredentialsStore = (Binding<Lazy<SecureCredentialsStore>>) linker.requestBinding("dagger.Lazy<com.appiancorp.suiteapi.security.external.SecureCredentialsStore>",
        SalesforceConnectionFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Reported as a get binding, since the store is needed at construction.
    getBindings.add(secureCredentialsStore);
  }

  @Override
  public SalesforceConnectionFactory get() {
    SalesforceConnectionFactory result = new SalesforceConnectionFactory(secureCredentialsStore.get());
    return result;
  }

}
