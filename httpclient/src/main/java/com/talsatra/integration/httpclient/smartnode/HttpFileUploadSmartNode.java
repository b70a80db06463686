/*
 * Uploads a stored document to an HTTP endpoint as a single multipart part and exposes the outcome
 * as node outputs. The setters fill the request fields. run() then downloads the current version
 * of the document, works out a MIME type and file name, and hands everything to
 * HttpCore.httpUpload with the default timeout. On success it stores the response body and status
 * code and sets errorOccurred to false. Each failure kind is wrapped in a
 * ConnectorRuntimeException and passed to reportCRE, which sets errorOccurred and errorInfo; the
 * getters return whatever run() left in the output fields.
 */
package com.talsatra.integration.httpclient.smartnode;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.httpcore.HttpBasicAuthentication;
import com.talsatra.integration.httpcore.HttpContextFactory;
import com.talsatra.integration.httpcore.HttpCore;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.httpcore.converters.HttpHeaderConverter;
import com.talsatra.integration.httpcore.converters.HttpParameterConverter;
import com.talsatra.integration.httpcore.converters.HttpScsValueConverter;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.Unattended;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.type.Type;
import com.google.common.base.Strings;
import com.google.common.net.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@Deprecated
@Order({"endpoint", "method", "headers", "parameters", "document", "basicAuthentication", "responseBody", "statusCode", "errorOccurred", "errorInfo"})
@Unattended
@PaletteInfo( paletteCategory = "Deprecated Services", palette = "Connectivity Services" )
public class HttpFileUploadSmartNode extends TalsatraSmartService
{
    private final static Logger LOG = Logger.getLogger( HttpFileUploadSmartNode.class );
    private final static String ERROR_FIELD_FORMAT = "Title: %s, Message: %s, Details: %s";
    private final static String ERROR_CALLING_HTTP_FILE_UPLOAD = "Error calling HTTP File Upload";
    // Pulls the numeric status out of an HTTP status line inside an error message. For example,
    // "HTTP/1.1 404 Not Found" yields group 1 = "404"; the code must be followed by whitespace to
    // match.
    private final static Pattern STATUS_LINE_PATTERN = Pattern.compile( "HTTP\\/\\d+.\\d+\\s(\\d+)\\s" );
    // Form part name under which the file is sent in the multipart body.
    public final static String PART_NAME = "file";
    private final static String HTTP_FILE_UPLOAD_SMART_SERVICE_NODE_METRIC_KEY =
        "connector.execution.http.httpFileUploadSmartService";
    private String endpoint;
    private String method;
    private HttpBasicAuthentication basicAuthentication;
    private Long document;
    private HttpKeyValuePair[] headers;
    private HttpKeyValuePair[] parameters;

    // Output fields are null before run() has been called. statusCode can stay null after a
    // failure, while every path through run()'s try block sets errorOccurred.
    private String responseBody = null;
    private Long statusCode = null;
    private Boolean errorOccurred;
    private String errorInfo = null;

    private final CertificateSslContextFactory contextFactory;

    private final SecureCredentialsStoreInternal secureCredentialsStore;

    private final ContentService contentService;


    public HttpFileUploadSmartNode( CertificateSslContextFactory contextFactory,
                                    SecureCredentialsStoreInternal secureCredentialsStore,
                                    ContentService contentService )
    {
        this.contextFactory = contextFactory;
        this.secureCredentialsStore = secureCredentialsStore;
        this.contentService = contentService;
    }

    public void run() throws SmartServiceException
    {
        // Recorded before the try block, so invocations that later fail are counted too.
        ProductMetricsAggregatedDataCollector.recordData( HTTP_FILE_UPLOAD_SMART_SERVICE_NODE_METRIC_KEY );
        LOG.debug( String.format( "[REST] %s [request=%s]", "Http Upload SmartService Node",
                                  "endpoint=" + endpoint + "; document=" + document ) );
        // The header converter, parameter converter and context factory are all built on this one
        // converter instance, which is tied to the injected credential store.
        final HttpScsValueConverter scsConverter = new HttpScsValueConverter( secureCredentialsStore );
        final HttpContextFactory httpContextFactory = new HttpContextFactory( scsConverter );
        final HttpCore httpCore = new HttpCore( new HttpHeaderConverter( scsConverter ),
                                                httpContextFactory,
                                                new HttpParameterConverter( scsConverter ),
                                                contextFactory );
        try
        {
            // Download the talsatra Knowledge doc for processing
            final Document[] documents = contentService.download( document, ContentConstants.VERSION_CURRENT, false );

            // Only the first returned element is used. An empty array raises
            // ArrayIndexOutOfBoundsException, which falls through to the generic Exception
            // handler.
            final Document retrievedDocument = documents[0];
            final File file = retrievedDocument.accessAsReadOnlyFile();

            // A missing or unreadable file is reported through the IllegalArgumentException
            // handler, so this message becomes the errorInfo message.
            if ( !file.exists() || !file.canRead() )
            {
                throw new IllegalArgumentException( "Talsatra Document " + document + " either does not exist or cannot be read" );
            }

            String mimeType = null;
            try
            {
                // Falls back to a generic mime type below if none can be determined
                mimeType = Files.probeContentType( file.toPath() );
            }
            catch ( IOException ignore )
            {
            }
            // probeContentType can return null as well as throw; both cases end here with
            // application/octet-stream.
            if ( Strings.isNullOrEmpty( mimeType ) )
            {
                mimeType = MediaType.OCTET_STREAM.toString();
            }
            // The upload file name is the document name plus its extension when one exists. For
            // example, name "report" with extension "pdf" gives "report.pdf", and an empty
            // extension leaves "report".
            String documentName = retrievedDocument.getName();
            if ( !Strings.isNullOrEmpty( retrievedDocument.getExtension() ) )
            {
                documentName += "." + retrievedDocument.getExtension();
            }

            final HttpResponse httpResponse = httpCore.httpUpload(
                endpoint,
                method,
                headers,
                parameters,
                basicAuthentication,
                file,
                documentName,
                mimeType,
                PART_NAME,
                HttpCore.DEFAULT_TIMEOUT_MILLIS
            );

            // The entity is read into a string before the status code is taken, and errorOccurred
            // becomes false only after both succeed. An exception while reading lands in the
            // generic handler, which sets errorOccurred to true.
            responseBody = EntityUtils.toString( httpResponse.getEntity() );
            statusCode = ( long ) httpResponse.getStatusLine().getStatusCode();
            errorOccurred = false;

        }
        catch ( IllegalArgumentException iae )
        {
            // The exception's own message, such as the unreadable-document text above, becomes the
            // error message, and Details stay empty.
            final ConnectorRuntimeException cre = new ConnectorRuntimeException( ERROR_CALLING_HTTP_FILE_UPLOAD, iae.getMessage(), iae );
            reportCRE( cre );
        }
        catch ( ClientProtocolException cpe )
        {
            // A ClientProtocolException gets a fixed message about the missing protocol, and the
            // exception's own text goes into Details.
            final ConnectorRuntimeException cre =
                new ConnectorRuntimeException( ERROR_CALLING_HTTP_FILE_UPLOAD,
                                               "Endpoint must include a protocol. (eg. http://)", cpe );
            reportCRE( cre, cpe.getMessage() );
        }
        catch ( HttpCoreRuntimeException hcre )
        {
            final ConnectorRuntimeException cre = new ConnectorRuntimeException( hcre.getTitle(), hcre.getMessage(), hcre );
            reportCRE( cre );

            // The status code is recovered only when the error message contains text matching
            // STATUS_LINE_PATTERN; otherwise statusCode stays null.
            final Matcher matcher = STATUS_LINE_PATTERN.matcher( cre.getMessage() );

            if ( matcher.find() )
            {
                statusCode = Long.valueOf( matcher.group( 1 ) );
            }
        }
        catch ( Exception e )
        {
            // Any other failure, including runtime errors from the steps above, is wrapped under
            // the generic title.
            final ConnectorRuntimeException cre = new ConnectorRuntimeException( ERROR_CALLING_HTTP_FILE_UPLOAD, e );
            reportCRE( cre );
        }
    }

    private void reportCRE( final ConnectorRuntimeException cre )
    {
        reportCRE( cre, "" );
    }

    // Logs the exception at ERROR and its full form at DEBUG, then sets errorOccurred and builds
    // errorInfo. For example, a call with empty details gives "Title: Error calling HTTP File
    // Upload, Message: ..., Details: ". A null details string is printed as empty.
    private void reportCRE( final ConnectorRuntimeException cre, final String details )
    {
        LOG.error( cre.toString() );
        cre.log( LOG, Level.DEBUG );
        errorOccurred = true;
        errorInfo = String.format( ERROR_FIELD_FORMAT, cre.getTitle(), cre.getMessage(), ( details == null ? "" : details ) );
    }

    // region INPUTS

    @Input( required = Required.ALWAYS )
    @Name( "endpoint" )
    public void setEndpoint( String endpoint )
    {
        this.endpoint = endpoint.trim();
    }

    @Input( required = Required.ALWAYS, enumeration = "supported-upload-methods", defaultValue = "POST" )
    @Name( "method" )
    public void setMethod( String method )
    {
        this.method = method;
    }

    @Input( required = Required.OPTIONAL )
    @Name( "headers" )
    public void setHeaders( HttpKeyValuePair[] headers )
    {
        this.headers = headers;
    }

    @Input( required = Required.OPTIONAL )
    @Name( "parameters" )
    public void setParameters( HttpKeyValuePair[] parameters )
    {
        this.parameters = parameters;
    }

    @Input( required = Required.ALWAYS )
    @Name( "document" )
    @Type( namespace = "http://www.talsatra.com/ae/types/2009", name = "CollaborationDocument" )
    public void setFile( Long document )
    {
        // Stores the id of the document to upload; run() downloads its current version.
        this.document = document;
    }

    @Input( required = Required.OPTIONAL )
    @Name( "basicAuthentication" )
    public void setBasicAuthentication( HttpBasicAuthentication basicAuthentication )
    {
        this.basicAuthentication = basicAuthentication;
    }

    // endregion

    // region OUTPUTS

    @Name( "responseBody" )
    public String getResponseBody()
    {
        return responseBody;
    }

    @Name( "statusCode" )
    public Long getResponseCode()
    {
        return statusCode;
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

    // endregion

}
