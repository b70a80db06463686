/*
 * Translates between the platform's TypedValue data and the Dynamics organization service SOAP
 * stub objects, in both directions. Request builders such as dictionary2Retrieve and
 * dictionary2Create read a dictionary of STRING-keyed TypedValues through getParameter.
 * getParameter throws when a required key is missing, and the values it returns go to smaller
 * converters for column sets, entities, relationships and collections, which can call one another
 * recursively. Response converters turn stub responses back into dictionaries: entity2TalsatraType
 * flattens an Entity, and inferTalsatraType picks a platform type for each raw value. The
 * generic-response methods then wrap a result or an exception in a success/result/error envelope,
 * and getInstance hands out one shared instance.
 */
package com.talsatra.integration.dynamics.service.util;

import com.talsatra.integration.dynamics.datatype.DynamicsAssociateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsCreateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsDeleteResult;
import com.talsatra.integration.dynamics.datatype.DynamicsDisassociateResult;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveMultipleResult;
import com.talsatra.integration.dynamics.datatype.DynamicsRetrieveResult;
import com.talsatra.integration.dynamics.datatype.DynamicsUpdateResult;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.microsoft.dynamics.OrganizationServiceStub;
import com.microsoft.dynamics.OrganizationServiceStub.ArrayOfEntity;
import com.microsoft.dynamics.OrganizationServiceStub.ArrayOfstring;
import com.microsoft.dynamics.OrganizationServiceStub.Associate;
import com.microsoft.dynamics.OrganizationServiceStub.AttributeCollection;
import com.microsoft.dynamics.OrganizationServiceStub.ColumnSet;
import com.microsoft.dynamics.OrganizationServiceStub.Create;
import com.microsoft.dynamics.OrganizationServiceStub.Delete;
import com.microsoft.dynamics.OrganizationServiceStub.Disassociate;
import com.microsoft.dynamics.OrganizationServiceStub.Entity;
import com.microsoft.dynamics.OrganizationServiceStub.EntityCollection;
import com.microsoft.dynamics.OrganizationServiceStub.EntityReference;
import com.microsoft.dynamics.OrganizationServiceStub.EntityReferenceCollection;
import com.microsoft.dynamics.OrganizationServiceStub.EntityRole;
import com.microsoft.dynamics.OrganizationServiceStub.EntityState;
import com.microsoft.dynamics.OrganizationServiceStub.FetchExpression;
import com.microsoft.dynamics.OrganizationServiceStub.FormattedValueCollection;
import com.microsoft.dynamics.OrganizationServiceStub.Guid;
import com.microsoft.dynamics.OrganizationServiceStub.KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN;
import com.microsoft.dynamics.OrganizationServiceStub.KeyValuePairOfstringanyType;
import com.microsoft.dynamics.OrganizationServiceStub.KeyValuePairOfstringstring;
import com.microsoft.dynamics.OrganizationServiceStub.QueryBase;
import com.microsoft.dynamics.OrganizationServiceStub.QueryByAttribute;
import com.microsoft.dynamics.OrganizationServiceStub.QueryExpression;
import com.microsoft.dynamics.OrganizationServiceStub.RelatedEntityCollection;
import com.microsoft.dynamics.OrganizationServiceStub.Relationship;
import com.microsoft.dynamics.OrganizationServiceStub.Retrieve;
import com.microsoft.dynamics.OrganizationServiceStub.RetrieveMultiple;
import com.microsoft.dynamics.OrganizationServiceStub.Update;

import java.sql.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DynamicsConversionUtil {
	/**
	 * Lazily created on the first getInstance call and reused afterwards; the other fields are
	 * constant strings, so each conversion works only on its arguments.
	 */
	private static DynamicsConversionUtil instance = null;

	// Error String
	private static final String dictionaryErrorFormat = "Invalid parameter input for %s. Only Dictionaries are supported";
	/**
	 * Filled by String.format with the parameter description and the expected type; for example
	 * ("AllColumns object", "Boolean") gives "Invalid parameter input for AllColumns object. Only
	 * Boolean are supported".
	 */
	private static final String typeMismatchErrorFormat = "Invalid parameter input for %s. Only %s are supported";
	private static final String listOfdictionaryErrorFormat = "Invalid parameter input for %s. Only lists of Dictionaries are supported";
	/**
	 * Message used when a params value, or an element of an attribute list, holds no map where one
	 * is required.
	 */
	private static final String nullInputError = "Invalid parameter input";

	/**
	 * Private so that instances are obtained only through getInstance.
	 */
	private DynamicsConversionUtil() {
	}

	/**
	 * Returns the shared instance, creating it on the first call and handing back that same object
	 * on every later call.
	 */
	public static DynamicsConversionUtil getInstance() {
		if (instance == null) {
			instance = new DynamicsConversionUtil();
		}

		return instance;
	}

	/**
	 * Returns null for a null response; otherwise wraps the flattened entity from
	 * entity2TalsatraType, which is itself a NULL-typed value when the response carries no entity.
	 */
	public DynamicsRetrieveResult retrieveResponse2Talsatra(OrganizationServiceStub.RetrieveResponse retrieveResponse) {
		DynamicsRetrieveResult dynamicsRetrieveResult = null;

		if (retrieveResponse != null) {
			dynamicsRetrieveResult = new DynamicsRetrieveResult();

			dynamicsRetrieveResult.setResult(entity2TalsatraType(retrieveResponse.getRetrieveResult()));
		}

		return dynamicsRetrieveResult;
	}

	/**
	 * Builds a result whose value is a dictionary with the single key Entities. With an entity
	 * array present, Entities is a LIST_OF_DICTIONARY holding one map per entity in response
	 * order; without one, Entities is NULL-typed. When the response has no collection at all, the
	 * whole result is a NULL-typed value instead of a dictionary, and a null response yields null.
	 */
	public DynamicsRetrieveMultipleResult retrieveMultipleResponse2Talsatra(
			OrganizationServiceStub.RetrieveMultipleResponse retrieveMultipleResponse) {
		DynamicsRetrieveMultipleResult result = null;

		if (retrieveMultipleResponse != null) {
			result = new DynamicsRetrieveMultipleResult();
			// Copies the stub's flag telling whether the result element was present in the SOAP
			// response.
			result.setIsSpecified(retrieveMultipleResponse.isRetrieveMultipleResultSpecified());

			OrganizationServiceStub.EntityCollection entityCollection = retrieveMultipleResponse
					.getRetrieveMultipleResult();

			TypedValue typedValue = null;

			if (entityCollection != null) {
				LinkedHashMap<TypedValue, TypedValue> linkedHashMap = new LinkedHashMap<TypedValue, TypedValue>();
				OrganizationServiceStub.ArrayOfEntity arrayOfEntity = entityCollection.getEntities();

				OrganizationServiceStub.Entity[] entities = null;

				// The assignment inside the condition reads the entity array once; both a missing
				// ArrayOfEntity and a missing inner array fall through to the else branch.
				if (arrayOfEntity != null && (entities = arrayOfEntity.getEntity()) != null) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<TypedValue, TypedValue>[] linkedHashMaps = new LinkedHashMap[entities.length];

					int i = 0;
					for (OrganizationServiceStub.Entity e : entities) {
						TypedValue value = entity2TalsatraType(e);

						// entity2TalsatraType returns a NULL-typed value for a null entity and a
						// DICTIONARY wrapping a LinkedHashMap otherwise, so the cast is taken only
						// in the second case; three entities with the middle one null give the
						// array [map, null, map].
						linkedHashMaps[i++] = (value.getInstanceType().longValue() == TalsatraTypeLong.NULL) ? null
								: (LinkedHashMap<TypedValue, TypedValue>) value.getValue();
					}

					linkedHashMap.put(this.inferTalsatraType("Entities"),
							new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, linkedHashMaps));
				}

				else {
					linkedHashMap.put(this.inferTalsatraType("Entities"), this.inferTalsatraType(null));
				}

				typedValue = new TypedValue(TalsatraTypeLong.DICTIONARY, linkedHashMap);
			} else {
				typedValue = this.inferTalsatraType(null);
			}

			result.setResult(typedValue);

		}

		return result;
	}

	/**
	 * A null response gives null; otherwise the result is a dictionary with one CreateResult key.
	 * When the create result is a Guid, inferTalsatraType unwraps it to its string, so the value
	 * is a STRING holding the identifier.
	 */
	public DynamicsCreateResult createResponse2Talsatra(OrganizationServiceStub.CreateResponse createResponse) {
		DynamicsCreateResult dynamicsCreateResult = null;

		if (createResponse != null) {
			dynamicsCreateResult = new DynamicsCreateResult();
			TypedValue resultTypedValue = new TypedValue(TalsatraTypeLong.DICTIONARY);
			LinkedHashMap<TypedValue, TypedValue> resultMap = new LinkedHashMap<TypedValue, TypedValue>();
			resultMap.put(inferTalsatraType("CreateResult"), inferTalsatraType(createResponse.getCreateResult()));
			resultTypedValue.setValue(resultMap);
			dynamicsCreateResult.setResult(resultTypedValue);
		}

		return dynamicsCreateResult;
	}

	/**
	 * Unlike the retrieve and create converters this never returns null: the result is BOOLEAN
	 * true when a response object arrived and false when it is null.
	 */
	public DynamicsUpdateResult updateResponse2Talsatra(OrganizationServiceStub.UpdateResponse updateResponse) {
		DynamicsUpdateResult dynamicsUpdateResult = new DynamicsUpdateResult();

		if (updateResponse != null) {
			dynamicsUpdateResult.setResult(this.inferTalsatraType(true));
		} else {
			dynamicsUpdateResult.setResult(this.inferTalsatraType(false));
		}

		return dynamicsUpdateResult;
	}

	/**
	 * Same rule as updateResponse2Talsatra: true for any non-null response, false for null, and
	 * never a null result object.
	 */
	public DynamicsDeleteResult deleteResponse2Talsatra(OrganizationServiceStub.DeleteResponse deleteResponse) {
		DynamicsDeleteResult dynamicsDeleteResult = new DynamicsDeleteResult();

		if (deleteResponse != null) {
			dynamicsDeleteResult.setResult(this.inferTalsatraType(true));
		} else {
			dynamicsDeleteResult.setResult(this.inferTalsatraType(false));
		}

		return dynamicsDeleteResult;
	}

	/**
	 * Success is judged only by the response being non-null; nothing inside the response is read.
	 */
	public DynamicsAssociateResult associateResponse2Talsatra(OrganizationServiceStub.AssociateResponse associateResponse) {
		DynamicsAssociateResult dynamicsAssociateResult = new DynamicsAssociateResult();

		if (associateResponse != null) {
			dynamicsAssociateResult.setResult(this.inferTalsatraType(true));
		} else {
			dynamicsAssociateResult.setResult(this.inferTalsatraType(false));
		}

		return dynamicsAssociateResult;
	}

	/**
	 * Same non-null test as the other write operations, giving BOOLEAN true or false.
	 */
	public DynamicsDisassociateResult disassociateResponse2Talsatra(
			OrganizationServiceStub.DisassociateResponse disassociateResponse) {
		DynamicsDisassociateResult dynamicsDisassociateResult = new DynamicsDisassociateResult();

		if (disassociateResponse != null) {
			dynamicsDisassociateResult.setResult(this.inferTalsatraType(true));
		} else {
			dynamicsDisassociateResult.setResult(this.inferTalsatraType(false));
		}

		return dynamicsDisassociateResult;
	}

	/*
	 * Methods converting Talsatra data into Dynamics request
	 */

	public Retrieve dictionary2Retrieve(TypedValue params) throws Exception {
		// Returns null for null params. Otherwise ColumnSet, EntityName and Id are all required
		// keys, so a missing one makes getParameter throw IllegalArgumentException naming it;
		// EntityName and Id must hold strings or the casts throw ClassCastException.
		Retrieve retrieve = null;

		if (params != null) {
			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			// A params value that wraps no map is rejected before any key is read.
			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				retrieve = new Retrieve();
				// ColumnSet is read as required, so dictionary2ColumnSet always receives a
				// non-null value here, and that value must be a dictionary.
				retrieve.setColumnSet(this.dictionary2ColumnSet(this.getParameter(map, "ColumnSet")));
				retrieve.setEntityName((String) this.getParameter(map, "EntityName").getValue());

				Guid guid = new Guid();
				guid.setGuid((String) this.getParameter(map, "Id").getValue());

				retrieve.setId(guid);
			}
		}

		return retrieve;
	}

	/**
	 * Only FetchExpression queries are built: the input dictionary must hold exactly one entry,
	 * named FetchExpression, with a query string value. A dictionary holding just that key passes,
	 * adding any second key fails the size check, and a single key of another name fails in
	 * getParameter; null params give null.
	 */
	public RetrieveMultiple dictionary2RetrieveMultiple(TypedValue params) throws Exception {
		RetrieveMultiple result = null;

		if (params != null) {
			result = new RetrieveMultiple();

			QueryBase query = null;

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			// The size check runs before the key lookup, so an empty dictionary reports the
			// one-element message rather than a missing FetchExpression.
			if (map == null || map.size() != 1) {
				throw new IllegalArgumentException("Input dictionary must contain one and only one element");
			}

			// query by fetch expression
			TypedValue fetchExpression = this.getParameter(map, "FetchExpression");
			query = this.dictionary2FetchExpression(fetchExpression);

			result.setQuery(query);
		}

		return result;
	}

	/**
	 * Null params give null; otherwise the Entity key is required and is converted by
	 * dictionary2Entity, which enforces the entity's own required keys and types.
	 */
	public Create dictionary2Create(TypedValue params) throws Exception {
		Create create = null;

		if (params != null) {
			create = new Create();
			Entity entity = null;

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				entity = this.dictionary2Entity(getParameter(map, "Entity"));

			}
			create.setEntity(entity);
		}

		return create;
	}

	/**
	 * Follows the same path as dictionary2Create, so both accept the same Entity dictionary shape
	 * and differ only in the request type returned.
	 */
	public Update dictionary2Update(TypedValue params) throws Exception {
		Update update = null;

		if (params != null) {
			update = new Update();
			Entity entity = null;

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				entity = this.dictionary2Entity(this.getParameter(map, "Entity"));
			}
			update.setEntity(entity);
		}

		return update;
	}

	/**
	 * Needs EntityName and Id, both string-valued; Id is wrapped in a stub Guid without any format
	 * check here.
	 */
	public Delete dictionary2Delete(TypedValue params) throws Exception {
		Delete delete = null;

		if (params != null) {
			delete = new Delete();

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				delete.setEntityName((String) this.getParameter(map, "EntityName").getValue());
				Guid guid = new Guid();
				guid.setGuid((String) this.getParameter(map, "Id").getValue());
				delete.setId(guid);
			}
		}

		return delete;
	}

	/**
	 * Needs EntityName, EntityId, RelatedEntities and Relationship. RelatedEntities must be a list
	 * of dictionaries, each with Id, LogicalName and Name, and Relationship must be a dictionary
	 * with SchemaName. A missing key throws IllegalArgumentException before any request is
	 * returned.
	 */
	public Associate dictionary2Associate(TypedValue params) throws Exception {
		Associate associate = null;

		if (params != null) {
			associate = new Associate();

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				associate.setEntityName((String) this.getParameter(map, "EntityName").getValue());
				Guid guid = new Guid();
				guid.setGuid((String) this.getParameter(map, "EntityId").getValue());
				associate.setEntityId(guid);
				associate.setRelatedEntities(
						this.listOfDictionary2EntityReferenceCollection(this.getParameter(map, "RelatedEntities")));

				associate.setRelationship(dictionary2Relationship(this.getParameter(map, "Relationship")));
			}
		}
		return associate;
	}

	/**
	 * Reads the same four keys under the same rules as dictionary2Associate, producing a
	 * Disassociate request instead.
	 */
	public Disassociate dictionary2Disassociate(TypedValue params) throws Exception {
		Disassociate disassociate = null;

		if (params != null) {
			disassociate = new Disassociate();

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) params.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				disassociate.setEntityName((String) this.getParameter(map, "EntityName").getValue());

				Guid guid = new Guid();
				guid.setGuid((String) this.getParameter(map, "EntityId").getValue());
				disassociate.setEntityId(guid);

				disassociate.setRelatedEntities(
						this.listOfDictionary2EntityReferenceCollection(this.getParameter(map, "RelatedEntities")));

				disassociate.setRelationship(dictionary2Relationship(this.getParameter(map, "Relationship")));
			}
		}

		return disassociate;
	}

	/**
	 * This method is used to convert the response of a retrieve into an Talsatra
	 * recognisable type
	 * 
	 * @param param
	 *            response to retrieve on Dynamics 365
	 * @return the result of retrieve
	 */
	public TypedValue retrieve2GenericResponse(DynamicsRetrieveResult param) {
		TypedValue response = null;

		if (param != null) {
			LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
			// Keys are inserted in the order success, result, error, and the LinkedHashMap keeps
			// that order; error is present but NULL-typed on success.
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, true));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), param.getResult());
			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.NULL, null));
			response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
		}

		return response;
	}

	/**
	 * This method is used to convert the response of a
	 * RetrieveMultipleRequest into an Talsatra recognisable type
	 * 
	 * @param param
	 *            response to request of retrieveMultiple method
	 * @return a dictionary object with proper formatting for Talsatra to
	 *         recognise
	 */
	public TypedValue retrieve2GenericResponse(DynamicsRetrieveMultipleResult param) {
		TypedValue response = null;

		if (param != null) {
			LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
			// Same envelope as the single-record overload, so both retrieve kinds reach the
			// platform in one shape, with result holding the Entities dictionary.
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, true));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), param.getResult());
			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.NULL, null));
			response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
		}

		return response;
	}

	/**
	 * This method is used to convert an exception to an Talsatra recognisable
	 * type
	 * 
	 * @param e
	 *            the exception to report
	 * @param title
	 *            title of the error
	 * @return a dictionary describing the failure, or null if e is null
	 */
	public TypedValue exception2GenericResponse(Exception e, String title) {
		TypedValue response = null;

		// A null exception gives null. Otherwise the envelope mirrors the success one with success
		// false and result NULL-typed, and error holds a dictionary of code, title, message and a
		// NULL-typed detail.
		if (e != null) {
			LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, false));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(TalsatraTypeLong.NULL, null));
			LinkedHashMap<TypedValue, TypedValue> errorMap = new LinkedHashMap<TypedValue, TypedValue>();
			// The code is the platform's generic error code whatever the exception type, so
			// failures differ only in title and message.
			errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "code"),
					this.errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
			errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "title"),
					new TypedValue(TalsatraTypeLong.STRING, title));
			// getMessage may return null, in which case message is a STRING-typed value holding
			// null.
			errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "message"),
					new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
			errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.NULL, null));

			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));
			response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
		}

		return response;
	}

	/**
	 * Splits an ErrorCode into its three numeric parts, each boxed as an INTEGER TypedValue, in
	 * category, namespace, detail order.
	 */
	private TypedValue errorCode2TypedValue(ErrorCode errorCode) {
		LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(TalsatraTypeLong.STRING, "category"),
				new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getCategory())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"),
				new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getNamespace())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "detail"),
				new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getDetail())));

		return new TypedValue(TalsatraTypeLong.DICTIONARY, map);
	}

	/*
	 * sub-functions for composing the SOAP requests based on user input
	 */

	/**
	 * This method is for converting the inputs into a QueryByAttribute request
	 * 
	 * @param param
	 *            input received
	 * @return QueryByAttribute request
	 */
	@SuppressWarnings("unused")
	private QueryByAttribute dictionary2QueryByAttribute(Object param) {
		QueryByAttribute queryByAttribute = null;

		if (param != null) {
			queryByAttribute = new QueryByAttribute();

			if (param instanceof TypedValue) {
				TypedValue typedValue = (TypedValue) param;

				// set attributes
				queryByAttribute.setAttributes(null);

				// setColumnSet
				queryByAttribute.setColumnSet(null);

				// setEntityName
				queryByAttribute.setEntityName(null);

				// setOrder
				queryByAttribute.setOrders(null);

				// setPageInfo
				queryByAttribute.setPageInfo(null);

				// setTopCount
				queryByAttribute.setTopCount(0);

				// setValues
				queryByAttribute.setValues(null);
			}
		}

		return queryByAttribute;
	}

	/**
	 * This method is for converting the input into a FetchExpression request
	 * 
	 * @param param
	 *            input received
	 * @return FetchExpression request
	 */
	private FetchExpression dictionary2FetchExpression(Object param) {
		// Accepts either a TypedValue, whose value is taken as the query, or a raw String; any
		// other object fails the cast. The query text is passed through unchanged, and a null
		// param gives null.
		FetchExpression fetchExpression = null;

		if (param != null) {
			fetchExpression = new FetchExpression();

			if (param instanceof TypedValue) {
				fetchExpression.setQuery((String) ((TypedValue) param).getValue());
			} else {
				fetchExpression.setQuery((String) param);
			}
		}

		return fetchExpression;
	}

	/**
	 * This method is for converting the inputs into a QueryExpression request
	 * 
	 * @param param
	 *            input received
	 * @return QueryExpression request
	 */
	@SuppressWarnings("unused")
	private static QueryExpression dictionary2QueryExpression(Object param) {
		QueryExpression queryExpression = null;

		if (param != null) {
			queryExpression = new QueryExpression();

			// Set ColumnSet
			queryExpression.setColumnSet(null);

			// Set Criteria
			queryExpression.setCriteria(null);

			// Set distinct
			queryExpression.setDistinct(false);

			// Set entityName
			queryExpression.setEntityName(null);

			// Set linkEntities
			queryExpression.setLinkEntities(null);

			// Set NoLock
			queryExpression.setNoLock(false);

			// Set Orders
			queryExpression.setOrders(null);

			// Set PageInfo
			queryExpression.setPageInfo(null);

			// Set TopCount
			queryExpression.setTopCount(0);
		}

		return queryExpression;
	}

	/**
	 * Reads an optional AllColumns BOOLEAN and an optional Columns LIST_OF_STRING from a
	 * dictionary. Non-string keys and unrecognised string keys are skipped, so {AllColumns: true,
	 * Extra: 1} yields AllColumns true and no column list; a null param gives null and a
	 * non-dictionary throws.
	 */
	private ColumnSet dictionary2ColumnSet(TypedValue param) {
		ColumnSet columnSet = null;

		if (param != null) {
			columnSet = new ColumnSet();

			if (param.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {
				throw new IllegalArgumentException(
						String.format(typeMismatchErrorFormat, "inner parameters", "Dictionary"));
			}

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) param.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				Set<TypedValue> keys = map.keySet();

				// default values
				columnSet.setAllColumns(false);
				// With neither key present, the result asks for AllColumns false and carries no
				// column list.
				columnSet.setColumns(null);

				// translate the input dictionary
				for (TypedValue key : keys) {
					if (key.getInstanceType().longValue() == TalsatraTypeLong.STRING) {
						String keyString = (String) key.getValue();
						if (keyString.equals("AllColumns")) {
							// The value is looked up again by name rather than taken from the loop
							// key; getParameter throws if it holds null.
							TypedValue valueTypedValue = this.getParameter(map, "AllColumns");

							if (valueTypedValue.getInstanceType().longValue() == TalsatraTypeLong.BOOLEAN) {
								// Platform booleans arrive as Long, so 1 means true and any other
								// number false; 0 gives false.
								columnSet.setAllColumns(((Long) valueTypedValue.getValue()).longValue() == 1L);
							} else {
								throw new IllegalArgumentException(
										String.format(typeMismatchErrorFormat, "AllColumns object", "Boolean"));
							}
						} else if (keyString.equals("Columns")) {
							TypedValue valueTypedValue = this.getParameter(map, "Columns");

							// A Columns value of any other type is passed over without error,
							// leaving the column list null.
							if (valueTypedValue.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_STRING) {
								// Each list element is itself a TypedValue whose value must be a
								// String; the names are added in list order.
								TypedValue[] values = (TypedValue[]) valueTypedValue.getValue();

								ArrayOfstring arrayOfstring = new ArrayOfstring();
								for (TypedValue obj : values) {
									arrayOfstring.addString((String) obj.getValue());
								}

								columnSet.setColumns(arrayOfstring);
							}
						}
					}
				}
			}
		}

		return columnSet;
	}

	/**
	 * Required keys are Attributes and LogicalName; Id, FormattedValues and RelatedEntities are
	 * optional. Attributes is read before LogicalName, so a dictionary missing both reports
	 * Attributes. Related entities come back into this method through dictionary2EntityCollection,
	 * so nested entities obey the same rules.
	 */
	private Entity dictionary2Entity(TypedValue param) {
		Entity entity = null;

		if (param != null) {
			entity = new Entity();

			if (param.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {
				throw new IllegalArgumentException(
						String.format(typeMismatchErrorFormat, "creating an entity", "Dictionary"));
			}

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) param.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			}

			// translate the input dictionary and set the field accordingly
			else {
				// Read without throwing; when the key is absent, the entity gets no Id.
				TypedValue id = this.getParameter(map, "Id", false);

				if (id != null) {
					Guid guid = new Guid();
					guid.setGuid((String) id.getValue());
					entity.setId(guid);
				}

				entity.setAttributes(this.listOfDictionary2AttributeCollection(this.getParameter(map, "Attributes")));

				TypedValue formattedValues = this.getParameter(map, "FormattedValues", false);

				// An absent FormattedValues key, or one whose type is not LIST_OF_DICTIONARY,
				// makes the converter return null, leaving the field unset rather than rejected.
				entity.setFormattedValues(this.listOfDictionary2FormattedValueCollection(formattedValues));

				entity.setLogicalName((String) this.getParameter(map, "LogicalName").getValue());

				TypedValue relatedEntities = this.getParameter(map, "RelatedEntities", false);

				// Same optional handling as FormattedValues; a present list is converted entry by
				// entry, and each nested entity goes back through dictionary2Entity.
				entity.setRelatedEntities(this.listOfDictionary2RelatedEntityCollection(relatedEntities));
			}
		}

		return entity;
	}

	/**
	 * Only SchemaName is read; unlike dictionary2RelationshipWithRole, no primary entity role is
	 * set. Null gives null and a non-dictionary throws.
	 */
	private Relationship dictionary2Relationship(TypedValue param) {
		Relationship relationship = null;

		if (param != null) {
			relationship = new Relationship();

			if (param.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {
				throw new IllegalArgumentException(
						String.format(typeMismatchErrorFormat, "Relationship objects", "Dictionary"));
			}

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) param.getValue();

			if (map == null) {
				throw new IllegalArgumentException(nullInputError);
			} else {
				relationship.setSchemaName((String) this.getParameter(map, "SchemaName").getValue());
			}
		}

		return relationship;
	}

	/**
	 * Its only caller reads the value as required, so the value is never null here. Each list
	 * element must be a map with Key and Value, and the raw object inside Value, not its
	 * TypedValue wrapper, becomes the attribute sent to the service; a STRING value arrives as a
	 * plain String.
	 */
	private AttributeCollection listOfDictionary2AttributeCollection(TypedValue value) {
		AttributeCollection attributeCollection = null;

		if (value.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue>[] attributeObjects = (Map<TypedValue, TypedValue>[]) value.getValue();

			attributeCollection = new AttributeCollection();
			for (Map<TypedValue, TypedValue> mapAttribute : attributeObjects) {
				// A null element is rejected instead of skipped, so one missing attribute map
				// fails the whole entity.
				if (mapAttribute == null) {
					throw new IllegalArgumentException(nullInputError);
				} else {
					KeyValuePairOfstringanyType attrItem = new KeyValuePairOfstringanyType();
					attrItem.setKey((String) this.getParameter(mapAttribute, "Key").getValue());
					attrItem.setValue(this.getParameter(mapAttribute, "Value").getValue());
					attributeCollection.addKeyValuePairOfstringanyType(attrItem);
				}
			}
		} else {
			throw new IllegalArgumentException(
					String.format(typeMismatchErrorFormat, "Entity object attributes", "Dictionary"));
		}

		return attributeCollection;
	}

	/**
	 * Returns null for null input or for any type other than LIST_OF_DICTIONARY, without throwing.
	 * Each map needs string Key and Value entries, and the pairs are added in list order onto an
	 * array that starts empty.
	 */
	private FormattedValueCollection listOfDictionary2FormattedValueCollection(TypedValue param) {
		FormattedValueCollection formattedValueCollection = null;

		if (param != null) {
			if (param.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
				formattedValueCollection = new FormattedValueCollection();
				@SuppressWarnings("unchecked")
				Map<TypedValue, TypedValue>[] maps = (Map<TypedValue, TypedValue>[]) param.getValue();

				formattedValueCollection.setKeyValuePairOfstringstring(new KeyValuePairOfstringstring[]{});

				for (Map<TypedValue, TypedValue> map : maps) {
					KeyValuePairOfstringstring pairOfstringstring = new KeyValuePairOfstringstring();
					pairOfstringstring.setKey((String) this.getParameter(map, "Key").getValue());
					pairOfstringstring.setValue((String) this.getParameter(map, "Value").getValue());
					formattedValueCollection.addKeyValuePairOfstringstring(pairOfstringstring);
				}
			}
		}

		return formattedValueCollection;
	}

	/**
	 * Each list element is a map with two dictionaries: Relationship is converted by
	 * dictionary2RelationshipWithRole and EntityCollection by dictionary2EntityCollection, and
	 * they become the key and value of one stub pair. Null input or a non-list type gives null.
	 */
	private RelatedEntityCollection listOfDictionary2RelatedEntityCollection(TypedValue param) {
		RelatedEntityCollection relatedEntityCollection = null;

		if (param != null) {
			if (param.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
				relatedEntityCollection = new RelatedEntityCollection();
				@SuppressWarnings("unchecked")
				Map<TypedValue, TypedValue>[] maps = (Map<TypedValue, TypedValue>[]) param.getValue();

				relatedEntityCollection.setKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN(
						new KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[]{});

				for (Map<TypedValue, TypedValue> map : maps) {
					KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN entry = new KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN();

					Relationship relationship = new Relationship();
					relationship.setPrimaryEntityRole(this.typedValue2EntityRole(this.getParameter(map, "PrimaryEntityRole")));
					relationship.setSchemaName((String) this.getParameter(map, "SchemaName").getValue());

					entry.setKey(this.dictionary2RelationshipWithRole(this.getParameter(map, "Relationship")));
					entry.setValue(this.dictionary2EntityCollection(this.getParameter(map, "EntityCollection")));

					relatedEntityCollection.addKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN(entry);
				}
			}
		}

		return relatedEntityCollection;
	}

	/**
	 * Unlike dictionary2Relationship, this sets the primary entity role as well as SchemaName;
	 * both keys are required, and the role must be Referenced or Referencing. No type check is
	 * made, so a non-dictionary value fails at the cast.
	 */
	private Relationship dictionary2RelationshipWithRole(TypedValue param) {
		Relationship relationship = null;

		if (param != null) {
			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) param.getValue();

			relationship = new Relationship();

			relationship.setPrimaryEntityRole(this.typedValue2EntityRole(this.getParameter(map, "PrimaryEntityRole")));
			relationship.setSchemaName((String) this.getParameter(map, "SchemaName").getValue());
		}

		return relationship;
	}

	/**
	 * Every key is required: Entities, EntityName, MinActiveRowVersion, MoreRecords, PagingCookie,
	 * TotalRecordCount and TotalRecordCountLimitExceeded. Entities must be an array of maps, and a
	 * null param gives null.
	 */
	private EntityCollection dictionary2EntityCollection(TypedValue param) {
		EntityCollection entityCollection = null;

		if (param != null) {
			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue> map = (Map<TypedValue, TypedValue>) param.getValue();

			entityCollection = new EntityCollection();
			ArrayOfEntity arrayOfEntity = new ArrayOfEntity();

			@SuppressWarnings("unchecked")
			Map<TypedValue, TypedValue>[] entities = (Map<TypedValue, TypedValue>[]) this.getParameter(map, "Entities")
					.getValue();

			for (Map<TypedValue, TypedValue> entity : entities) {
				// Each map is rewrapped as a DICTIONARY so that dictionary2Entity can apply its
				// type check; an entity here may itself carry RelatedEntities, so the conversion
				// recurses as deep as the input goes.
				arrayOfEntity.addEntity(this.dictionary2Entity(new TypedValue(TalsatraTypeLong.DICTIONARY, entity)));
			}

			entityCollection.setEntities(arrayOfEntity);

			entityCollection.setEntityName((String) this.getParameter(map, "EntityName").getValue());

			entityCollection.setMinActiveRowVersion((String) this.getParameter(map, "MinActiveRowVersion").getValue());

			// typedValue2Boolean accepts either a Long of 1 or 0 or a Java Boolean here.
			entityCollection.setMoreRecords(this.typedValue2Boolean(this.getParameter(map, "MoreRecords")));

			entityCollection.setPagingCookie((String) this.getParameter(map, "PagingCookie").getValue());

			// Any Number is accepted and narrowed with intValue, so a Long of 25 gives 25, while
			// values outside the int range wrap around.
			entityCollection.setTotalRecordCount(((Number) this.getParameter(map, "TotalRecordCount").getValue()).intValue());

			entityCollection.setTotalRecordCountLimitExceeded(
					this.typedValue2Boolean(this.getParameter(map, "TotalRecordCountLimitExceeded")));
		}

		return entityCollection;
	}

	/**
	 * Null gives null and any type other than LIST_OF_DICTIONARY throws. Each map must hold Id,
	 * LogicalName and Name, all strings, and becomes one EntityReference added in list order to a
	 * collection whose array starts null.
	 */
	private EntityReferenceCollection listOfDictionary2EntityReferenceCollection(TypedValue param) {
		EntityReferenceCollection entityReferenceCollection = null;

		if (param != null) {
			if (param.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
				@SuppressWarnings("unchecked")
				Map<TypedValue, TypedValue>[] entitiesMaps = (Map<TypedValue, TypedValue>[]) param.getValue();

				entityReferenceCollection = new EntityReferenceCollection();
				entityReferenceCollection.setEntityReference(null);

				for (Map<TypedValue, TypedValue> entity : entitiesMaps) {
					EntityReference reference = new EntityReference();

					Guid guid = new Guid();
					guid.setGuid((String) this.getParameter(entity, "Id").getValue());
					reference.setId(guid);
					reference.setLogicalName((String) this.getParameter(entity, "LogicalName").getValue());
					reference.setName((String) this.getParameter(entity, "Name").getValue());

					entityReferenceCollection.addEntityReference(reference);
				}
			} else {
				throw new IllegalArgumentException(String.format(typeMismatchErrorFormat,
						"EntityReferenceCollection object", "List of Dictionaroes"));
			}
		}

		return entityReferenceCollection;
	}

	/**
	 * Flattens a stub Entity into a dictionary whose keys are inserted, and so ordered, as
	 * RelatedEntities, Attributes, EntityState, Id, LogicalName, FormattedValues. Each missing
	 * part still gets its key with a NULL-typed value, so the output always has the same keys; a
	 * null entity gives a NULL-typed value rather than a dictionary.
	 */
	private TypedValue entity2TalsatraType(Entity e) {
		TypedValue result = null;
		if (e != null) {
			result = new TypedValue(TalsatraTypeLong.DICTIONARY);
			LinkedHashMap<TypedValue, TypedValue> itemLinkedHashMap = new LinkedHashMap<TypedValue, TypedValue>();

			RelatedEntityCollection relatedEntityCollection = e.getRelatedEntities();
			if (relatedEntityCollection != null) {
				KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN[] keyValueEntities = relatedEntityCollection
						.getKeyValuePairOfRelationshipEntityCollectionX_PsK4FkN();

				if (keyValueEntities != null) {
					@SuppressWarnings("unchecked")
					LinkedHashMap<TypedValue, TypedValue>[] relatedLinkedHashMaps = new LinkedHashMap[keyValueEntities.length];
					int k = 0;
					// Each related pair becomes a map whose Key holds PrimaryEntityRole and
					// SchemaName and whose Value holds the collection's paging metadata; only that
					// metadata is copied, not the entities inside the collection.
					for (KeyValuePairOfRelationshipEntityCollectionX_PsK4FkN keyValueItem : keyValueEntities) {
						LinkedHashMap<TypedValue, TypedValue> itemKeyValueMap = new LinkedHashMap<TypedValue, TypedValue>();
						Relationship relationship = keyValueItem.getKey();

						if (relationship != null) {
							LinkedHashMap<TypedValue, TypedValue> relationshipMap = new LinkedHashMap<TypedValue, TypedValue>();

							EntityRole entityRole = relationship.getPrimaryEntityRole();
							if (entityRole != null) {
								relationshipMap.put(inferTalsatraType("PrimaryEntityRole"),
										inferTalsatraType(entityRole.getValue()));
							} else {
								relationshipMap.put(inferTalsatraType("PrimaryEntityRole"), inferTalsatraType(null));
							}
							relationshipMap.put(inferTalsatraType("SchemaName"),
									inferTalsatraType(relationship.getSchemaName()));

							itemKeyValueMap.put(inferTalsatraType("Key"),
									new TypedValue(TalsatraTypeLong.DICTIONARY, relationshipMap));
						} else {
							itemKeyValueMap.put(inferTalsatraType("Key"), inferTalsatraType(null));
						}

						EntityCollection entityCollection = keyValueItem.getValue();
						if (entityCollection != null) {
							LinkedHashMap<TypedValue, TypedValue> entityMap = new LinkedHashMap<TypedValue, TypedValue>();
							entityMap.put(inferTalsatraType("EntityName"),
									inferTalsatraType(entityCollection.getEntityName()));
							entityMap.put(inferTalsatraType("MinActiveRowVersion"),
									inferTalsatraType(entityCollection.getMinActiveRowVersion()));
							// MoreRecords is concatenated into a string, so it reaches the
							// platform as STRING "true" or "false" rather than BOOLEAN;
							// TotalRecordCountLimitExceeded below is handled the same way.
							entityMap.put(inferTalsatraType("MoreRecords"),
									inferTalsatraType("" + entityCollection.getMoreRecords()));
							entityMap.put(inferTalsatraType("PagingCookie"),
									inferTalsatraType(entityCollection.getPagingCookie()));
							// The count is boxed as an Integer, so inferTalsatraType types it as
							// INTEGER.
							entityMap.put(inferTalsatraType("TotalRecordCount"),
									inferTalsatraType(entityCollection.getTotalRecordCount()));
							entityMap.put(inferTalsatraType("TotalRecordCountLimitExceeded"),
									inferTalsatraType("" + entityCollection.getTotalRecordCountLimitExceeded()));

							itemKeyValueMap.put(inferTalsatraType("Value"),
									new TypedValue(TalsatraTypeLong.DICTIONARY, entityMap));
						} else {
							// A missing collection gives a DICTIONARY-typed value with no map,
							// unlike the NULL-typed values used for other missing parts.
							itemKeyValueMap.put(inferTalsatraType("Value"), new TypedValue(TalsatraTypeLong.DICTIONARY, null));
						}
						relatedLinkedHashMaps[k++] = itemKeyValueMap;
					}

					itemLinkedHashMap.put(inferTalsatraType("RelatedEntities"),
							new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, relatedLinkedHashMaps));
				} else {
					itemLinkedHashMap.put(inferTalsatraType("RelatedEntities"), inferTalsatraType(null));
				}
			} else {
				itemLinkedHashMap.put(inferTalsatraType("RelatedEntities"), inferTalsatraType(null));
			}

			AttributeCollection attributeCollection = e.getAttributes();
			if (attributeCollection != null) {
				KeyValuePairOfstringanyType[] attributes = attributeCollection.getKeyValuePairOfstringanyType();
				if (attributes != null) {
					LinkedHashMap<TypedValue, TypedValue> attrMap = new LinkedHashMap<TypedValue, TypedValue>();
					for (KeyValuePairOfstringanyType attribute : attributes) {
						if (attribute != null) {
							// Keys and values go through inferTalsatraType, so Guid and
							// EntityReference values become their identifier strings, and a later
							// pair with a repeated key replaces the earlier one. Null pairs are
							// skipped.
							attrMap.put(inferTalsatraType(attribute.getKey()), inferTalsatraType(attribute.getValue()));
						}
					}
					itemLinkedHashMap.put(inferTalsatraType("Attributes"),
							new TypedValue(TalsatraTypeLong.DICTIONARY, attrMap));
				} else {
					itemLinkedHashMap.put(inferTalsatraType("Attributes"), inferTalsatraType(null));
				}
			} else {
				itemLinkedHashMap.put(inferTalsatraType("Attributes"), inferTalsatraType(null));
			}

			EntityState entityState = e.getEntityState();
			if (entityState != null) {
				itemLinkedHashMap.put(inferTalsatraType("EntityState"), inferTalsatraType(entityState.getValue()));
			} else {
				itemLinkedHashMap.put(inferTalsatraType("EntityState"), inferTalsatraType(null));
			}

			itemLinkedHashMap.put(inferTalsatraType("Id"), inferTalsatraType(e.getId().getGuid()));

			itemLinkedHashMap.put(inferTalsatraType("LogicalName"), inferTalsatraType(e.getLogicalName()));

			FormattedValueCollection formattedValueCollection = e.getFormattedValues();
			if (formattedValueCollection != null) {
				KeyValuePairOfstringstring[] keyValuePairOfstringstring = formattedValueCollection
						.getKeyValuePairOfstringstring();
				if (keyValuePairOfstringstring != null) {
					LinkedHashMap<TypedValue, TypedValue> attrMap = new LinkedHashMap<TypedValue, TypedValue>();
					for (KeyValuePairOfstringstring attribute : keyValuePairOfstringstring) {
						if (attribute != null) {
							// Formatted values are string pairs, so each key and value becomes a
							// STRING, or NULL-typed when the string is null.
							attrMap.put(inferTalsatraType(attribute.getKey()), inferTalsatraType(attribute.getValue()));
						}
					}
					itemLinkedHashMap.put(inferTalsatraType("FormattedValues"),
							new TypedValue(TalsatraTypeLong.DICTIONARY, attrMap));
				} else {
					itemLinkedHashMap.put(inferTalsatraType("FormattedValues"), inferTalsatraType(null));
				}
			} else {
				itemLinkedHashMap.put(inferTalsatraType("FormattedValues"), inferTalsatraType(null));
			}

			result.setValue(itemLinkedHashMap);
		} else {
			result = this.inferTalsatraType(null);
		}
		return result;
	}

	/**
	 * A Guid is unwrapped to its string, and an EntityReference to its Id, which is unwrapped
	 * again, so an EntityReference ends as a STRING holding its identifier. Every other object is
	 * kept unchanged with the type chosen by getTypedValueType, and null becomes a NULL-typed
	 * value holding null.
	 */
	public TypedValue inferTalsatraType(Object object) {
		TypedValue typedValue = null;
		if (object instanceof Guid) {
			typedValue = this.inferTalsatraType(((Guid) object).getGuid());
		} else if (object instanceof EntityReference) {
			typedValue = this.inferTalsatraType(((EntityReference) object).getId());
		} else {
			typedValue = new TypedValue(this.getTypedValueType(object), object);
		}
		return typedValue;
	}

	/**
	 * Integer, Long and Byte map to INTEGER, and Float and Double to DOUBLE. Only java.sql.Date
	 * counts as DATE, so a plain java.util.Date, like any unmatched type, gets the NULL type while
	 * inferTalsatraType still keeps the object as the value.
	 */
	private Long getTypedValueType(Object object) {
		if (object != null) {
			if (object instanceof String) {
				return TalsatraTypeLong.STRING;
			} else if (object instanceof Integer || object instanceof Long) {
				return TalsatraTypeLong.INTEGER;
			} else if (object instanceof Float) {
				return TalsatraTypeLong.DOUBLE;
			} else if (object instanceof Double) {
				return TalsatraTypeLong.DOUBLE;
			} else if (object instanceof Boolean) {
				return TalsatraTypeLong.BOOLEAN;
			} else if (object instanceof Date) {
				return TalsatraTypeLong.DATE;
			} else if (object instanceof Byte) {
				return TalsatraTypeLong.INTEGER;
			}
		}

		return TalsatraTypeLong.NULL;
	}

	/**
	 * Matches the role text exactly and case-sensitively: Referenced and Referencing map to the
	 * stub constants, anything else throws with the received value in the message, and a null
	 * parameter throws as well.
	 */
	private EntityRole typedValue2EntityRole(TypedValue param) {
		EntityRole entityRole = null;

		if (param != null) {

			switch ((String) param.getValue()) {
			case "Referenced":
				entityRole = EntityRole.Referenced;
				break;
			case "Referencing":
				entityRole = EntityRole.Referencing;
				break;
			default:
				throw new IllegalArgumentException("Unsupported role received from Talsatra: " + param);
			}

		} else {
			throw new IllegalArgumentException("Received null input");
		}

		return entityRole;
	}

	/** A platform boolean is stored as a Long, 1 for true; a Java Boolean is taken as it is. */
	private Boolean typedValue2Boolean(TypedValue param) {
		Object value = param.getValue();
		return value instanceof Long ? ((Long) value).longValue() == 1L : (Boolean) value;
	}

	/**
	 * Required lookup: throws when the key is absent or its wrapper holds a null value.
	 */
	private TypedValue getParameter(Map<TypedValue, TypedValue> dictionary, String field) {
		return this.getParameter(dictionary, field, true);
	}

	/**
	 * The lookup key is a new STRING TypedValue, so a match depends on TypedValue equality for
	 * equal type and text. With isThrowable false, the raw lookup result is returned as is: null
	 * for an absent key, or a wrapper whose value may be null. With true, both cases throw, for
	 * example "Missing expected parameter: EntityName".
	 */
	private TypedValue getParameter(Map<TypedValue, TypedValue> dictionary, String field, boolean isThrowable) {
		TypedValue value = dictionary.get(new TypedValue(TalsatraTypeLong.STRING, field));

		// A present key is returned at once only when its wrapper holds a non-null value.
		if (value != null && value.getValue() != null) {
			return value;
		} else if (!isThrowable) {
			return value;
		} else {
			throw new IllegalArgumentException("Missing expected parameter: " + field);
		}
	}
}
