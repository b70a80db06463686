package com.talsatra.integration.httpcore.converters;

import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.httpcore.exception.HttpCoreRuntimeException;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.google.common.collect.Lists;

import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpParameterConverter extends HttpKeyValuePairConverter {

    public HttpParameterConverter(final HttpScsValueConverter scsConverter) {
        super(scsConverter);
    }

    /**
     * Converts a {@link HttpKeyValuePair} object to a {@link NameValuePair} object
     *
     * @param httpParameter The object with the information to convert
     * @return The corresponding value
     * @throws InsufficientPrivilegesException If the user doesn't have access to that SCS
     * @throws ObjectNotFoundException If the SCS wasn't found.
     */
    public NameValuePair convert(final HttpKeyValuePair httpParameter) throws InsufficientPrivilegesException, ObjectNotFoundException {
        if (httpParameter == null) {
            return null;
        } else if (httpParameter.getName() == null) {
            // Sets the validation message specific to this items
            throw new HttpCoreRuntimeException("Malformed HttpParameter", "Key value cannot be null");
        }
        final String name = httpParameter.getName();
        return new BasicNameValuePair(name, getValue(httpParameter));
    }

    /**
     * Converts an array of {@link HttpKeyValuePair} to a list of {@link NameValuePair}
     *
     * @param httpParameters The array to convert
     * @return The resulting collection
     * @throws InsufficientPrivilegesException If the user doesn't have permission to access an SCS
     * @throws ObjectNotFoundException If an SCS wasn't found
     */
    @Nonnull
    public ArrayList<NameValuePair> convert(final HttpKeyValuePair[] httpParameters) throws InsufficientPrivilegesException, ObjectNotFoundException {
        final ArrayList<NameValuePair> convertedParameters = Lists.newArrayList();
        if (httpParameters != null) {
            for (final HttpKeyValuePair parameter : httpParameters) {
                convertedParameters.add(convert(parameter));
            }
        }
        return convertedParameters;
    }
}
