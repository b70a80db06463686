/*
 * Exposes a hidden expression function that performs a Dynamics update as a side effect.
 * Evaluation only checks that params is a dictionary, calls getConfigurationContext, and returns a
 * Writer whose execute method builds the DynamicsService and calls update. Unlike the retrieve
 * function, failures are not turned into a response value but are passed to logAndThrow, and the
 * update result is only logged.
 */
package com.talsatra.integration.dynamics.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.dynamics.datatype.DynamicsUpdateResult;
import com.talsatra.integration.dynamics.service.DynamicsService;
import com.talsatra.integration.dynamics.service.util.DynamicsServiceUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@HiddenCategory
public class DynamicsUpdateFunction {
	private static final String functionName = "dynUpdate";
	private static final Logger LOG = Logger.getLogger(DynamicsUpdateFunction.class);
	
	@Function
	public Writer dynamicsUpdate_talsatra_internal(
	    ServiceContext sc,
	    SecureCredentialsStoreInternal scs,
	    @Parameter String externalSystemKey,
	    @Parameter boolean usePerUserCredential,
	    @Parameter String endpoint,
	    @Parameter TypedValue params) throws Exception {
	 
    // Runs at evaluation time, before any Writer exists, so a non-dictionary input is handled
    // without building a service.
    if(!params.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
      IllegalArgumentException iae = new IllegalArgumentException("Only dictionaries are allowed as input");
      ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName,
    		  externalSystemKey, functionName, iae);
    }
    
    DynamicsServiceUtil.getConfigurationContext();
    
	    return new Writer() {

	      @Override
	      public void execute() {
				// Recorded inside execute, so the metric counts only writes that run, not
				// evaluations that merely produce the Writer.
				BaseModuleFunction.recordDynamicsFunctionMetric(functionName);
	        try {
	          // The connection is made at execute time, so credential or connection errors show up
	          // when the write runs rather than when the expression is evaluated.
	          DynamicsService service = DynamicsService.build(scs, externalSystemKey, usePerUserCredential, endpoint);
  	        LOG.debug(String.format(DynamicsService.requestFormat, functionName, params));
  	        // The result is discarded after logging, so callers of the Writer receive no update
  	        // outcome.
  	        DynamicsUpdateResult result = service.update(params);
  	        LOG.debug(String.format(DynamicsService.responseFormat, functionName, result));

	        } catch (ConnectorRuntimeException cre) {
	          cre.logAndThrow(LOG);
	        } catch (Exception e) {
	          ConnectorRuntimeException.logAndThrow(LOG,  
	              "Error calling " + functionName,
	              externalSystemKey,
	              functionName,
	              e);
	        }
	      }
	    };
   }
}
