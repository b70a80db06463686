/*
 * Builds a deferred Salesforce update for an expression call. The method itself only stores the
 * credential store and returns a Writer, and that Writer's execute does the work later. execute
 * records the metric and gets a service from the injected factory. It then turns the parameters
 * TypedValue into SObject records, sends them as an update, and checks the SaveResult array.
 * Unlike the search function, failures are logged and rethrown rather than returned as values.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.module.SalesforceModule;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;
import com.talsatra.integration.salesforce.service.util.SalesForceServiceUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.sobject.SObject;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class UpdateFunction extends BaseModuleFunction<SalesforceModule>  {
	private static final Logger LOG = Logger.getLogger(UpdateFunction.class);
	private static final String functionName = "sfcUpdate";
	
	@Inject
	SalesforceConnectionFactory connectionFactory;
	
    public UpdateFunction() {
        this(null);
    }

    public UpdateFunction(final Object... modules) {
        super(new SalesforceModule(), modules);
    }
    
    @Function
    public Writer salesforceupdate_talsatra_internal(
    		  SecureCredentialsStoreInternal secureCredentialStore
        	, @Parameter final String externalSystem
        	, @Parameter final boolean usePerUserCredentials
        	, @Parameter final TypedValue parameters
        	, @Parameter final String endpoint			
			, @Parameter final boolean sendTimeWithDateTime
	) {
    	// This is set when the Writer is made, not when it runs, so this call's store is on the
    	// module before execute.
    	coreModule.setSecureCredentialsStore(secureCredentialStore);
    	return new Writer() {
    		
    		@Override
    	    public void execute() {
    			// Counted each time execute runs, not when the Writer is built.
    			recordSalesforceFunctionMetric(functionName);
    			
    			try {
    				final SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);
    				// sendTimeWithDateTime is only passed through to this conversion.
    				final SObject[] sObjects = SalesForceServiceUtil.getInstance().getSObjects(parameters, sendTimeWithDateTime);
	    			SaveResult[] result = salesForceService.update(sObjects);
	    			// The per-record results are checked here, with the function name and external
	    			// system supplied for the report.
	    			SalesForceServiceUtil.validateAndReportSaveResultErrors(result, functionName, externalSystem);
    			} catch(ConnectorRuntimeException cre) {
    				// A connector exception is logged and rethrown unchanged.
    				cre.logAndThrow(LOG);
    			} catch(Exception e) {
    				// Any other exception is wrapped with the same context, then logged and
    				// thrown.
    				ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystem, functionName, e);
    			}
    		}
    	};
    }
}
