/*
 * Dagger binding that builds DescribeGlobalFunction instances and injects the connection factory,
 * the URO converter and the BaseModuleFunction members. attach resolves the three bindings and
 * must come first. getDependencies lists them all as members dependencies. get builds with the
 * no-arg constructor and then calls injectMembers, which sets both fields and delegates to the
 * supertype.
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

/** 
 * The injector for {@link DescribeGlobalFunction}.
 */
public final class DescribeGlobalFunction$$InjectAdapter extends Binding<DescribeGlobalFunction> implements Provider<DescribeGlobalFunction>, MembersInjector<DescribeGlobalFunction> {
  /**
   * Null until attach runs; get or injectMembers before then would fail on this field.
   */
  private Binding<SalesforceConnectionFactory> connectionFactory;
  /**
   * Supplies the converter the function uses to turn errors into return values.
   */
  private Binding<ObjectToUnifiedReturnObjectConverter> uroConverter;
  /**
   * Members binding for the superclass, covering fields BaseModuleFunction itself injects.
   */
  private Binding<BaseModuleFunction> supertype;

  public DescribeGlobalFunction$$InjectAdapter() {
    // Provide key, members key, not a singleton, and the function class as the requirer used in
    // error reports.
    super("com.talsatra.integration.salesforce.function.DescribeGlobalFunction", "members/com.talsatra.integration.salesforce.function.DescribeGlobalFunction", false, DescribeGlobalFunction.class);
  }

  /**
   * Asks the linker to provide bindings for each dependency.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", DescribeGlobalFunction.class, getClass().getClassLoader());
    uroConverter = (Binding<ObjectToUnifiedReturnObjectConverter>) linker.requestBinding("com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter", DescribeGlobalFunction.class, getClass().getClassLoader());
    // The members-only key, with false for mustHaveInjections, accepts a superclass with no
    // injectable members.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", DescribeGlobalFunction.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings of the injected fields and the supertype to the
   * injectMembersBindings argument.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are members dependencies, because construction itself needs no injected arguments.
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(uroConverter);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates the function and injects its members.
   */
  @Override
  public DescribeGlobalFunction get() {
    // Uses the no-arg constructor, which chains to the varargs one with an empty array.
    DescribeGlobalFunction result = new DescribeGlobalFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DescribeGlobalFunction object) {
    // Each get returns whatever instance the dependency binding provides; whether that is shared
    // depends on how those bindings are scoped.
    object.connectionFactory = connectionFactory.get();
    object.uroConverter = uroConverter.get();
    // Superclass members are injected last, after both subclass fields are set.
    supertype.injectMembers(object);
  }

}
