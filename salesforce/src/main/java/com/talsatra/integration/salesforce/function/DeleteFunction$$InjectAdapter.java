/*
 * Dagger binding that builds DeleteFunction instances and fills their injected members. attach
 * must run first to resolve the connection factory and the BaseModuleFunction members bindings.
 * get then builds with the no-arg constructor and calls injectMembers, which sets the field and
 * delegates to the supertype binding.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** 
 * The injector for {@link DeleteFunction}.
 */
public final class DeleteFunction$$InjectAdapter extends Binding<DeleteFunction> implements Provider<DeleteFunction>, MembersInjector<DeleteFunction> {
  /**
   * Resolved in attach; get or injectMembers before attach would dereference null.
   */
  private Binding<SalesforceConnectionFactory> connectionFactory;
  /**
   * Members-injection binding for BaseModuleFunction, so fields declared in the superclass are
   * filled too.
   */
  private Binding<BaseModuleFunction> supertype;

  public DeleteFunction$$InjectAdapter() {
    // Provide key, members key, not a singleton (each get builds a new instance), and
    // DeleteFunction as the class requiring the binding.
    super("com.talsatra.integration.salesforce.function.DeleteFunction", "members/com.talsatra.integration.salesforce.function.DeleteFunction", false, DeleteFunction.class);
  }

  /**
   * Asks the linker to provide bindings for each dependency.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", DeleteFunction.class, getClass().getClassLoader());
    // The "members/" key asks for members injection only. Passing false for mustHaveInjections
    // lets the request succeed even if the superclass has no injectable members of its own.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", DeleteFunction.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the bindings of the injected field and the supertype to the
   * injectMembersBindings argument.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are listed as members dependencies, because the function is built by its own
    // constructor rather than through constructor injection.
    injectMembersBindings.add(connectionFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Creates the function and injects its members.
   */
  @Override
  public DeleteFunction get() {
    // Uses the no-arg constructor, which chains to the varargs one with a null array.
    DeleteFunction result = new DeleteFunction();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeleteFunction object) {
    // The subclass field is set before the superclass members, so the order does not depend on
    // anything the supertype binding does.
    object.connectionFactory = connectionFactory.get();
    supertype.injectMembers(object);
  }

}
