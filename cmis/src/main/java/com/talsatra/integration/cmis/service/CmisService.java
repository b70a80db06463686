/*
 * Binds one OpenCMIS Session to an object, so callers can run CMIS operations without passing the
 * session each time. Each method forwards to the matching static method in CmisCore, adding the
 * stored session. The session is set once in the constructor and never replaced, so all calls on
 * one instance share the same repository connection.
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.suiteapi.common.paging.PagingInfo;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.chemistry.opencmis.client.api.Session;

public class CmisService {
	public final String conversionFormat = "[CMIS] %s converted from [%s] to [%s]";
	public final String responseFormat = "[CMIS] %s [response=%s]";
	public final String requestFormat = "[CMIS] %s [request=%s]";
	private Session session;
	private SecureCredentialsStore scs;

	public CmisService(Session s, SecureCredentialsStore scs) {
		session = s;
		this.scs = scs;
	}

	/**
	 * An empty objectId lists the root folder, and null paging returns every child.
	 */
	public TypedValue folderChildren(String objectId, PagingInfo paging) {
		return CmisCore.folderChildren(session, objectId, paging);
	}

	/**
	 * A null allVersions leaves the choice to the repository's default delete.
	 */
	public void deleteObject(String objectId, Boolean allVersions) {
		CmisCore.deleteObject(session, objectId, allVersions);
	}

	public String getObjectIdByPath(String path) {
		return CmisCore.getObjectIdByPath(session, path);
	}

	public String createFolder(String objectId, TypedValue properties) {
		return CmisCore.createFolder(session, objectId, properties);
	}

	/**
	 * The content service is passed on each call instead of being stored, so different copies can
	 * use different services.
	 */
	public Long copyCmisDocumentToTalsatraFolder(ContentService contentService, String objectId, Long talsatraFolderId)
			throws Exception {
		return CmisCore.copyCmisDocumentToTalsatraFolder(contentService, session, objectId, talsatraFolderId);
	}

	public Long copyCmisDocumentToTalsatraDocument(ContentService contentService, String objectId, Long talsatraDocumentId)
			throws Exception {
		return CmisCore.copyCmisDocumentToTalsatraDocument(contentService, session, objectId, talsatraDocumentId);
	}

	public String copyTalsatraDocumentToCmisDocument(ContentService contentService, String cmisDestinationFolderId,
			TypedValue properties, Long talsatraDocumentId, Integer talsatraVersion, Boolean talsatraIncludeExpired)
			throws Exception {
		return CmisCore.copyTalsatraDocumentToCmisDocument(contentService, session, cmisDestinationFolderId, properties,
				talsatraDocumentId, talsatraVersion, talsatraIncludeExpired);
	}

	public TypedValue repositoryInfo() {
		return CmisCore.repositoryInfo(session);
	}

	public TypedValue getProperties(String objectId) {
		return CmisCore.getProperties(session, objectId);
	}
}
