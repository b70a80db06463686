// Stand-in for the Dynamics organization service's generated SOAP client, which no registry serves: the seven operations work on an in-memory organization per URL; not the vendor's client.
package com.microsoft.dynamics;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OrganizationServiceStub {

  /** A stored record: its entity name and attribute values. */
  private static final class StoredRecord {
    final String logicalName;
    final Map<String, Object> values = new LinkedHashMap<>();

    StoredRecord(String logicalName) {
      this.logicalName = logicalName;
    }
  }

  /** An organization: records by id, and the relationships recorded between them. */
  private static final class Organization {
    final Map<String, StoredRecord> records = new ConcurrentHashMap<>();
    final Set<String> relationships = ConcurrentHashMap.newKeySet();
  }

  private static final Map<String, Organization> ORGANIZATIONS = new ConcurrentHashMap<>();

  private final Organization organization;
  private final String username;
  private final String password;

  public OrganizationServiceStub(Map<String, Object> configuration, String targetEndpoint, String username,
      String password) throws MalformedURLException {
    if (configuration == null) {
      throw new IllegalArgumentException("No client configuration");
    }
    String url = new URL(targetEndpoint).toString();
    this.organization = ORGANIZATIONS.computeIfAbsent(url, key -> new Organization());
    this.username = username;
    this.password = password;
  }

  public CreateResponse create(Create create) throws RemoteException {
    authenticate();
    CreateResponse response = new CreateResponse();
    response.createResult = insert(create.getEntity());
    return response;
  }

  /** Stores an entity and, as a deep insert does, its related entities, associated with it. */
  private Guid insert(Entity entity) {
    Guid id = new Guid();
    id.setGuid(entity.getId() != null ? entity.getId().getGuid() : UUID.randomUUID().toString());
    StoredRecord stored = new StoredRecord(entity.getLogicalName());
    merge(stored, entity.getAttributes());
    // An id already in use silently replaces the stored record, where the real service rejects a
    // create with a duplicate key.
    organization.records.put(id.getGuid(), stored);
    if (entity.getRelatedEntities() != null && entity.getRelatedEntities().pairs != null) {
      for (KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN pair : entity.getRelatedEntities().pairs) {
        Entity[] related = pair.getValue().getEntities().getEntity();
        for (Entity relatedEntity : related == null ? new Entity[0] : related) {
          organization.relationships.add(pair.getKey().getSchemaName() + ":" + id + ":" + insert(relatedEntity));
        }
      }
    }
    return id;
  }

  public RetrieveResponse retrieve(Retrieve retrieve) throws RemoteException {
    authenticate();
    StoredRecord stored = find(retrieve.entityName, retrieve.id);
    ColumnSet columns = retrieve.columnSet;
    RetrieveResponse response = new RetrieveResponse();
    response.retrieveResult = entity(retrieve.id.getGuid(), stored, columns == null || columns.allColumns ? null
        : columns.columns == null ? List.of() : Arrays.asList(columns.columns.getString()));
    return response;
  }

  public RetrieveMultipleResponse retrieveMultiple(RetrieveMultiple retrieveMultiple) throws RemoteException {
    authenticate();
    // Only fetch expressions are answered; the real service also takes QueryExpression and
    // QueryByAttribute queries.
    if (!(retrieveMultiple.query instanceof FetchExpression)) {
      throw new RemoteException("Only fetch expressions are supported");
    }
    Element entityElement;
    try {
      Element fetch = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(new StringReader(((FetchExpression) retrieveMultiple.query).getQuery())))
          .getDocumentElement();
      entityElement = (Element) fetch.getElementsByTagName("entity").item(0);
    } catch (Exception e) {
      throw new RemoteException("Invalid fetch expression", e);
    }
    if (entityElement == null) {
      throw new RemoteException("The fetch expression names no entity");
    }
    String entityName = entityElement.getAttribute("name");
    List<String> columns = null;
    if (entityElement.getElementsByTagName("all-attributes").getLength() == 0) {
      columns = new ArrayList<>();
      NodeList attributes = entityElement.getElementsByTagName("attribute");
      for (int i = 0; i < attributes.getLength(); i++) {
        columns.add(((Element) attributes.item(i)).getAttribute("name"));
      }
    }
    // Conditions are collected anywhere under the entity element and all must hold, so filter
    // types such as "or" and conditions on linked entities are not honoured as the real service
    // honours them.
    NodeList conditions = entityElement.getElementsByTagName("condition");
    ArrayOfEntity entities = new ArrayOfEntity();
    // Order elements and top or count settings are not read, so records come back in no set order,
    // unlike the real service, which sorts and limits them.
    for (Map.Entry<String, StoredRecord> stored : organization.records.entrySet()) {
      if (stored.getValue().logicalName.equals(entityName) && matches(stored.getValue(), conditions)) {
        entities.addEntity(entity(stored.getKey(), stored.getValue(), columns));
      }
    }
    EntityCollection collection = new EntityCollection();
    collection.setEntityName(entityName);
    collection.setEntities(entities);
    // No paging: every match comes back in one page with no cookie, where the real service pages
    // large result sets.
    collection.setMoreRecords(false);
    collection.setTotalRecordCount(entities.getEntity() == null ? 0 : entities.getEntity().length);
    RetrieveMultipleResponse response = new RetrieveMultipleResponse();
    response.retrieveMultipleResult = collection;
    return response;
  }

  public UpdateResponse update(Update update) throws RemoteException {
    authenticate();
    merge(find(update.getEntity().getLogicalName(), update.getEntity().getId()), update.getEntity().getAttributes());
    return new UpdateResponse();
  }

  public DeleteResponse delete(Delete delete) throws RemoteException {
    authenticate();
    find(delete.entityName, delete.id);
    // Relationships naming the deleted record are left in place, where the real service removes
    // its associations along with it.
    organization.records.remove(delete.id.getGuid());
    return new DeleteResponse();
  }

  public AssociateResponse associate(Associate associate) throws RemoteException {
    authenticate();
    // Neither the relationship name is checked nor a repeated association refused; the real
    // service rejects unknown relationships and duplicate associations.
    organization.relationships.addAll(relationships(associate.entityName, associate.entityId,
        associate.relationship, associate.relatedEntities));
    return new AssociateResponse();
  }

  public DisassociateResponse disassociate(Disassociate disassociate) throws RemoteException {
    authenticate();
    Set<String> relationships = relationships(disassociate.entityName, disassociate.entityId,
        disassociate.relationship, disassociate.relatedEntities);
    if (!organization.relationships.containsAll(relationships)) {
      throw new RemoteException("The records are not associated by " + disassociate.relationship.getSchemaName());
    }
    organization.relationships.removeAll(relationships);
    return new DisassociateResponse();
  }

  private void authenticate() throws RemoteException {
    // Any non-empty username and password pass; no credentials are checked, unlike the real
    // service.
    if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
      throw new RemoteException("Unauthorized: a username and password are required");
    }
  }

  private StoredRecord find(String logicalName, Guid id) throws RemoteException {
    StoredRecord stored = id == null ? null : organization.records.get(id.getGuid());
    if (stored == null || !stored.logicalName.equals(logicalName)) {
      throw new RemoteException(logicalName + " With Id = " + (id == null ? null : id.getGuid()) + " Does Not Exist");
    }
    return stored;
  }

  private Set<String> relationships(String entityName, Guid entityId, Relationship relationship,
      EntityReferenceCollection relatedEntities) throws RemoteException {
    find(entityName, entityId);
    Set<String> relationships = new HashSet<>();
    if (relatedEntities != null && relatedEntities.getEntityReference() != null) {
      for (EntityReference related : relatedEntities.getEntityReference()) {
        find(related.getLogicalName(), related.getId());
        relationships.add(relationship.getSchemaName() + ":" + entityId.getGuid() + ":" + related.getId().getGuid());
      }
    }
    return relationships;
  }

  private static void merge(StoredRecord stored, AttributeCollection attributes) {
    if (attributes != null && attributes.getKeyValuePairOfstringanyType() != null) {
      for (KeyValuePairOfstringanyType attribute : attributes.getKeyValuePairOfstringanyType()) {
        stored.values.put(attribute.getKey(), attribute.getValue());
      }
    }
  }

  private static boolean matches(StoredRecord stored, NodeList conditions) throws RemoteException {
    for (int i = 0; i < conditions.getLength(); i++) {
      Element condition = (Element) conditions.item(i);
      // Only the eq operator is accepted, and values are compared as strings; FetchXML on the real
      // service offers many more operators.
      if (!condition.getAttribute("operator").equals("eq")) {
        throw new RemoteException("Unsupported condition operator: " + condition.getAttribute("operator"));
      }
      Object value = stored.values.get(condition.getAttribute("attribute"));
      if (value == null || !value.toString().equals(condition.getAttribute("value"))) {
        return false;
      }
    }
    return true;
  }

  /** The entity of a stored record with the given columns, or all of them where columns is null. */
  private static Entity entity(String id, StoredRecord stored, List<String> columns) {
    Entity copy = new Entity();
    Guid guid = new Guid();
    guid.setGuid(id);
    copy.setId(guid);
    copy.setLogicalName(stored.logicalName);
    AttributeCollection attributes = new AttributeCollection();
    for (Map.Entry<String, Object> value : stored.values.entrySet()) {
      if (columns == null || columns.contains(value.getKey())) {
        KeyValuePairOfstringanyType pair = new KeyValuePairOfstringanyType();
        pair.setKey(value.getKey());
        pair.setValue(value.getValue());
        attributes.addKeyValuePairOfstringanyType(pair);
      }
    }
    copy.setAttributes(attributes);
    return copy;
  }

  private static <T> T[] append(T[] array, T item, T[] empty) {
    T[] grown = Arrays.copyOf(array == null ? empty : array, (array == null ? 0 : array.length) + 1);
    grown[grown.length - 1] = item;
    return grown;
  }

  public static class Guid {
    private String guid;

    public String getGuid() {
      return guid;
    }

    public void setGuid(String guid) {
      this.guid = guid;
    }

    @Override
    public String toString() {
      return guid;
    }
  }

  public static class ArrayOfstring {
    private String[] string;

    public String[] getString() {
      return string;
    }

    public void addString(String item) {
      string = append(string, item, new String[0]);
    }
  }

  public static class KeyValuePairOfstringanyType {
    private String key;
    private Object value;

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }
  }

  public static class KeyValuePairOfstringstring {
    private String key;
    private String value;

    public String getKey() {
      return key;
    }

    public void setKey(String key) {
      this.key = key;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }
  }

  public static class KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN {
    private Relationship key;
    private EntityCollection value;

    public Relationship getKey() {
      return key;
    }

    public void setKey(Relationship key) {
      this.key = key;
    }

    public EntityCollection getValue() {
      return value;
    }

    public void setValue(EntityCollection value) {
      this.value = value;
    }
  }

  public static class AttributeCollection {
    private KeyValuePairOfstringanyType[] pairs;

    public KeyValuePairOfstringanyType[] getKeyValuePairOfstringanyType() {
      return pairs;
    }

    public void addKeyValuePairOfstringanyType(KeyValuePairOfstringanyType pair) {
      pairs = append(pairs, pair, new KeyValuePairOfstringanyType[0]);
    }
  }

  public static class FormattedValueCollection {
    private KeyValuePairOfstringstring[] pairs;

    public KeyValuePairOfstringstring[] getKeyValuePairOfstringstring() {
      return pairs;
    }

    public void setKeyValuePairOfstringstring(KeyValuePairOfstringstring[] pairs) {
      this.pairs = pairs;
    }

    public void addKeyValuePairOfstringstring(KeyValuePairOfstringstring pair) {
      pairs = append(pairs, pair, new KeyValuePairOfstringstring[0]);
    }
  }

  public static class RelatedEntityCollection {
    private KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[] pairs;

    public KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[] getKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN() {
      return pairs;
    }

    public void setKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN(
        KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[] pairs) {
      this.pairs = pairs;
    }

    public void addKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN(
        KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN pair) {
      pairs = append(pairs, pair, new KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[0]);
    }
  }

  public enum EntityRole {
    Referenced, Referencing;

    public String getValue() {
      return name();
    }
  }

  public enum EntityState {
    Unchanged, Created, Changed;

    public String getValue() {
      return name();
    }
  }

  public static class Relationship {
    private EntityRole primaryEntityRole;
    private String schemaName;

    public EntityRole getPrimaryEntityRole() {
      return primaryEntityRole;
    }

    public void setPrimaryEntityRole(EntityRole primaryEntityRole) {
      this.primaryEntityRole = primaryEntityRole;
    }

    public String getSchemaName() {
      return schemaName;
    }

    public void setSchemaName(String schemaName) {
      this.schemaName = schemaName;
    }
  }

  public static class Entity {
    private Guid id;
    private String logicalName;
    private AttributeCollection attributes;
    private FormattedValueCollection formattedValues;
    private RelatedEntityCollection relatedEntities;
    private EntityState entityState;

    public Guid getId() {
      return id;
    }

    public void setId(Guid id) {
      this.id = id;
    }

    public String getLogicalName() {
      return logicalName;
    }

    public void setLogicalName(String logicalName) {
      this.logicalName = logicalName;
    }

    public AttributeCollection getAttributes() {
      return attributes;
    }

    public void setAttributes(AttributeCollection attributes) {
      this.attributes = attributes;
    }

    public FormattedValueCollection getFormattedValues() {
      return formattedValues;
    }

    public void setFormattedValues(FormattedValueCollection formattedValues) {
      this.formattedValues = formattedValues;
    }

    public RelatedEntityCollection getRelatedEntities() {
      return relatedEntities;
    }

    public void setRelatedEntities(RelatedEntityCollection relatedEntities) {
      this.relatedEntities = relatedEntities;
    }

    public EntityState getEntityState() {
      return entityState;
    }
  }

  public static class ArrayOfEntity {
    private Entity[] entity;

    public Entity[] getEntity() {
      return entity;
    }

    public void addEntity(Entity item) {
      entity = append(entity, item, new Entity[0]);
    }
  }

  public static class EntityCollection {
    private ArrayOfEntity entities;
    private String entityName;
    private String minActiveRowVersion;
    private Boolean moreRecords;
    private String pagingCookie;
    private Integer totalRecordCount;
    private Boolean totalRecordCountLimitExceeded;

    public ArrayOfEntity getEntities() {
      return entities;
    }

    public void setEntities(ArrayOfEntity entities) {
      this.entities = entities;
    }

    public String getEntityName() {
      return entityName;
    }

    public void setEntityName(String entityName) {
      this.entityName = entityName;
    }

    public String getMinActiveRowVersion() {
      return minActiveRowVersion;
    }

    public void setMinActiveRowVersion(String minActiveRowVersion) {
      this.minActiveRowVersion = minActiveRowVersion;
    }

    public Boolean getMoreRecords() {
      return moreRecords;
    }

    public void setMoreRecords(Boolean moreRecords) {
      this.moreRecords = moreRecords;
    }

    public String getPagingCookie() {
      return pagingCookie;
    }

    public void setPagingCookie(String pagingCookie) {
      this.pagingCookie = pagingCookie;
    }

    public Integer getTotalRecordCount() {
      return totalRecordCount;
    }

    public void setTotalRecordCount(Integer totalRecordCount) {
      this.totalRecordCount = totalRecordCount;
    }

    public Boolean getTotalRecordCountLimitExceeded() {
      return totalRecordCountLimitExceeded;
    }

    public void setTotalRecordCountLimitExceeded(Boolean totalRecordCountLimitExceeded) {
      this.totalRecordCountLimitExceeded = totalRecordCountLimitExceeded;
    }
  }

  public static class EntityReference {
    private Guid id;
    private String logicalName;
    private String name;

    public Guid getId() {
      return id;
    }

    public void setId(Guid id) {
      this.id = id;
    }

    public String getLogicalName() {
      return logicalName;
    }

    public void setLogicalName(String logicalName) {
      this.logicalName = logicalName;
    }

    public void setName(String name) {
      this.name = name;
    }
  }

  public static class EntityReferenceCollection {
    private EntityReference[] entityReference;

    public EntityReference[] getEntityReference() {
      return entityReference;
    }

    public void setEntityReference(EntityReference[] entityReference) {
      this.entityReference = entityReference;
    }

    public void addEntityReference(EntityReference reference) {
      entityReference = append(entityReference, reference, new EntityReference[0]);
    }
  }

  public static class ColumnSet {
    private boolean allColumns;
    private ArrayOfstring columns;

    public void setAllColumns(boolean allColumns) {
      this.allColumns = allColumns;
    }

    public void setColumns(ArrayOfstring columns) {
      this.columns = columns;
    }
  }

  public static class QueryBase {
  }

  public static class FetchExpression extends QueryBase {
    private String query;

    public String getQuery() {
      return query;
    }

    public void setQuery(String query) {
      this.query = query;
    }
  }

  /** Built by the connector but never sent; the stand-in answers fetch expressions only. */
  public static class QueryByAttribute extends QueryBase {
    public void setAttributes(ArrayOfstring attributes) {
    }

    public void setColumnSet(ColumnSet columnSet) {
    }

    public void setEntityName(String entityName) {
    }

    public void setOrders(Object orders) {
    }

    public void setPageInfo(Object pageInfo) {
    }

    public void setTopCount(int topCount) {
    }

    public void setValues(Object values) {
    }
  }

  /** Built by the connector but never sent; the stand-in answers fetch expressions only. */
  public static class QueryExpression extends QueryBase {
    public void setColumnSet(ColumnSet columnSet) {
    }

    public void setCriteria(Object criteria) {
    }

    public void setDistinct(boolean distinct) {
    }

    public void setEntityName(String entityName) {
    }

    public void setLinkEntities(Object linkEntities) {
    }

    public void setNoLock(boolean noLock) {
    }

    public void setOrders(Object orders) {
    }

    public void setPageInfo(Object pageInfo) {
    }

    public void setTopCount(int topCount) {
    }
  }

  public static class Create {
    private Entity entity;

    public Entity getEntity() {
      return entity;
    }

    public void setEntity(Entity entity) {
      this.entity = entity;
    }
  }

  public static class Update extends Create {
  }

  public static class Retrieve {
    private ColumnSet columnSet;
    private String entityName;
    private Guid id;

    public void setColumnSet(ColumnSet columnSet) {
      this.columnSet = columnSet;
    }

    public void setEntityName(String entityName) {
      this.entityName = entityName;
    }

    public void setId(Guid id) {
      this.id = id;
    }
  }

  public static class RetrieveMultiple {
    private QueryBase query;

    public void setQuery(QueryBase query) {
      this.query = query;
    }
  }

  public static class Delete {
    private String entityName;
    private Guid id;

    public void setEntityName(String entityName) {
      this.entityName = entityName;
    }

    public void setId(Guid id) {
      this.id = id;
    }
  }

  public static class Associate {
    String entityName;
    Guid entityId;
    EntityReferenceCollection relatedEntities;
    Relationship relationship;

    public void setEntityName(String entityName) {
      this.entityName = entityName;
    }

    public void setEntityId(Guid entityId) {
      this.entityId = entityId;
    }

    public void setRelatedEntities(EntityReferenceCollection relatedEntities) {
      this.relatedEntities = relatedEntities;
    }

    public void setRelationship(Relationship relationship) {
      this.relationship = relationship;
    }
  }

  public static class Disassociate extends Associate {
  }

  public static class CreateResponse {
    private Guid createResult;

    public Guid getCreateResult() {
      return createResult;
    }
  }

  public static class RetrieveResponse {
    private Entity retrieveResult;

    public Entity getRetrieveResult() {
      return retrieveResult;
    }
  }

  public static class RetrieveMultipleResponse {
    private EntityCollection retrieveMultipleResult;

    public EntityCollection getRetrieveMultipleResult() {
      return retrieveMultipleResult;
    }

    public boolean isRetrieveMultipleResultSpecified() {
      return retrieveMultipleResult != null;
    }
  }

  public static class UpdateResponse {
  }

  public static class DeleteResponse {
  }

  public static class AssociateResponse {
  }

  public static class DisassociateResponse {
  }
}
