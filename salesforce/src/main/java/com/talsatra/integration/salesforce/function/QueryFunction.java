/*
 * Runs a query string against Salesforce and returns the converted result as a typed value. A call
 * stores the credential store on the module, records the metric, builds a service for the external
 * system and endpoint, and passes the query through unchanged. The response goes through a new
 * query-result converter on every call. Failures are logged and turned into a return value by the
 * injected converter instead of being thrown.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.converter.QueryResultToTypedValueConverter;
import com.talsatra.integration.salesforce.module.SalesforceModule;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sforce.soap.partner.QueryResult;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class QueryFunction extends BaseModuleFunction<SalesforceModule>
{
    private static final Logger LOG = Logger.getLogger(QueryFunction.class);
    /**
     * The same label is used for the metric, the error message and the debug line.
     */
    private static final String functionName = "sfcQuery";

    @Inject
    SalesforceConnectionFactory connectionFactory;

    /**
     * Used only on the failure paths.
     */
    @Inject
    ObjectToUnifiedReturnObjectConverter uroConverter;


    /**
     * The null becomes the modules array itself.
     */
    public QueryFunction()
    {
        this(null);
    }

    public QueryFunction(Object... modules)
    {
        super(new SalesforceModule(), modules);
    }

    @Function
    public TypedValue salesforceQuery_talsatra_internal(SecureCredentialsStoreInternal secureCredentialStore,
                                                                @Parameter String externalSystem,
                                                                @Parameter boolean usePerUserCredentials,
                                                                @Parameter String query,
                                                                @Parameter String endpoint

    )
    {
        TypedValue result = null;
        // Done before the try block, so the metric is recorded even when the query fails.
        coreModule.setSecureCredentialsStore(secureCredentialStore);
        recordSalesforceFunctionMetric(functionName);

        try
        {
            SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);
        	QueryResult responseResult = salesForceService.query(query);

        	// A new converter is created on each call rather than injected.
        	result = new QueryResultToTypedValueConverter().convert(responseResult);

            LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, responseResult, result));
        }
        catch (ConnectorRuntimeException cre)
        {
            // A ConnectorRuntimeException already carries its context and is converted unchanged.
            cre.log(LOG);
            result = uroConverter.convert(cre);
        }
        catch (Exception ex)
        {
            // Other exceptions are wrapped with the external system and function name, so the
            // converter always receives a ConnectorRuntimeException.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " +  functionName, externalSystem, functionName, ex);
            cre.log(LOG);
            result = uroConverter.convert(cre);
        }

        return result;
    }

}
