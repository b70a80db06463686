/*
 * Tests the Salesforce connector functions end to end against an in-process SalesforceServer, with
 * credentials read from an in-memory secure credentials store. Each test first writes rows through
 * insert, update or delete, then reads them back through query, search or the describe functions,
 * and checks paths in the result dictionary with TypedValueReader. Write functions return a writer
 * that acts only when execute() is called, and throw ConnectorRuntimeException on failure. Read
 * functions return a dictionary: success, result and error entries, with failures reported under
 * error.title and error.message.
 */
package com.talsatra.integration.salesforce.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.reader.TypedValueReader;
import com.talsatra.integration.stubs.SalesforceServer;
import com.appiancorp.core.data.DateWithTimezone;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.type.CoreTypeLong;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;
import com.sforce.soap.partner.FieldType;

import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class SalesforceFunctionsTest {
  /**
   * JUnit builds a new instance for each test, so each test gets its own server with no rows. The
   * describe tests below expect Account before Contact, and expect Id followed by these fields in
   * the order given here.
   */
  private final SalesforceServer server = new SalesforceServer("ann@example.com", "secret", ImmutableMap.of(
      "Account", ImmutableMap.of("Name", FieldType.string, "City", FieldType.string, "Employees", FieldType._int,
          "Founded", FieldType.date),
      "Contact", ImmutableMap.of("LastName", FieldType.string, "Active", FieldType._boolean, "LastSeen",
          FieldType.datetime)));
  /**
   * Both keys hold the same username, but "wrong" has a password the server does not accept; the
   * login-failure check uses it.
   */
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
      .putSystemValues("salesforce", ImmutableMap.of("username", "ann@example.com", "password", "secret"))
      .putSystemValues("wrong", ImmutableMap.of("username", "ann@example.com", "password", "guess"));
  /**
   * The unsupported-API check rewrites the 27.0 in this endpoint to 30.0.
   */
  private final String endpoint = server.getAuthEndpoint();
  private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

  /**
   * This empty constructor exists only to declare throws Exception, which lets the field
   * initialisers throw checked exceptions.
   */
  public SalesforceFunctionsTest() throws Exception {
  }

  @After
  public void stopServer() {
    // Closes the server that this test instance created.
    server.close();
  }

  /**
   * Wraps rows under their object type. For example, rows("Account", {Name=Acme}) converts the map
   * Account → [that row] into a TypedValue.
   */
  private static TypedValue rows(String type, Map<?, ?>... rows) {
    return new ObjectToTypedValueConverter().convert(ImmutableMap.of(type, rows));
  }

  private void insert(TypedValue rows) {
    // Uses the "salesforce" key with the final flag false; execute() performs the write and throws
    // ConnectorRuntimeException if any row fails.
    new InsertFunction().salesforceinsert_talsatra_internal(scs, "salesforce", false, rows, endpoint, false).execute();
  }

  private TypedValueReader query(String soql) {
    // Wraps the result dictionary so that tests can read paths such as
    // "result.result.Account[0].Name".
    return TypedValueReader.typedValueOf(new QueryFunction().salesforceQuery_talsatra_internal(scs, "salesforce",
        false, soql, endpoint));
  }

  @Test
  public void insertedRowsAreQueriedBack() {
    TypedValue founded = new TypedValue(CoreTypeLong.DATE_WITH_TZ, new DateWithTimezone(946598400000d, UTC));
    // Only Acme has City Oslo and a Founded date, so the query below must return Acme alone.
    insert(rows("Account", ImmutableMap.of("Name", "Acme", "City", "Oslo", "Founded", founded),
        ImmutableMap.of("Name", "Bolt", "City", "Rome")));
    TypedValue lastSeen = new TypedValue(CoreTypeLong.TIMESTAMP_WITH_TZ, new TimestampWithTimezone(1930367167000d, UTC));
    // The only insert in these tests that passes true as the last argument.
    new InsertFunction().salesforceinsert_talsatra_internal(scs, "salesforce", false,
        rows("Contact", ImmutableMap.of("LastName", "Berg", "LastSeen", lastSeen)), endpoint, true).execute();

    TypedValueReader result = query("SELECT Id, Name, Founded FROM Account WHERE City = 'Oslo'");

    assertEquals((Object) 1L, result.at("success").val());
    assertEquals(true, result.at("result.isDone").val());
    // Rows sit under the object type name inside result.result, one array element per row.
    Object[] rows = result.at("result.result.Account").val();
    assertEquals(1, rows.length);
    assertEquals("Acme", result.at("result.result.Account[0].Name").val());
    // The date was given in UTC and is expected back as a plain yyyy-MM-dd string. The timestamp
    // on the next line comes back in ISO form with milliseconds and Z.
    assertEquals("1999-12-31", result.at("result.result.Account[0].Founded").val());
    assertEquals("2031-03-04T05:06:07.000Z", query("SELECT LastSeen FROM Contact").at("result.result.Contact[0].LastSeen").val());
  }

  private String idOf(String name) {
    // Returns the Id of the first Account with that name; the update and delete tests use it
    // because they need server-assigned ids.
    return query("SELECT Id FROM Account WHERE Name = '" + name + "'").at("result.result.Account[0].Id").val();
  }

  @Test
  public void searchFindsRowsOfEveryTypeContainingTheText() {
    insert(rows("Account", ImmutableMap.of("Name", "Oslo Freight", "City", "Oslo")));
    insert(rows("Contact", ImmutableMap.of("LastName", "Oslovsky")));
    // Berg does not contain the text, so the Contact result below holds only Oslovsky.
    insert(rows("Contact", ImmutableMap.of("LastName", "Berg")));

    TypedValueReader result = TypedValueReader.typedValueOf(new SearchFunction().salesforceSearch_talsatra_internal(
        scs, "salesforce", false, "FIND {oslo}", endpoint));

    assertEquals((Object) 1L, result.at("success").val());
    // A search result nests rows directly under result.<type>, with no result.result level as a
    // query has. The lowercase "oslo" matches "Oslo Freight" and "Oslovsky".
    assertEquals("Oslo Freight", result.at("result.Account[0].Name").val());
    assertEquals(1, result.at("result.Contact").<Object[]>val().length);
    assertEquals("Oslovsky", result.at("result.Contact[0].LastName").val());
  }

  @Test
  public void describeGlobalListsTheObjectTypes() {
    TypedValueReader result = TypedValueReader.typedValueOf(new DescribeGlobalFunction()
        .salesforceDescribeGlobal_talsatra_internal(scs, "salesforce", false, endpoint));

    assertEquals("UTF-8", result.at("result.encoding").val());
    // Typed numbers come back as Long, hence the 200L.
    assertEquals((Object) 200L, result.at("result.maxBatchSize").val());
    assertEquals("Account", result.at("result.salesforceObjects[0].Name").val());
    // Describe flags come back as strings, not booleans.
    assertEquals("true", result.at("result.salesforceObjects[0].Queryable").val());
    assertEquals("Contact", result.at("result.salesforceObjects[1].Name").val());
  }

  @Test
  public void describeSObjectNamesItsFieldsAndJavaTypes() {
    TypedValueReader result = TypedValueReader.typedValueOf(new DescribeSObjectFunction()
        .salesforceDescribeSObject_talsatra_internal(scs, "salesforce", false, "Account", endpoint));

    assertEquals("Account", result.at("result[0].boName").val());
    // Describing Account lists Id first, then the declared fields, so index 1 is Name
    // (java.lang.String) and index 3 is Employees, whose _int type maps to int.
    assertEquals("Id", result.at("result[0].attributes[0].name").val());
    assertEquals("java.lang.String", result.at("result[0].attributes[1].type").val());
    assertEquals("Employees", result.at("result[0].attributes[3].name").val());
    assertEquals("int", result.at("result[0].attributes[3].type").val());
  }

  @Test
  public void describeSObjectsDescribesEachType() {
    TypedValueReader result = TypedValueReader.typedValueOf(new DescribeSObjectsFunction()
        .salesforceDescribeSObjects_talsatra_internal(scs, "salesforce", false,
            new TypedValue(TalsatraTypeLong.LIST_OF_STRING, new String[] {"Contact", "Account"}), endpoint));

    // Results follow the order of the requested names, Contact then Account. Contact's attributes
    // run Id, LastName, Active, so index 2 is the boolean field.
    assertEquals("Contact", result.at("result[0].boName").val());
    assertEquals("boolean", result.at("result[0].attributes[2].type").val());
    assertEquals("Account", result.at("result[1].boName").val());
  }

  @Test
  public void updateChangesTheRows() {
    insert(rows("Account", ImmutableMap.of("Name", "Acme", "City", "Oslo")));

    new UpdateFunction().salesforceupdate_talsatra_internal(scs, "salesforce", false,
        rows("Account", ImmutableMap.of("Id", idOf("Acme"), "City", "Bergen")), endpoint, false).execute();

    assertEquals("Bergen", query("SELECT City FROM Account WHERE Name = 'Acme'").at("result.result.Account[0].City").val());
  }

  @Test
  public void deleteRemovesTheRows() {
    insert(rows("Account", ImmutableMap.of("Name", "Acme"), ImmutableMap.of("Name", "Bolt")));

    // Delete takes plain ids, not rows.
    new DeleteFunction().salesforceDelete_talsatra_internal(scs, "salesforce", false, new String[] {idOf("Acme")},
        endpoint).execute();

    Object[] left = query("SELECT Name FROM Account").at("result.result.Account").val();
    assertEquals(1, left.length);
    assertEquals("Bolt", query("SELECT Name FROM Account").at("result.result.Account[0].Name").val());
  }

  @Test
  public void failedRowsThrowWritesFailed() {
    // An id the server does not hold fails the one row given, so the count reads 1/1.
    ConnectorRuntimeException delete = assertThrows(ConnectorRuntimeException.class, () -> new DeleteFunction()
        .salesforceDelete_talsatra_internal(scs, "salesforce", false, new String[] {"001000000000099"}, endpoint)
        .execute());
    // The message ends with the failed and total counts, then the status code and message of the
    // first failure.
    assertTrue(delete.getMessage(), delete.getMessage().endsWith("Writes failed: 1/1, First error: Status Code= "
        + "ENTITY_IS_DELETED, Message= entity is deleted: 001000000000099"));

    ConnectorRuntimeException insert = assertThrows(ConnectorRuntimeException.class,
        () -> insert(rows("Account", ImmutableMap.of("Name", "Acme"), ImmutableMap.of("Nickname", "A"))));
    assertTrue(insert.getMessage(), insert.getMessage().endsWith("Writes failed: 1/2, First error: Status Code= "
        + "INVALID_FIELD, Message= No such column 'Nickname' on entity 'Account'"));
  }

  @Test
  public void unsupportedApiWrongPasswordAndBadArgumentsAnswerTheErrorDictionary() {
    TypedValueReader version30 = TypedValueReader.typedValueOf(new QueryFunction().salesforceQuery_talsatra_internal(
        scs, "salesforce", false, "SELECT Id FROM Account", endpoint.replace("27.0", "30.0")));
    assertEquals("Salesforce Unsupported API", version30.at("error.title").val());

    TypedValueReader wrongPassword = TypedValueReader.typedValueOf(new QueryFunction()
        .salesforceQuery_talsatra_internal(scs, "wrong", false, "SELECT Id FROM Account", endpoint));
    assertEquals("Could not connect", wrongPassword.at("error.title").val());
    // The message names the credential key that failed.
    assertTrue(wrongPassword.at("error.message").<String>val().startsWith("Failed to connect to the external system [key=wrong]"));

    // An empty query is rejected before any call to the server, and the exception's class and text
    // appear at the end of the message.
    assertTrue(query("").at("error.message").<String>val().endsWith("IllegalArgumentException: Empty query string"));
    // A malformed query is passed to the server, and the server's fault code appears in the
    // message.
    String malformed = query("SELEC Name FROM Account").at("error.message").val();
    assertTrue(malformed, malformed.contains("MALFORMED_QUERY"));

    TypedValueReader notAList = TypedValueReader.typedValueOf(new DescribeSObjectsFunction()
        .salesforceDescribeSObjects_talsatra_internal(scs, "salesforce", false, new TypedValue(3L, "Account"), endpoint));
    assertTrue(notAList.at("error.message").<String>val().endsWith("Argument 'sObjectNames' invalid; expected a Dictionary"));
  }
}
