/*
 * Describes one Salesforce object type and returns the description as a typed value for an
 * expression function. A call stores the secure credential store on the module, records the
 * function name, builds a service for the given external system and endpoint, and fetches the
 * describe result for the named object. The result is turned into a record, wrapped in a
 * one-element list and turned into the generic response. Any failure is logged and turned into a
 * return value by the injected converter instead of being thrown, so callers always get a typed
 * value back.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.datatype.SalesforceDescribeSObjectsResult;
import com.talsatra.integration.salesforce.datatype.SalesforceRecord;
import com.talsatra.integration.salesforce.module.SalesforceModule;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;
import com.talsatra.integration.salesforce.service.util.SalesForceServiceUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sforce.soap.partner.DescribeSObjectResult;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class DescribeSObjectFunction extends BaseModuleFunction<SalesforceModule>
{
    private static final Logger LOG = Logger.getLogger(DescribeSObjectFunction.class);
    /**
     * The same label is used for the metric, the error messages and both debug lines, so changing
     * it changes all three.
     */
    private static final String functionName = "sfcDescribeSObject";

    /**
     * Package-private so the injector in the same package can assign it directly; it is used only
     * on the failure paths.
     */
    @Inject
    ObjectToUnifiedReturnObjectConverter exceptionToUnifiedReturnObjectConverter;

    @Inject
    SalesforceConnectionFactory connectionFactory;

    /**
     * The null becomes the whole modules array rather than one element in it, since null can be
     * assigned to Object[].
     */
    public DescribeSObjectFunction()
    {
        this(null);
    }

    public DescribeSObjectFunction(Object... modules)
    {
        super(new SalesforceModule(), modules);
    }

    /**
     * The credential store comes first with no Parameter annotation, so it is not one of the
     * expression arguments; the other four are.
     */
    @Function
    public TypedValue salesforceDescribeSObject_talsatra_internal(SecureCredentialsStoreInternal secureCredentialStore,
                                                                @Parameter String externalSystem,
                                                                @Parameter boolean usePerUserCredentials,
                                                                @Parameter String boName,
                                                                @Parameter String endpoint)
    {
        TypedValue result = null;
        // Done before the try block, so the store is set and the metric recorded even when the
        // service call later fails.
        coreModule.setSecureCredentialsStore(secureCredentialStore);
        recordSalesforceFunctionMetric(functionName);
                
        try
        {   
            // A new service is built on every call and is not reused across calls.
            SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);
            DescribeSObjectResult responseResult = salesForceService.describeSObject(boName);
            
            // Placing the single record in a list gives this result the same shape as the
            // multi-object describe, where each describe result becomes one list entry.
            SalesforceRecord convertedRecordResult = SalesForceServiceUtil.getInstance().inferDescribeSObjectResult(responseResult);
            
            SalesforceDescribeSObjectsResult convertedResult = new SalesforceDescribeSObjectsResult();
            ArrayList<SalesforceRecord> list = new ArrayList<SalesforceRecord>();
            list.add(convertedRecordResult);
            convertedResult.setResult(list);

            LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, responseResult, convertedResult));
            
            result = SalesForceServiceUtil.getInstance().result2GenericResponse(convertedResult);
            
            LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, convertedResult, result));
        }
        catch (ConnectorRuntimeException cre)
        {
            // A ConnectorRuntimeException already carries its own context, so it is logged and
            // converted unchanged.
            cre.log(LOG);
            result = exceptionToUnifiedReturnObjectConverter.convert(cre);
        }
        catch (Exception e)
        {
            // Any other exception, including a null-pointer failure in conversion, is wrapped with
            // the external system and function name so that the converter always gets the same
            // kind of input.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " +  functionName, externalSystem, functionName, e);
            cre.log(LOG);
            result = exceptionToUnifiedReturnObjectConverter.convert(cre);
        }
        
        return result;
    }
}
