/*
 * Exposes an expression function that fetches the properties of one CMIS object by id. It records
 * a usage metric and builds a CmisService through the factory from the connection arguments and
 * credentials store. It passes the object id to that service and wraps the returned TypedValue as
 * a success result. Errors are logged and returned as error results rather than thrown.
 */
package com.talsatra.integration.cmis.function;

import com.talsatra.integration.cmis.service.CmisService;
import com.talsatra.integration.cmis.service.CmisServiceFactory;
import com.talsatra.integration.cmis.service.CmisUtility;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

@HiddenCategory
public class GetProperties {

  private static final Logger LOG = Logger.getLogger(GetProperties.class);
  private static final String functionName = "cmiGetProperties";
  private final CmisServiceFactory serviceFactory;
  

  /**
   * Accepts the factory from outside so a different one can stand in for the default created by
   * the no-argument constructor.
   */
  public GetProperties(CmisServiceFactory serviceFactory) {
    this.serviceFactory = serviceFactory;
  }

  public GetProperties() {
    this(new CmisServiceFactory());
  }

  
  @Function
  public TypedValue cmisGetProperties_talsatra_internal(SecureCredentialsStoreInternal scs, @Parameter String objectId, @Parameter String externalSystem, @Parameter String repositoryId, @Parameter String atomPubUrl, @Parameter(required = false) Boolean system, @Parameter(required = false) String user, @Parameter(required = false) String password) {
	  // Recorded ahead of the try block, so calls that fail are counted too.
	  BaseModuleFunction.recordCmisFunctionMetric(functionName);

    try {
      CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
      LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId));
      // The service already returns a TypedValue, so unlike the path lookup no conversion step
      // comes before the success wrapper.
      TypedValue convertedResult = cmisService.getProperties(objectId);
      LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, convertedResult));
      TypedValue result = CmisUtility.generateSuccessResult(convertedResult);
      LOG.debug(String.format("[CMIS] %s converted from [%s] to [%s]", functionName, convertedResult, result));
      return result;
    } catch (ConnectorRuntimeException ex) {
      ex.log(LOG);
      return CmisUtility.generateExceptionResult(ex, ex.getTitle(), ex.getMessage());
    } catch (Exception e) {
      ConnectorRuntimeException ex = new ConnectorRuntimeException("Error calling " + functionName,
    		  externalSystem, functionName, e);
      ex.log(LOG);
      return CmisUtility.generateExceptionResult(ex, ex.getTitle(), ex.getMessage());
    }
  }    
}
