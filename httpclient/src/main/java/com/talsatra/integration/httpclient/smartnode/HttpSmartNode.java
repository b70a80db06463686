/*
 * Runs an HTTP request through HttpFunction and copies the returned dictionary into flat node
 * outputs. The setters fill the request fields. run() passes them to httpquery_talsatra_internal
 * with the default timeout and reads the result's "success" entry. A success value of 0L leads to
 * extractAndSetErrorInfo, which formats the "error" dictionary into errorInfo. Any other value
 * leads to the "result" dictionary, whose body, status code and headers become outputs. Every
 * dictionary read goes through getTypedValueofEntryFromDictionary, and the requestBody field is
 * reused to hold the response body.
 */
package com.talsatra.integration.httpclient.smartnode;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.httpclient.function.HttpFunction;
import com.talsatra.integration.httpcore.HttpBasicAuthentication;
import com.talsatra.integration.httpcore.HttpCore;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.Lists;

import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated
@PaletteInfo( paletteCategory = "Deprecated Services", palette = "Connectivity Services" )
@Order({"endpoint", "method", "headers", "parameters", "basicAuthentication", "requestBody", "responseBody", "statusCode", "responseHeaderNames", "responseHeaderValues", "errorOccurred", "errorInfo"})
public class HttpSmartNode extends TalsatraSmartService
{
    private static final Logger LOG = Logger.getLogger( HttpSmartNode.class );
    private static final String errorFieldFormat = "Title: %s, Message: %s, Details: %s";
    private static final String HTTP_QUERY_SMART_SERVICE_NODE_METRIC_KEY = "connector.execution.http.httpQuerySmartService";
    // Turns string keys into TypedValue keys so they can be looked up in the result dictionaries.
    private ObjectToTypedValueConverter converter;
    private String endpoint;
    private String method;
    private HttpBasicAuthentication basicAuthentication;
    private String requestBody;
    private HttpKeyValuePair[] headers;
    private HttpKeyValuePair[] parameters;

    // These outputs stay null until a successful run() sets them. On failure, only errorOccurred
    // and errorInfo are filled.
    private Long statusCode = null;
    private Boolean errorOccurred;
    private String[] responseHeaderNames = null;
    private String[] responseHeaderValues = null;
    private String errorInfo = null;

    private CertificateSslContextFactory contextFactory;
    private SecureCredentialsStoreInternal secureCredentialsStore;

    public HttpSmartNode( CertificateSslContextFactory contextFactory, SecureCredentialsStoreInternal secureCredentialsStore )
    {
        converter = new ObjectToTypedValueConverter();
        this.contextFactory = contextFactory;
        this.secureCredentialsStore = secureCredentialsStore;
    }

    public void run() throws SmartServiceException
    {
        // Recorded before the request is made, so failed calls are counted too.
        ProductMetricsAggregatedDataCollector.recordData( HTTP_QUERY_SMART_SERVICE_NODE_METRIC_KEY );
        HttpFunction httpFunction = new HttpFunction();

        LOG.debug( String.format( "[REST] %s [request=%s]",
                                  "Http SmartService Node",
                                  "endpoint=" + endpoint + ", request body=" + requestBody ) );

        // run() reads the returned value as a dictionary holding a success entry and either an
        // error or a result entry.
        TypedValue result = httpFunction.httpquery_talsatra_internal( contextFactory,
                                                                      secureCredentialsStore,
                                                                      null,
                                                                      null,
                                                                      endpoint,
                                                                      method,
                                                                      headers,
                                                                      parameters,
                                                                      basicAuthentication,
                                                                      requestBody,
                                                                      HttpCore.DEFAULT_TIMEOUT_MILLIS );

        // errorOccurred is true only when the success entry equals the Long 0; any other value,
        // for example 1L, takes the success branch.
        errorOccurred = getTypedValueofEntryFromDictionary( result, "success" ).getValue().equals( 0L );
        if ( errorOccurred )
        {
            // requestBody holds the response body once the call succeeds; a failed call has none
            requestBody = null;
            // The status code and header outputs are left untouched on this path, so they keep
            // their earlier values, which are null on a fresh node.
            extractAndSetErrorInfo( result );
        }
        else
        {
            TypedValue innerResult = getTypedValueofEntryFromDictionary( result, "result" );
            // The inner result dictionary must hold body, statusCode and headers entries, and
            // these casts expect a String and a Long.
            requestBody = ( String ) getTypedValueofEntryFromDictionary( innerResult, "body" ).getValue();
            statusCode = ( Long ) getTypedValueofEntryFromDictionary( innerResult, "statusCode" ).getValue();
            extractAndSetHeaderInfo( innerResult );
        }
    }


    // region INPUTS
    @Input( required = Required.ALWAYS )
    @Name( "endpoint" )
    public void setEndpoint( String endpoint )
    {
        this.endpoint = endpoint;
    }

    @Input( required = Required.ALWAYS, enumeration = "supported-methods", defaultValue = "GET" )
    @Name( "method" )
    public void setMethod( String method )
    {
        this.method = method;
    }

    @Input( required = Required.OPTIONAL )
    @Name( "requestBody" )
    public void setRequestBody( String requestBody )
    {
        this.requestBody = requestBody;
    }

    @Input( required = Required.OPTIONAL )
    @Name( "basicAuthentication" )
    public void setBasicAuthentication( HttpBasicAuthentication basicAuthentication )
    {
        this.basicAuthentication = basicAuthentication;
    }

    @Input( required = Required.OPTIONAL)
    @Name( "headers" )
    public void setHeaders( HttpKeyValuePair[] headers )
    {
        this.headers = headers;
    }

    @Input( required = Required.OPTIONAL)
    @Name( "parameters" )
    public void setParameters( HttpKeyValuePair[] parameters )
    {
        this.parameters = parameters;
    }

    // endregion INPUTS

    // region OUTPUTS
    @Name( "responseBody" )
    public String getResponseBody()
    {
        // Returns requestBody, which run() overwrites with the response body on success or with
        // null on failure; before run() it still holds the request input.
        return requestBody;
    }

    @Name( "statusCode" )
    public Long getResponseCode()
    {
        return statusCode;
    }

    @Name( "responseHeaderNames" )
    public String[] getResponseHeaderNames()
    {
        return responseHeaderNames;
    }

    @Name( "responseHeaderValues" )
    public String[] getResponseHeaderValues()
    {
        return responseHeaderValues;
    }

    @Name( "errorOccurred" )
    public Boolean getErrorOccurred()
    {
        return errorOccurred;
    }

    @Name( "errorInfo" )
    public String getErrorInfo()
    {
        return errorInfo;
    }

    // endregion OUTPUTS

    private void extractAndSetHeaderInfo( TypedValue innerResult )
    {
        // Builds parallel arrays from the headers dictionary, so index i of the names matches
        // index i of the values, in the map's iteration order. For example, {Content-Type:
        // text/plain} gives ["Content-Type"] and ["text/plain"], and an empty map gives two empty
        // arrays.
        LinkedList<String> responseHeaderNameList = Lists.newLinkedList();
        LinkedList<String> responseHeaderValueList = Lists.newLinkedList();
        Map<TypedValue, TypedValue> headerMap = ( Map<TypedValue, TypedValue> ) getTypedValueofEntryFromDictionary( innerResult, "headers" ).getValue();

        for ( Map.Entry<TypedValue, TypedValue> entry : headerMap.entrySet() )
        {
            responseHeaderNameList.add( ( String ) entry.getKey().getValue() );
            responseHeaderValueList.add( ( String ) entry.getValue().getValue() );
        }

        responseHeaderNames = responseHeaderNameList.toArray( new String[] {} );
        responseHeaderValues = responseHeaderValueList.toArray( new String[] {} );
    }

    private void extractAndSetErrorInfo( TypedValue result )
    {
        // Reads title, message and detail from the error dictionary and formats them, for example
        // "Title: T, Message: M, Details: D". A null entry value prints as "null".
        TypedValue errorMap = getTypedValueofEntryFromDictionary( result, "error" );
        String errorTitle = ( String ) getTypedValueofEntryFromDictionary( errorMap, "title" ).getValue();
        String errorMessage = ( String ) getTypedValueofEntryFromDictionary( errorMap, "message" ).getValue();
        String errorDetails = ( String ) getTypedValueofEntryFromDictionary( errorMap, "detail" ).getValue();

        errorInfo = String.format( errorFieldFormat, errorTitle, errorMessage, errorDetails );
    }

    private TypedValue getTypedValueofEntryFromDictionary( TypedValue dictionary, String key )
    {
        // Casts the dictionary's value to a map and looks up the key converted to a TypedValue. A
        // missing key returns null, and every caller calls getValue() on the result directly, so
        // each key read must be present.
        Map<TypedValue, TypedValue> map = ( Map<TypedValue, TypedValue> ) dictionary.getValue();
        return map.get( converter.convert( key ) );
    }
}
