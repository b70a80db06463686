/*
 * Binds SearchFunction into the dependency graph. attach asks the linker for the two field
 * dependencies and for the member injector of BaseModuleFunction, and getDependencies reports all
 * three. get or injectMembers then fills an instance. attach must run before get or injectMembers,
 * because the three Binding fields stay null until then. Keys are fully qualified type names, and
 * a "members/" prefix marks a key that only injects into an existing object.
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
 * A {@link Binding} for constructing instances of {@code SearchFunction}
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
public final class SearchFunction$$InjectAdapter extends Binding<SearchFunction> implements Provider<SearchFunction>, MembersInjector<SearchFunction> {
    /**
     * Resolved by attach. It is null until then.
     */
    private Binding<SalesforceConnectionFactory> connectionFactory;
    private Binding<ObjectToUnifiedReturnObjectConverter> uroConverter;

    /**
     * Member injector of the superclass, so the fields BaseModuleFunction injects are set on the
     * same object.
     */
    private Binding<BaseModuleFunction> supertype;

    public SearchFunction$$InjectAdapter() {
        // The first key provides new instances and the second injects members into existing ones.
        // The false flag marks the binding as not a singleton, so each get builds a new object.
        super("com.talsatra.integration.salesforce.function.SearchFunction", "members/com.talsatra.integration.salesforce.function.SearchFunction", false, SearchFunction.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
        connectionFactory = (Binding<SalesforceConnectionFactory>) linker.requestBinding("com.talsatra.integration.salesforce.service.SalesforceConnectionFactory", SearchFunction.class, getClass().getClassLoader());
        uroConverter = (Binding<ObjectToUnifiedReturnObjectConverter>) linker.requestBinding("com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter", SearchFunction.class, getClass().getClassLoader());
        // mustHaveInjections false lets BaseModuleFunction have no injected members without
        // failing. library true keeps its binding from being reported as unused.
        supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", SearchFunction.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
    }

    /**
     * Used internally to collect bindings as needed in order to (recursively)
     * create injectable instances.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three count only as member-injection dependencies, because SearchFunction is built
        // with its no-argument constructor rather than through constructor injection.
        injectMembersBindings.add(connectionFactory);
        injectMembersBindings.add(uroConverter);
        injectMembersBindings.add(supertype);
    }

    /**
     * Obtains an instance of {@code SearchFunction}.
     * Injections of its fields and overrides are also made.
     * Subclasses should override this method if they want to implement {@code Provider}.
     */
    @Override public SearchFunction get() {
    	// The no-argument constructor passes no extra modules to the base class.
    	SearchFunction result = new SearchFunction();
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} fields and overrides in {@code SearchFunction}.
     * Subclasses should override this method if they 'inherit' injections.
     *
     * @param object An object of a type that this {@link Binding} injects.
     */
    @Override public void injectMembers(SearchFunction object) {
        // The fields are package-private, so this adapter, in the same package, assigns them
        // directly.
        object.connectionFactory = connectionFactory.get();
        object.uroConverter = uroConverter.get();
        // Superclass members are injected after this class's own fields.
        supertype.injectMembers(object);
    }
}
