/*
 * Converts between Salesforce partner API objects and TypedValue structures in both directions.
 * Describe metadata becomes SalesforceRecord and SalesforceField beans, which
 * result2GenericResponse turns into a list of dictionaries; search results are grouped by object
 * type into a dictionary of row lists. getSObjects goes the other way, reading a dictionary keyed
 * by object type into an SObject array, with convertToJavaObject adapting timestamp and date
 * values. inferTalsatraType is the shared wrapper for scalars and XML nodes and yields null for
 * any value it cannot type. The static validate methods scan write results and throw when any item
 * failed.
 */
package com.talsatra.integration.salesforce.service.util;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.talsatra.integration.salesforce.datatype.SalesforceDescribeSObjectsResult;
import com.talsatra.integration.salesforce.datatype.SalesforceField;
import com.talsatra.integration.salesforce.datatype.SalesforceRecord;
import com.talsatra.integration.salesforce.datatype.SalesforceSearchResult;
import com.talsatra.integration.salesforce.service.SalesForceService;
import com.appiancorp.core.data.DateWithTimezone;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.type.CoreTypeLong;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.util.DateTimeUtils;
import com.google.common.base.Preconditions;
import com.sforce.soap.partner.DeleteResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.SaveResult;
import com.sforce.soap.partner.SearchRecord;
import com.sforce.soap.partner.SearchResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The Class SalesForceServiceUtil.
 *
 *         Util class used by {@link SalesForceService} for helper methods
 */
public final class SalesForceServiceUtil {

  /** The log. */
  private final static Logger LOG = Logger.getLogger(SalesForceService.class);

  /** The instance. */
  private static SalesForceServiceUtil instance;

  /**
   * Shared by both result2GenericResponse overloads, which pass their built TypedValue through uro
   * with the flag true before returning it.
   */
  private ObjectToTypedValueConverter typedValueConverter = new ObjectToTypedValueConverter();

  /**
   * Instantiates a new sales force service util.
   */
  private SalesForceServiceUtil() {
  }

  /**
   * Gets the single instance of SalesForceServiceUtil.
   *
   * @return single instance of SalesForceServiceUtil
   */
  public static SalesForceServiceUtil getInstance() {

    // Created lazily on the first call; every later call returns that same object.
    if (instance == null) {
      instance = new SalesForceServiceUtil();
    }

    return instance;
  }

  /**
   * Convert a DescribeSObjectResult into a JavaObject
   *
   * @param sObjectMetadata
   * @return JavaObject
   */
  public SalesforceRecord inferDescribeSObjectResult(DescribeSObjectResult sObjectMetadata) {

    // Stays null when no metadata is given, so callers get null instead of an empty record.
    SalesforceRecord salesforceRecord = null;

    if (sObjectMetadata != null) {
      ArrayList<SalesforceField> salesforceFields = new ArrayList<SalesforceField>();
      Field[] fields = sObjectMetadata.getFields();
      for (Field field : fields) {
        // Null entries in the field array are skipped rather than producing empty fields.
        if (field != null) {
          String name = field.getName();
          SalesforceField salesforceField = new SalesforceField();
          salesforceField.setName(name);
          // The Salesforce field type is stored as a Java canonical class name, e.g. _int gives
          // "int" and datetime gives "java.sql.Timestamp".
          salesforceField.setType(getJavaType(field.getType()));
          salesforceFields.add(salesforceField);
        }
      }
      salesforceRecord = new SalesforceRecord();
      salesforceRecord.setBoName(sObjectMetadata.getName());
      salesforceRecord.setAttributes(salesforceFields);

    }
    return salesforceRecord;
  }

  /**
   * Convert a SearchResult into a TypedValue result format
   *
   * @param searchResult
   * @return SalesforceSearchResult
   */
  @SuppressWarnings("boxing")
  public SalesforceSearchResult searchResultToTypedValue(SearchResult searchResult) {

    SalesforceSearchResult result = null;

    if (searchResult != null) {

      // generating the java matrix
      result = new SalesforceSearchResult();
      SearchRecord[] searchRecords = searchResult.getSearchRecords();
      // A LinkedHashMap keeps object types in the order they first appear among the search
      // records.
      Map<String, ArrayList<LinkedHashMap<TypedValue, TypedValue>>> bosMap = new LinkedHashMap<String, ArrayList<LinkedHashMap<TypedValue, TypedValue>>>();
      for (SearchRecord record : searchRecords) {
        LinkedHashMap<TypedValue, TypedValue> currRow = new LinkedHashMap<TypedValue, TypedValue>();
        SObject currentObject = record.getRecord();
        // The SObject type is the grouping key, so records of the same type end up in one table.
        String boName = currentObject.getType();
        Iterator<XmlObject> boIterator = currentObject.getChildren();
        while (boIterator.hasNext()) {
          XmlObject current = boIterator.next();
          // Every child element becomes one column: its local name wrapped as a STRING key, and
          // its value (or nested dictionary) from inferTalsatraType, which may be null for untyped
          // values.
          currRow.put(inferTalsatraType(current.getName().getLocalPart()), inferTalsatraType(current));
        }
        // Get-or-create: records Account, Contact, Account produce {Account: [row1, row3],
        // Contact: [row2]}.
        ArrayList<LinkedHashMap<TypedValue, TypedValue>> boList = bosMap.get(boName);
        if (boList == null) {
          boList = new ArrayList<LinkedHashMap<TypedValue, TypedValue>>();
        }
        boList.add(currRow);
        bosMap.put(boName, boList);
      }

      // filling the TypedValue structure
      LinkedHashMap<TypedValue, TypedValue> resultMap = new LinkedHashMap<TypedValue, TypedValue>();
      for (String boName : bosMap.keySet()) {
        ArrayList<LinkedHashMap<TypedValue, TypedValue>> table = bosMap.get(boName);
        if ((table != null) && (table.size() > 0)) {
          resultMap.put(inferTalsatraType(boName),
              new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, table.toArray(new LinkedHashMap[0])));
        } else {
          resultMap.put(inferTalsatraType(boName), new TypedValue(TalsatraTypeLong.NULL, null));
        }
      }
      // The reserved value sits beside the object types under the key "reserved"; when it is null,
      // inferTalsatraType returns null and the entry value is null.
      resultMap.put(inferTalsatraType("reserved"), inferTalsatraType(searchResult.getSforceReserved()));
      result.setResult(new TypedValue(TalsatraTypeLong.DICTIONARY, resultMap));
    }

    return result;
  }

  /**
   * Infer talsatra type.
   *
   * @param object
   *          the object
   *
   * @return the type value
   */
  public TypedValue inferTalsatraType(Object object) {
    TypedValue typedValue = null;

    if (object instanceof XmlObject) {
      typedValue = getTypedValueXmlObject((XmlObject) object);
    } else {
      typedValue = new TypedValue(getTypedValueType(object), object);
    }
    // NULL-typed results are turned into a plain Java null, so map keys or values built through
    // this method can be null rather than NULL-typed TypedValues.
    if (typedValue.getInstanceType().equals(TalsatraTypeLong.NULL)) {
      typedValue = null;
    }
    return typedValue;
  }

  /**
   * Convert a XmlObject into a TypedValue
   *
   * @param xmlObject
   *          the xml object
   *
   * @return TypedValue
   */
  @SuppressWarnings("boxing")
  private TypedValue getTypedValueXmlObject(XmlObject xmlObject) {

    TypedValue value = null;

    // Elements with children recurse through inferTalsatraType, so nested XML becomes nested
    // dictionaries; only leaves are typed from their value.
    if (xmlObject.hasChildren()) {
      LinkedHashMap<TypedValue, TypedValue> result = new LinkedHashMap<TypedValue, TypedValue>();
      Iterator<XmlObject> iter = xmlObject.getChildren();
      while (iter.hasNext()) {
        XmlObject child = iter.next();
        result.put(inferTalsatraType(child.getName().getLocalPart()), inferTalsatraType(child));
      }

      value = new TypedValue(TalsatraTypeLong.DICTIONARY, result);
    } else {
      // A leaf with a null or unrecognized value gets the NULL type here, which inferTalsatraType
      // then replaces with null.
      value = new TypedValue(getTypedValueType(xmlObject.getValue()), xmlObject.getValue());
    }

    return value;
  }

  /**
   * Convert a DescribeSObjectResult into a TypedValue response format
   *
   * @param param
   * @return TypedValue
   */
  public TypedValue result2GenericResponse(SalesforceDescribeSObjectsResult param) {

    TypedValue response = null;

    // A null argument yields a null response; an argument with no records still yields an empty
    // list.
    if (param != null) {
      // generating the java matrix
      List<LinkedHashMap<TypedValue, TypedValue>> list = new ArrayList<LinkedHashMap<TypedValue, TypedValue>>();
      List<SalesforceRecord> records = param.getResult();
      if (records != null) {
        for (SalesforceRecord record : records) {
          if (record == null) {
            continue;
          }
          LinkedHashMap<TypedValue, TypedValue> recordMap = new LinkedHashMap<TypedValue, TypedValue>();
          // Each record becomes {boName, attributes}, e.g. Account with field Id of type id gives
          // {boName: "Account", attributes: [{name: "Id", type: "java.lang.String"}]}.
          recordMap.put(inferTalsatraType("boName"), inferTalsatraType(record.getBoName()));
          List<SalesforceField> fields = record.getAttributes();
          List<LinkedHashMap<TypedValue, TypedValue>> attributes = new ArrayList<LinkedHashMap<TypedValue, TypedValue>>();
          if (fields != null) {
            for (SalesforceField field : fields) {
              // Null fields are skipped so they do not produce entries with null keys and values.
              if (field == null) {
                continue;
              }
              LinkedHashMap<TypedValue, TypedValue> fieldMap = new LinkedHashMap<TypedValue, TypedValue>();
              fieldMap.put(inferTalsatraType("name"), inferTalsatraType(field.getName()));
              fieldMap.put(inferTalsatraType("type"), inferTalsatraType(field.getType()));
              attributes.add(fieldMap);
            }
          }
          // The attributes entry is always present, as an empty array when the record has no
          // fields.
          recordMap.put(inferTalsatraType("attributes"),
              new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, attributes.toArray(new LinkedHashMap[0])));
          list.add(recordMap);
        }
      }
      TypedValue result = new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, list.toArray(new LinkedHashMap[0]));
      response = typedValueConverter.uro(result, true);
    }

    return response;
  }

  /**
   * Convert a SearchResult into a TypedValue response format
   *
   * @param param
   * @return TypedValue
   */
  public TypedValue result2GenericResponse(SalesforceSearchResult param) {

    TypedValue response = null;

    if (param != null) {
      response = typedValueConverter.uro(param.getResult(), true);
    }

    return response;
  }

  /**
   * Obtain a Array of SObjects or throws exception
   *
   * @param typedValueSObjects
   *          the typed value s objects
   * @param sendTimeWithDateTime
   * @return the s objects
   * @throws Exception
   *           the exception
   */
  public SObject[] getSObjects(TypedValue typedValueSObjects, boolean sendTimeWithDateTime) throws Exception {

    SObject[] objects = null;
    ArrayList<SObject> objectList = new ArrayList<SObject>();

    // The input must be a dictionary whose keys are SObject type names and whose values are row
    // lists, e.g. {"Contact": [{"LastName": "Smith"}]} gives one Contact SObject with LastName
    // set.
    if (typedValueSObjects == null) {
      throw new IllegalArgumentException("Called getSObjects for null TypedValue");
    }
    if (typedValueSObjects.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) {
      LinkedHashMap linkedHashMap = (LinkedHashMap) typedValueSObjects.getValue();
      Set<TypedValue> keys = linkedHashMap.keySet();
      for (TypedValue key : keys) {
        // Keys that are not strings cannot name an SObject type, so they are logged and skipped
        // rather than failing the call.
        if (key.getInstanceType().longValue() == TalsatraTypeLong.STRING) {
          String keyString = (String) key.getValue();
          TypedValue typedValueElement = (TypedValue) linkedHashMap.get(key);
          // Any string key whose value is not a list of dictionaries aborts the whole conversion
          // with an IllegalArgumentException.
          if (typedValueElement.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
            Map<TypedValue, TypedValue>[] rows = (Map<TypedValue, TypedValue>[]) typedValueElement.getValue();
            for (Map<TypedValue, TypedValue> rowItem : rows) {
              // Rows must be LinkedHashMap instances; any other Map implementation is rejected.
              if (!(rowItem instanceof LinkedHashMap)) {
                throw new IllegalArgumentException(
                    "Unexpected value type, " + "reason:  " + rowItem.toString() + " != " + TypedValue.class.toString());
              }
              Set<TypedValue> keysValue = rowItem.keySet();
              com.sforce.soap.partner.sobject.SObject object = new com.sforce.soap.partner.sobject.SObject();
              object.setType(keyString);
              for (TypedValue keyValueObject : keysValue) {
                // Row keys are cast to String and used as field names unchanged.
                String attributeName = (String) keyValueObject.getValue();
                TypedValue valueItem = rowItem.get(keyValueObject);
                // Date and time values are adapted here according to sendTimeWithDateTime; all
                // other values are passed through as they are.
                Object convertedObj = convertToJavaObject(valueItem, sendTimeWithDateTime);
                object.setField(attributeName, convertedObj);
              }
              objectList.add(object);
            }
          } else {
            throw new IllegalArgumentException(
                "Unexpected TypedValue type, " + "reason:  " + typedValueElement.getInstanceType()
                    + " != " + TalsatraTypeLong.LIST_OF_DICTIONARY);
          }
        } else {
          LOG.warn("Unexpected key TypedValue, detail: " + key.getInstanceType());
        }
      }
      // The result concatenates the rows of all types in the dictionary's iteration order, so the
      // array index does not reveal the type boundaries.
      objects = objectList.toArray(new com.sforce.soap.partner.sobject.SObject[0]);
    } else {
      throw new IllegalArgumentException(
          "Unable to convert TypedValue to SObject[], reason: root " + "TypedValue.type =  " + typedValueSObjects
              .getInstanceType() + " != " + TalsatraTypeLong.DICTIONARY);
    }

    return objects;
  }

  private Object convertToJavaObject(TypedValue valueItem, boolean sendTimeWithDateTime) {
    Object value = valueItem.getValue();

    // With the flag set, a plain TIMESTAMP becomes a GregorianCalendar in the JVM default time
    // zone; without it the Timestamp is passed through unchanged.
    if (sendTimeWithDateTime && TalsatraTypeLong.TIMESTAMP.equals(valueItem.getInstanceType())) {
      Timestamp time = (Timestamp) value;
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTime(time);
      return calendar;
    } else if (CoreTypeLong.TIMESTAMP_WITH_TZ.equals(valueItem.getInstanceType())) {
      TimestampWithTimezone timestampWithTimezone = (TimestampWithTimezone) value;
      if (sendTimeWithDateTime) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(DateTimeUtils.toTimestamp(timestampWithTimezone.getTimestamp()));
        return calendar;
      } else {
        return new java.sql.Date(DateTimeUtils.toTimestamp(timestampWithTimezone.getTimestamp()).getTime());
      }
    } else if (CoreTypeLong.DATE_WITH_TZ.equals(valueItem.getInstanceType())) {
      // Zoned dates always become java.sql.Date, whatever the flag.
      DateWithTimezone dateWithTimezone = (DateWithTimezone) value;
      return new java.sql.Date(DateTimeUtils.toTimestamp(dateWithTimezone.getDate()).getTime());
    } else {
      return value;
    }
  }

  /**
   * From generic object to TypedValue type
   *
   * @param object the Object
   * @return the type id
   */
  private Long getTypedValueType(Object object) {
    // Only the listed classes are recognized; any other class, or null, falls through to NULL,
    // which inferTalsatraType turns into null.
    if (object != null) {
      if (object instanceof String) {
        return TalsatraTypeLong.STRING;
      } else if (object instanceof Integer) {
        return TalsatraTypeLong.INTEGER;
      } else if (object instanceof Float) {
        // Float values are tagged DOUBLE while the wrapped object stays a Float.
        return TalsatraTypeLong.DOUBLE;
      } else if (object instanceof Double) {
        return TalsatraTypeLong.DOUBLE;
      } else if (object instanceof Boolean) {
        return TalsatraTypeLong.BOOLEAN;
      } else if (object instanceof Date) {
        // Date here is java.sql.Date, so a java.util.Date that is not a java.sql.Date gets the
        // NULL type.
        return TalsatraTypeLong.DATE;
      } else if (object instanceof Byte) {
        // Byte values are tagged INTEGER, like Integer.
        return TalsatraTypeLong.INTEGER;
      }
    }

    return TalsatraTypeLong.NULL;
  }

  /**
   * From FieldType to java type name
   *
   * @param type the type
   * @return the java type
   */
  @SuppressWarnings("boxing")
  public String getJavaType(FieldType type) {

    String result = "";

    switch (type) {
    case _int:
      result = int.class.getCanonicalName();
      break;
    case _boolean:
      result = boolean.class.getCanonicalName();
      break;
    case _double:
      result = double.class.getCanonicalName();
      break;
    case date:
      // Date is java.sql.Date, so date fields report "java.sql.Date".
      result = Date.class.getCanonicalName();
      break;
    case time:
    // Both time and datetime map to "java.sql.Timestamp".
    case datetime:
      result = Timestamp.class.getCanonicalName();
      break;
    case datacategorygroupreference:
    case reference:
    case location:
    case url:
    case encryptedstring:
    case email:
    case textarea:
    case phone:
    case string:
    case id:
      // All text-like and identifier types listed above report "java.lang.String".
      result = String.class.getCanonicalName();
      break;
    default:
      // Every FieldType not listed falls back to "java.lang.Object".
      result = Object.class.getCanonicalName();
      break;
    }
    return result;
  }
  /**
   * Filled with failure count, total count and the first error text, e.g. 2 of 5 failed gives
   * "Writes failed: 2/5, First error: Status Code= ..., Message= ...".
   */
  private static String formatSaveResultFailed = "Writes failed: %d/%d, %s";
  private static String formatErrorCode = "First error: Status Code= %s, Message= %s";
  
  
  /**
   * Logs each failed delete with all of its errors, keeps only the first failing item's first
   * error for the exception, and throws ConnectorRuntimeException when at least one item failed;
   * an empty or all-successful array returns normally.
   */
  public static void validateAndReportDeleteResultErrors(DeleteResult[] result, String functionName, String externalSystemKey) {
    Preconditions.checkNotNull(result);
    int errorCount = 0;
    String firstErrorMessage = null;
    for (DeleteResult validate : result) {
      if (!validate.isSuccess()) {
        com.sforce.soap.partner.Error[] errorCodes = validate.getErrors();
        LOG.error(ExceptionMessageFactory.generateExternalSystemExceptionMessage(externalSystemKey,
            functionName, Arrays.toString(errorCodes)));
        // Only the first failure is formatted, so later failures contribute to the count and the
        // log but not to the message.
        if (errorCount == 0) {
          firstErrorMessage = String.format(formatErrorCode, errorCodes[0].getStatusCode(), errorCodes[0].getMessage());
        }
        errorCount++;
      }
    }
    if (errorCount > 0) {
      // The total is the full array length, so the message shows how many of all submitted items
      // failed.
      String detailedMessage = String.format(formatSaveResultFailed, errorCount, result.length, firstErrorMessage);
      throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, detailedMessage);
    }
  }

  
  /**
   * Same counting, logging and throwing as the delete check, applied to SaveResult items from
   * create or update calls.
   */
  public static void validateAndReportSaveResultErrors(SaveResult[] result, String functionName, String externalSystemKey) {
    Preconditions.checkNotNull(result);
    int errorCount = 0;
    String firstErrorMessage = null;
    for (SaveResult validate : result) {
      if (!validate.isSuccess()) {
        com.sforce.soap.partner.Error[] errorCodes = validate.getErrors();
        LOG.error(ExceptionMessageFactory.generateExternalSystemExceptionMessage(externalSystemKey,
            functionName, Arrays.toString(errorCodes)));
        if (errorCount == 0) {
          firstErrorMessage = String.format(formatErrorCode, errorCodes[0].getStatusCode(), errorCodes[0].getMessage());
        }
        errorCount++;
      }
    }
    if (errorCount > 0) {
      String detailedMessage = String.format(formatSaveResultFailed, errorCount, result.length, firstErrorMessage);
      throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, detailedMessage);
    }
  }

}
