/*
 * Updates field values on a Siebel record through a platform Writer. On execute it records a
 * metric, builds a SiebelConnection, converts the business-object structure and the values to set
 * into a SiebelInput without sorting, and calls the handler's set-field-value method. It follows
 * the same pattern as the create and delete writers, differing only in its inputs and handler
 * call. Any failure is logged and thrown from execute.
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
public class SetFieldValueFunction {

    final static private Logger               LOG          = Logger.getLogger(SetFieldValueFunction.class);

    private static final String                 functionName = "sblUpdateFieldValues";

    /**
     * Given by the test constructor or created fresh by the default one.
     */
    private final SiebelIntegrationHandler handler;

    @VisibleForTesting
    public SetFieldValueFunction(SiebelIntegrationHandler param_handler) {
        handler = param_handler;
    }

    public SetFieldValueFunction() {
        handler = new SiebelIntegrationHandler();
    }

    /**
     * Returns at once; the update happens later, when the Writer runs.
     */
    @Function
    public Writer siebelsetfieldvalue_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
                        @Parameter(required = true) final String externalSystemKey,
                        @Parameter(required = true) final String host, @Parameter(required = true) final int scbPort,
                        @Parameter(required = true) final String enterpriseApp, @Parameter(required = true) final String appMgr,
                        @Parameter(required = true) final String language, @Parameter(required = true) final TypedValue busObjStructure,
                        @Parameter(required = true) final TypedValue valuesToSet, @Parameter(required = false) final Boolean usePerUserCredentials) {
        return new Writer() {
            @Override
            public void execute() {

                SiebelConnection requestedChannelContext = null;
                // Counted on every execute, before anything can fail.
                BaseModuleFunction.recordSiebelFunctionMetric(functionName);

                // Create connection context
                try {
                    // A missing usePerUserCredentials is read as false.
                    requestedChannelContext = SiebelFunctionsUtil.getSiebelConnection(secureCredentialStore, externalSystemKey, host, scbPort,
                                    enterpriseApp, appMgr, language, usePerUserCredentials == null ? false : usePerUserCredentials);

                    // Create input object
                    final SiebelInput siebelInput = SiebelFunctionsUtil.convertTalsatraTypedValueToData(busObjStructure, valuesToSet, null);

                    // Receives the connection and input only after both were built; an exception
                    // in either step skips the update.
                    handler.setFieldValueHandle(requestedChannelContext, siebelInput);
                } catch (ConnectorRuntimeException cre) {
                    // Connector errors are rethrown as they are. Other exceptions are wrapped with
                    // the function name and external system key before being logged and thrown.
                    cre.logAndThrow(LOG);
                } catch (Exception e) {
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
                }

            }
        };
    }
}
