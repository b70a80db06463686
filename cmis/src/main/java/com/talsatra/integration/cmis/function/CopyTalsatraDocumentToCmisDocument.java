/*
 * Exposes a hidden expression function that copies a Talsatra document into a CMIS folder with a
 * dictionary of CMIS properties. A version number and an include-expired flag can optionally be
 * passed on. The properties type is checked as soon as the function is called, before the Writer
 * is built. Creating the CmisService and running the copy happen only in execute. Service errors
 * go to ConnectorRuntimeException.logAndThrow, and the CMIS object id returned by the copy is only
 * logged.
 */
package com.talsatra.integration.cmis.function;

import com.talsatra.integration.cmis.service.CmisService;
import com.talsatra.integration.cmis.service.CmisServiceFactory;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.Type;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@HiddenCategory
public class CopyTalsatraDocumentToCmisDocument {

	private static final Logger LOG = Logger.getLogger(CopyTalsatraDocumentToCmisDocument.class);
	private static final String functionName = "cmiCopyDocumentFromTalsatra";
	private final CmisServiceFactory serviceFactory;

	public CopyTalsatraDocumentToCmisDocument(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public CopyTalsatraDocumentToCmisDocument() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	public Writer copyTalsatraDocumentToCmisDocument_talsatra_internal(
		final SecureCredentialsStoreInternal scs,
		final ContentService contentService,
		@Parameter String cmisDestinationFolderId,
		@Parameter final TypedValue properties,
		@Parameter @Type(namespace="http://www.talsatra.com/ae/types/2009", name="CollaborationDocument") final Long talsatraDocumentId,
		@Parameter final String externalSystem,
		@Parameter final String repositoryId,
		@Parameter final String atomPubUrl,
		@Parameter(required=false) final Boolean system,
		@Parameter(required=false) final String user,
		@Parameter(required=false) final String password,
		@Parameter(required=false) final Integer talsatraVersion,
		@Parameter(required=false) final Boolean talsatraIncludeExpired) {
		
		// This check runs eagerly, at evaluation time, before the Writer exists and before any
		// metric is recorded. A properties value with any other instance type, such as a list or
		// plain text, is handed to logAndThrow.
		if (!properties.getInstanceType().equals(TalsatraTypeLong.DICTIONARY)) {
			final IllegalArgumentException e = new IllegalArgumentException("Argument 'properties' invalid; expected a Dictionary");
			ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
		}
		
		return new Writer() {
			public void execute() {
				BaseModuleFunction.recordCmisFunctionMetric(functionName);
				try {
					CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
					// The full properties value is printed into this debug line, so its contents
					// appear in logs whenever debug logging is on.
					LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "cmisDestinationFolderId=" + cmisDestinationFolderId + ", properties=" + properties + ", talsatraDocumentId=" + talsatraDocumentId));
					String responseResult = cmisService.copyTalsatraDocumentToCmisDocument(contentService, cmisDestinationFolderId, properties, talsatraDocumentId, talsatraVersion, talsatraIncludeExpired);
					LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, "cmisObjectId=" + responseResult));
				} catch (ConnectorRuntimeException cre) {
					// Caught ahead of the general Exception so a connector error keeps its own
					// title and is logged once through its own logAndThrow, not re-wrapped.
					cre.logAndThrow(LOG);
				} catch (Exception e) {
					ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
				} 
			}
		};		
		
	}
}
