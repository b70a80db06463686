/*
 * Provides a hidden expression function that deletes records by id. It returns a Writer, so the
 * delete only runs when the Writer's execute is called. The credentials store is set on the module
 * at call time. The injected connection factory then builds a service inside execute, deletes the
 * ids, and hands the results to SalesForceServiceUtil. Failures are logged and rethrown as
 * ConnectorRuntimeException.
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
import com.sforce.soap.partner.DeleteResult;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class DeleteFunction extends BaseModuleFunction<SalesforceModule> {
  private static final Logger LOG = Logger.getLogger(DeleteFunction.class);

  /**
   * Used both as the metric key and as the function label in error reports.
   */
  private static final String functionName = "sfcDelete";

  /**
   * Set by DeleteFunction$$InjectAdapter after construction; it is null until members are
   * injected.
   */
  @Inject
  SalesforceConnectionFactory connectionFactory;

  public DeleteFunction() {
	 // Passes a null varargs array rather than an empty one, so modules is null in the delegate
	 // constructor.
	 this(null);
  }
	
  public DeleteFunction(Object ... modules) {
    super(new SalesforceModule(), modules);
  }

  @Function
  public Writer salesforceDelete_talsatra_internal(final SecureCredentialsStoreInternal secureCredentialStore,
        @Parameter String scsExternalSystemKey, @Parameter boolean usePerUserCredentials,
        @Parameter String[] ids, @Parameter String endpoint) {
    // Must happen before execute runs, since creating the service inside the Writer depends on the
    // module's credentials store.
    coreModule.setSecureCredentialsStore(secureCredentialStore);
    return new Writer() {
      public void execute() {
         // Recorded on every execution, before the connection is attempted, so failed calls are
         // counted too.
         BaseModuleFunction.recordSalesforceFunctionMetric(functionName);

        try {
          SalesForceService salesForceService =
              connectionFactory.createSalesforceService(scsExternalSystemKey, usePerUserCredentials, endpoint);
          // The factory takes the external system key, the per-user flag and the endpoint; a new
          // service is built on each execution.
          DeleteResult[] deleteResult = salesForceService.delete(ids);

          SalesForceServiceUtil.validateAndReportDeleteResultErrors(deleteResult, functionName, scsExternalSystemKey);
        } catch (ConnectorRuntimeException cre) {
          // Already a connector error, so it is logged and rethrown as is instead of being wrapped
          // again.
          cre.logAndThrow(LOG);
        } catch (Exception e) {
          // Any other failure is wrapped with the system key and function name before it is logged
          // and thrown.
          ConnectorRuntimeException.logAndThrow(LOG, "Error calling sfcDelete", scsExternalSystemKey, functionName, e);
        }
      }

    };
  }
}
