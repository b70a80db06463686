/*
 * Exposes a hidden expression function that deletes a CMIS object by id. The returned Writer does
 * the work on execute: it records the metric, builds a CmisService from the connection parameters
 * and calls deleteObject. On success nothing is returned and only the request line is logged.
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

import org.apache.log4j.Logger;

@HiddenCategory
public class DeleteObject {

	private static final Logger LOG = Logger.getLogger(DeleteObject.class);
	private static final String functionName = "cmiDelete";
	private final CmisServiceFactory serviceFactory;

	public DeleteObject(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public DeleteObject() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	public Writer cmisDeleteObject_talsatra_internal( 
			final SecureCredentialsStoreInternal scs,
			@Parameter final String objectId,
			@Parameter final String externalSystem,
			@Parameter final String repositoryId,
			@Parameter final String atomPubUrl,
			@Parameter(required=false) final Boolean system,
			@Parameter(required=false) final String user,
			@Parameter(required=false) final String password,
			@Parameter(required=false) final Boolean allVersions) {
		
		return new Writer() {
			public void execute() {
				BaseModuleFunction.recordCmisFunctionMetric(functionName);
				try {
					CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
					LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId));
					// deleteObject returns no value here. Success shows only as the absence of an
					// error routed through logAndThrow.
					cmisService.deleteObject(objectId, allVersions);
				} catch (ConnectorRuntimeException cre) {
					// Caught before the general Exception so a connector error is logged through
					// its own logAndThrow, rather than being wrapped under a new "Error calling
					// cmiDelete" title.
					cre.logAndThrow(LOG);
				} catch (Exception e) {
					ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
				} 
			}
		};		
	}
}
