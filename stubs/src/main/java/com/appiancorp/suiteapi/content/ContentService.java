// Stand-in for the host platform's API, which the platform hands in at run time; not the platform itself.
package com.appiancorp.suiteapi.content;

import com.appiancorp.suiteapi.common.exceptions.InvalidVersionException;
import com.appiancorp.suiteapi.common.exceptions.PrivilegeException;
import com.appiancorp.suiteapi.content.exceptions.InvalidContentException;
import com.appiancorp.suiteapi.knowledge.Document;

import java.io.IOException;

/**
 * Only these five operations are declared here; the platform's ContentService declares many more.
 */
public interface ContentService {
  Content getVersion(Long id, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException;

  Document[] download(Long id, Integer version, Boolean includeExpired) throws InvalidContentException;

  Approval createVersion(Content content, Integer unique) throws InvalidContentException;

  String getInternalFilename(Long id) throws InvalidContentException;

  ContentOutputStream upload(Document document, Integer unique) throws InvalidContentException, IOException;

  ContentUploadOutputStream uploadDocument(Document document, Integer unique)
      throws InvalidContentException, IOException;
}
