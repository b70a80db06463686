/*
 * Hands out one lazily created instance. getConfigurationContext is synchronized, so concurrent
 * first calls build the map only once. Every stub from createOrganizationServiceStub gets the same
 * immutable map, with its URL and credentials.
 */
package com.talsatra.integration.dynamics.service.util;

import com.google.common.collect.ImmutableMap;
import com.microsoft.dynamics.OrganizationServiceStub;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Makes the clients of the Dynamics organization service. Every client is made with one shared configuration, built
 * on first use.
 */
public class DynamicsServiceUtil {
	private static DynamicsServiceUtil instance = null;
	private static Map<String, Object> configurationContext = null;

	/**
	 * Private, so the class is only reached through getInstance.
	 */
	private DynamicsServiceUtil() {
	}

	public static DynamicsServiceUtil getInstance() {
		if (instance == null) {
			instance = new DynamicsServiceUtil();
		}

		return instance;
	}

	public static synchronized Map<String, Object> getConfigurationContext() {
		if (configurationContext == null) {
			// TimeUnit turns five minutes into 300000 milliseconds.
			configurationContext = ImmutableMap.of("timeoutMillis", TimeUnit.MINUTES.toMillis(5));
		}

		return configurationContext;
	}

	/**
	 * A MalformedURLException from the stub is passed straight to the caller.
	 */
	public OrganizationServiceStub createOrganizationServiceStub(String organizationUrl, String username,
			String password) throws MalformedURLException {
		return new OrganizationServiceStub(getConfigurationContext(), organizationUrl, username, password);
	}
}
