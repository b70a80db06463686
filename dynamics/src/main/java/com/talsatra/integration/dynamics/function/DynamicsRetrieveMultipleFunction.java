/*
 * Exposes a hidden expression function that runs a Dynamics retrieve-multiple query. It first
 * rejects params that are not a dictionary. It then builds a DynamicsService from the credentials
 * store, key, per-user flag and endpoint, calls retrieveMultiple, and converts the result into a
 * generic TypedValue response. Errors raised while building or querying are wrapped, logged and
 * returned as an error response, so failures of that step reach the caller as a value rather than
 * as an exception.
 */
package com.talsatra.integration.dynamics.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveMultipleResult;
import com.talsatra.integration.dynamics.service.DynamicsService;
import com.talsatra.integration.dynamics.service.util.DynamicsConversionUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@HiddenCategory
public class DynamicsRetrieveMultipleFunction {
	/**
	 * Shared label for the metric, the debug log lines and the "Error calling ..." title, so
	 * changing it changes all three.
	 */
	private static final String functionName = "dynRetrieveMultiple";
	private static final Logger LOG = Logger.getLogger(DynamicsRetrieveMultipleFunction.class);
	
	@Function
	public TypedValue dynamicsRetrieveMultiple_talsatra_internal(
	    ServiceContext sc,
	    SecureCredentialsStoreInternal scs,
	    @Parameter String externalSystemKey,
	    @Parameter boolean usePerUserCredentials,
	    @Parameter String endpoint,
	    @Parameter TypedValue params
	    ) {
		// Recorded before validation, so calls rejected for a non-dictionary input still count.
		BaseModuleFunction.recordDynamicsFunctionMetric(functionName);
    TypedValue result = null;
    // Compares the runtime instance type, so for example a list or text value fails here and
    // returns early without contacting Dynamics.
    if(!params.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
      IllegalArgumentException iae = new IllegalArgumentException("Only dictionaries are allowed as input");
      ConnectorRuntimeException cre = new ConnectorRuntimeException(
          "Error calling " + functionName,
          externalSystemKey, functionName, iae);
      cre.log(LOG);
	    return DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
    }

    try {
      LOG.debug(String.format(DynamicsService.requestFormat, functionName, params));
      DynamicsRetrieveMultipleResult responseResult = DynamicsService.build(scs, externalSystemKey, usePerUserCredentials, endpoint).retrieveMultiple(params);
      LOG.debug(String.format(DynamicsService.responseFormat, functionName, responseResult));
      // convert to an Talsatra response
      result = DynamicsConversionUtil.getInstance().retrieve2GenericResponse(responseResult);
      LOG.debug(String.format(DynamicsService.conversionFormat, functionName, responseResult, result));
    } catch (ConnectorRuntimeException cre) {
      cre.log(LOG);
      result = DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
    } catch (Exception e) {
      ConnectorRuntimeException cre = new ConnectorRuntimeException(
          "Error calling " + functionName,
          externalSystemKey, functionName, e);
      cre.log(LOG);
      result = DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
    }
    
    return result;
   }
}
