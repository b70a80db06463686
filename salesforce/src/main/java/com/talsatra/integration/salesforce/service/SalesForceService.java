/*
 * Wraps a PartnerConnection so each describe, query, search, insert, update and delete call is
 * logged as a request and as a response around the delegated SOAP call.
 * SalesforceConnectionFactory.createSalesforceService builds one after checking the endpoint
 * version and logging in, and the service keeps only that connection. Describe, query and search
 * reject empty input with IllegalArgumentException before contacting the service, while the bulk
 * write methods pass their arrays through unchecked. ConnectionException from the connection
 * reaches callers unchanged.
 */
package com.talsatra.integration.salesforce.service;

import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SalesForceService {
    private static final String[] supportedVersions = new String[] { "27", "28" };
    public static final String conversionFormat = "[Salesforce] %s converted from [%s] to [%s]";
    private static final String responseFormat = "[Salesforce] %s [response=%s]";
    private static final String requestFormat = "[Salesforce] %s [request=%s]";
    private static final String unsupportedApiFormat = "[requestedVersion=%s, supportedVersions="
        + Arrays.asList(supportedVersions).toString() + "]";
    private static final String connectionFormat = "[Salesforce, external system key=%s] Connection configuration created. [auth end point=%s, username=%s]";
	private static final Logger LOG = Logger.getLogger(SalesForceService.class);
    private static final String USERNAME_ATTRIBUTE_KEY = "username";
    private static final String PASSWORD_ATTRIBUTE_KEY = "password";

    /**
     * Shared by every method; the service adds no session handling of its own, so login state is
     * whatever the connection carried when it was passed in.
     */
    final PartnerConnection connection;

    public SalesForceService(PartnerConnection soapConnector) {
        this.connection = soapConnector;
    }

    public DescribeGlobalResult describeGlobal() throws ConnectionException {
        LOG.debug(String.format(requestFormat, "describeGlobal", "(Empty)"));
        DescribeGlobalResult result = connection.describeGlobal();
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(responseFormat, "describeGlobal", result));
        }
        return result;
    }

    public DescribeSObjectResult describeSObject(String objectType) throws ConnectionException {

        LOG.debug(String.format(requestFormat, "describeSObject", objectType));

        DescribeSObjectResult result = null;

        // isEmpty treats null and "" alike, so both reach the throw without any remote call.
        if (!StringUtils.isEmpty(objectType)) {
            result = connection.describeSObject(objectType);
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(responseFormat, "describeSObject", result));
            }
        } else {
            throw new IllegalArgumentException("Empty business object name");
        }
        return result;
    }

    /**
     * Describes each name one at a time through describeSObject, so a null or empty entry is
     * logged at warn and skipped. The result can be shorter than the input and its positions need
     * not match: {"Account", "", "Contact"} yields two results. A ConnectionException on any name
     * ends the loop and discards results already collected.
     */
    public DescribeSObjectResult[] describeSObjects(String[] objectTypes) throws ConnectionException {
        // isEmpty is true for a null array and a zero-length one, so both fail fast.
        if (ArrayUtils.isEmpty(objectTypes)) {
            throw new IllegalArgumentException("Null business object list.");
        }
        final List<DescribeSObjectResult> result = new ArrayList<>();
        for (String objectType : objectTypes) {
            try {
                DescribeSObjectResult sObjectMetadata = describeSObject(objectType);
                result.add(sObjectMetadata);
            } catch (IllegalArgumentException iae) {
                LOG.warn("[Salesforce] Could not describe requested sObject", iae);
            }
        }

        // A zero-length array argument lets toArray allocate a result sized to the list.
        return result.toArray(new DescribeSObjectResult[0]);

    }

    public QueryResult query(String soql) throws ConnectionException {
        // The request is logged before validation, so an empty query still shows up in the debug
        // log ahead of the exception.
        LOG.debug(String.format(requestFormat, "query", soql));

        if (StringUtils.isEmpty(soql)) {
            throw new IllegalArgumentException("Empty query string");
        }

        QueryResult result = connection.query(soql);
        LOG.debug(String.format(responseFormat, "query", result));

        return result;
    }

    public SearchResult search(String sosl) throws ConnectionException {
        // Same order as query: log first, then reject an empty search string.
        LOG.debug(String.format(requestFormat, "search", sosl));

        if (StringUtils.isEmpty(sosl)) {
            throw new IllegalArgumentException("Empty query string");
        }

        SearchResult result = connection.search(sosl);
        LOG.debug(String.format(responseFormat, "search", result));

        return result;
    }

    /**
     * Results come back one per input object, each SaveResult carrying its own success flag and
     * errors, so this can return normally while some records failed.
     */
    public SaveResult[] insert(SObject[] sObjects) throws ConnectionException {
        if (LOG.isDebugEnabled()) {
            // ArrayUtils.toString renders the whole array, and a null array as "{}"; the guard
            // keeps that rendering from running when debug is off.
            LOG.debug(String.format(requestFormat, "insert", ArrayUtils.toString((sObjects))));
        }
        SaveResult[] result = connection.create(sObjects);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(responseFormat, "insert", ArrayUtils.toString(result)));
        }
        return result;
    }

    /**
     * Ids go straight to the connection; each DeleteResult reports success or errors for one id.
     */
    public DeleteResult[] delete(String[] ids) throws ConnectionException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(requestFormat, "delete", ArrayUtils.toString(ids)));
        }
        DeleteResult[] result = connection.delete(ids);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(responseFormat, "delete", ArrayUtils.toString(result)));
        }
        return result;
    }

    /**
     * Same pattern as insert, delegating to the connection's update with per-record SaveResults.
     */
    public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(requestFormat, "update", ArrayUtils.toString((sObjects))));
        }
        SaveResult[] result = connection.update(sObjects);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(responseFormat, "update", ArrayUtils.toString((result))));
        }
        return result;
    }

}
