/*
 * Binds UpdateFunction into the dependency graph with one field dependency plus the member
 * injector of BaseModuleFunction. attach must run first to resolve both Binding fields.
 * getDependencies then reports them, and get builds an instance with the no-argument constructor
 * and fills it through injectMembers. There is no converter binding, since UpdateFunction injects
 * only the connection factory.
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
 * A {@link Binding} for constructing instances of {@code UpdateFunction}
 * and supplying it with the values needed
 * to satisfy its injected fields and/or methods.
 * <p/>
 * Binding keys provide a way to distinguish between different unique
 * bindings. Every binding has a unique key, composed of a type and an
 * optional qualified annotation. The key determines what type of object
 * will be injected, and in the case of an annotation, which injections
 * receive that binding.
 * <p/>
 * {@link Binding} instances implement {@link Provider} of the bound type.
 * This allows you to inject a provider of any type provided by the graph.
 * For example, an injection of {@code Provider<Handler>} can use a
 * {@code Binding<Handler>} if one is available.
 */
public final class UpdateFunction$$InjectAdapter extends Binding<UpdateFunction> implements Provider<UpdateFunction>, MembersInjector<UpdateFunction> {
    /**
     * Resolved by attach. It is null until then.
     */
    private Binding<SalesforceConnectionFactory> connectionFactory;

    /**
     * Member injector of the superclass, so its injected fields land on the same object.
     */
    private Binding<BaseModuleFunction> supertype;

    public UpdateFunction$$InjectAdapter() {
        // One key provides instances and the other injects members. The false flag marks the
        // binding as not a singleton.
        super("com.talsatra.integration.salesforce.function.UpdateFunction", "members/com.talsatra.integration.salesforce.function.UpdateFunction", false, UpdateFunction.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", UpdateFunction.class, getClass().getClassLoader());
        // mustHaveInjections false tolerates a superclass with no injected members. library true
        // keeps the binding from being reported as unused.
        supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", UpdateFunction.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * Used internally to collect bindings as needed in order to (recursively)
     * create injectable instances.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both are member-injection dependencies, because instances come from the no-argument
        // constructor.
        injectMembersBindings.add(connectionFactory);
        injectMembersBindings.add(supertype);
    }

    /**
     * Obtains an instance of {@code UpdateFunction}.
     * Injections of its fields and overrides are also made.
     * Subclasses should override this method if they want to implement {@code Provider}.
     */
    @Override public UpdateFunction get() {
    	// No extra modules reach the base constructor here.
    	UpdateFunction result = new UpdateFunction();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} fields and overrides in {@code UpdateFunction}.
     * Subclasses should override this method if they 'inherit' injections.
     *
     * @param object An object of a type that this {@link Binding} injects.
     */
    @Override public void injectMembers(UpdateFunction object) {
        // This direct assignment depends on the field being package-private.
        object.connectionFactory = connectionFactory.get();
        // Superclass injection runs after the subclass field is set.
        supertype.injectMembers(object);
    }
}
