/*
 * Describes SalesforceModule to the graph at run time. INJECTS holds the members keys of the eight
 * functions and matches the injects list in the annotation. The empty arrays show that there are
 * no static injections and no included modules. The constructor hands these over with their flags,
 * and newModule makes the module instance.
 */
package com.talsatra.integration.salesforce.module;

import dagger.internal.ModuleAdapter;

/**
 * A manager of modules and bindings that is able to create object graphs for {@code SalesforceModule}.
 */
public final class SalesforceModule$$ModuleAdapter extends ModuleAdapter<SalesforceModule> {
    /** An array of entry points for injection. */
    private static final String[] INJECTS = { "members/com.talsatra.integration.salesforce.function.DeleteFunction", "members/com.talsatra.integration.salesforce.function.DescribeGlobalFunction", "members/com.talsatra.integration.salesforce.function.DescribeSObjectFunction", "members/com.talsatra.integration.salesforce.function.DescribeSObjectsFunction", "members/com.talsatra.integration.salesforce.function.InsertFunction", "members/com.talsatra.integration.salesforce.function.QueryFunction", "members/com.talsatra.integration.salesforce.function.SearchFunction", "members/com.talsatra.integration.salesforce.function.UpdateFunction" };
    
    /** An array of static injections. */
    private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] { };
    
    /** An array of submodules that must be injected. */
    private static final Class<?>[] INCLUDES = new Class<?>[] { };

    public SalesforceModule$$ModuleAdapter() {
        // overrides false means these bindings cannot replace existing ones. complete true
        // requires every dependency to resolve. library false allows unused bindings to be
        // reported.
        super(SalesforceModule.class, INJECTS, STATIC_INJECTIONS, /*overrides=*/ false, INCLUDES, /*complete=*/ true, /*library=*/ false);
    }

    @Override 
    public SalesforceModule newModule() {
        // The module has no state, so a fresh instance is all that is needed.
        return new SalesforceModule();
    }
}
