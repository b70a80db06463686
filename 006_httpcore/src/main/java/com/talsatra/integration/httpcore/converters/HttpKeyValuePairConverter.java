package com.talsatra.integration.httpcore.converters;

import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.type.cdt.ScsField;
import com.google.common.base.Optional;

public abstract class HttpKeyValuePairConverter {

    private final HttpScsValueConverter scsConverter;

    public HttpKeyValuePairConverter(final HttpScsValueConverter scsConverter) {
        this.scsConverter = scsConverter;
    }

    /**
     * Converts a {@link HttpKeyValuePair} value to a {@link String} either via a value or a retrieved SCS value
     *
     * @param httpPair The object with the information to convert
     * @return The String value of the key
     */
    public String getValue(final HttpKeyValuePair httpPair) throws InsufficientPrivilegesException, ObjectNotFoundException {
        final Optional<ScsField> scsFieldOptional = httpPair.getScsFieldOptional();
        final Optional<String> valueOptional = httpPair.getValueOptional();
        if (scsFieldOptional.isPresent()) {
            return scsConverter.convert(scsFieldOptional.get());
        } else {
            return valueOptional.or("");
        }
    }
}
