/*
 * Exposes a Siebel record delete as a platform writer function. The returned Writer does nothing
 * until it is executed. It then records a usage metric, builds a SiebelConnection from the
 * credential store and connection arguments, converts the business-object structure into a
 * SiebelInput with no values or sorting, and passes both to the handler. Failures are logged and
 * thrown out of execute rather than returned as a value.
 */
package com.talsatra.integration.siebel.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInput;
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
public class DeleteRecordFunction {

    final static private Logger               LOG          = Logger.getLogger(DeleteRecordFunction.class);

    private static final String                 functionName = "sblDelete";

    /**
     * Does the actual delete call; it is injected through the test constructor or created by the
     * default one.
     */
    private final SiebelIntegrationHandler handler;

    @VisibleForTesting
    public DeleteRecordFunction(SiebelIntegrationHandler param_handler) {
        handler = param_handler;
    }

    public DeleteRecordFunction() {
        handler = new SiebelIntegrationHandler();
    }

    /**
     * The work is deferred into the Writer, so the delete runs only when the platform executes it,
     * using the captured final arguments.
     */
    @Function
    public Writer siebeldeleterecord_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
                        @Parameter(required = true) final String externalSystemKey,
                        @Parameter(required = true) final String host, @Parameter(required = true) final int scbPort,
                        @Parameter(required = true) final String enterpriseApp, @Parameter(required = true) final String appMgr,
                        @Parameter(required = true) final String language, @Parameter(required = true) final TypedValue busObjStructure,
                        @Parameter(required = false) final Boolean usePerUserCredentials) {
        return new Writer() {
            @Override
            public void execute() {

                SiebelConnection requestedChannelContext = null;
                // The metric is recorded before the connection is built, so failed calls are
                // counted too.
                BaseModuleFunction.recordSiebelFunctionMetric(functionName);

                // Create connection context
                try {
                    // A null usePerUserCredentials counts as false, since unboxing a null Boolean
                    // would throw.
                    requestedChannelContext = SiebelFunctionsUtil.getSiebelConnection(secureCredentialStore, externalSystemKey, host, scbPort,
                                    enterpriseApp, appMgr, language, usePerUserCredentials == null ? false : usePerUserCredentials);

                    // Create input object
                    final SiebelInput siebelInput = SiebelFunctionsUtil.convertTalsatraTypedValueToData(busObjStructure, null, null);

                    handler.deleteRecordHandle(requestedChannelContext, siebelInput);

                } catch (ConnectorRuntimeException cre) {
                    // Connector errors are rethrown as they are. Any other exception is wrapped
                    // with the function name and external system key before being logged and
                    // thrown.
                    cre.logAndThrow(LOG);
                } catch (Exception e) {
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
                }

            }
        };
    }
}
