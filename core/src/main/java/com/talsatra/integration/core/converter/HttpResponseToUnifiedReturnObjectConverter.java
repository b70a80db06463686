package com.talsatra.integration.core.converter;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

/**
 * Converts a Apache {@link HttpResponse} to a {@link TypedValue}
 */
public class HttpResponseToUnifiedReturnObjectConverter extends BaseTypedValueConverter<HttpResponse> {

  /**
   * HTTP Header name for Content-Type
   */
  public static final String CONTENT_TYPE = "Content-Type";

  /**
   * Key used in the {@link Map} that contains the body of the response
   */
  public static final String BODY_KEY = "body";

  /**
   * Key used in the {@link Map} that contains the headers of the http response
   */
  public static final String HEADERS_KEY = "headers";

  /**
   * Key used in the Map that contains the content type, empty if not present
   */
  public static final String CONTENT_TYPE_KEY = "contentType";

  /**
   * Key used in the Map that contains the status line for the response
   */
  public static final String STATUS_LINE_KEY = "statusLine";

  /**
   * Key used in the Map that contains the status code for the response
   */
  public static final String STATUS_CODE_KEY = "statusCode";

  public HttpResponseToUnifiedReturnObjectConverter() {
    super();
  }

  public HttpResponseToUnifiedReturnObjectConverter(ObjectToTypedValueConverter typedValueConverter) {
    super(typedValueConverter);
  }

  @Override
  public TypedValue convert(HttpResponse input) {
    return typedValueConverter.uro(convertToResponseObject(input), true);
  }

  /**
   * Takes the HttpResponse and converts it to a Map of status code, status line, content type, headers and body
   */
  public Map<String, Object> convertToResponseObject(HttpResponse httpResponse) {
    Map<String, Object> responseMap = Maps.newHashMap();

    // status code is required
    responseMap.put(STATUS_CODE_KEY, httpResponse.getStatusLine().getStatusCode());
    responseMap.put(STATUS_LINE_KEY, httpResponse.getStatusLine().toString());

    // content type
    if (httpResponse.getFirstHeader(CONTENT_TYPE) != null) {
      responseMap.put(CONTENT_TYPE_KEY, httpResponse.getFirstHeader(CONTENT_TYPE).getValue());
    } else {
      responseMap.put(CONTENT_TYPE_KEY, "");
    }

    // map up headers
    Map<String, String> headerMap = Maps.newHashMap();
    Header[] headers = httpResponse.getAllHeaders();
    for (Header header : headers) {
      headerMap.put(header.getName(), header.getValue());
    }
    responseMap.put(HEADERS_KEY, headerMap);

    if (httpResponse.getEntity() != null) {
      try {
        responseMap.put(BODY_KEY, EntityUtils.toString(httpResponse.getEntity()));
      } catch (ParseException | IOException e) {
        throw new ConnectorRuntimeException("Unable to parse response", e);
      }
    } else {
      responseMap.put(BODY_KEY, "");
    }

    return responseMap;
  }

}
