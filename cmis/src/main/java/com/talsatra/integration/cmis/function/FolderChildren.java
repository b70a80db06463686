/*
 * Exposes a hidden expression function that lists the children of a CMIS folder, optionally paged.
 * Unlike the Writer-based functions beside it, it runs at once and returns a value. The service
 * result is wrapped by CmisUtility.generateSuccessResult. Any exception is logged and converted by
 * generateExceptionResult instead of being thrown, so errors reach the caller inside the returned
 * value.
 */
package com.talsatra.integration.cmis.function;

import com.talsatra.integration.cmis.service.CmisService;
import com.talsatra.integration.cmis.service.CmisServiceFactory;
import com.talsatra.integration.cmis.service.CmisUtility;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.common.paging.PagingInfo;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

@HiddenCategory
public class FolderChildren {

	private static final Logger LOG = Logger.getLogger(FolderChildren.class);
	private static final String functionName = "cmiGetFolderChildren";
	private final CmisServiceFactory serviceFactory;

	public FolderChildren(CmisServiceFactory serviceFactory) { 
		this.serviceFactory = serviceFactory; 
	}
	
	public FolderChildren() {
		// default constructor; allows production factory to be provided
		this(new CmisServiceFactory());
	}
	
	@Function
	public TypedValue cmisFolderChildren_talsatra_internal(
			final SecureCredentialsStoreInternal scs,
			@Parameter final String objectId,
			@Parameter final String externalSystem,
			@Parameter final String repositoryId,
			@Parameter final String atomPubUrl,
			@Parameter(required=false) final Boolean system,
			@Parameter(required=false) final String user,
			@Parameter(required=false) final String password,
			@Parameter(required=false) final PagingInfo pagingInfo)  {
		
		// Recorded before the try, so the call is counted even when it later fails.
		BaseModuleFunction.recordCmisFunctionMetric(functionName);
		try {
			final CmisService cmisService = serviceFactory.createCmisService(system, externalSystem, password, repositoryId, atomPubUrl, user, scs);
			LOG.debug(String.format("[CMIS] %s [request=%s]", functionName, "objectId=" + objectId + ", pagingInfo=" + pagingInfo));
			TypedValue convertedResult = cmisService.folderChildren(objectId, pagingInfo);
			LOG.debug(String.format("[CMIS] %s [response=%s]", functionName, convertedResult));
			// The raw service value is wrapped so success and failure share one result shape. Both
			// the raw and the wrapped forms are logged for comparison.
			final TypedValue result = CmisUtility.generateSuccessResult(convertedResult);
			LOG.debug(String.format("[CMIS] %s converted from [%s] to [%s]", functionName, convertedResult, result));
			return result;
		} catch (ConnectorRuntimeException ex) {
			// Here log is used rather than logAndThrow, because the error is returned inside the
			// result instead of being raised.
			ex.log(LOG);
			return CmisUtility.generateExceptionResult(ex, ex.getTitle(), ex.getMessage());
		} catch (Exception e) {
			// A non-connector exception is first wrapped with the title "Error calling
			// cmiGetFolderChildren". This way both catch paths build the result from a
			// ConnectorRuntimeException's title and message.
			final ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " +functionName, externalSystem, functionName, e);
			cre.log(LOG);
			return CmisUtility.generateExceptionResult(cre, cre.getTitle(), cre.getMessage());
		} 
	}
	
}
