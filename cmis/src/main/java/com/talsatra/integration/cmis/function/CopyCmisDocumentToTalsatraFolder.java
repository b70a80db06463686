/*
 * Exposes a hidden expression function that copies a CMIS object into a Talsatra folder. Nothing
 * runs until the returned Writer's execute is called. It then loads the destination at its current
 * version, requires it to be a folder and builds a CmisService from the connection parameters. It
 * then runs the copy and logs the document id the service returns. Failures in either phase go to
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
public class CopyCmisDocumentToTalsatraFolder {

	private static final Logger LOG = Logger.getLogger(CopyCmisDocumentToTalsatraFolder.class);
	/**
	 * Used as the metric name, as the log prefix and in error titles, so logs show this string,
	 * not the Java method name.
	 */
	private static final String functionName = "cmiCopyDocumentToTalsatraFolder";
	/**
	 * Builds the CmisService on each execute. The one-argument constructor lets a caller pass a
	 * different factory.
	 */
	private final CmisServiceFactory serviceFactory;

	public CopyCmisDocumentToTalsatraFolder(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public CopyCmisDocumentToTalsatraFolder() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	@Type(namespace="http://www.talsatra.com/ae/types/2009", name="CollaborationDocument")
	public Writer copyCmisDocumentToTalsatraFolder_talsatra_internal(
			final SecureCredentialsStoreInternal scs,
			final ContentService contentService, 
			@Parameter final String objectId,
			@Parameter @Type(namespace="http://www.talsatra.com/ae/types/2009", name="CollaborationFolder") final Long talsatraFolderId,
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
				// The lookup requires the id to exist and be readable by the caller. Privilege,
				// content or version errors are turned into a message about destination
				// permissions.
				final Content con = contentService.getVersion(talsatraFolderId, ContentConstants.VERSION_CURRENT);
				Integer subType = con.getSubtype();
				Integer type = con.getType();

				// Both codes must match. Type 2 with subtype 0 passes, while type 2 with subtype
				// 1, or any other type, is rejected with a message asking for a folder.
				if (!type.equals(2) || !subType.equals(0)){
					IllegalArgumentException e = new IllegalArgumentException("Invalid Talsatra destination.  Please specify a folder as the destination.");
					ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
				}
			} catch (PrivilegeException | InvalidContentException | InvalidVersionException e) {
				IllegalArgumentException iae = new IllegalArgumentException("Invalid Talsatra destination.  Check that you have the appropriate permissions for the destination folder.");
				ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, iae);
			} 
			
			try {
				CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
				LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId + ", talsatraFolderId=" + talsatraFolderId));
				// The returned id appears only in the debug line and is otherwise dropped, since
				// execute returns void.
				Long responseResult = cmisService.copyCmisDocumentToTalsatraFolder(contentService, objectId, talsatraFolderId);
				LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, "talsatraDocumentId=" + responseResult));
			} catch (ConnectorRuntimeException cre) {
				cre.logAndThrow(LOG);
			} catch (Exception e) {
				ConnectorRuntimeException.logAndThrow(LOG, "Error calling " +functionName, externalSystem, functionName, e);
			} 
		}
		};		
		
	}
}
