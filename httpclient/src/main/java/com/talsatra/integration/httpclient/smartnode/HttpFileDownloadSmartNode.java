/*
 * Performs one HTTP request as a deprecated process smart service and saves the response body as a
 * new document in a chosen folder. Inputs arrive through the annotated setters before run() and
 * outputs are read through the getters afterwards. run() builds a new HttpCore from the injected
 * SSL context factory and credentials store, checks the folder, sends the request, picks a
 * document name and extension, and streams the response entity into a content upload. Each catch
 * block in run() reports through reportCRE, which fills errorOccurred and errorInfo instead of
 * throwing, so the process reads failures from the outputs.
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
import com.appiancorp.suiteapi.content.ContentUploadOutputStream;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.knowledge.DocumentDataType;
import com.appiancorp.suiteapi.knowledge.FolderDataType;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.Unattended;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.google.common.annotations.VisibleForTesting;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

@ConnectivityServices
@Order({"endpoint", "method", "headers", "parameters", "basicAuthentication", "requestBody", "fileName", "folder", "statusCode", "newDocumentCreated", "errorOccurred", "errorInfo"})
@Unattended
@PaletteInfo(paletteCategory = "Deprecated Services", palette = "Connectivity Services")
@Deprecated
public class HttpFileDownloadSmartNode extends TalsatraSmartService {
    // Matches double quote, backslash, slash, semicolon, colon, pipe, question mark, apostrophe,
    // angle brackets and asterisk; the endpoint fallback cuts a name at the first such character,
    // so "report.pdf?x=1" becomes "report.pdf".
    public static final String INVALID_DOCNAME_CHARS_REGEX = "[\\\"\\\\/;:|\\?'<>\\*]";

    // Group 1 captures the numeric code after an HTTP version, so a message containing "HTTP/1.1
    // 404 Not Found" yields "404".
    private static final Pattern STATUS_LINE_PATTERN = Pattern.compile("HTTP\\/\\d+.\\d+\\s(\\d+)\\s");

    private static final Logger LOG = Logger.getLogger(HttpFileDownloadSmartNode.class);
    // Layout of errorInfo: title, message and details of the reported exception, with null details
    // written as an empty string.
    private static final String errorFieldFormat = "Title: %s, Message: %s, Details: %s";

    private static final String ERROR_CALLING_HTTP_FILE_DOWNLOAD = "Error calling HTTP File Download";

    /**
     * Metric key used to count executions
     */
    private static final String HTTP_FILE_DOWNLOAD_SMART_SERVICE_NODE_METRIC_KEY = "connector.execution.http.httpFileDownloadSmartService";

    // Input Parameters
    private String endpoint;
    private String method;
    private HttpBasicAuthentication basicAuthentication;
    private String requestBody;
    private Long folder;
    private HttpKeyValuePair[] headers;
    private HttpKeyValuePair[] parameters;

    // Output Parameters
    private Long statusCode = null;
    // Stays null until run() finishes a path; it becomes false only after the body has been copied
    // and the content id read.
    private Boolean errorOccurred;
    private String errorInfo = null;

    // The injected collaborators are final and shared by every run of this instance.
    private final CertificateSslContextFactory contextFactory;
    private final SecureCredentialsStoreInternal secureCredentialsStore;
    private final ContentService contentService;

    // Input and output at once: extractExtensionAndSetFileName replaces it with the base name
    // without extension.
    private String fileName;
    private Long returnDocumentId;

    public HttpFileDownloadSmartNode(CertificateSslContextFactory contextFactory,
                                     SecureCredentialsStoreInternal secureCredentialsStore,
                                     ContentService contentService) {
        this.contextFactory = contextFactory;
        this.secureCredentialsStore = secureCredentialsStore;
        this.contentService = contentService;
    }

    /**
     * @see com.appiancorp.suiteapi.process.framework.TalsatraSmartService#run()
     */
    @Override
    public void run() throws SmartServiceException {
        // metric to count how often this smart service runs
        ProductMetricsAggregatedDataCollector.recordData(HTTP_FILE_DOWNLOAD_SMART_SERVICE_NODE_METRIC_KEY);
        LOG.debug(String.format("[REST] %s [request=%s]", "Http SmartService Node", "endpoint=" + endpoint + ", request body=" + requestBody));

        // The converter, context factory and HttpCore are created per run, binding the credentials
        // store to this request only.
        HttpScsValueConverter scsConverter = new HttpScsValueConverter(secureCredentialsStore);
        HttpContextFactory httpContextFactory = new HttpContextFactory(scsConverter);
        HttpCore httpCore = new HttpCore(
                new HttpHeaderConverter(scsConverter),
                httpContextFactory,
                new HttpParameterConverter(scsConverter),
                contextFactory);

        try {
            // A null or zero folder is rejected before any request is sent; the
            // InvalidContentException is caught below and reported as a folder failure.
            if (folder == null || folder == 0) {
                throw new InvalidContentException("Requires non-null destination folder.");
            }

            // The node has no timeout input, so the HttpCore default is used.
            HttpResponse httpResult = httpCore.httpQuery(endpoint, method, headers, parameters,
                    basicAuthentication, requestBody, HttpCore.DEFAULT_TIMEOUT_MILLIS);
            // The status code is stored before naming and upload, so it remains set even when
            // saving the document fails.
            statusCode = (long)httpResult.getStatusLine().getStatusCode();
            String extension = extractExtensionAndSetFileName(httpResult);
            Document document = new Document(folder, fileName, extension);
            // The stream is closed by try-with-resources after the copy, and the content id is
            // read before that close.
            try (ContentUploadOutputStream contentOutStream = contentService
                    .uploadDocument(document, ContentConstants.UNIQUE_NONE)) {
                IOUtils.copy(httpResult.getEntity().getContent(), contentOutStream);
                returnDocumentId = contentOutStream.getContentId();
                errorOccurred = false;
            }
        } catch (HttpCoreRuntimeException hcre) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException(hcre.getTitle(), hcre.getMessage(), hcre);
            reportCRE(cre, null);
            // When HttpCore fails, its message may carry the status line; if it does, statusCode
            // is taken from it, e.g. "HTTP/1.1 500 Server Error" sets 500.
            Matcher matcher = STATUS_LINE_PATTERN.matcher(cre.getMessage());
            if (matcher.find()) {
                statusCode = Long.valueOf(matcher.group(1));
            }
        } catch (InvalidContentException ice) {
            // Reached when the folder check fails or the content service rejects the document; the
            // exception message becomes the details.
            ConnectorRuntimeException cre = new ConnectorRuntimeException(ERROR_CALLING_HTTP_FILE_DOWNLOAD ,
                    "Failed to save file in folder: " + folder, ice);
            reportCRE(cre, ice.getMessage());
        } catch (ClientProtocolException cpe) {
            // The HTTP client raises ClientProtocolException for an endpoint it cannot send,
            // reported here as a missing protocol.
            ConnectorRuntimeException cre = new ConnectorRuntimeException(ERROR_CALLING_HTTP_FILE_DOWNLOAD,
                    "Endpoint must include a protocol. (eg. http://)", cpe);
            reportCRE(cre, cpe.getMessage());
        } catch (Exception e) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException(ERROR_CALLING_HTTP_FILE_DOWNLOAD, e.getMessage(), e);
            // Any other failure reports the exception message as both message and, through the
            // title format, with empty details.
            reportCRE(cre, "");
        }
    }

    // Tries three name sources in order and returns the extension while overwriting fileName with
    // the base name. A caller name "invoice.final.pdf" gives "pdf" and "invoice.final"; a header
    // filename="data.csv" gives "csv" and "data"; otherwise the last endpoint segment is used.
    @VisibleForTesting
    String extractExtensionAndSetFileName(HttpResponse httpResult) {
        String extension = null;
        // attempt using the filename provided by the caller:
        if (StringUtils.isNotBlank(fileName)) {
            extension = FilenameUtils.getExtension(fileName);
            fileName = FilenameUtils.getBaseName(fileName);
            return extension;
        } else {
            // attempt using the filename in the Content-Disposition header:
            String extractedFileName = extractFileNameFromContentDisposition(httpResult);
            // With no header or parameter the extracted name is "", which leaves fileName blank
            // and triggers the endpoint fallback.
            extension = FilenameUtils.getExtension(extractedFileName);
            fileName = FilenameUtils.getBaseName(extractedFileName);
            // still no filename? attempt using the last segment in the endpoint:
            if (StringUtils.isBlank(fileName)) {
                String fileNameFromEndpoint = FilenameUtils.getName(endpoint);
                // Index 0 keeps only the text before the first invalid character; a segment
                // starting with one yields an empty name.
                fileNameFromEndpoint = fileNameFromEndpoint.split(INVALID_DOCNAME_CHARS_REGEX)[0]; // remove invalid characters and everything after them from the file name
                extension = FilenameUtils.getExtension(fileNameFromEndpoint);
                fileName = FilenameUtils.getBaseName(fileNameFromEndpoint);
            }
        }
        return extension;
    }

    // Reads only the first Content-Disposition header; if several elements carry a filename
    // parameter the last one wins, and "" is returned when none does.
    private String extractFileNameFromContentDisposition(HttpResponse httpResult) {
        Header contentDispHeader = httpResult.getFirstHeader("Content-Disposition");
        String fileName = "";
        if (contentDispHeader != null) {
            for (HeaderElement element : contentDispHeader.getElements()) {
                NameValuePair fileNameParameter = element.getParameterByName("filename");
                if (fileNameParameter != null) {
                    fileName = fileNameParameter.getValue();
                }
            }
        }
        return fileName;
    }

    // Logs the exception at error level with its detail at debug level, then sets the error
    // outputs the process reads.
    private void reportCRE(ConnectorRuntimeException cre, String details) {
        LOG.error(cre.toString());
        cre.log(LOG, Level.DEBUG);
        errorOccurred = true;
        errorInfo = String.format(errorFieldFormat, cre.getTitle(), cre.getMessage(), details == null ? "" : details);
    }

    @Input(required = Required.ALWAYS)
    @Name("endpoint")
    public void setEndpoint(String endpoint) {
        // Surrounding whitespace is removed so the request and the endpoint name fallback see the
        // bare URL; a null value throws NullPointerException here.
        this.endpoint = endpoint.trim();
    }

    @Input(required = Required.ALWAYS, enumeration = "supported-methods", defaultValue = "GET")
    @Name("method")
    public void setMethod(String method) {
        this.method = method;
    }

    @Input(required = Required.OPTIONAL)
    @Name("requestBody")
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    @Input(required = Required.OPTIONAL)
    @Name("basicAuthentication")
    public void setBasicAuthentication(HttpBasicAuthentication basicAuthentication) {
        this.basicAuthentication = basicAuthentication;
    }

    // After run() this returns the base name chosen for the document, without its extension.
    @VisibleForTesting
    String getFileName(){
        return fileName;
    }

    @Input(required = Required.ALWAYS)
    @Name("folder")
    @FolderDataType
    public void setFolder(Long folder) {
        this.folder = folder;
    }

    @Input(required = Required.OPTIONAL)
    @Name("fileName")
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Input(required = Required.OPTIONAL)
    @Name("headers")
    public void setHeaders(HttpKeyValuePair[] headers) {
        this.headers = headers;
    }

    @Input(required = Required.OPTIONAL)
    @Name("parameters")
    public void setParameters(HttpKeyValuePair[] parameters) {
        this.parameters = parameters;
    }

    @Name("statusCode")
    public Long getResponseCode() {
        return statusCode;
    }

    @Name("newDocumentCreated")
    @DocumentDataType
    public Long getNewDocumentCreated() {
        return returnDocumentId;
    }

    @Name("errorOccurred")
    public Boolean getErrorOccurred() {
        return errorOccurred;
    }

    @Name("errorInfo")
    public String getErrorInfo() {
        return errorInfo;
    }
}
