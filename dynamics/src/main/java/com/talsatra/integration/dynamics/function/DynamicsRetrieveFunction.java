/*
 * Registers a hidden expression function that retrieves a Dynamics record immediately and returns
 * it as a generic dictionary response. It does not use a Writer. Errors are never thrown to the
 * caller: invalid input and every exception from building the service or retrieving the record are
 * logged and converted by DynamicsConversionUtil.exception2GenericResponse, using the exception's
 * title. The caller therefore always receives a TypedValue, either the converted retrieve result
 * or an error response.
 */
package com.talsatra.integration.dynamics.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveResult;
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

/**
 * Hidden expression function that retrieves a Dynamics record and returns it as a generic response.
 */
@HiddenCategory
public class DynamicsRetrieveFunction {

    private final static String functionName = "dynRetrieve";

    private static final Logger LOG = Logger.getLogger(DynamicsRetrieveFunction.class);

    @Function
    public TypedValue DynamicsRetrieve_talsatra_internal(ServiceContext sc, SecureCredentialsStoreInternal scs,
                                              @Parameter String externalSystemKey, @Parameter boolean usePerUserCredentials,
                                              @Parameter String endpoint, @Parameter TypedValue params) {
        // Recorded before validation, so calls with invalid input are counted as well.
        BaseModuleFunction.recordDynamicsFunctionMetric(functionName);

        // A non-dictionary input returns an error response built from a logged
        // ConnectorRuntimeException instead of throwing; a null params still throws a
        // NullPointerException here.
        if (!params.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
            IllegalArgumentException iae = new IllegalArgumentException("Only dictionaries are allowed as input");
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, iae);
            cre.log(LOG);
            return DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
        }

        // initial value, replaced by the converted response or error below
        TypedValue result = new TypedValue(TalsatraTypeLong.DICTIONARY);

        try {

            LOG.debug(String.format("[Dynamics] %s [request=%s]", functionName,params));
            // The service is built on every call from the supplied key, credential mode and
            // endpoint, so no connection state is shared between calls.
            DynamicsService service = DynamicsService.build(scs, externalSystemKey, usePerUserCredentials, endpoint);
            DynamicsRetrieveResult responseResult = service.retrieve(params);

            LOG.debug(String.format("[Dynamics] %s [response=%s]", functionName,responseResult));
            // Only reached when retrieve succeeds; the conversion turns the typed
            // DynamicsRetrieveResult into the generic response dictionary.
            result = DynamicsConversionUtil.getInstance().retrieve2GenericResponse(responseResult);
            LOG.debug(String.format("[Dynamics] %s converted from [%s] to [%s]", functionName, responseResult, result));

        } catch (ConnectorRuntimeException cre) {
            cre.log(LOG);
            // An existing connector exception keeps its own title, which becomes part of the error
            // response.
            result = DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
        } catch (Exception e ) {
            // Any other exception is wrapped so that the error response carries this function's
            // name and external system key.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = DynamicsConversionUtil.getInstance().exception2GenericResponse(cre, cre.getTitle());
        }

        return result;
    }
}
