/*
 * Runs a Siebel query and returns its outcome as a value rather than through a writer. It records
 * a metric, builds a SiebelConnection, and converts the structure and optional sorting dictionary
 * into a SiebelInput. It then calls the handler and wraps the handler's output under the key
 * Result in a dictionary, which the unified-return converter turns into the returned value. Any
 * failure is logged and converted by the same converter, so the caller receives an error value
 * instead of an exception.
 */
package com.talsatra.integration.siebel.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInput;
import com.talsatra.integration.siebel.service.SiebelIntegrationHandler;
import com.talsatra.integration.siebel.util.SiebelFunctionsUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

@HiddenCategory
public class ExecuteQueryFunction {

    final static private Logger                     LOG          = Logger.getLogger(ExecuteQueryFunction.class);

    private static final String                     functionName = "sblQuery";

    private final SiebelIntegrationHandler          handler;

    /**
     * Key under which the query output is placed in the returned dictionary; it is public, so
     * other classes can refer to the same key.
     */
    public static final String                      RESULT       = "Result";

    /**
     * One converter per instance, used for both the success value and error values.
     */
    private final ObjectToUnifiedReturnObjectConverter uroConverter = new ObjectToUnifiedReturnObjectConverter();

    @VisibleForTesting
    public ExecuteQueryFunction(SiebelIntegrationHandler param_handler) {
        handler = param_handler;
    }

    public ExecuteQueryFunction() {
        handler = new SiebelIntegrationHandler();
    }

    @Function
    public TypedValue siebelexecutequery_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
                        @Parameter(required = true) final String externalSystemKey,
                        @Parameter(required = true) final String host, @Parameter(required = true) final int scbPort,
                        @Parameter(required = true) final String enterpriseApp, @Parameter(required = true) final String appMgr,
                        @Parameter(required = true) final String language, @Parameter(required = true) final TypedValue busObjStructure,
                        @Parameter(required = false) final TypedValue sortingDict,
                        @Parameter(required = false) final Boolean usePerUserCredentials) {
        TypedValue result = null;

        BaseModuleFunction.recordSiebelFunctionMetric(functionName);

        SiebelConnection requestedChannelContext = null;
        // Every step from building the connection to converting the output is inside this try, so
        // a failure at any step ends in the catch blocks below. A null usePerUserCredentials is
        // treated as false.
        try {
            // Create connection context
            requestedChannelContext = SiebelFunctionsUtil.getSiebelConnection(secureCredentialStore, externalSystemKey, host, scbPort, enterpriseApp,
                            appMgr, language, usePerUserCredentials == null ? false : usePerUserCredentials);

            // Create input object
            final SiebelInput siebelInput = SiebelFunctionsUtil.convertTalsatraTypedValueToData(busObjStructure, null, sortingDict);

            // The output is nested before conversion rather than converted directly: a handler
            // output X becomes the dictionary {Result: X}.
            final TypedValue output = handler.executeQueryHandle(requestedChannelContext, siebelInput);

            // Build result
            final LinkedHashMap<TypedValue, TypedValue> mapOut = new LinkedHashMap<>();
            mapOut.put(new TypedValue(TalsatraTypeLong.STRING, RESULT), output);
            result = uroConverter.convert(new TypedValue(TalsatraTypeLong.DICTIONARY, mapOut));

        } catch (ConnectorRuntimeException cre) {
            // Connector errors are logged and converted unchanged. Other exceptions are first
            // wrapped with the function name and external system key, so both cases return through
            // the converter with the same kind of context.
            cre.log(LOG);
            result = uroConverter.convert(cre);
        } catch (Exception e) {
            final ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = uroConverter.convert(cre);
        }

        return result;
    }
}
