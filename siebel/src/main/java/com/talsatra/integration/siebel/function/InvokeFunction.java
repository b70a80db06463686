/*
 * Calls a method on a Siebel business service and returns the result as a value. After recording a
 * metric, it builds a SiebelConnection and packs the service name, method name and input
 * parameters into a SiebelInputForInvoke. It then calls the handler and passes the output straight
 * to the unified-return converter. Errors are logged and converted into the returned value instead
 * of being thrown, unlike the writer variant that calls the same handler method.
 */
package com.talsatra.integration.siebel.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInputForInvoke;
import com.talsatra.integration.siebel.service.SiebelIntegrationHandler;
import com.talsatra.integration.siebel.util.SiebelFunctionsUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import org.apache.log4j.Logger;

@HiddenCategory
public class InvokeFunction {

    final static private Logger               LOG          = Logger.getLogger(InvokeFunction.class);

    private static final String                 functionName = "sblInvoke";

    private final SiebelIntegrationHandler handler;

    /**
     * Shared by the success and error paths, so both return values come from the same conversion.
     */
    private final ObjectToUnifiedReturnObjectConverter uroConverter = new ObjectToUnifiedReturnObjectConverter();

    @VisibleForTesting
    public InvokeFunction(SiebelIntegrationHandler param_handler) {
        handler = param_handler;
    }

    public InvokeFunction() {
        handler = new SiebelIntegrationHandler();
    }

    @Function
    public TypedValue siebelinvokemethod_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
                        @Parameter(required = true) final String externalSystemKey,
                        @Parameter(required = true) final String host, @Parameter(required = true) final int scbPort,
                        @Parameter(required = true) final String enterpriseApp, @Parameter(required = true) final String appMgr,
                        @Parameter(required = true) final String language, @Parameter(required = true) final String businessServiceName,
                        @Parameter(required = true) final String methodName, @Parameter(required = true) final TypedValue inputParams,
                        @Parameter(required = false) final Boolean usePerUserCredentials) {
        TypedValue result = null;
        SiebelConnection requestedChannelContext = null;
        // Recorded before the try, so attempts that fail while connecting still count.
        BaseModuleFunction.recordSiebelFunctionMetric(functionName);

        // A null usePerUserCredentials is treated as false in the call below; every step that can
        // fail sits in this try.
        try {
            // Create connection context
            requestedChannelContext = SiebelFunctionsUtil.getSiebelConnection(secureCredentialStore, externalSystemKey, host, scbPort, enterpriseApp,
                            appMgr, language, usePerUserCredentials == null ? false : usePerUserCredentials);

            // Create input object
            final SiebelInputForInvoke siebelInput = SiebelFunctionsUtil.convertTalsatraTypedValueToData(businessServiceName, methodName, inputParams);

            // call handler
            final TypedValue output = handler.invokeMethodHandle(requestedChannelContext, siebelInput);

            // Unlike the query function, the output is not wrapped under a Result key before
            // conversion.
            result = uroConverter.convert(output);

        } catch (ConnectorRuntimeException cre) {
            cre.log(LOG);
            // Connector errors keep their own details. Any other exception is wrapped with the
            // function name and external system key, logged and converted, so the caller gets a
            // value rather than an exception.
            result = uroConverter.convert(cre);
        } catch (Exception e) {
            final ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = uroConverter.convert(cre);
        }

        return result;
    }
}
