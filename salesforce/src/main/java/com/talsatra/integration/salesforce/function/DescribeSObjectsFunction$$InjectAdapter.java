/*
 * Supplies the dependency injector with new multi-object describe function instances and fills
 * their injected fields. attach must run before get or injectMembers, because it looks up the
 * connection-factory, converter and base-class member bindings. Until then each binding field is
 * null. get builds the object with the no-arg constructor and then injects its fields.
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

public final class DescribeSObjectsFunction$$InjectAdapter extends Binding<DescribeSObjectsFunction> implements Provider<DescribeSObjectsFunction>, MembersInjector<DescribeSObjectsFunction> {
  private Binding<SalesforceConnectionFactory> connectionFactory;
  private Binding<ObjectToUnifiedReturnObjectConverter> exceptionToUnifiedReturnObjectConverter;
  private Binding<BaseModuleFunction> supertype;

  public DescribeSObjectsFunction$$InjectAdapter() {
    // The false flag makes this a non-singleton binding, so each get creates a separate function
    // instance.
    super("com.talsatra.integration.salesforce.function.DescribeSObjectsFunction", "members/com.talsatra.integration.salesforce.function.DescribeSObjectsFunction", false, DescribeSObjectsFunction.class);
  }

  @Override
  public void attach(Linker linker) {
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", DescribeSObjectsFunction.class, getClass().getClassLoader());
    exceptionToUnifiedReturnObjectConverter = (Binding<ObjectToUnifiedReturnObjectConverter>) linker.requestBinding("com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter", DescribeSObjectsFunction.class, getClass().getClassLoader());
    // The members key requests only field injection for the base class, not a way to build one.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", DescribeSObjectsFunction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(exceptionToUnifiedReturnObjectConverter);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DescribeSObjectsFunction get() {
    DescribeSObjectsFunction result = new DescribeSObjectsFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DescribeSObjectsFunction object) {
    // Direct assignment works because the target fields are package-private and this class is in
    // the same package.
    object.connectionFactory = connectionFactory.get();
    object.exceptionToUnifiedReturnObjectConverter = exceptionToUnifiedReturnObjectConverter.get();
    // The base class members are injected after the subclass fields.
    supertype.injectMembers(object);
  }

}
