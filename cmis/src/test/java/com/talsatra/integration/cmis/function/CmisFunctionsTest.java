/*
 * Runs the CMIS connector functions end to end against one in-memory CMIS server, started before
 * the first test and shared by every test in the class. Each call goes through small helpers that
 * pass the same credentials key "cmis", repository id "A1", the server's AtomPub URL and trailing
 * arguments. Functions that change the repository return an action that does nothing until
 * execute() is called. Functions that read return a TypedValue dictionary with "success", "result"
 * or "error", which the tests read by path. Objects stay on the server between tests, so each test
 * uses its own names. Document tests upload a host document through a file-based content service
 * in a per-test temporary folder, then copy it into CMIS.
 */
package com.talsatra.integration.cmis.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.reader.TypedValueReader;
import com.talsatra.integration.stubs.InMemoryCmisServer;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.suiteapi.common.paging.PagingInfo;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentOutputStream;
import com.appiancorp.suiteapi.content.FileContentService;
import com.appiancorp.suiteapi.knowledge.Document;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CmisFunctionsTest {
  /**
   * Static so one server serves the whole class; it is created in startRepository and closed in
   * stopRepository.
   */
  private static InMemoryCmisServer server;
  /**
   * Read once after the server starts; every connector call in this class targets this URL.
   */
  private static String url;

  /**
   * Gives each test a fresh directory, which backs that test's own FileContentService.
   */
  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * The "cmis" key and its username and password match the scs key argument of every call here;
   * the last test passes "nowhere" to hit a missing key.
   */
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
      .putSystemValues("cmis", ImmutableMap.of("username", "admin", "password", "admin"));

  @BeforeClass
  public static void startRepository() throws Exception {
    server = new InMemoryCmisServer();
    url = server.getAtomPubUrl();
  }

  @AfterClass
  public static void stopRepository() throws Exception {
    server.close();
  }

  /**
   * Builds the one-entry properties dictionary {name: ...} that CreateFolder and the copy function
   * take; a plain string in its place is rejected, as the last test shows.
   */
  private static TypedValue named(String name) {
    return new ObjectToTypedValueConverter().convert(ImmutableMap.of("name", name));
  }

  /**
   * A null parentId creates the folder in the root, which is why the first test then finds
   * "Reports" at "/Reports". Without execute() nothing is created.
   */
  private void createFolder(String parentId, String name) {
    new CreateFolder().cmisCreateFolder_talsatra_internal(scs, parentId, named(name), "cmis", "A1", url,
        true, null, null).execute();
  }

  /**
   * Returns the whole answer dictionary rather than the id, so tests can also check "success" for
   * paths that no longer exist.
   */
  private TypedValue idByPath(String path) {
    return new GetObjectIdByPath().cmisGetObjectIdByPath_talsatra_internal(scs, path, "cmis", "A1", url, true, null,
        null);
  }

  /**
   * Reads only the "result" entry, so it is meant for paths that exist.
   */
  private String id(String path) {
    return TypedValueReader.typedValueOf(idByPath(path)).at("result").val();
  }

  private TypedValueReader propertiesOf(String objectId) {
    return TypedValueReader.typedValueOf(new GetProperties().cmisGetProperties_talsatra_internal(scs, objectId, "cmis",
        "A1", url, true, null, null));
  }

  /**
   * Uploads the text as UTF-8 bytes into a new host document. The content id is read from the
   * stream before try-with-resources closes it.
   */
  private Long hostDocument(FileContentService contentService, Long folder, String name, String extension,
      String text) throws Exception {
    try (ContentOutputStream out = contentService.upload(new Document(folder, name, extension),
        ContentConstants.UNIQUE_NONE)) {
      out.write(text.getBytes(StandardCharsets.UTF_8));
      return out.getContentId();
    }
  }

  private static String textOf(FileContentService contentService, Long document) throws Exception {
    // download answers an array; one id was asked for, so element 0 is the current version.
    Document current = contentService.download(document, ContentConstants.VERSION_CURRENT, false)[0];
    return Files.readString(current.accessAsReadOnlyFile().toPath());
  }

  /** A CMIS document /name with the given text, copied there from a new host document. */
  private String cmisDocument(FileContentService contentService, String name, String text) throws Exception {
    // Every call makes a new "Outbox" folder in the content service to hold the source document.
    Long hostDocument = hostDocument(contentService, contentService.createFolder("Outbox"), "source", "txt", text);
    // The null parent folder puts the CMIS document in the root, so it is found again at "/" +
    // name.
    new CopyTalsatraDocumentToCmisDocument().copyTalsatraDocumentToCmisDocument_talsatra_internal(scs,
        contentService, null, named(name), hostDocument, "cmis", "A1", url, true, null, null, null, null)
        .execute();
    return id("/" + name);
  }

  /**
   * "1.1" is the CMIS version the in-memory server reports, and "A1" is the repository id sent
   * with every call.
   */
  @Test
  public void repositoryInfoDescribesTheRepository() {
    TypedValueReader info = TypedValueReader.typedValueOf(new RepositoryInfo().cmisRepositoryInfo_talsatra_internal(
        scs, "cmis", "A1", url, true, null, null));

    assertEquals(true, info.at("success").val());
    assertEquals("A1", info.at("result.id").val());
    assertEquals("1.1", info.at("result.cmisVersionSupported").val());
    assertNotNull(info.at("result.rootFolderId").val());
  }

  /**
   * A nested folder is created under the id looked up for its parent. The test then checks that
   * the child's cmis:parentId equals that id.
   */
  @Test
  public void createFolderIsFoundByPathWithItsProperties() {
    createFolder(null, "Reports");
    createFolder(id("/Reports"), "2026");

    TypedValueReader properties = propertiesOf(id("/Reports/2026"));

    assertEquals(true, properties.at("success").val());
    assertEquals("2026", properties.at("result.cmis:name").val());
    assertEquals("cmis:folder", properties.at("result.cmis:objectTypeId").val());
    assertEquals(id("/Reports"), properties.at("result.cmis:parentId").val());
  }

  /**
   * Lists the same folder twice: once without paging and once as a one-item page starting at index
   * 1.
   */
  @Test
  public void folderChildrenListsAllOrOnePage() {
    createFolder(null, "Letters");
    for (String name : new String[] {"a", "b", "c"}) {
      createFolder(id("/Letters"), name);
    }

    Object[] all = TypedValueReader.typedValueOf(new FolderChildren().cmisFolderChildren_talsatra_internal(scs,
        id("/Letters"), "cmis", "A1", url, true, null, null, null)).at("result").val();
    TypedValueReader page = TypedValueReader.typedValueOf(new FolderChildren().cmisFolderChildren_talsatra_internal(
        scs, id("/Letters"), "cmis", "A1", url, true, null, null, new PagingInfo(1, 1)));

    assertEquals(3, all.length);
    assertEquals(1, page.at("result").<Object[]>val().length);
    // Entries in the unpaged list are maps keyed by TypedValue, so the name is looked up with a
    // TypedValue key. It is compared with the page's raw TypedValue: the page's only item must be
    // element 1 of the full list.
    assertEquals(((Map<?, ?>) all[1]).get(new TypedValue(3L, "cmis:name")), page.at("result[0].cmis:name").getTypedValue());
  }

  /**
   * The folder is deleted with null as the last argument and the document with true. Both paths
   * then answer success false.
   */
  @Test
  public void deleteObjectRemovesIt() throws Exception {
    createFolder(null, "Trash");
    String document = cmisDocument(new FileContentService(temporaryFolder.getRoot()), "old.txt", "old");

    new DeleteObject().cmisDeleteObject_talsatra_internal(scs, id("/Trash"), "cmis", "A1", url, true, null, null,
        null).execute();
    new DeleteObject().cmisDeleteObject_talsatra_internal(scs, document, "cmis", "A1", url, true, null, null, true)
        .execute();

    assertEquals(false, TypedValueReader.typedValueOf(idByPath("/Trash")).at("success").val());
    assertEquals(false, TypedValueReader.typedValueOf(idByPath("/old.txt")).at("success").val());
  }

  /**
   * 10 is the UTF-8 byte count of "hello cmis". The (Object) cast makes assertEquals compare
   * objects, so the value must come back as an Integer.
   */
  @Test
  public void copyHostDocumentToCmisKeepsItsBytesAndMimeType() throws Exception {
    String document = cmisDocument(new FileContentService(temporaryFolder.getRoot()), "notes.txt", "hello cmis");

    TypedValueReader properties = propertiesOf(document);
    assertEquals("notes.txt", properties.at("result.cmis:name").val());
    assertEquals("text/plain", properties.at("result.cmis:contentStreamMimeType").val());
    assertEquals((Object) 10, properties.at("result.cmis:contentStreamLength").val());
  }

  @Test
  public void copyCmisDocumentToHostFolderCreatesADocument() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    String document = cmisDocument(contentService, "invoice.txt", "total 42");
    Long inbox = contentService.createFolder("Inbox");

    new CopyCmisDocumentToTalsatraFolder().copyCmisDocumentToTalsatraFolder_talsatra_internal(scs, contentService,
        document, inbox, "cmis", "A1", url, true, null, null).execute();

    // Relies on the content service handing out ids in turn, so the document made just after the
    // Inbox folder gets inbox + 1.
    Long copied = inbox + 1; // the content service numbers new items in turn
    Document created = contentService.download(copied, ContentConstants.VERSION_CURRENT, false)[0];
    assertEquals(inbox, created.getParent());
    assertEquals("invoice.txt", created.getName());
    assertEquals("total 42", textOf(contentService, copied));
  }

  @Test
  public void copyCmisDocumentOntoHostDocumentAddsAVersion() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    String document = cmisDocument(contentService, "summary.txt", "second draft");
    Long hostDocument = hostDocument(contentService, contentService.createFolder("Drafts"), "summary", "txt",
        "first draft");
    // The stored file of the first version is captured before the copy. This lets the test show it
    // is left untouched while the current version changes, so a version was added rather than
    // overwritten.
    String firstVersion = contentService.getInternalFilename(hostDocument);

    new CopyCmisDocumentToTalsatraDocument().copyCmisDocumentToTalsatraDocument_talsatra_internal(scs, contentService,
        document, hostDocument, "cmis", "A1", url, true, null, null).execute();

    assertEquals("second draft", textOf(contentService, hostDocument));
    assertEquals("first draft", Files.readString(new File(firstVersion).toPath()));
  }

  /**
   * Covers each way a call can fail and how each is reported. A bad argument or destination throws
   * a ConnectorRuntimeException that wraps the reason. A read of an unknown object answers an
   * error dictionary, while a delete of one throws. A missing credentials key answers an error
   * title.
   */
  @Test
  public void invalidArgumentsDestinationsAndObjectsAreReported() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    String cmisPdf = cmisDocument(contentService, "scan.pdf", "%PDF");
    Long folder = contentService.createFolder("Archive");
    Long textDocument = hostDocument(contentService, folder, "scan", "txt", "text");

    // No execute() here: CreateFolder checks that the properties are a dictionary when called, not
    // when run.
    assertCause("Argument 'properties' invalid; expected a Dictionary", assertThrows(ConnectorRuntimeException.class,
        () -> new CreateFolder().cmisCreateFolder_talsatra_internal(scs, null, new TypedValue(3L, "x"), "cmis", "A1",
            url, true, null, null)));
    // Passing a folder id where a host document is expected is rejected as a destination.
    assertCause("Invalid Talsatra destination.", assertThrows(ConnectorRuntimeException.class,
        () -> new CopyCmisDocumentToTalsatraDocument().copyCmisDocumentToTalsatraDocument_talsatra_internal(scs,
            contentService, cmisPdf, folder, "cmis", "A1", url, true, null, null).execute()));
    assertCause("Invalid Talsatra destination.  Please specify a folder as the destination.",
        assertThrows(ConnectorRuntimeException.class, () -> new CopyCmisDocumentToTalsatraFolder()
            .copyCmisDocumentToTalsatraFolder_talsatra_internal(scs, contentService, cmisPdf, textDocument, "cmis",
                "A1", url, true, null, null).execute()));
    // A ".pdf" CMIS document copied onto a "txt" host document fails on the extension check.
    assertCause("CMIS: CopyCmisDocumentToTalsatraDocument() failed. File extension mismatch.",
        assertThrows(ConnectorRuntimeException.class, () -> new CopyCmisDocumentToTalsatraDocument()
            .copyCmisDocumentToTalsatraDocument_talsatra_internal(scs, contentService, cmisPdf, textDocument, "cmis",
                "A1", url, true, null, null).execute()));
    assertTrue(propertiesOf("no-such-object").at("error.message").<String>val().contains("CmisObjectNotFoundException"));
    assertTrue(assertThrows(ConnectorRuntimeException.class, () -> new DeleteObject()
        .cmisDeleteObject_talsatra_internal(scs, "no-such-object", "cmis", "A1", url, true, null, null, null).execute())
        .getMessage().contains("CmisObjectNotFoundException"));
    assertEquals("SCS Key Not Found", TypedValueReader.typedValueOf(new RepositoryInfo()
        .cmisRepositoryInfo_talsatra_internal(scs, "nowhere", "A1", url, true, null, null)).at("error.title").val());
  }

  /**
   * The readable reason is on the cause, because the connector wraps the original exception.
   */
  private static void assertCause(String message, ConnectorRuntimeException e) {
    assertEquals(message, e.getCause().getMessage());
  }
}
