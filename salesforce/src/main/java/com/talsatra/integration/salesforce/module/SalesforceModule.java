/*
 * Declares the Salesforce object graph as an extension of CoreModule. It lists the eight function
 * classes that may be injected from it and provides no bindings of its own. Their dependencies,
 * such as the connection factory and the converter, therefore come from the parent graph or from
 * classes with injectable constructors.
 */
package com.talsatra.integration.salesforce.module;

import com.talsatra.integration.core.module.CoreModule;
import com.talsatra.integration.salesforce.function.DeleteFunction;
import com.talsatra.integration.salesforce.function.DescribeGlobalFunction;
import com.talsatra.integration.salesforce.function.DescribeSObjectFunction;
import com.talsatra.integration.salesforce.function.DescribeSObjectsFunction;
import com.talsatra.integration.salesforce.function.InsertFunction;
import com.talsatra.integration.salesforce.function.QueryFunction;
import com.talsatra.integration.salesforce.function.SearchFunction;
import com.talsatra.integration.salesforce.function.UpdateFunction;

import dagger.Module;

/**
 * addsTo means this module is only used to extend a graph already built from CoreModule.
 */
@Module(addsTo = CoreModule.class,
    injects = {
            DeleteFunction.class,
            DescribeGlobalFunction.class,
            DescribeSObjectFunction.class,
            DescribeSObjectsFunction.class,
            InsertFunction.class,
            QueryFunction.class,
            SearchFunction.class,
            UpdateFunction.class
            }
)
public class SalesforceModule {
}
