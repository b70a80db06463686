/*
 * Opens an OpenCMIS session, choosing the binding from the fields it holds: a non-empty host
 * selects Web Services, otherwise a non-empty url selects AtomPub, otherwise the Local binding is
 * used. createSession reads a user name and password from the secure credentials store and puts
 * them, with the optional repository id, into a fresh parameter map. It hands that map to one of
 * three private helpers, each of which adds its binding entries and asks a SessionFactoryImpl for
 * the session. Errors while opening the session are wrapped in a ConnectorRuntimeException; the
 * credential lookup runs before that guard.
 */
package com.talsatra.integration.cmis.service;

import com.talsatra.integration.core.credentials.CredentialsConfiguration;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CmisConnection {
	
	private static final Logger LOG = Logger.getLogger(CmisConnection.class);
	
	public final String connectionFormat = "[CMIS, external system key=%s] Connection established. [type=%s, %s]";
	public final String localParameterFormat = "repositoryId=%s";
	public final String webserviceParameterFormat = "host=%s, port=%s, url=%s, protocol=%s";
	public final String atomParameterFormat = "url=%s";
	
	private static final String DEFAULT_PROTOCOL = "http";
	private static final String SERVICES = "/services/";
	private static final String SCS_KEY_DEFAULT = "CMIS";
	private static final String USERNAME_ATTRIBUTE_KEY = "username";
	private static final String PASSWORD_ATTRIBUTE_KEY = "password";
	
	private String repositoryId;
	private String url;
	private String host;
	private Integer port;
	
	private String protocol;
	/**
	 * The constructor takes a Boolean and unboxes it into this field, so passing null for admin
	 * throws NullPointerException.
	 */
	private boolean admin;
	/**
	 * These two fields are stored and returned by the accessors, but createSession authenticates
	 * with the user name and password read from the credentials store instead.
	 */
	private String user;
	private String password;
	private String externalSystem;
	private String source;
	

	
	 /**
	  * Arguments are in alphabetical order of field name rather than declaration order, and most
	  * are Strings, so callers must match positions carefully.
	  */
	 public CmisConnection(Boolean admin, String externalSystem, String password, String protocol, String repositoryId, String source, String url, String user){
		 
		 this.admin = admin;
		 this.externalSystem = externalSystem;
		 this.password = password;
		 this.protocol = protocol;
		 this.repositoryId = repositoryId;
		 this.source = source;
		 this.url = url;
		 this.user = user;
		 
	 }
	 
	 @Override
	 public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CmisConnection [repositoryId=").append(repositoryId).append(", url=").append(url)
				.append(", host=").append(host).append(", port=").append(port).append(", protocol=").append(protocol)
				.append(", admin=").append(admin).append(", user=").append(user).append(", externalSystem=")
				.append(externalSystem).append(", source=").append(source).append("]");
		return builder.toString();
	}
	 
	 /**
	 * @return the repositoryId
	 */
	public String getRepositoryId() {
		return repositoryId;
	}
	/**
	 * @param repositoryId the repositoryId to set
	 */
	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}
	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * @param admin the admin to set
	 */
	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}
	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}
	/**
	 * @param password the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * @return the externalSystem
	 */
	public String getExternalSystem() {
		return externalSystem;
	}
	/**
	 * @param externalSystem the externalSystem to set
	 */
	public void setExternalSystem(String externalSystem) {
		this.externalSystem = externalSystem;
	}
	
	public Session createSession(SecureCredentialsStore scs) throws InsufficientPrivilegesException, ObjectNotFoundException                                                  {

		// A null or empty externalSystem falls back to the key CMIS; for example null becomes CMIS
		// while ecm stays ecm.
		String externalSystemKey = MoreObjects.firstNonNull(Strings.emptyToNull(externalSystem), SCS_KEY_DEFAULT);

		// This lookup sits outside the try block, so its InsufficientPrivilegesException or
		// ObjectNotFoundException reaches the caller unwrapped; the admin flag is passed inverted.
		ImmutableMap<String, String> secureCredentials = CredentialsConfiguration.getCredentialsForSystem(scs, externalSystemKey, !admin, USERNAME_ATTRIBUTE_KEY, PASSWORD_ATTRIBUTE_KEY);
		String user = secureCredentials.get(USERNAME_ATTRIBUTE_KEY);
		String password = secureCredentials.get(PASSWORD_ATTRIBUTE_KEY);	

		// A new map is built on each call; the chosen helper adds its binding entries to it, so
		// nothing carries over between sessions.
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(SessionParameter.USER, user);
		parameters.put(SessionParameter.PASSWORD, password);

		 // The repository id is optional; when it is absent, the Local helper takes the first
		 // repository it lists.
		 if (!Strings.isNullOrEmpty(repositoryId)) {
				parameters.put(SessionParameter.REPOSITORY_ID, repositoryId);
			}
		Session session = null;

		try {

			// Branch order sets precedence: with both host and url set, the Web Services branch is
			// taken and url serves only to build its service address.
			if (null != host && host.length() > 0) {
				session = cmisConnectWebService(parameters, host, port, url, protocol);
				LOG.debug(String.format(connectionFormat, externalSystemKey,
										"WebService", String.format(
										webserviceParameterFormat, host, port,
										url, protocol)));
			} else if (null != url && url.length() > 0) {
				session = cmisConnectAtom(parameters, url);
				LOG.debug(String.format(connectionFormat, externalSystemKey,
										"AtomPub", String.format(atomParameterFormat,
										url)));
			} else {
				session = cmisConnectLocal(parameters, repositoryId);
				LOG.debug(String.format(connectionFormat, externalSystemKey,
										"Local", String.format(localParameterFormat,
										repositoryId)));
			}
			return session;

		} catch (Exception e) {

			// Failures from the helpers, including their IllegalArgumentException when no
			// repository matches or no address can be built, become a ConnectorRuntimeException
			// whose message is built from the system key, the cause's message and the inverted
			// admin flag.
			String message = ExceptionMessageFactory.generateConnectionExceptionMessage(externalSystemKey, e.getMessage(), !admin);

			throw new ConnectorRuntimeException("Could not connect", message, e);
		}
	}
	
	/**
	 * Initializes the SessionFactory for AtomPub and creates a session
	 * for the user to interact with a CMIS repository.
	 * 
	 * @param parameter map of OpenCMIS session parameters
	 * @param atomPubUrl the url to the Atom service
	 */
	private Session cmisConnectAtom(Map<String, String> parameter, String atomPubUrl) {

		// The caller's map is modified in place, gaining the binding type and AtomPub url next to
		// the credentials.
		parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		parameter.put(SessionParameter.ATOMPUB_URL, atomPubUrl);

		SessionFactory factory = SessionFactoryImpl.newInstance();
		return factory.createSession(parameter);
	}
	
	/**
	 * Initializes the SessionFactory for Local connections and creates a session
	 * for the user to interact with a CMIS repository.
	 * 
	 * @param parameter map of OpenCMIS session parameters
	 * @param repositoryId ID of the repository to create a session for
	 */
	private Session cmisConnectLocal(Map<String, String> parameter, String repositoryId) {

		parameter.put(SessionParameter.BINDING_TYPE, BindingType.LOCAL.value());

		SessionFactory factory = SessionFactoryImpl.newInstance();
		// The repositories are listed with the same credentials and binding parameters that will
		// back the session.
		List<Repository> repositories = factory.getRepositories(parameter);

		for (Repository repository : repositories) {

			// With an empty repository id the first repository returned is used; otherwise the
			// first whose id matches. An empty list or no match ends in the exception below.
			if (StringUtils.isEmpty(repositoryId)  || repositoryId.equals(repository.getId())) {
				return repository.createSession();
			}
		}
		throw new IllegalArgumentException("Cannot connect to repository [" + repositoryId + "]");
	}
	
	private Session cmisConnectWebService(Map<String, String> parameter, String host, int port, String serviceUrl, String protocol) {

	    parameter.put(SessionParameter.BINDING_TYPE, BindingType.WEBSERVICES.value());

	    String url;
	    // host is tested again here with trim, so a host made only of spaces, which passed
	    // createSession's length test, falls through to the serviceUrl branch.
	    if (null != host && host.trim().length() > 0) {
	        String hostport = host + ":" + port;
	        // check if protocol specified
	        if (null == protocol || protocol.length() == 0) {
	     	   // default to http
	     	   protocol = DEFAULT_PROTOCOL;
	        }
	        url = protocol + "://" + hostport + "/" + serviceUrl + SERVICES;
	    } else if (null != serviceUrl && serviceUrl.length() > 0) {
	        // A blank host with a non-empty serviceUrl uses serviceUrl as given, so the service
	        // names are appended directly to it.
	        url = serviceUrl;
	    } else {
	        throw new IllegalArgumentException("CMIS Web Service url not specified");
	    }

	    // WS settings
	    parameter.put(SessionParameter.WEBSERVICES_ACL_SERVICE, url + "ACLService?wsdl");
	    // Each service entry is the base url plus the service name and ?wsdl; the policy and
	    // relationship entries insert SERVICES once more after the base.
	    parameter.put(SessionParameter.WEBSERVICES_DISCOVERY_SERVICE, url + "DiscoveryService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_MULTIFILING_SERVICE, url + "MultiFilingService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_NAVIGATION_SERVICE, url + "NavigationService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_OBJECT_SERVICE, url + "ObjectService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_POLICY_SERVICE, url + SERVICES + "PolicyService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_RELATIONSHIP_SERVICE, url + SERVICES + "RelationshipService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_REPOSITORY_SERVICE, url + "RepositoryService?wsdl");
	    parameter.put(SessionParameter.WEBSERVICES_VERSIONING_SERVICE, url + "VersioningService?wsdl");

	    SessionFactory factory = SessionFactoryImpl.newInstance();
	    return factory.createSession(parameter);
	}
}
