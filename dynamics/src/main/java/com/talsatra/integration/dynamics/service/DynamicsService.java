package com.talsatra.integration.dynamics.service;

import com.talsatra.integration.core.credentials.CredentialsConfiguration;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.talsatra.integration.dynamics.datatype.DynamicsAssociateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsCreateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsDeleteResult;
import com.talsatra.integration.dynamics.datatype.DynamicsDisassociateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveMultipleResult;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveResult;
import com.talsatra.integration.dynamics.datatype.DynamicsUpdateResult;
import com.talsatra.integration.dynamics.service.util.DynamicsConversionUtil;
import com.talsatra.integration.dynamics.service.util.DynamicsServiceUtil;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableMap;
import com.microsoft.dynamics.OrganizationServiceStub;

import org.apache.log4j.Logger;

public class DynamicsService {
	public static final String conversionFormat = "[Dynamics] %s converted from [%s] to [%s]";
	public static final String responseFormat = "[Dynamics] %s [response=%s]";
	public static final String requestFormat = "[Dynamics] %s [request=%s]";
	public static final String connectionFormat = "[Dynamics, external system key=%s] Connection configuration created. [url=%s, username=%s]";
	private static final String DYNAMICS_USERNAME_KEY = "username";
  private static final String DYNAMICS_PASSWORD_KEY = "password";
  public static final String COULD_NOT_CONNECT = "Could not connect";
	private static final Logger LOG = Logger.getLogger(DynamicsService.class);
    
  private OrganizationServiceStub serviceStub = null;
  
	private DynamicsService(OrganizationServiceStub serviceStub) {
	  this.serviceStub = serviceStub;
	}
  
  public static DynamicsService build(
      SecureCredentialsStore secureCredentialStore,
      String secureKey,
      boolean isUserMode,
      String organization_url)
	    throws Exception {
	  OrganizationServiceStub serviceStub = getOrganizationServiceStub(secureCredentialStore, secureKey, isUserMode, organization_url);
	  return new DynamicsService(serviceStub);
	}

  public DynamicsRetrieveResult retrieve(TypedValue params) throws Exception {
    // 1. To retrieve a single entity, we need to convert the params to a Stub.Retrieve object
    //    This is done in the converter utility.
    OrganizationServiceStub.Retrieve retrieve = DynamicsConversionUtil.getInstance().dictionary2Retrieve(params);
    
    // 2. Call retrieve on the OrganizationServiceStub and get the response
    OrganizationServiceStub.RetrieveResponse retrieveResponse = serviceStub.retrieve(retrieve);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().retrieveResponse2Talsatra(retrieveResponse);
  }

  public DynamicsRetrieveMultipleResult retrieveMultiple(TypedValue params) throws Exception {
    // 1. To retrieve multiple entities, we need to convert the params to a Stub.RetrieveMultiple object
    //    This is done in the converter utility.
    OrganizationServiceStub.RetrieveMultiple retrieveMultiple = DynamicsConversionUtil.getInstance().dictionary2RetrieveMultiple(params);
    
    // 2. Call retrieveMultiple on the OrganizationServiceStub and get the response
    OrganizationServiceStub.RetrieveMultipleResponse retrieveMultipleResponse = serviceStub.retrieveMultiple(retrieveMultiple);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().retrieveMultipleResponse2Talsatra(retrieveMultipleResponse);
  }
  

  public DynamicsCreateResult create(TypedValue params) throws Exception {
    // 1. To create an entity, we need to convert the params to a Stub.Create object
    //    This is done in the converter utility.
    OrganizationServiceStub.Create create = DynamicsConversionUtil.getInstance().dictionary2Create(params);
    
    // 2. Call create on the OrganizationServiceStub and get the response
    OrganizationServiceStub.CreateResponse createResponse = serviceStub.create(create);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().createResponse2Talsatra(createResponse);
  }
  public DynamicsUpdateResult update(TypedValue params) throws Exception {
    // 1. To update an entity, we need to convert the params to a Stub.Update object
    //    This is done in the converter utility.
    OrganizationServiceStub.Update update = DynamicsConversionUtil.getInstance().dictionary2Update(params);
    
    // 2. Call update on the OrganizationServiceStub and get the response
    OrganizationServiceStub.UpdateResponse updateResponse = serviceStub.update(update);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().updateResponse2Talsatra(updateResponse);
  }

  public DynamicsDeleteResult delete(TypedValue params) throws Exception {
    // 1. To delete an entity, we need to convert the params to a Stub.Delete object
    //    This is done in the converter utility. 
    OrganizationServiceStub.Delete delete = DynamicsConversionUtil.getInstance().dictionary2Delete(params);
    
    // 2. Call delete on the OrganizationServiceStub and get the response
    OrganizationServiceStub.DeleteResponse deleteResponse = serviceStub.delete(delete);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().deleteResponse2Talsatra(deleteResponse);
  }

  public DynamicsAssociateResult associate(TypedValue params) throws Exception {
    // 1. To associate entities, we need to convert the params to a Stub.Associate object
    //    This is done in the converter utility.
    OrganizationServiceStub.Associate associate = DynamicsConversionUtil.getInstance().dictionary2Associate(params);
    
    // 2. Call associate on the OrganizationServiceStub and get the response
    OrganizationServiceStub.AssociateResponse associateResponse = serviceStub.associate(associate);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().associateResponse2Talsatra(associateResponse);
  }
  public DynamicsDisassociateResult disassociate(TypedValue params) throws Exception {
    // 1. To disassociate an entity, we need to convert the params to a Stub.Disassociate object
    //    This is done in the converter utility.
    OrganizationServiceStub.Disassociate disassociate = DynamicsConversionUtil.getInstance().dictionary2Disassociate(params);
    
    // 2. Call disassociate on the OrganizationServiceStub and get the response
    OrganizationServiceStub.DisassociateResponse disassociateResponse = serviceStub.disassociate(disassociate);

    // 3. Convert the response to an Talsatra Response object
    return DynamicsConversionUtil.getInstance().disassociateResponse2Talsatra(disassociateResponse);
  }

  private static OrganizationServiceStub getOrganizationServiceStub(
	      SecureCredentialsStore secureCredentialStore,
	      String externalSystemKey,
	      boolean usePerUserCredentials, String organization_url)
	    throws Exception {

     ImmutableMap<String, String> credentials = CredentialsConfiguration.getCredentialsForSystem(secureCredentialStore, externalSystemKey,
	       usePerUserCredentials, new String[] { DYNAMICS_USERNAME_KEY, DYNAMICS_PASSWORD_KEY });
        
  	OrganizationServiceStub organizationServiceStub = null;
  	  String username = credentials.get(DYNAMICS_USERNAME_KEY);
  	  String password = credentials.get(DYNAMICS_PASSWORD_KEY);

    try {
      LOG.debug(String.format(connectionFormat, externalSystemKey, organization_url, username));
      organizationServiceStub = DynamicsServiceUtil.getInstance()
              .createOrganizationServiceStub(organization_url, username, password);
    } catch(Exception e) {
      String message = ExceptionMessageFactory.generateConnectionExceptionMessage(externalSystemKey, e.getMessage(), usePerUserCredentials);
      throw new ConnectorRuntimeException(COULD_NOT_CONNECT, message, e);
    }
		return organizationServiceStub;
	}
 

}
