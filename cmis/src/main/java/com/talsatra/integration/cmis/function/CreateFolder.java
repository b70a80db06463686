/*
 * Exposes a hidden expression function that creates a CMIS folder from objectId and a dictionary
 * of properties. The dictionary check runs when the function is evaluated. The returned Writer
 * then records the metric, builds a CmisService from the connection parameters and calls
 * createFolder. It only logs the string that createFolder returns. Service failures go to
 * ConnectorRuntimeException.logAndThrow with the function name and the external system.
 */
package com.talsatra.integration.cmis.function;

import com.talsatra.integration.cmis.service.CmisService;
import com.talsatra.integration.cmis.service.CmisServiceFactory;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@HiddenCategory
public class CreateFolder {

	private static final Logger LOG = Logger.getLogger(CreateFolder.class);
	private static final String functionName = "cmiCreateFolder";
	private final CmisServiceFactory serviceFactory;

	public CreateFolder(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public CreateFolder() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	public Writer cmisCreateFolder_talsatra_internal(
			final SecureCredentialsStoreInternal scs,
			@Parameter final String objectId,  
			@Parameter final TypedValue properties, 
			@Parameter final String externalSystem,
			@Parameter final String repositoryId,
			@Parameter final String atomPubUrl,
			@Parameter(required=false) final Boolean system,
			@Parameter(required=false) final String user,
			@Parameter(required=false) final String password) {
		
		// This check happens outside the Writer, so a non-dictionary properties value is reported
		// at evaluation time, before the metric is counted or a CMIS connection is made.
		if (!properties.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
			final IllegalArgumentException e = new IllegalArgumentException("Argument 'properties' invalid; expected a Dictionary");
			ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
		}
		
		return new Writer() {
			public void execute() {
				BaseModuleFunction.recordCmisFunctionMetric(functionName);
				try {
					// A service is built on every execute from the system flag, credentials,
					// repository id and AtomPub URL, together with the credential store.
					CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
					LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId + ", properties=" + properties));
					String responseResult = cmisService.createFolder(objectId, properties);
					LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, responseResult));
				} catch (ConnectorRuntimeException cre) {
					cre.logAndThrow(LOG);
				} catch (Exception e) {
					ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
				} 
			}
		};		
		
	}
}
