// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.security.external;

import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

public interface SecureCredentialsStoreInternal extends SecureCredentialsStore {
}
