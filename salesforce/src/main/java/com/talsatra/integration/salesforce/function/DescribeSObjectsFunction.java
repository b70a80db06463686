/*
 * Describes several Salesforce object types in one call and returns one record per description
 * inside the generic response. The names argument is first read as a string array. If that fails,
 * an error value is returned at once and the service is never contacted. Otherwise a service is
 * built for the external system and endpoint, the describe results are converted one by one into
 * records in response order, and the list is wrapped into the generic response. Every failure is
 * logged and converted by the injected converter rather than thrown.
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
public class DescribeSObjectsFunction extends BaseModuleFunction<SalesforceModule>
{
    private static final Logger LOG = Logger.getLogger(DescribeSObjectsFunction.class);
    /**
     * The same label is used for the metric, both error messages and the debug lines.
     */
    private static final String functionName = "sfcDescribeSObjects";

    @Inject
    SalesforceConnectionFactory connectionFactory;

    @Inject
    ObjectToUnifiedReturnObjectConverter exceptionToUnifiedReturnObjectConverter;
    
    /**
     * The null becomes the modules array itself, not a one-element array.
     */
    public DescribeSObjectsFunction()
    {
        this(null);
    }

    public DescribeSObjectsFunction(Object... modules)
    {
        super(new SalesforceModule(), modules);
    }

    /**
     * Only the four annotated arguments come from the expression; the credential store is not one
     * of them.
     */
    @Function
    public TypedValue salesforceDescribeSObjects_talsatra_internal(SecureCredentialsStoreInternal secureCredentialStore,
                                                                @Parameter String externalSystem,
                                                                @Parameter boolean usePerUserCredentials,
                                                                @Parameter TypedValue boNames,
                                                                @Parameter String endpoint)
    {
        TypedValue result = null;
        String[] boStringNames = null;
        // Runs before either try block, so the store is set and the metric recorded even for a bad
        // names argument.
        coreModule.setSecureCredentialsStore(secureCredentialStore);
        recordSalesforceFunctionMetric(functionName);
        	
        
        try 
        {
        	// Any failure to read the value as a string array, whether the TypedValue is null or
        	// holds another type, lands in the catch below.
        	boStringNames = (String[]) boNames.getValue();
        }
        catch (Exception e) {
            // The original exception is not passed on; the converter sees only this argument
            // error, wrapped with the external system and function name.
            IllegalArgumentException iae = new IllegalArgumentException("Argument 'sObjectNames' invalid; expected a Dictionary");
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " +  functionName, externalSystem, functionName, iae);
            cre.log(LOG);
            result = exceptionToUnifiedReturnObjectConverter.convert(cre);
            // Returning here skips building the service, so a bad argument never opens a
            // connection.
            return result;
        }        
        
        try
        {   
            // A new service is built on every call.
            SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);
            DescribeSObjectResult [] responseResult = salesForceService.describeSObjects(boStringNames);
         
            SalesforceDescribeSObjectsResult convertedResult = new SalesforceDescribeSObjectsResult();
            ArrayList<SalesforceRecord> list = new ArrayList<SalesforceRecord>();
            
            // One record is added per describe result in response order, so an empty response
            // gives an empty list. A null response array fails here with a null-pointer exception,
            // which the generic catch turns into an error value.
            for (DescribeSObjectResult describeSObjectResult : responseResult) {
                SalesforceRecord salesforceRecord = SalesForceServiceUtil.getInstance().inferDescribeSObjectResult(describeSObjectResult);
                list.add(salesforceRecord);
            }
            convertedResult.setResult(list);

            LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, responseResult, convertedResult));
            
            result = SalesForceServiceUtil.getInstance().result2GenericResponse(convertedResult);
            
            LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, convertedResult, result));
        }
        catch (ConnectorRuntimeException cre)
        {
            // A ConnectorRuntimeException already carries its context and is converted as is.
            cre.log(LOG);
            result = exceptionToUnifiedReturnObjectConverter.convert(cre);
        }
        catch (Exception e)
        {
            // Other failures are wrapped with the function name and external system before
            // conversion, the same as on the argument-error path.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " +  functionName, externalSystem, functionName, e);
            cre.log(LOG);
            result = exceptionToUnifiedReturnObjectConverter.convert(cre);
        }
        
        return result;    
    }
   
}
