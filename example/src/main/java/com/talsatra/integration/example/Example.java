/*
 * The HTTP function and both HTTP smart nodes run while a local server is up, and a finally block
 * stops it even if one fails. Siebel, Dynamics, CMIS and Salesforce calls follow in that order.
 * The CMIS and Salesforce servers are opened in try-with-resources around their calls, so each is
 * closed as soon as its calls finish. Each write is run with execute() before the matching read,
 * so the printed read shows the new record.
 */
package com.talsatra.integration.example;

import com.talsatra.integration.cmis.function.CreateFolder;
import com.talsatra.integration.cmis.function.FolderChildren;
import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.dynamics.function.DynamicsCreateFunction;
import com.talsatra.integration.dynamics.function.DynamicsRetrieveFunction;
import com.talsatra.integration.httpclient.function.HttpFunction;
import com.talsatra.integration.httpclient.smartnode.HttpFileDownloadSmartNode;
import com.talsatra.integration.httpclient.smartnode.HttpSmartNode;
import com.talsatra.integration.httpcore.HttpKeyValuePair;
import com.talsatra.integration.salesforce.function.InsertFunction;
import com.talsatra.integration.salesforce.function.QueryFunction;
import com.talsatra.integration.siebel.function.ExecuteQueryFunction;
import com.talsatra.integration.siebel.function.NewRecordFunction;
import com.talsatra.integration.stubs.InMemoryCmisServer;
import com.talsatra.integration.stubs.SalesforceServer;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.security.ssl.CertificateSslContextFactory;
import com.appiancorp.suiteapi.content.FileContentService;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.type.cdt.ScsField;
import com.google.common.collect.ImmutableMap;
import com.sforce.soap.partner.FieldType;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * Plays the host's part on the stand-ins: makes the credentials store and the content service, starts a small HTTP
 * server on 127.0.0.1, then calls the connectors the way the host calls them and prints what they answer.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // One credentials key per system; each connector call below names its key, such as "siebel" or
    // "cmis".
    InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
        .putSystemValues("example", ImmutableMap.of("token", "t-123"))
        .putSystemValues("siebel", ImmutableMap.of("username", "sadmin", "password", "secret"))
        .putSystemValues("dynamics", ImmutableMap.of("username", "crm", "password", "secret"))
        .putSystemValues("cmis", ImmutableMap.of("username", "admin", "password", "admin"))
        .putSystemValues("salesforce", ImmutableMap.of("username", "ann@example.com", "password", "secret"));
    FileContentService contentService = new FileContentService(Files.createTempDirectory("content").toFile());
    CertificateSslContextFactory sslContextFactory = new CertificateSslContextFactory();

    // Port 0 lets the system pick a free port, which is read back when the endpoint URL is built.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Answers every request with JSON echoing the request method and the X-Token header, so the
    // printed replies show what each connector sent.
    server.createContext("/", exchange -> {
      byte[] body = ("{\"method\":\"" + exchange.getRequestMethod() + "\",\"token\":\""
          + exchange.getRequestHeaders().getFirst("X-Token") + "\"}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", "application/json");
      // The exact body length is sent in the headers before the body is written;
      // try-with-resources then closes the stream and ends the exchange.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String endpoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
    try {
      // The header has no literal value; it points at the "token" field under the "example" key of
      // the credentials store.
      HttpKeyValuePair[] headers = {new HttpKeyValuePair("X-Token", null, new ScsField("example", "token", false))};
      System.out.println("httpquery_talsatra_internal: " + new HttpFunction().httpquery_talsatra_internal(
          sslContextFactory, scs, null, null, endpoint, "GET", headers, null, null, null, 5000));

      // The smart node is set up through setters. Its outcome can be read from the getters only
      // after run().
      HttpSmartNode node = new HttpSmartNode(sslContextFactory, scs);
      node.setEndpoint(endpoint);
      node.setMethod("POST");
      node.setRequestBody("{}");
      node.run();
      System.out.println("HTTP smart service: statusCode=" + node.getResponseCode() + ", responseBody="
          + node.getResponseBody() + ", responseHeaderNames=" + Arrays.toString(node.getResponseHeaderNames())
          + ", errorOccurred=" + node.getErrorOccurred());

      // Needs the content service as well, because it saves the response as "hello.json" in a new
      // "Downloads" folder.
      HttpFileDownloadSmartNode download = new HttpFileDownloadSmartNode(sslContextFactory, scs, contentService);
      download.setEndpoint(endpoint);
      download.setMethod("GET");
      download.setFolder(contentService.createFolder("Downloads"));
      download.setFileName("hello.json");
      download.run();
      System.out.println("HTTP file download: newDocumentCreated=" + download.getNewDocumentCreated()
          + ", statusCode=" + download.getResponseCode() + ", errorOccurred=" + download.getErrorOccurred());
    } finally {
      // 0 means stop without waiting for open exchanges.
      server.stop(0);
    }

    ObjectToTypedValueConverter converter = new ObjectToTypedValueConverter();
    // Inserts an Account record with Name and City. The query below asks for the listed fields of
    // Oslo accounts, sorted by Name ascending.
    new NewRecordFunction().siebelnewrecord_talsatra_internal(scs, "siebel", "siebel-host", 2321, "SBA", "EAIObjMgr",
        "enu", converter.convert(ImmutableMap.of("Account", ImmutableMap.of("Account", ""))),
        converter.convert(ImmutableMap.of("Name", "Acme", "City", "Oslo")), false).execute();
    // The field list is given as a LIST_OF_STRING typed value rather than a Java array, which goes
    // into the query unconverted.
    TypedValue fields = new TypedValue(TalsatraTypeLong.LIST_OF_STRING, new String[] {"Name", "City"});
    System.out.println("Siebel query: " + new ExecuteQueryFunction().siebelexecutequery_talsatra_internal(scs, "siebel",
        "siebel-host", 2321, "SBA", "EAIObjMgr", "enu",
        converter.convert(ImmutableMap.of("Account", ImmutableMap.of("Account", fields, "City", "Oslo"))),
        converter.convert(ImmutableMap.of("Name", "ascending")), false));

    String organization = "http://127.0.0.1/example/XRMServices/2011/Organization.svc";
    // An explicit Id, "a-1", lets the retrieve below find the record without a search first.
    new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, organization,
        converter.convert(ImmutableMap.of("Entity", ImmutableMap.of("Id", "a-1", "LogicalName", "account",
            "Attributes", new Map<?, ?>[] {ImmutableMap.of("Key", "name", "Value", "Acme")})))).execute();
    System.out.println("Dynamics retrieve: " + new DynamicsRetrieveFunction().DynamicsRetrieve_talsatra_internal(null,
        scs, "dynamics", false, organization, converter.convert(ImmutableMap.of("EntityName", "account", "Id", "a-1",
            "ColumnSet", ImmutableMap.of("AllColumns", new TypedValue(TalsatraTypeLong.BOOLEAN, 1L))))));

    // A null parent creates "Reports" in the root, and a null folder id then lists the root's
    // children.
    try (InMemoryCmisServer cmis = new InMemoryCmisServer()) {
      new CreateFolder().cmisCreateFolder_talsatra_internal(scs, null, converter.convert(ImmutableMap.of("name",
          "Reports")), "cmis", InMemoryCmisServer.REPOSITORY_ID, cmis.getAtomPubUrl(), true, null, null).execute();
      System.out.println("CMIS root children: " + new FolderChildren().cmisFolderChildren_talsatra_internal(scs, null,
          "cmis", InMemoryCmisServer.REPOSITORY_ID, cmis.getAtomPubUrl(), true, null, null, null));
    }

    // The server is given the same username and password as the "salesforce" key, plus the Account
    // fields it knows with their types.
    try (SalesforceServer salesforce = new SalesforceServer("ann@example.com", "secret",
        ImmutableMap.of("Account", ImmutableMap.of("Name", FieldType.string, "City", FieldType.string)))) {
      // The insert runs against the server's auth endpoint, and the query that follows reads the
      // new account back.
      new InsertFunction().salesforceinsert_talsatra_internal(scs, "salesforce", false, converter.convert(
          ImmutableMap.of("Account", new Map<?, ?>[] {ImmutableMap.of("Name", "Acme", "City", "Oslo")})),
          salesforce.getAuthEndpoint(), false).execute();
      System.out.println("Salesforce query: " + new QueryFunction().salesforceQuery_talsatra_internal(scs,
          "salesforce", false, "SELECT Id, Name, City FROM Account", salesforce.getAuthEndpoint()));
    }
  }
}
