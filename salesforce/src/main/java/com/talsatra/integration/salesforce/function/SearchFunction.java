/*
 * Runs a Salesforce search for an expression call and always hands back a TypedValue instead of
 * throwing. The injected connection factory builds a service for the named external system, and
 * the service runs the query. SalesForceServiceUtil then converts the raw SearchResult into a
 * SalesforceSearchResult, and that into a generic response. Any failure is logged as a
 * ConnectorRuntimeException and turned into the return value by the injected converter. Both
 * injected fields have no initializer here, so they must be filled before the function is called.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.datatype.SalesforceSearchResult;
import com.talsatra.integration.salesforce.module.SalesforceModule;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;
import com.talsatra.integration.salesforce.service.util.SalesForceServiceUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sforce.soap.partner.SearchResult;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class SearchFunction extends BaseModuleFunction<SalesforceModule> {
	private static final Logger LOG = Logger.getLogger(SearchFunction.class);
	/**
	 * Metric and error messages use this name, not the Java method name.
	 */
	private static final String functionName = "sfcSearch";
	
	@Inject
	SalesforceConnectionFactory connectionFactory;
	
	@Inject 
	ObjectToUnifiedReturnObjectConverter uroConverter;
	
    public SearchFunction() {
        // Passing null as the varargs array means no extra modules go to the base constructor.
        this(null);
    }

    public SearchFunction(final Object... modules) {
        super(new SalesforceModule(), modules);
    }
    
    @Function
    public TypedValue salesforceSearch_talsatra_internal(
        	 SecureCredentialsStoreInternal secureCredentialStore
        	, @Parameter final String externalSystem
        	, @Parameter final boolean usePerUserCredentials
        	, @Parameter final String query
        	, @Parameter final String endpoint
	    ) {
    	
    	TypedValue result = null;
    	// The credential store arrives with every call and is put on coreModule before the metric
    	// and the connection.
    	coreModule.setSecureCredentialsStore(secureCredentialStore);
    	// The metric is recorded outside the try, so calls that fail are counted too.
    	recordSalesforceFunctionMetric(functionName);
		try {
			final SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);
			SearchResult responseResult = salesForceService.search(query);
			SalesforceSearchResult convertedResult = SalesForceServiceUtil.getInstance().searchResultToTypedValue(responseResult);
			LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, responseResult, convertedResult));
			result = SalesForceServiceUtil.getInstance().result2GenericResponse(convertedResult);
			LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, convertedResult, result));
		} catch(ConnectorRuntimeException cre) {
			// A connector exception already carries its own context, so it is logged and converted
			// without wrapping.
			cre.log(LOG);
			result = uroConverter.convert(cre);
		} catch(Exception e) {
			// Any other exception is wrapped with the function name and external system. This lets
			// it convert the same way, so a caught failure never leaves result null.
			ConnectorRuntimeException cre = new ConnectorRuntimeException(
					"Error calling " + functionName, 
					externalSystem, 
					functionName, 
					e);
			cre.log(LOG);
			result = uroConverter.convert(cre);
		}
		return result;
    }
}
