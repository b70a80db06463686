/*
 * Tests the Siebel connector functions through their internal entry points, with credentials held
 * in an in-memory store. Each test connects to a host named after its own method, so records made
 * in one test cannot be seen by another. Business object structures are built as ordered
 * dictionaries: the business object, then its component, the list of fields to return, and
 * search-spec pairs; a nested dictionary queries a child component. Read functions return an error
 * dictionary on bad input, while writers throw ConnectorRuntimeException only when execute() runs.
 */
package com.talsatra.integration.siebel.function;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.reader.TypedValueReader;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class SiebelFunctionsTest {
  @Rule
  public TestName testName = new TestName();

  /**
   * "locked" has a username but no password, which the login-failure check relies on.
   */
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
      .putSystemValues("siebel", ImmutableMap.of("username", "sadmin", "password", "secret"))
      .putSystemValues("locked", ImmutableMap.of("username", "sadmin"));

  /** A dictionary typed value with its entries in the given order. */
  private static TypedValue dict(Object... keysAndValues) {
    // Entry order matters here: the connector reads the first key as the business object and the
    // first key inside it as the component. A LinkedHashMap keeps that order. An odd number of
    // arguments runs past the array at i + 1.
    Map<Object, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new ObjectToTypedValueConverter().convert(map);
  }

  private static TypedValue fields(String... names) {
    // A list of strings, used both as the list of fields to return and, in one check, as a
    // wrong-typed structure.
    return new TypedValue(TalsatraTypeLong.LIST_OF_STRING, names);
  }

  /** Each test talks to its own server: the host is part of the connection string. */
  private String host() {
    return testName.getMethodName();
  }

  private void create(String name, String city) {
    // Makes an Account record in the Account component; the empty string means the component has
    // no fields or search spec. The values map must hold only strings.
    new NewRecordFunction().siebelnewrecord_talsatra_internal(scs, "siebel", host(), 2321, "SBA", "EAIObjMgr", "enu",
        dict("Account", dict("Account", "")), dict("Name", name, "City", city), null).execute();
  }

  private TypedValue query(TypedValue structure, TypedValue sorting) {
    return new ExecuteQueryFunction().siebelexecutequery_talsatra_internal(scs, "siebel", host(), 2321, "SBA",
        "EAIObjMgr", "enu", structure, sorting, false);
  }

  private Object[] names(TypedValue structure) {
    // Sorts by Name, descending, then reads Name from each row. Each row is a map keyed by
    // TypedValues of type 3, so the key is built the same way.
    Object[] rows = TypedValueReader.typedValueOf(query(structure, dict("Name", "descending"))).at("result.Result").val();
    return Arrays.stream(rows).map(row -> ((Map<TypedValue, TypedValue>) row).get(new TypedValue(3L, "Name")).getValue())
        .toArray();
  }

  private TypedValue accounts(Object... searchSpecs) {
    // Two extra slots hold the component name and its field list. For example, accounts("City",
    // "Oslo") gives dict("Account", dict("Account", [Name, City], "City", "Oslo")); with no
    // arguments it returns every account.
    Object[] entries = new Object[searchSpecs.length + 2];
    entries[0] = "Account";
    entries[1] = fields("Name", "City");
    System.arraycopy(searchSpecs, 0, entries, 2, searchSpecs.length);
    return dict("Account", dict(entries));
  }

  @Test
  public void newRecordsAreQueriedBackBySearchSpecAndSorted() {
    create("Acme", "Oslo");
    create("Zeta", "Oslo");
    create("Bolt", "Rome");

    // The City spec drops Bolt, and descending Name order puts Zeta before Acme.
    TypedValue result = query(accounts("City", "Oslo"), dict("Name", "descending"));

    Object[] rows = TypedValueReader.typedValueOf(result).at("result.Result").val();
    assertEquals(2, rows.length);
    assertEquals("Zeta", TypedValueReader.typedValueOf(result).at("result.Result[0].Name").val());
    assertEquals("Oslo", TypedValueReader.typedValueOf(result).at("result.Result[0].City").val());
    assertEquals("Acme", TypedValueReader.typedValueOf(result).at("result.Result[1].Name").val());
  }

  @Test
  public void aNestedDictionaryQueriesTheChildComponent() {
    create("Acme", "Oslo");
    // Creates a Contact record under the Account business object.
    new NewRecordFunction().siebelnewrecord_talsatra_internal(scs, "siebel", host(), 2321, "SBA", "EAIObjMgr", "enu",
        dict("Account", dict("Contact", "")), dict("Name", "Kari"), null).execute();

    // The Contact dictionary, with its field list, nests inside the Account component, so Acme's
    // child Contacts are returned.
    TypedValue structure = dict("Account", dict("Account", dict("Contact", fields("Name")), "Name", "Acme"));

    assertArrayEquals(new Object[] {"Kari"}, names(structure));
    // When the search spec matches no parent, the result's instance type is expected to be 57.
    assertEquals(57L, (long) TypedValueReader.typedValueOf(query(dict("Account", dict("Account",
        dict("Contact", fields("Name")), "Name", "Nobody")), dict())).at("result.Result").getTypedValue()
        .getInstanceType());
  }

  @Test
  public void setFieldValueChangesTheMatchingRecords() {
    create("Acme", "Oslo");
    create("Bolt", "Rome");

    new SetFieldValueFunction().siebelsetfieldvalue_talsatra_internal(scs, "siebel", host(), 2321, "SBA", "EAIObjMgr",
        "enu", dict("Account", dict("Account", "", "City", "Rome")), dict("City", "Milan"), null).execute();

    assertArrayEquals(new Object[] {"Bolt"}, names(accounts("City", "Milan")));
    // No record is left in Rome.
    assertArrayEquals(new Object[0], names(accounts("City", "Rome")));
  }

  @Test
  public void deleteRecordRemovesTheMatchingRecords() {
    create("Acme", "Oslo");
    create("Bolt", "Oslo");
    create("Cargo", "Rome");

    new DeleteRecordFunction().siebeldeleterecord_talsatra_internal(scs, "siebel", host(), 2321, "SBA", "EAIObjMgr",
        "enu", dict("Account", dict("Account", "", "City", "Oslo")), null).execute();

    assertArrayEquals(new Object[] {"Cargo"}, names(accounts()));
  }

  @Test
  public void invokeAnswersTheOutputPropertySetAsText() {
    TypedValue result = new InvokeFunction().siebelinvokemethod_talsatra_internal(scs, "siebel", host(), 2321, "SBA",
        "EAIObjMgr", "enu", "Workflow Process Manager", "RunProcess", dict("ProcessName", "Approve", "Id", "1-7"), null);

    String text = TypedValueReader.typedValueOf(result).at("result").val();
    // The output property set comes back as one text: a header line, then one "key = value" line
    // per input, in input order, joined with the platform line separator.
    assertEquals(String.join(System.lineSeparator(), "PropertySet", "ProcessName = Approve", "Id = 1-7"), text);
  }

  @Test
  public void invokeWriterRunsTheMethodAndThrowsOnErrors() {
    Writer ok = new InvokeWriterFunction().siebelinvokemethodwriter_talsatra_internal(scs, "siebel", host(), 2321,
        "SBA", "EAIObjMgr", "enu", "Workflow Process Manager", "RunProcess", dict("ProcessName", "Approve"), null);
    ok.execute();

    Writer bad = new InvokeWriterFunction().siebelinvokemethodwriter_talsatra_internal(scs, "siebel", host(), 2321,
        "SBA", "EAIObjMgr", "enu", "Workflow Process Manager", "RunProcess", dict("Count", 3L), null);
    // The non-string value fails only when execute() runs. The exception carries its own title,
    // and the connector's message is in its cause.
    ConnectorRuntimeException e = assertThrows(ConnectorRuntimeException.class, bad::execute);
    assertEquals("Error calling sblInvokeWriter", e.getTitle());
    assertEquals("invalid input value: key content of Count must be a string.", e.getCause().getMessage());
  }

  @Test
  public void invalidInputsAnswerTheErrorDictionaryOrThrow() {
    // A list where a dictionary is expected.
    assertEquals("Expected Dictionary Input For boStructure", errorCause(query(fields("Account"), dict())));
    // The component is given as a string, not a dictionary.
    assertEquals("Invalid input structure: content of first key must be a dictionary with Business Component name as "
        + "first key", errorCause(query(dict("Account", "Contact"), dict())));
    // The sort direction is upper-cased before it is checked, so the message shows SIDEWAYS.
    assertEquals("Invalid sorting value for Name field: SIDEWAYS",
        errorCause(query(accounts(), dict("Name", "sideways"))));
    assertEquals("invalid input value: key content of Count must be a string.",
        errorCause(new InvokeFunction().siebelinvokemethod_talsatra_internal(scs, "siebel", host(), 2321, "SBA",
            "EAIObjMgr", "enu", "Service", "Run", dict("Count", 3L), null)));
    assertEquals("Login failed for siebel://" + host() + ":2321/SBA/EAIObjMgr: a username and password are required",
        errorCause(new ExecuteQueryFunction().siebelexecutequery_talsatra_internal(scs, "locked", host(), 2321, "SBA",
            "EAIObjMgr", "enu", accounts(), dict(), false)));

    Writer nonStringValue = new NewRecordFunction().siebelnewrecord_talsatra_internal(scs, "siebel", host(), 2321,
        "SBA", "EAIObjMgr", "enu", dict("Account", dict("Account", "")), dict("Employees", 12L), null);
    ConnectorRuntimeException e = assertThrows(ConnectorRuntimeException.class, nonStringValue::execute);
    assertEquals("Expected String for field: Employees in new values map", e.getCause().getMessage());
  }

  /** The external system's message inside the error dictionary's message. */
  private static String errorCause(TypedValue result) {
    // Each case must report failure as success 0, not throw.
    assertEquals(0L, (long) TypedValueReader.typedValueOf(result).at("success").<Long>val());
    String message = TypedValueReader.typedValueOf(result).at("error.message").val();
    // Skips the 30-character marker, then strips a leading exception class name such as
    // "java.lang.IllegalStateException: ". Without the marker, indexOf gives -1 and the text is
    // cut from index 29.
    return message.substring(message.indexOf("Details from external system: ") + 30).replaceFirst("^[\\w.]+: ", "");
  }
}
