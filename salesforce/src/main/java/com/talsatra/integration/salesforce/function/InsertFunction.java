/*
 * Inserts Salesforce records. The call itself does no remote work: it stores the credential store
 * on the module and returns a Writer, whose execute method does the insert later. Inside execute,
 * the metric is recorded, a service is built, the typed-value parameters are turned into SObjects
 * and sent, and the save results are passed to a check. Unlike the query and describe functions,
 * failures are passed to logAndThrow instead of being turned into a return value, so no converter
 * is injected here.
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
public class InsertFunction extends BaseModuleFunction<SalesforceModule>
{
    private static final Logger LOG = Logger.getLogger(InsertFunction.class);
    private static final String functionName = "sfcInsert";

    @Inject
    SalesforceConnectionFactory connectionFactory;

    /**
     * The null becomes the modules array itself, not a one-element array.
     */
    public InsertFunction()
    {
        this(null);
    }

    public InsertFunction(Object... modules)
    {
        super(new SalesforceModule(), modules);
    }

    /**
     * The arguments are captured by the anonymous Writer, so their values at call time are the
     * ones used when execute runs.
     */
    @Function
    public Writer salesforceinsert_talsatra_internal(SecureCredentialsStoreInternal secureCredentialStore,
                                                             @Parameter String externalSystem,
                                                             @Parameter boolean usePerUserCredentials,
                                                             @Parameter TypedValue parameters,
                                                             @Parameter String endpoint,
                                                             @Parameter boolean sendTimeWithDateTime
)
    {
        // This happens as soon as the function is called, whereas the metric is recorded only when
        // the Writer runs.
        coreModule.setSecureCredentialsStore(secureCredentialStore);

        return new Writer()
        {
            @Override
            public void execute()
            {
                recordSalesforceFunctionMetric(functionName);
                
                try
                {
                    SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystem, usePerUserCredentials, endpoint);

                    // The sendTimeWithDateTime flag is passed only to this conversion step; the
                    // insert call receives the converted array.
                    SObject[] inputs = SalesForceServiceUtil.getInstance().getSObjects(parameters, sendTimeWithDateTime);
                    SaveResult[] result = salesForceService.insert(inputs);
                    // The save results are checked after the insert call returns, so this check
                    // runs after the records have already been sent.
                    SalesForceServiceUtil.validateAndReportSaveResultErrors(result, functionName, externalSystem);
                }
                catch (ConnectorRuntimeException cre)
                {
                    // A ConnectorRuntimeException from any step, including the save-result check,
                    // goes to logAndThrow with its own context.
                    cre.logAndThrow(LOG);
                }
                catch (Exception e)
                {
                    // Other exceptions go to logAndThrow together with the function name and
                    // external system.
                    ConnectorRuntimeException.logAndThrow(LOG, ("Error calling " +  functionName), externalSystem, functionName, e);
                }
            }
        };
    }

}
