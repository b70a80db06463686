/*
 * Tests the file download and upload nodes against the echo server, with a FileContentService
 * rooted in a JUnit temporary folder as the document store. A download stores the echoed body as a
 * new document in the given folder, named from the given file name, else the Content-Disposition
 * header, else the URL; an upload sends a stored document as a multipart part, and the echo shows
 * the part as received.
 */
package com.talsatra.integration.httpclient.smartnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.httpclient.LocalHttpServer;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.content.ContentConstants;
import com.appiancorp.suiteapi.content.ContentOutputStream;
import com.appiancorp.suiteapi.content.FileContentService;
import com.appiancorp.suiteapi.knowledge.Document;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpFileSmartNodesTest {
  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * Constructing the server can throw IOException, so the constructor below must declare it; each
   * test instance gets its own server.
   */
  private final LocalHttpServer server = new LocalHttpServer();
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore();

  public HttpFileSmartNodesTest() throws Exception {
  }

  @After
  public void stopServer() {
    server.close();
  }

  /**
   * Builds and runs a GET download node; folder and fileName may be null to exercise the
   * fallbacks, and the node is returned so tests read its outputs after run.
   */
  private HttpFileDownloadSmartNode download(FileContentService contentService, Long folder, String path,
      String fileName) throws Exception {
    HttpFileDownloadSmartNode node = new HttpFileDownloadSmartNode(new CertificateSslContextFactory(), scs,
        contentService);
    node.setEndpoint(server.url(path));
    node.setMethod("GET");
    node.setFolder(folder);
    node.setFileName(fileName);
    node.run();
    return node;
  }

  private static String nameOf(FileContentService contentService, HttpFileDownloadSmartNode node) throws Exception {
    // download returns an array whose first entry is the current version of the created document;
    // the name is rebuilt as name, dot, extension.
    Document document = contentService.download(node.getNewDocumentCreated(), ContentConstants.VERSION_CURRENT,
        false)[0];
    return document.getName() + "." + document.getExtension();
  }

  @Test
  public void downloadStoresTheBodyAsANewDocument() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    Long folder = contentService.createFolder("Downloads");

    HttpFileDownloadSmartNode node = download(contentService, folder, "/files/data", "data.json");

    assertFalse(node.getErrorOccurred());
    assertEquals(Long.valueOf(200), node.getResponseCode());
    Document document = contentService.download(node.getNewDocumentCreated(), ContentConstants.VERSION_CURRENT,
        false)[0];
    assertEquals(folder, document.getParent());
    assertEquals("data.json", nameOf(contentService, node));
    // The stored file holds the echoed request byte for byte; a GET has no body, so it ends after
    // the Authorization line.
    assertEquals("GET /files/data\nX-Token: null\nAuthorization: null\n",
        Files.readString(document.accessAsReadOnlyFile().toPath()));
  }

  @Test
  public void downloadNamesTheDocumentFromContentDispositionElseFromTheUrl() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    Long folder = contentService.createFolder("Downloads");

    // With no file name, the Content-Disposition filename report.csv sent for this path is used.
    assertEquals("report.csv", nameOf(contentService, download(contentService, folder, "/download/attachment", null)));
    // An empty file name counts as none; with no Content-Disposition the name comes from the last
    // path segment, summary.txt, with ?v=2 dropped.
    assertEquals("summary.txt", nameOf(contentService, download(contentService, folder, "/files/summary.txt?v=2", "")));
  }

  @Test
  public void downloadWithoutAFolderSetsErrorOccurred() throws Exception {
    // A null folder does not make run throw; the node records the failure in errorOccurred and
    // errorInfo, formatted as Title, Message, Details.
    HttpFileDownloadSmartNode node = download(new FileContentService(temporaryFolder.getRoot()), null, "/f.txt", null);

    assertTrue(node.getErrorOccurred());
    assertEquals("Title: Error calling HTTP File Download, Message: Failed to save file in folder: null, "
        + "Details: Requires non-null destination folder.", node.getErrorInfo());
  }

  @Test
  public void uploadSendsTheDocumentAsMultipartPartFile() throws Exception {
    FileContentService contentService = new FileContentService(temporaryFolder.getRoot());
    Long folder = contentService.createFolder("Uploads");
    Long document;
    // Stores a document named notes with extension txt holding twelve ASCII bytes, to be uploaded
    // by its content id.
    try (ContentOutputStream out = contentService.upload(new Document(folder, "notes", "txt"),
        ContentConstants.UNIQUE_NONE)) {
      out.write("hello upload".getBytes(StandardCharsets.UTF_8));
      document = out.getContentId();
    }
    HttpFileUploadSmartNode node = new HttpFileUploadSmartNode(new CertificateSslContextFactory(), scs,
        contentService);
    node.setEndpoint(server.url("/upload"));
    node.setMethod("POST");
    node.setFile(document);

    node.run();

    assertFalse(node.getErrorOccurred());
    assertEquals(Long.valueOf(200), node.getResponseCode());
    assertTrue(node.getResponseBody(), node.getResponseBody().startsWith("POST /upload\n"));
    // The part is named file and carries the document's name and extension as its filename.
    assertTrue(node.getResponseBody(), node.getResponseBody()
        .contains("Content-Disposition: form-data; name=\"file\"; filename=\"notes.txt\""));
    // The blank line after the part headers and the CRLF before the next boundary frame the
    // document's bytes exactly.
    assertTrue(node.getResponseBody(), node.getResponseBody().contains("\r\n\r\nhello upload\r\n"));
  }
}
