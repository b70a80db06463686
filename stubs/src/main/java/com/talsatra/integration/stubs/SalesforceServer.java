// Stand-in for the Salesforce service: a small SOAP server on 127.0.0.1 answering the partner API with records kept in memory; not the real service.
package com.talsatra.integration.stubs;

import com.sforce.soap.partner.CreateResponse_element;
import com.sforce.soap.partner.Create_element;
import com.sforce.soap.partner.DeleteResponse_element;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.Delete_element;
import com.sforce.soap.partner.DescribeGlobalResponse_element;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResponse_element;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.DescribeSObject_element;
import com.sforce.soap.partner.Error;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.GetUserInfoResponse_element;
import com.sforce.soap.partner.GetUserInfoResult;
import com.sforce.soap.partner.LoginResponse_element;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.Login_element;
import com.sforce.soap.partner.QueryResponse_element;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.Query_element;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SearchRecord;
import com.sforce.soap.partner.SearchResponse_element;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.Search_element;
import com.sforce.soap.partner.SessionHeader_element;
import com.sforce.soap.partner.StatusCode;
import com.sforce.soap.partner.UpdateResponse_element;
import com.sforce.soap.partner.Update_element;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.DateCodec;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

/**
 * Answers login, getUserInfo, query (SELECT f1, f2 FROM Type with an optional WHERE f = 'v'), search (FIND {text}),
 * create, update, delete, describeGlobal and describeSObject at /services/Soap/u/27.0. The object types and their
 * fields are given at start; records are kept in memory, their field values as strings.
 */
public class SalesforceServer implements AutoCloseable {
  private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  private static final String PARTNER = "urn:partner.soap.sforce.com";
  private static final String FAULT = "urn:fault.partner.soap.sforce.com";
  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static final String XSD = "http://www.w3.org/2001/XMLSchema";
  /**
   * Only one query form is accepted: a field list, one type and at most one equality against a
   * quoted string; SOQL that the real service accepts beyond this, such as AND, ORDER BY or LIMIT,
   * ends here in a MalformedQueryFault.
   */
  private static final Pattern QUERY = Pattern.compile(
      "(?i)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(\\w+)\\s*=\\s*'([^']*)')?\\s*");
  /**
   * Only the text between the braces is used; a RETURNING clause or anything else after it is
   * ignored, unlike the real service, which limits the results by it.
   */
  private static final Pattern SEARCH = Pattern.compile("(?i)\\s*FIND\\s*\\{([^}]*)\\}.*");
  /** The faults that the client reads as ApiQueryFaults, with a row and a column. */
  private static final Set<String> QUERY_FAULTS =
      Set.of("MalformedQueryFault", "MalformedSearchFault", "InvalidSObjectFault", "InvalidFieldFault");

  /** A request the server refuses with a SOAP fault of the given type. */
  private static final class Fault extends Exception {
    final String type;
    final String code;

    Fault(String type, String code, String message) {
      super(message);
      this.type = type;
      this.code = code;
    }
  }

  private final String username;
  private final String password;
  private final Map<String, Map<String, FieldType>> schema;
  private final Map<String, Map<String, Map<String, String>>> records = new LinkedHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1);
  private final String sessionId = UUID.randomUUID().toString();
  private final HttpServer server;

  /** @param schema the object types it holds, each with its fields (besides Id) and their types */
  public SalesforceServer(String username, String password, Map<String, Map<String, FieldType>> schema)
      throws IOException {
    this.username = username;
    this.password = password;
    this.schema = schema;
    for (String type : schema.keySet()) {
      records.put(type, new LinkedHashMap<>());
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/services/Soap/u/27.0", this::answer);
    server.start();
  }

  /** The login endpoint of API version 27.0. */
  public String getAuthEndpoint() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/u/27.0";
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private void answer(HttpExchange exchange) throws IOException {
    InputStream body = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    int status = 200;
    try {
      TypeMapper typeMapper = new TypeMapper();
      ConnectorConfig config = new ConnectorConfig();
      config.setValidateSchema(false);
      typeMapper.setConfig(config);
      XmlInputStream in = new XmlInputStream();
      in.setInput(body, "UTF-8");
      respond(in, typeMapper, answer);
    } catch (Fault fault) {
      status = 500;
      answer.reset();
      answer.write(faultEnvelope(fault).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      status = 500;
      answer.reset();
      answer.write(faultEnvelope(new Fault(null, "UNKNOWN_EXCEPTION", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
    }
    exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, answer.size());
    try (OutputStream out = exchange.getResponseBody()) {
      answer.writeTo(out);
    }
  }

  private void respond(XmlInputStream in, TypeMapper typeMapper, OutputStream answer) throws Exception {
    in.nextTag(); // Envelope
    String session = null;
    in.peekTag();
    if (in.getName().equals("Header")) {
      in.nextTag();
      // Only the session header is read here; any other header, such as AllOrNoneHeader or
      // QueryOptions, is parsed and dropped, whereas the real service acts on them.
      while (in.peekTag() == XmlInputStream.START_TAG) {
        if (in.getName().equals("SessionHeader")) {
          SessionHeader_element header = new SessionHeader_element();
          header.load(in, typeMapper);
          session = header.getSessionId();
        } else {
          new XmlObject().load(in, typeMapper);
        }
      }
      in.nextTag(); // end of Header
    }
    in.nextTag(); // Body
    in.peekTag();
    String operation = in.getName();
    if (!operation.equals("login") && !sessionId.equals(session)) {
      throw new Fault("UnexpectedErrorFault", "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader");
    }
    XMLizable response;
    switch (operation) {
      case "login":
        Login_element login = new Login_element();
        login.load(in, typeMapper);
        response = login(login.getUsername(), login.getPassword());
        break;
      case "getUserInfo":
        new XmlObject().load(in, typeMapper);
        GetUserInfoResponse_element userInfo = new GetUserInfoResponse_element();
        userInfo.setResult(userInfo());
        response = userInfo;
        break;
      case "query":
        Query_element query = new Query_element();
        query.load(in, typeMapper);
        QueryResponse_element queryResponse = new QueryResponse_element();
        queryResponse.setResult(query(query.getQueryString()));
        response = queryResponse;
        break;
      case "search":
        Search_element search = new Search_element();
        search.load(in, typeMapper);
        SearchResponse_element searchResponse = new SearchResponse_element();
        searchResponse.setResult(search(search.getSearchString()));
        response = searchResponse;
        break;
      case "create":
        Create_element create = new Create_element();
        create.load(in, typeMapper);
        CreateResponse_element createResponse = new CreateResponse_element();
        createResponse.setResult(save(create.getSObjects(), true));
        response = createResponse;
        break;
      case "update":
        Update_element update = new Update_element();
        update.load(in, typeMapper);
        UpdateResponse_element updateResponse = new UpdateResponse_element();
        updateResponse.setResult(save(update.getSObjects(), false));
        response = updateResponse;
        break;
      case "delete":
        Delete_element delete = new Delete_element();
        delete.load(in, typeMapper);
        DeleteResponse_element deleteResponse = new DeleteResponse_element();
        deleteResponse.setResult(delete(delete.getIds()));
        response = deleteResponse;
        break;
      case "describeGlobal":
        new XmlObject().load(in, typeMapper);
        DescribeGlobalResponse_element global = new DescribeGlobalResponse_element();
        global.setResult(describeGlobal());
        response = global;
        break;
      case "describeSObject":
        DescribeSObject_element describe = new DescribeSObject_element();
        describe.load(in, typeMapper);
        DescribeSObjectResponse_element describeResponse = new DescribeSObjectResponse_element();
        describeResponse.setResult(describeSObject(describe.getSObjectType()));
        response = describeResponse;
        break;
      default:
        throw new Fault(null, "UNKNOWN_OPERATION", "Operation not supported: " + operation);
    }
    XmlOutputStream out = new XmlOutputStream(answer, false);
    out.setPrefix("soapenv", SOAP_ENV);
    out.setPrefix("xsi", XSI);
    out.setPrefix("xsd", XSD);
    out.startDocument();
    out.writeStartTag(SOAP_ENV, "Envelope");
    out.writeStartTag(SOAP_ENV, "Body");
    response.write(new QName(PARTNER, operation + "Response"), out, typeMapper);
    out.writeEndTag(SOAP_ENV, "Body");
    out.writeEndTag(SOAP_ENV, "Envelope");
    out.endDocument();
    out.close();
  }

  private synchronized XMLizable login(String user, String pass) throws Fault {
    if (!username.equals(user) || !password.equals(pass)) {
      throw new Fault("LoginFault", "INVALID_LOGIN", "INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
    }
    LoginResult result = new LoginResult();
    result.setServerUrl(getAuthEndpoint() + "/00D000000000001");
    result.setSessionId(sessionId);
    result.setUserId("005000000000001AAA");
    result.setUserInfo(userInfo());
    LoginResponse_element response = new LoginResponse_element();
    response.setResult(result);
    return response;
  }

  private GetUserInfoResult userInfo() {
    GetUserInfoResult userInfo = new GetUserInfoResult();
    userInfo.setUserName(username);
    userInfo.setUserId("005000000000001AAA");
    return userInfo;
  }

  private synchronized QueryResult query(String soql) throws Fault {
    Matcher matcher = QUERY.matcher(soql);
    if (!matcher.matches()) {
      throw new Fault("MalformedQueryFault", "MALFORMED_QUERY", "Unsupported query: " + soql);
    }
    String type = matcher.group(2);
    Map<String, FieldType> fields = fields(type);
    List<String> selected = new ArrayList<>();
    for (String field : matcher.group(1).split(",")) {
      selected.add(field(type, fields, field.trim()));
    }
    List<SObject> rows = new ArrayList<>();
    for (Map.Entry<String, Map<String, String>> record : records.get(type).entrySet()) {
      if (matcher.group(3) == null
          || matcher.group(4).equals(value(record, field(type, fields, matcher.group(3))))) {
        SObject row = new SObject();
        row.setType(type);
        for (String field : selected) {
          row.setField(field, value(record, field));
        }
        rows.add(row);
      }
    }
    QueryResult result = new QueryResult();
    // All matching rows come back in one answer marked done; the real service splits large results
    // into batches fetched with queryMore.
    result.setDone(true);
    result.setRecords(rows.toArray(new SObject[0]));
    result.setSize(rows.size());
    return result;
  }

  private synchronized SearchResult search(String sosl) throws Fault {
    Matcher matcher = SEARCH.matcher(sosl);
    if (!matcher.matches()) {
      throw new Fault("MalformedSearchFault", "MALFORMED_SEARCH", "Unsupported search: " + sosl);
    }
    String text = matcher.group(1).toLowerCase(Locale.ROOT);
    List<SearchRecord> found = new ArrayList<>();
    for (Map.Entry<String, Map<String, Map<String, String>>> type : records.entrySet()) {
      for (Map.Entry<String, Map<String, String>> record : type.getValue().entrySet()) {
        // A record matches when any of its field values contains the text as a substring, ignoring
        // case; the real service matches whole words through its search index.
        if (record.getValue().values().stream().anyMatch(v -> v.toLowerCase(Locale.ROOT).contains(text))) {
          SObject row = new SObject();
          row.setType(type.getKey());
          row.setId(record.getKey());
          record.getValue().forEach(row::setField);
          SearchRecord searchRecord = new SearchRecord();
          searchRecord.setRecord(row);
          found.add(searchRecord);
        }
      }
    }
    SearchResult result = new SearchResult();
    result.setSearchRecords(found.toArray(new SearchRecord[0]));
    return result;
  }

  private synchronized SaveResult[] save(SObject[] objects, boolean create) {
    SaveResult[] results = new SaveResult[objects.length];
    for (int i = 0; i < objects.length; i++) {
      SaveResult result = new SaveResult();
      try {
        String type = objects[i].getType();
        Map<String, FieldType> fields = fields(type);
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<XmlObject> it = objects[i].getChildren(); it.hasNext(); ) {
          XmlObject child = it.next();
          String name = child.getName().getLocalPart();
          // The fieldsToNull entries are skipped, so an update leaves the listed fields with their
          // old values, whereas the real service clears them.
          if (!name.equals("type") && !name.equals("Id") && !name.equals("fieldsToNull")) {
            values.put(field(type, fields, name), text(child.getValue()));
          }
        }
        // The first record created of type Account gets ACC000000000000001. Unlike real ids, the
        // prefix comes from the type's name rather than a key prefix, and the last three
        // characters are no checksum.
        String id = create ? String.format("%.3s%015d", type.toUpperCase(Locale.ROOT) + "XXX", nextId.getAndIncrement())
            : objects[i].getId();
        Map<String, String> record = create ? new LinkedHashMap<>() : records.get(type).get(id);
        if (record == null) {
          throw new Fault(null, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id: " + id);
        }
        record.putAll(values);
        records.get(type).put(id, record);
        result.setId(id);
        result.setSuccess(true);
      } catch (Fault fault) {
        result.setSuccess(false);
        result.setErrors(new Error[] {error(fault)});
      }
      results[i] = result;
    }
    return results;
  }

  private synchronized DeleteResult[] delete(String[] ids) {
    DeleteResult[] results = new DeleteResult[ids.length];
    for (int i = 0; i < ids.length; i++) {
      DeleteResult result = new DeleteResult();
      String id = ids[i];
      if (records.values().stream().anyMatch(type -> type.remove(id) != null)) {
        result.setId(id);
        result.setSuccess(true);
      } else {
        result.setSuccess(false);
        result.setErrors(new Error[] {error(new Fault(null, "ENTITY_IS_DELETED", "entity is deleted: " + id))});
      }
      results[i] = result;
    }
    return results;
  }

  private DescribeGlobalResult describeGlobal() {
    List<DescribeGlobalSObjectResult> types = new ArrayList<>();
    for (String type : schema.keySet()) {
      DescribeGlobalSObjectResult described = new DescribeGlobalSObjectResult();
      described.setName(type);
      described.setLabel(type);
      described.setQueryable(true);
      described.setCreateable(true);
      described.setUpdateable(true);
      described.setDeletable(true);
      types.add(described);
    }
    DescribeGlobalResult result = new DescribeGlobalResult();
    result.setEncoding("UTF-8");
    result.setMaxBatchSize(200);
    result.setSobjects(types.toArray(new DescribeGlobalSObjectResult[0]));
    return result;
  }

  private DescribeSObjectResult describeSObject(String type) throws Fault {
    List<Field> described = new ArrayList<>();
    Map<String, FieldType> all = new LinkedHashMap<>();
    all.put("Id", FieldType.id);
    all.putAll(fields(type));
    for (Map.Entry<String, FieldType> field : all.entrySet()) {
      Field f = new Field();
      f.setName(field.getKey());
      // The label is always the field's own name; the real service returns a display label.
      f.setLabel(field.getKey());
      f.setType(field.getValue());
      described.add(f);
    }
    DescribeSObjectResult result = new DescribeSObjectResult();
    result.setName(type);
    result.setLabel(type);
    result.setFields(described.toArray(new Field[0]));
    return result;
  }

  private Map<String, FieldType> fields(String type) throws Fault {
    Map<String, FieldType> fields = type == null ? null : schema.get(type);
    if (fields == null) {
      throw new Fault("InvalidSObjectFault", "INVALID_TYPE", "sObject type '" + type + "' is not supported.");
    }
    return fields;
  }

  private static String field(String type, Map<String, FieldType> fields, String name) throws Fault {
    if (!name.equals("Id") && !fields.containsKey(name)) {
      throw new Fault("InvalidFieldFault", "INVALID_FIELD", "No such column '" + name + "' on entity '" + type + "'");
    }
    return name;
  }

  private static String value(Map.Entry<String, Map<String, String>> record, String field) {
    return field.equals("Id") ? record.getKey() : record.getValue().get(field);
  }

  /** A value in the service's own text form: a date as yyyy-MM-dd, a date-time in UTC with milliseconds. */
  private static String text(Object value) {
    return value instanceof Calendar ? new CalendarCodec().getValueAsString(value)
        : value instanceof Date ? new DateCodec().getValueAsString(value) : value == null ? null : value.toString();
  }

  private static Error error(Fault fault) {
    Error error = new Error();
    error.setStatusCode(StatusCode.valueOf(fault.code));
    error.setMessage(fault.getMessage());
    return error;
  }

  private static String faultEnvelope(Fault fault) {
    String detail = fault.type == null ? "" : "<detail><sf:" + fault.type + " xsi:type=\"sf:" + fault.type + "\">"
        + "<sf:exceptionCode>" + fault.code + "</sf:exceptionCode><sf:exceptionMessage>" + escape(fault.getMessage())
        + "</sf:exceptionMessage>"
        // the query faults also carry the error's row and column; -1 when there is no position
        + (QUERY_FAULTS.contains(fault.type) ? "<sf:row>-1</sf:row><sf:column>-1</sf:column>" : "")
        + "</sf:" + fault.type + "></detail>";
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_ENV
        + "\" xmlns:sf=\"" + FAULT + "\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body><soapenv:Fault>"
        + "<faultcode>sf:" + fault.code + "</faultcode><faultstring>" + escape(fault.code + ": " + fault.getMessage())
        + "</faultstring>" + detail + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
