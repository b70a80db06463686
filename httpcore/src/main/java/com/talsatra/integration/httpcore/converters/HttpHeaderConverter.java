package com.talsatra.integration.httpcore.converters;

import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class HttpHeaderConverter extends HttpKeyValuePairConverter {

    public HttpHeaderConverter(final HttpScsValueConverter scsConverter) {
        super(scsConverter);
    }

    /**
     * Converts an array of {@link HttpKeyValuePair} to a {@link List} of {@link Header}s
     *
     * @param httpHeaders The array of key value pair headers
     * @return The {@link List} of headers
     * @throws InsufficientPrivilegesException If the user doesn't have access to certain SCS
     * @throws ObjectNotFoundException If the SCS wasn't found
     */
    @Nonnull
    public List<Header> convertHeaders(final HttpKeyValuePair[] httpHeaders) throws InsufficientPrivilegesException, ObjectNotFoundException {
        final List<Header> convertedHeaders = Lists.newArrayList();
        if (httpHeaders != null) {
            for (final HttpKeyValuePair header: httpHeaders) {
                convertedHeaders.add(convert(header));
            }
        }
        return convertedHeaders;
    }

    @VisibleForTesting
    public Header convert(final HttpKeyValuePair httpHeader) throws InsufficientPrivilegesException, ObjectNotFoundException {
        if (httpHeader == null) {
            return null;
        } else if (httpHeader.getName() == null) {
            // Sets the validation message specific to this items
            throw new HttpCoreRuntimeException("Malformed HttpHeader", "Key value cannot be null");
        }
        final String name = httpHeader.getName().replaceAll("[\r\n]", "");
        return new BasicHeader(name, getValue(httpHeader).replaceAll("[\r\n]", ""));
    }
}
