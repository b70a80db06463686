package com.talsatra.integration.dynamics.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.reader.TypedValueReader;
import com.appiancorp.security.external.InMemorySecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class DynamicsFunctionsTest {
  /**
   * Supplies the running method's name, which endpoint() puts into the URL path.
   */
  @Rule
  public TestName testName = new TestName();

  /**
   * "no-password" holds only a username, so the last test can reach the missing-credential error.
   */
  private final InMemorySecureCredentialsStore scs = new InMemorySecureCredentialsStore()
      .putSystemValues("dynamics", ImmutableMap.of("username", "crm", "password", "secret"))
      .putSystemValues("no-password", ImmutableMap.of("username", "crm"));

  private static final ObjectToTypedValueConverter CONVERTER = new ObjectToTypedValueConverter();

  /** A dictionary with its entries in the given order. */
  private static Map<Object, Object> map(Object... keysAndValues) {
    Map<Object, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  private static TypedValue dict(Object... keysAndValues) {
    return CONVERTER.convert(map(keysAndValues));
  }

  /** Each test has its own organization. */
  private String endpoint() {
    return "http://127.0.0.1/" + testName.getMethodName() + "/XRMServices/2011/Organization.svc";
  }

  /**
   * Turns the flat list name1, value1, name2, value2 into Key/Value dictionaries; with an odd
   * count the last name is dropped by the integer division. When id is null the "Id" key is left
   * out altogether.
   */
  private static TypedValue entity(String id, String logicalName, Object... attributes) {
    Map<?, ?>[] pairs = new Map<?, ?>[attributes.length / 2];
    for (int i = 0; i < pairs.length; i++) {
      pairs[i] = map("Key", attributes[2 * i], "Value", attributes[2 * i + 1]);
    }
    Map<Object, Object> entity = map("LogicalName", logicalName, "Attributes", pairs);
    if (id != null) {
      entity.put("Id", id);
    }
    return dict("Entity", entity);
  }

  private void create(String name, String city) throws Exception {
    new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        entity(null, "account", "name", name, "city", city)).execute();
  }

  private TypedValue fetch(String fetchXml) {
    return new DynamicsRetrieveMultipleFunction().dynamicsRetrieveMultiple_talsatra_internal(null, scs, "dynamics",
        false, endpoint(), dict("FetchExpression", fetchXml));
  }

  /**
   * Asks only for the name attribute of accounts whose city is Oslo. This is why results carry
   * just "name".
   */
  private static final String OSLO_ACCOUNTS = "<fetch><entity name=\"account\"><attribute name=\"name\"/>"
      + "<filter><condition attribute=\"city\" operator=\"eq\" value=\"Oslo\"/></filter></entity></fetch>";

  /** The id of the one account in Oslo. */
  private String osloAccountId() {
    // Takes the first match, so it assumes the test made exactly one Oslo account.
    return TypedValueReader.typedValueOf(fetch(OSLO_ACCOUNTS)).at("result.Entities[0].Id").val();
  }

  private TypedValue retrieve(String id, Object columnSet) {
    return new DynamicsRetrieveFunction().DynamicsRetrieve_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        dict("EntityName", "account", "Id", id, "ColumnSet", columnSet));
  }

  /**
   * AllColumns set to a BOOLEAN of 1, the true value used throughout these dictionaries.
   */
  private static final Map<Object, Object> ALL_COLUMNS = map("AllColumns", new TypedValue(TalsatraTypeLong.BOOLEAN, 1L));

  /**
   * Two accounts are created, but the city filter keeps only Acme, with name as its only
   * attribute.
   */
  @Test
  public void createdRecordsAreFoundByFetchExpression() throws Exception {
    create("Acme", "Oslo");
    create("Bolt", "Rome");

    TypedValueReader result = TypedValueReader.typedValueOf(fetch(OSLO_ACCOUNTS));

    assertEquals(true, result.at("success").val());
    Object[] entities = result.at("result.Entities").val();
    assertEquals(1, entities.length);
    assertEquals("account", result.at("result.Entities[0].LogicalName").val());
    assertEquals(ImmutableMap.of(new TypedValue(3L, "name"), new TypedValue(3L, "Acme")),
        result.at("result.Entities[0].Attributes").val());
  }

  @Test
  public void retrieveAnswersTheColumnSetsColumns() throws Exception {
    new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        entity(null, "account", "name", "Acme", "city", "Oslo", "numberofemployees", 42L)).execute();
    String id = osloAccountId();

    // A column set listing only "city" returns only that attribute.
    TypedValueReader some = TypedValueReader.typedValueOf(retrieve(id, map("Columns", new String[] {"city"})));
    assertEquals(true, some.at("success").val());
    assertEquals(id, some.at("result.Id").val());
    assertEquals(ImmutableMap.of(new TypedValue(3L, "city"), new TypedValue(3L, "Oslo")),
        some.at("result.Attributes").val());

    Map<?, ?> all = TypedValueReader.typedValueOf(retrieve(id, ALL_COLUMNS)).at("result.Attributes").val();
    // Three attributes come back: name, city and numberofemployees. The Long 42 returns typed as
    // INTEGER.
    assertEquals(3, all.size());
    assertEquals(new TypedValue(TalsatraTypeLong.INTEGER, 42L), all.get(new TypedValue(3L, "numberofemployees")));
  }

  @Test
  public void updateChangesTheAttributes() throws Exception {
    create("Acme", "Oslo");
    String id = osloAccountId();

    // The update sends only city, and the following retrieve shows name kept as it was.
    new DynamicsUpdateFunction().dynamicsUpdate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        entity(id, "account", "city", "Bergen")).execute();

    TypedValueReader result = TypedValueReader.typedValueOf(retrieve(id, ALL_COLUMNS));
    assertEquals("Bergen", result.at("result.Attributes.city").val());
    assertEquals("Acme", result.at("result.Attributes.name").val());
  }

  @Test
  public void deleteRemovesTheRecord() throws Exception {
    create("Acme", "Oslo");
    String id = osloAccountId();

    new DynamicsDeleteFunction().dynamicsDelete_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        dict("EntityName", "account", "Id", id)).execute();

    TypedValueReader result = TypedValueReader.typedValueOf(retrieve(id, ALL_COLUMNS));
    // After the delete, retrieve answers an error dictionary instead of throwing.
    assertEquals(false, result.at("success").val());
    assertTrue(result.at("error.message").<String>val().endsWith("account With Id = " + id + " Does Not Exist"));
  }

  @Test
  public void associateRecordsAndDisassociateThem() throws Exception {
    create("Acme", "Oslo");
    String account = osloAccountId();
    new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        entity("c-1", "contact", "fullname", "Kari Nordmann")).execute();
    TypedValue params = dict("EntityName", "account", "EntityId", account,
        "RelatedEntities", new Map<?, ?>[] {map("Id", "c-1", "LogicalName", "contact", "Name", "Kari Nordmann")},
        "Relationship", map("SchemaName", "account_primary_contact"));

    // The same params drive associate and both disassociate calls. The second disassociate throws
    // because the first already removed the link.
    new DynamicsAssociateFunction().dynamicsAssociate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        params).execute();
    new DynamicsDisassociateFunction().dynamicsDisassociate_talsatra_internal(null, scs, "dynamics", false,
        endpoint(), params).execute();

    ConnectorRuntimeException e = assertThrows(ConnectorRuntimeException.class, () -> new DynamicsDisassociateFunction()
        .dynamicsDisassociate_talsatra_internal(null, scs, "dynamics", false, endpoint(), params).execute());
    assertTrue(e.getMessage(), e.getMessage().endsWith("The records are not associated by account_primary_contact"));
  }

  /**
   * The account is created with its related contact inside RelatedEntities. A disassociate of that
   * pair then runs without error, which shows the create stored the association.
   */
  @Test
  public void createStoresRelatedEntitiesAssociatedWithTheRecord() throws Exception {
    TypedValue no = new TypedValue(TalsatraTypeLong.BOOLEAN, 0L);
    Map<Object, Object> contacts = map("Entities", new Map<?, ?>[] {map("Id", "c-1", "LogicalName", "contact",
        "Attributes", new Map<?, ?>[] {map("Key", "fullname", "Value", "Kari")})}, "EntityName", "contact",
        "MinActiveRowVersion", "", "MoreRecords", no, "PagingCookie", "", "TotalRecordCount", 1L,
        "TotalRecordCountLimitExceeded", no);
    Map<Object, Object> role = map("PrimaryEntityRole", "Referenced", "SchemaName", "account_primary_contact");
    // The related entry holds the role's keys itself, plus the role again under "Relationship" and
    // the contacts under "EntityCollection".
    Map<Object, Object> related = new LinkedHashMap<>(role);
    related.putAll(map("Relationship", role, "EntityCollection", contacts));
    new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        dict("Entity", map("Id", "a-1", "LogicalName", "account", "Attributes", new Map<?, ?>[0],
            "RelatedEntities", new Map<?, ?>[] {related}))).execute();

    new DynamicsDisassociateFunction().dynamicsDisassociate_talsatra_internal(null, scs, "dynamics", false,
        endpoint(), dict("EntityName", "account", "EntityId", "a-1", "RelatedEntities", new Map<?, ?>[] {map("Id",
            "c-1", "LogicalName", "contact", "Name", "Kari")}, "Relationship", role)).execute();
  }

  @Test
  public void invalidParamsAnswerTheErrorDictionaryOrThrow() throws Exception {
    // Retrieve answers bad params as an error dictionary: a plain string, a dictionary without Id,
    // and a query with two entries instead of one.
    assertEquals("Only dictionaries are allowed as input", cause(retrieveWith(new TypedValue(3L, "account"))));
    assertEquals("Missing expected parameter: Id", cause(retrieveWith(dict("EntityName", "account",
        "ColumnSet", ALL_COLUMNS))));
    assertEquals("Input dictionary must contain one and only one element", cause(new DynamicsRetrieveMultipleFunction()
        .dynamicsRetrieveMultiple_talsatra_internal(null, scs, "dynamics", false, endpoint(),
            dict("FetchExpression", OSLO_ACCOUNTS, "QueryExpression", "x"))));
    // With an empty params dictionary, the credentials problem is still what gets reported, by
    // error title.
    TypedValueReader missingKey = TypedValueReader.typedValueOf(new DynamicsRetrieveFunction()
        .DynamicsRetrieve_talsatra_internal(null, scs, "nowhere", false, endpoint(), dict()));
    assertEquals("SCS Key Not Found", missingKey.at("error.title").val());
    TypedValueReader missingPassword = TypedValueReader.typedValueOf(new DynamicsRetrieveFunction()
        .DynamicsRetrieve_talsatra_internal(null, scs, "no-password", false, endpoint(), dict()));
    assertEquals("Credential key not defined", missingPassword.at("error.title").val());

    // Create rejects a non-dictionary when called, without execute(), and throws where retrieve
    // would answer a dictionary.
    ConnectorRuntimeException notADictionary = assertThrows(ConnectorRuntimeException.class,
        () -> new DynamicsCreateFunction().dynamicsCreate_talsatra_internal(null, scs, "dynamics", false, endpoint(),
            new TypedValue(3L, "account")));
    assertTrue(notADictionary.getMessage().endsWith("Only dictionaries are allowed as input"));
    // An unknown id fails only when the delete runs, with the external system's not-found text at
    // the end of the message.
    ConnectorRuntimeException unknownId = assertThrows(ConnectorRuntimeException.class,
        () -> new DynamicsDeleteFunction().dynamicsDelete_talsatra_internal(null, scs, "dynamics", false, endpoint(),
            dict("EntityName", "account", "Id", "no-such-id")).execute());
    assertTrue(unknownId.getMessage().endsWith("account With Id = no-such-id Does Not Exist"));
  }

  private TypedValue retrieveWith(TypedValue params) {
    return new DynamicsRetrieveFunction().DynamicsRetrieve_talsatra_internal(null, scs, "dynamics", false, endpoint(),
        params);
  }

  /** The external system's message inside the error dictionary's message. */
  private static String cause(TypedValue result) {
    assertEquals(false, TypedValueReader.typedValueOf(result).at("success").val());
    String message = TypedValueReader.typedValueOf(result).at("error.message").val();
    // 30 is the length of "Details from external system: ", so the cut starts right after it; if
    // that text is missing, indexOf gives -1 and the cut starts at 29. replaceFirst then drops a
    // leading dotted exception name and ": ", so "a.b.Error: Missing expected parameter: Id"
    // becomes "Missing expected parameter: Id".
    return message.substring(message.indexOf("Details from external system: ") + 30).replaceFirst("^[\\w.]+: ", "");
  }
}
