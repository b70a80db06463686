/*
 * Builds a CmisService by opening a session through CmisConnection with the given settings and
 * credentials store. The shorter overload fills in HTTP as the protocol and CMIS as the source,
 * then delegates to the full one.
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import org.apache.chemistry.opencmis.client.api.Session;

public class CmisServiceFactory {	public final String DEFAULT_SOURCE = "CMIS";
	public final String DEFAULT_PROTOCOL = "HTTP";
	public CmisService createCmisService(
		Boolean admin,
		String externalSystem,
		String password,
		String protocol,
		String repositoryId,
		String source,
		String url,
		String username,
		SecureCredentialsStore scs)
		throws InsufficientPrivilegesException, ObjectNotFoundException {
		
		CmisConnection cc = new CmisConnection(admin, externalSystem, password, protocol, repositoryId, source, url, username);
		// Any exception from building the connection or the session propagates, and no service is
		// created.
		Session s = cc.createSession(scs);
		
		return new CmisService(s, scs);
	}
	
	public CmisService createCmisService(
			Boolean admin,
			String externalSystem,
			String password,
			String repositoryId,
			String url,
			String username,
			SecureCredentialsStore scs)
			throws InsufficientPrivilegesException, ObjectNotFoundException {
			// The defaults fill the protocol and source slots in the full overload's parameter
			// order; the other arguments pass through unchanged.
			return createCmisService(admin, externalSystem, password,  DEFAULT_PROTOCOL, repositoryId, DEFAULT_SOURCE, url, username, scs);
		}
}
