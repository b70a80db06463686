/*
 * Supplies the dependency injector with new describe-one-object function instances and fills their
 * injected fields. attach must run first, because it looks up the bindings for the converter, the
 * connection factory and the base class's members. get then calls the no-arg constructor and
 * injects the fields. Until attach runs, every binding field is null and injectMembers would fail.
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

public final class DescribeSObjectFunction$$InjectAdapter extends Binding<DescribeSObjectFunction> implements Provider<DescribeSObjectFunction>, MembersInjector<DescribeSObjectFunction> {
  private Binding<ObjectToUnifiedReturnObjectConverter> exceptionToUnifiedReturnObjectConverter;
  private Binding<SalesforceConnectionFactory> connectionFactory;
  private Binding<BaseModuleFunction> supertype;

  public DescribeSObjectFunction$$InjectAdapter() {
    // The false flag marks the binding as not a singleton, so every get builds a fresh function
    // instance.
    super("com.talsatra.integration.salesforce.function.DescribeSObjectFunction", "members/com.talsatra.integration.salesforce.function.DescribeSObjectFunction", false, DescribeSObjectFunction.class);
  }

  @Override
  public void attach(Linker linker) {
    exceptionToUnifiedReturnObjectConverter = (Binding<ObjectToUnifiedReturnObjectConverter>) linker.requestBinding("com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter", DescribeSObjectFunction.class, getClass().getClassLoader());
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", DescribeSObjectFunction.class, getClass().getClassLoader());
    // The members key asks only for the base class's field injection, not for a way to construct
    // one.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", DescribeSObjectFunction.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(exceptionToUnifiedReturnObjectConverter);
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DescribeSObjectFunction get() {
    DescribeSObjectFunction result = new DescribeSObjectFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DescribeSObjectFunction object) {
    // The subclass fields are assigned before the base class members are injected; the fields are
    // package-private, which lets this class set them.
    object.exceptionToUnifiedReturnObjectConverter = exceptionToUnifiedReturnObjectConverter.get();
    object.connectionFactory = connectionFactory.get();
    supertype.injectMembers(object);
  }

}
