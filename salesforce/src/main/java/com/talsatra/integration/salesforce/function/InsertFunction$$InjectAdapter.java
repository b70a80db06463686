/*
 * Supplies the dependency injector with new insert function instances. attach must run first to
 * look up the connection-factory binding and the base class's member binding. get then builds an
 * instance with the no-arg constructor and fills the factory field before injecting the base class
 * members.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InsertFunction$$InjectAdapter extends Binding<InsertFunction> implements Provider<InsertFunction>, MembersInjector<InsertFunction> {
  private Binding<SalesforceConnectionFactory> connectionFactory;
  private Binding<BaseModuleFunction> supertype;

  public InsertFunction$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so each get returns a new instance.
    super("com.talsatra.integration.salesforce.function.InsertFunction", "members/com.talsatra.integration.salesforce.function.InsertFunction", false, InsertFunction.class);
  }

  @Override
  public void attach(Linker linker) {
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", InsertFunction.class, getClass().getClassLoader());
    // The members key asks only for field injection of the base class.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", InsertFunction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public InsertFunction get() {
    InsertFunction result = new InsertFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InsertFunction object) {
    // Works because the field is package-private; it is null until attach has linked the binding.
    object.connectionFactory = connectionFactory.get();
    supertype.injectMembers(object);
  }

}
