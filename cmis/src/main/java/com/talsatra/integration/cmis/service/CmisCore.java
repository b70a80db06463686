/*
 * Static helpers that run CMIS operations on an OpenCMIS Session and move document content between
 * a CMIS repository and the platform content store. Every object lookup goes through object(),
 * which falls back to the repository root folder when no id is given; folder() and document() only
 * cast its result. Results go back as TypedValue dictionaries built by the shared converters, and
 * incoming dictionaries become CMIS property maps before folders or documents are created. Bytes
 * are moved by copy() into a stream opened by the content service or by
 * buildContentOutputStreamForUpload().
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.suiteapi.common.paging.PagingInfo;
import com.appiancorp.suiteapi.content.Approval;
import com.appiancorp.suiteapi.content.Content;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentOutputStream;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

public class CmisCore {
	private static final Logger LOG = Logger.getLogger(CmisCore.class);

	public static final String requestFormat = "[CMIS] %s [request=%s]";

	public static final String CMIS_PREFIX = "cmis:";

	/**
	 * Single converter instances, set up once in the static block and used by every method here;
	 * they are public, so other classes can reach them too.
	 */
	public static final CmisPropertiesToDictionaryConverter cmisPropertiesToDictionaryConverter;
	public static final DictionaryToCmisMapConverter dictionaryToCmisConverter;

	private static final int DEFAULT_BUFFER_SIZE = 16 * 1024;

	/**
	 * Static Constructor initializes externaly referenced variables
	 */
	static {
		cmisPropertiesToDictionaryConverter = new CmisPropertiesToDictionaryConverter();
		dictionaryToCmisConverter = new DictionaryToCmisMapConverter();
	}

	/**
	 * A null or empty id resolves to the repository root folder, so callers that pass no id act on
	 * the root; any other id goes straight to session.getObject.
	 */
	public static CmisObject object(Session session, String objectId) {
		if (!Strings.isNullOrEmpty(objectId))
			return session.getObject(objectId);
		return session.getRootFolder();
	}

	/**
	 * The cast is unchecked, so an id that names a document makes this throw ClassCastException.
	 */
	public static Folder folder(Session session, String objectId) {
		return (Folder) object(session, objectId);
	}

	/**
	 * The cast is unchecked; an empty id yields the root folder, which then fails the cast with
	 * ClassCastException.
	 */
	public static org.apache.chemistry.opencmis.client.api.Document document(Session session, String objectId) {
		return (org.apache.chemistry.opencmis.client.api.Document) object(session, objectId);
	}

	/**
	 * Prefers the id of content that was actually created; when the change is awaiting approval
	 * only a pending id exists, so that one is used. Null comes back when the approval carries
	 * neither. Only the first element of either array is read.
	 */
	public static Long getId(Approval approval) {
		Long[] createdId = approval.getId();
		if (!ArrayUtils.isEmpty(createdId)) {
			return createdId[0];
		}
		Long[] pendingId = approval.getPendingId();
		if (!ArrayUtils.isEmpty(pendingId)) {
			return pendingId[0];
		}
		return null;
	}

	/**
	 * A null session fails fast with NullPointerException; the path is passed to the repository
	 * unchanged.
	 */
	public static String getObjectIdByPath(Session session, String path) {
		Preconditions.checkNotNull(session);
		CmisObject cmisObject = session.getObjectByPath(path);
		return cmisObject.getId();
	}

	public static TypedValue repositoryInfo(Session session) {
		Preconditions.checkNotNull(session);
		RepositoryInfo repositoryInfo = session.getRepositoryInfo();
		// Insertion order is kept, so the dictionary lists the fields in the order they are put
		// below.
		LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();

		// # Cmis version capabilities
		map.put(new TypedValue(TalsatraTypeLong.STRING, "changesIncomplete"),
				new TypedValue(TalsatraTypeLong.BOOLEAN, repositoryInfo.getChangesIncomplete()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "cmisVersion"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getCmisVersion().toString()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "cmisVersionSupported"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getCmisVersionSupported()));

		// # Product
		map.put(new TypedValue(TalsatraTypeLong.STRING, "description"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getDescription()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "id"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getId()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "latestChangeLogToken"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getLatestChangeLogToken()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "name"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getName()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "principalIdAnonymous"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getPrincipalIdAnonymous()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "principalIdAnyone"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getPrincipalIdAnyone()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "productName"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getProductName()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "productVersion"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getProductVersion()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "rootFolderId"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getRootFolderId()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "thinClientUri"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getThinClientUri()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "vendorName"),
				new TypedValue(TalsatraTypeLong.STRING, repositoryInfo.getVendorName()));

		return new TypedValue(TalsatraTypeLong.DICTIONARY, map);
	}

	// Without allVersions the repository's default delete() is used
	public static void deleteObject(Session session, String objectId, Boolean allVersions) {
		// An empty objectId resolves to the root folder through object(), so the delete is sent to
		// the root.
		if (allVersions != null) {
			object(session, objectId).delete(allVersions);
		} else {
			object(session, objectId).delete();
		}
	}

	/**
	 * Properties whose conversion throws are left out by the converter, so one bad property does
	 * not fail the whole call.
	 */
	public static TypedValue getProperties(Session session, String objectId) {
		return new TypedValue(TalsatraTypeLong.DICTIONARY,
				cmisPropertiesToDictionaryConverter
						.mapCmisPropertiesToMap(object(session, objectId).getProperties()));
	}

	/**
	 * The parent comes from folder(), so an empty objectId creates the new folder under the root;
	 * the new folder's id is returned.
	 */
	public static String createFolder(Session session, String objectId, TypedValue value) {
		Map<String, Object> map = dictionaryToCmisConverter.mapFromTypedValueToCmisMap(value);

		// Default to the base folder type when none is given
		if (map.get(PropertyIds.OBJECT_TYPE_ID) == null) {
			map.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		}

		Folder cmisFolder = folder(session, objectId);
		return cmisFolder.createFolder(map).getId();
	}

	public static TypedValue folderChildren(Session session, String objectId, PagingInfo paging) {
		Folder folder = folder(session, objectId);
		ItemIterable<CmisObject> iterator;

		// Without paging info all children are returned
		if (paging != null) {
			// The page size is set on a fresh operation context so that only this listing is
			// affected; for example, start index 20 and batch size 10 skip to position 20 and
			// return a page of at most 10 children.
			OperationContext opContext = session.createOperationContext();
			opContext.setMaxItemsPerPage(paging.getBatchSize());
			iterator = folder.getChildren(opContext).skipTo(paging.getStartIndex()).getPage();
		} else {
			iterator = folder.getChildren();
		}
		Iterator<CmisObject> it = iterator.iterator();

		List<Map<TypedValue, TypedValue>> childrenValues = new ArrayList<Map<TypedValue, TypedValue>>();

		while (it.hasNext()) {
			CmisObject current = it.next();
			childrenValues
					.add(cmisPropertiesToDictionaryConverter.mapCmisPropertiesToMap(current.getProperties()));
		}

		// Each child becomes one dictionary of its properties; an empty folder gives an empty
		// list.
		return new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, childrenValues.toArray());
	}

	// Only the first downloaded Talsatra document is copied
	public static String copyTalsatraDocumentToCmisDocument(ContentService contentService, Session session,
			String cmisDestFolderId, TypedValue properties, Long talsatraDocumentId, Integer talsatraVersion,
			Boolean talsatraIncludeExpired) throws Exception {
		Map<String, Object> map = dictionaryToCmisConverter.mapFromTypedValueToCmisMap(properties);

		try {
			// A missing type id defaults to the base document type, and a given one goes through
			// insertPrefixIfNecessary. Any exception here, such as a type value that is not a
			// String, is only logged, and the map keeps the type value it already had.
			String typeId = (String) map.get(PropertyIds.OBJECT_TYPE_ID);
			if (typeId == null) {
				typeId = "cmis:document";
			} else {
				typeId = dictionaryToCmisConverter.insertPrefixIfNecessary(typeId);
			}
			map.put(PropertyIds.OBJECT_TYPE_ID, typeId);
		} catch (Exception e) {
			LOG.warn("[CMIS] Unexpected type received from external system");
		}

		// Null version or include-expired arguments become the current version and false before
		// the download.
		if (talsatraVersion == null) {
			talsatraVersion = ContentConstants.VERSION_CURRENT;
		}
		if (talsatraIncludeExpired == null) {
			talsatraIncludeExpired = false;
		}
		Document[] docs = contentService.download(talsatraDocumentId, talsatraVersion, talsatraIncludeExpired);
		for (Document doc : docs) {
			File f = new File(doc.getInternalFilename());

			if (f.exists() && f.canRead()) {
				// The name is required because it also names the content stream sent to the
				// repository.
				String name = (String) map.get(PropertyIds.NAME);
				if (Strings.isNullOrEmpty(name)) {
                    throw new IllegalArgumentException("Document does not have a valid name property");
				}
				String mimeType = MimeTypeResolver.getMimeType(f);

				try (InputStream is = new FileInputStream(f)) {
					ContentStream contentStream = new ContentStreamImpl(name,
							BigInteger.valueOf(doc.getSize().intValue()), mimeType, is);

					Folder folder = (Folder) object(session, cmisDestFolderId);

					// The type definition is looked up with the type id finally left in the map,
					// and the cast assumes it is a document type.
					DocumentType remoteDocType = (DocumentType) session
							.getTypeDefinition((String) map.get(PropertyIds.OBJECT_TYPE_ID));

					org.apache.chemistry.opencmis.client.api.Document newDoc;

					// Versionable document types get a major version, others an unversioned document
					if (remoteDocType.isVersionable()) {
						newDoc = folder.createDocument(map, contentStream, VersioningState.MAJOR);
					} else {
						newDoc = folder.createDocument(map, contentStream, VersioningState.NONE);
					}
					// The input stream stays open until the repository call has returned, then
					// try-with-resources closes it.
					return newDoc.getId();
				} catch (FileNotFoundException fe) {
                    throw new IllegalArgumentException("Talsatra Document " + talsatraDocumentId + " cannot be read");
				}
			} else {
                throw new IllegalArgumentException(
                        "Talsatra Document " + talsatraDocumentId + " either does not exist or cannot be read");
			}
		}
		// Reached only when the download returns no documents, because the loop returns or throws
		// on its first element.
		return null;
	}

	public static Long copyCmisDocumentToTalsatraDocument(ContentService contentService, Session session,
			String objectId, Long talsatraDocumentId) throws Exception {
		// Writes the CMIS document's content into a new version of an existing document and
		// returns the id of that version, or of its pending approval.
		org.apache.chemistry.opencmis.client.api.Document cmisDoc = document(session, objectId);

		ContentStream contentStream = cmisDoc.getContentStream();

		// The current version is fetched including expired content, and the id must resolve to
		// exactly one document.
		Document[] docarr = contentService.download(talsatraDocumentId, ContentConstants.VERSION_CURRENT, true);

		if (docarr.length != 1) {
			throw new RuntimeException(
					"CMIS: CopyCmisDocumentToTalsatraDocument() failed. Provided ID did not refer to a single document");
		}

		Document talsatraDoc = docarr[0];

		// Validate that the source and destination have matching extensions
		String cmisExt = Files.getFileExtension(cmisDoc.getName());
		// Extensions are compared case-insensitively; for example, report.PDF and data.pdf match,
		// and two names without any extension both give an empty string and also match.
		String talsatraExt = Files.getFileExtension(talsatraDoc.getInternalFilename());

		if (!cmisExt.equalsIgnoreCase(talsatraExt)) {
			throw new RuntimeException("CMIS: CopyCmisDocumentToTalsatraDocument() failed. File extension mismatch.");
		}

		// This asks the service to create a new file rather than overwriting the
		// existing one
		talsatraDoc.setFileSystemId(ContentConstants.ALLOCATE_FSID);
		Approval approval = contentService.createVersion(talsatraDoc, Content.UNIQUE_NONE);
		// The parameter is reused to hold the new version's id; if getId returns null, no content
		// is written and null is returned.
		talsatraDocumentId = getId(approval);

		if (talsatraDocumentId != null) {
			// The output stream can only be opened after the version exists, because it needs the
			// new id and approval; both streams are closed in reverse order once the copy
			// finishes.
			try (ContentOutputStream cos = buildContentOutputStreamForUpload(contentService, talsatraDocumentId,
					approval); InputStream is = contentStream.getStream()) {
				copy(is, cos);
			}
		}
		return talsatraDocumentId;
	}

	public static Long copyCmisDocumentToTalsatraFolder(ContentService contentService, Session session, String objectId,
			Long folderId) throws Exception {
		org.apache.chemistry.opencmis.client.api.Document cmisDoc = document(session, objectId);
		ContentStream cs = cmisDoc.getContentStream();

		Document newDoc = new Document();
		newDoc.setParent(folderId);
		newDoc.setName(cmisDoc.getName());
		newDoc.setDescription(cmisDoc.getDescription());
		// A negative length, such as the -1 OpenCMIS reports when the length is unknown, is stored
		// as 0.
		newDoc.setSize(Math.max(0, (int) cmisDoc.getContentStreamLength()));

		try (ContentOutputStream cos = contentService.upload(newDoc, Content.UNIQUE_NONE);
				InputStream is = cs.getStream()) {
			copy(is, cos);
			// The new content id is read from the stream inside the try block, before the stream
			// is closed.
			return cos.getContentId();
		}
	}

	/**
	 * Opens a write stream at the internal file path the content service assigns to the id. It
	 * refuses to overwrite an existing file and creates missing parent directories first; either
	 * failure throws IllegalStateException.
	 */
	private static ContentOutputStream buildContentOutputStreamForUpload(ContentService cs, Long id, Approval approval)
			throws Exception {
		String filePath = cs.getInternalFilename(id);
		File f = new File(filePath);
		if (f.exists()) {
			throw new IllegalStateException("Attempt to write over a file that already exists.");
		}
		f = f.getAbsoluteFile();
		File parentDir = new File(f.getParent());
		if (!parentDir.exists()) {
			boolean parentDirsCreated = parentDir.mkdirs();
			if (!parentDirsCreated) {
				throw new IllegalStateException("Failed to create parent directory for file.");
			}
		}

		return new ContentOutputStream(cs, id, approval, filePath);
	}

	/**
	 * Copies all bytes from input to output and returns the number of bytes copied.
	 */
	private static long copy(InputStream input, OutputStream output) throws Exception {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		// read returns -1 at end of stream, and n can be smaller than the buffer, so only the
		// first n bytes are written. Neither stream is flushed or closed here; that is left to the
		// callers.
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
