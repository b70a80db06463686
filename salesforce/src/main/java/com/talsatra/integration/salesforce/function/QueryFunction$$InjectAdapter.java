/*
 * Supplies the dependency injector with new query function instances. attach must run first to
 * look up the connection-factory, converter and base-class member bindings. get builds an instance
 * with the no-arg constructor and then injects both fields before the base class members. Until
 * attach runs, each binding field is null.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class QueryFunction$$InjectAdapter extends Binding<QueryFunction> implements Provider<QueryFunction>, MembersInjector<QueryFunction> {
  private Binding<SalesforceConnectionFactory> connectionFactory;
  private Binding<ObjectToUnifiedReturnObjectConverter> uroConverter;
  private Binding<BaseModuleFunction> supertype;

  public QueryFunction$$InjectAdapter() {
    // Not a singleton, so each get creates a new instance.
    super("com.talsatra.integration.salesforce.function.QueryFunction", "members/com.talsatra.integration.salesforce.function.QueryFunction", false, QueryFunction.class);
  }

  @Override
  public void attach(Linker linker) {
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", QueryFunction.class, getClass().getClassLoader());
    uroConverter = (Binding<ObjectToUnifiedReturnObjectConverter>) linker.requestBinding("com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter", QueryFunction.class, getClass().getClassLoader());
    // The members key requests the base class's field injection only.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", QueryFunction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(uroConverter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public QueryFunction get() {
    QueryFunction result = new QueryFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(QueryFunction object) {
    // The fields are package-private, so this class, in the same package, can assign them
    // directly.
    object.connectionFactory = connectionFactory.get();
    object.uroConverter = uroConverter.get();
    supertype.injectMembers(object);
  }

}
