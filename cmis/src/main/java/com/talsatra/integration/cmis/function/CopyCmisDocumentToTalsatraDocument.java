/*
 * Exposes a hidden expression function that copies a CMIS object into an existing Talsatra
 * document. The function returns a Writer, so all work runs only when execute is called. First the
 * destination is read at its current version and must report type code 1. Then a CmisService is
 * built from the connection parameters and asked to do the copy. Failures in either phase go to
 * ConnectorRuntimeException.logAndThrow, tagged with the function name and the external system.
 */
package com.talsatra.integration.cmis.function;

import com.talsatra.integration.cmis.service.CmisService;
import com.talsatra.integration.cmis.service.CmisServiceFactory;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.Type;

import org.apache.log4j.Logger;

@HiddenCategory
public class CopyCmisDocumentToTalsatraDocument {

	private static final Logger LOG = Logger.getLogger(CopyCmisDocumentToTalsatraDocument.class);
	/**
	 * Used as the metric name, as the log prefix and in every error title. It differs from the
	 * Java method name, so searches of logs and metrics must use this string.
	 */
	private static final String functionName = "cmiCopyDocumentToTalsatra";
	/**
	 * Builds the CmisService for each execute call. The one-argument constructor lets a caller
	 * supply a different factory instead of the default one.
	 */
	private final CmisServiceFactory serviceFactory;

	public CopyCmisDocumentToTalsatraDocument(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public CopyCmisDocumentToTalsatraDocument() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	@Type(namespace="http://www.talsatra.com/ae/types/2009", name="CollaborationDocument")
	public Writer copyCmisDocumentToTalsatraDocument_talsatra_internal(
			final SecureCredentialsStoreInternal scs,
			final ContentService contentService, 
			@Parameter final String objectId,
			@Parameter @Type(namespace="http://www.talsatra.com/ae/types/2009", name="CollaborationDocument") final Long talsatraDocumentId,
			@Parameter final String externalSystem,
			@Parameter final String repositoryId,
			@Parameter final String atomPubUrl,
			@Parameter(required=false) final Boolean system,
			@Parameter(required=false) final String user,
			@Parameter(required=false) final String password) {

	return new Writer() {
	public void execute() {
		BaseModuleFunction.recordCmisFunctionMetric(functionName);
		// need to check type, ensure valid
		try {
			// Reading the current version requires the id to exist and be visible to the caller. A
			// missing, forbidden or unversioned id lands in the catch below, which adds a hint
			// about permissions.
			final Content con = contentService.getVersion(talsatraDocumentId, ContentConstants.VERSION_CURRENT);
			Integer type = con.getType();

			// Only type code 1 passes. For example, a destination whose content reports type 2 is
			// rejected here, before any CMIS connection is opened.
			if (!type.equals(1)){
				IllegalArgumentException e = new IllegalArgumentException("Invalid Talsatra destination.");
				ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
			}
		} catch (PrivilegeException | InvalidContentException | InvalidVersionException e) {
			IllegalArgumentException iae = new IllegalArgumentException("Invalid Talsatra destination. Check that you have the appropriate permissions for the destination document.");
			ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, iae);
		} 
		
		try {
			CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
			LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId + ", talsatraDocumentId=" + talsatraDocumentId));
			// The copy targets the existing document id. The returned Long is used only in the
			// debug line below, because execute returns nothing to the caller.
			Long responseResult = cmisService.copyCmisDocumentToTalsatraDocument(contentService, objectId, talsatraDocumentId);
			LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, "talsatraDocumentId=" + responseResult));
		} catch (ConnectorRuntimeException cre) {
			// A ConnectorRuntimeException is caught ahead of the general case. It is logged
			// through its own logAndThrow rather than wrapped again under a new "Error calling"
			// title.
			cre.logAndThrow(LOG);
		} catch (Exception e) {
			ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
		} 
	}
	};		
		
	}
}
