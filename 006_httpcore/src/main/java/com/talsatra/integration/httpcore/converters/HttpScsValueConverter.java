package com.talsatra.integration.httpcore.converters;

import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.type.cdt.ScsField;

import java.util.Map;

public class HttpScsValueConverter {
    /** The secure credentials store that the secured values are read from */
    private SecureCredentialsStoreInternal secureCredentialsStore;

    public HttpScsValueConverter() {
    }

    public HttpScsValueConverter(final SecureCredentialsStoreInternal secureCredentialsStore) {
        this.secureCredentialsStore = secureCredentialsStore;
    }

    public String convert(final ScsField input) throws InsufficientPrivilegesException, ObjectNotFoundException {
        Map<String, String> scsMap = null;
        if (input.isUsePerUser()) {
            scsMap = secureCredentialsStore.getUserSecuredValues(input.getExternalSystemKey());
        } else {
            scsMap = secureCredentialsStore.getSystemSecuredValues(input.getExternalSystemKey());
        }
        return scsMap.get(input.getFieldKey());
    }

    public SecureCredentialsStoreInternal getSecureCredentialsStore() {
        return secureCredentialsStore;
    }

    public void setSecureCredentialsStore(final SecureCredentialsStoreInternal scs) {
        this.secureCredentialsStore = scs;

    }
}
