/*
 * Wraps a Siebel business service method call in a platform Writer, so the call happens only when
 * execute runs. Inside execute, it records a metric, builds a SiebelConnection, packs the service
 * name, method name and input parameters into a SiebelInputForInvoke, and calls the handler. The
 * handler's output is discarded. Failures are logged and thrown out of execute rather than turned
 * into a return value.
 */
package com.talsatra.integration.siebel.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInputForInvoke;
import com.talsatra.integration.siebel.service.SiebelIntegrationHandler;
import com.talsatra.integration.siebel.util.SiebelFunctionsUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.annotations.VisibleForTesting;

import org.apache.log4j.Logger;

@HiddenCategory
public class InvokeWriterFunction {

    final static private Logger               LOG          = Logger.getLogger(InvokeWriterFunction.class);

    private static final String                 functionName = "sblInvokeWriter";

    /**
     * Set by either constructor; the test constructor lets a substitute handler be supplied.
     */
    private final SiebelIntegrationHandler handler;

    @VisibleForTesting
    public InvokeWriterFunction(SiebelIntegrationHandler param_handler) {
        handler = param_handler;
    }

    public InvokeWriterFunction() {
        handler = new SiebelIntegrationHandler();
    }

    /**
     * Builds no connection itself; it only returns the Writer whose execute does the work.
     */
    @Function
    public Writer siebelinvokemethodwriter_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
                        @Parameter(required = true) final String externalSystemKey,
                        @Parameter(required = true) final String host, @Parameter(required = true) final int scbPort,
                        @Parameter(required = true) final String enterpriseApp, @Parameter(required = true) final String appMgr,
                        @Parameter(required = true) final String language, @Parameter(required = true) final String businessServiceName,
                        @Parameter(required = true) final String methodName, @Parameter(required = true) final TypedValue inputParams,
                        @Parameter(required = false) final Boolean usePerUserCredentials) {
        // Nothing below runs until the platform calls execute, which may happen after this method
        // has returned, using the captured arguments.
        return new Writer() {
            @Override
            public void execute() {

                SiebelConnection requestedChannelContext = null;
                // Counted on each execute, including runs that fail later.
                BaseModuleFunction.recordSiebelFunctionMetric(functionName);

                // Create connection context
                try {
                    // A null usePerUserCredentials becomes false before the call.
                    requestedChannelContext = SiebelFunctionsUtil.getSiebelConnection(secureCredentialStore, externalSystemKey, host, scbPort,
                                    enterpriseApp, appMgr, language, usePerUserCredentials == null ? false : usePerUserCredentials);

                    // Create input object
                    final SiebelInputForInvoke siebelInput = SiebelFunctionsUtil.convertTalsatraTypedValueToData(businessServiceName, methodName, inputParams);

                    // call handler
                    handler.invokeMethodHandle(requestedChannelContext, siebelInput);

                } catch (ConnectorRuntimeException cre) {
                    // Connector errors are rethrown with their own details. Other exceptions are
                    // wrapped with the function name and external system key, so each failure is
                    // logged with that context and thrown out of execute.
                    cre.logAndThrow(LOG);
                } catch (Exception e) {
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
                }
            }
        };
    }
}
