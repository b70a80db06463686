/*
 * Provides a hidden expression function that lists the org's objects. It builds a service from the
 * injected connection factory, calls describeGlobal and converts the result with
 * GlobalResultToTypedValueConverter. Errors are not thrown: every failure is logged and turned
 * into a unified return object by the injected uroConverter, so callers always get a TypedValue
 * back.
 */
package com.talsatra.integration.salesforce.function;

import com.talsatra.integration.core.converter.ObjectToUnifiedReturnObjectConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.salesforce.converter.GlobalResultToTypedValueConverter;
import com.talsatra.integration.salesforce.module.SalesforceModule;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.talsatra.integration.salesforce.service.SalesforceConnectionFactory;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.sforce.soap.partner.DescribeGlobalResult;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class DescribeGlobalFunction extends BaseModuleFunction<SalesforceModule> {

  private static final Logger LOG = Logger.getLogger(DescribeGlobalFunction.class);

  private static final String functionName = "sfcDescribeGlobal";

  /**
   * Both injected fields are set by DescribeGlobalFunction$$InjectAdapter and are null until then.
   */
  @Inject
  SalesforceConnectionFactory connectionFactory;
  @Inject
  ObjectToUnifiedReturnObjectConverter uroConverter;

  public DescribeGlobalFunction() {
	// Passes an empty modules array.
	this(new Object[0]);
  }

  public DescribeGlobalFunction(Object... modules) {
    super(new SalesforceModule(), modules);
  }
  
  @Function
  public TypedValue salesforceDescribeGlobal_talsatra_internal(
      final SecureCredentialsStoreInternal secureCredentialStore,
      @Parameter String externalSystemKey, @Parameter boolean usePerUserCredentials, @Parameter String endpoint) {
    // Overwritten on every path; it stays null only if the converter returns null for a null
    // describe result.
    TypedValue result = null;
    // Must be set before the connection factory runs, which needs the credentials store.
    coreModule.setSecureCredentialsStore(secureCredentialStore);
    // Recorded before the call, so failed attempts are counted as well.
    recordSalesforceFunctionMetric(functionName);
    
    try {
      SalesForceService salesForceService = connectionFactory.createSalesforceService(externalSystemKey, usePerUserCredentials, endpoint);
      DescribeGlobalResult responseResult = salesForceService.describeGlobal();

      // A new converter is built on each call.
      result = new GlobalResultToTypedValueConverter().convert(responseResult);
      // The message is formatted on every call, whatever the log level.
      LOG.debug(String.format("[Salesforce] %s converted from [%s] to [%s]", functionName, responseResult, result));
    } catch (ConnectorRuntimeException cre) {
      cre.log(LOG);
      // Unlike DeleteFunction, the error is returned as the function result instead of being
      // rethrown.
      result = uroConverter.convert(cre);
    } catch (Exception e) {
      // Other exceptions are wrapped with the system key and function name, so they report in the
      // same shape as connector errors.
      ConnectorRuntimeException cre = new ConnectorRuntimeException(
          "Error calling sfcDescribeGlobal", externalSystemKey, functionName, e);
      cre.log(LOG);
      result = uroConverter.convert(cre);
    }
    return result;
  }

}
