/*
 * Converts a dictionary-typed value into a map keyed by CMIS property names, with Java values in
 * place of the platform's typed values. mapFromTypedValueToCmisMap walks each entry. It passes the
 * key through insertPrefixIfNecessary and the value through getMappedValue. For arrays,
 * getMappedValue looks up the element type in LIST_TYPE_TO_SINGULAR_TYPE and converts each element
 * with the scalar overload. Dates and timestamps become Calendars through buildCalendar, and
 * booleans are read from Long. Values that convert to null are left out of the result, but a null
 * inside a supported list raises IllegalArgumentException.
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.core.data.DateWithTimezone;
import com.appiancorp.core.data.TimestampWithTimezone;
import com.appiancorp.core.type.CoreTypeLong;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.appiancorp.util.DateTimeUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static com.appiancorp.core.type.CoreTypeLong.DATE_WITH_TZ;
import static com.appiancorp.core.type.CoreTypeLong.TIMESTAMP_WITH_TZ;
import static com.appiancorp.type.TalsatraTypeLong.BOOLEAN;
import static com.appiancorp.type.TalsatraTypeLong.DATE;
import static com.appiancorp.type.TalsatraTypeLong.DICTIONARY;
import static com.appiancorp.type.TalsatraTypeLong.DOUBLE;
import static com.appiancorp.type.TalsatraTypeLong.INTEGER;
import static com.appiancorp.type.TalsatraTypeLong.STRING;
import static com.appiancorp.type.TalsatraTypeLong.TIMESTAMP;
import static com.appiancorp.util.DateTimeUtils.toTimestamp;

public class DictionaryToCmisMapConverter {

    /**
     * Unprefixed property names that insertPrefixIfNecessary turns into "cmis:"-prefixed names; a
     * key not in this list keeps its spelling.
     */
    private static final ImmutableList<String> cmisProperties = ImmutableList.of("objectId", "baseTypeId", "objectTypeId", "secondaryObjectTypeIds", "name", "description", "createdBy", "creationDate", "lastModifiedBy", "lastModificationDate", "changeToken",
            "isImmutable", "isLatestVersion", "isMajorVersion", "isPrivateWorkingCopy", "isLatestMajorVersion", "versionLabel", "versionSeriesId", "isVersionSeriesCheckedOut", "versionSeriesCheckedOutBy", "versionSeriesCheckedOutId", "checkinComment",
            "contentStreamLength", "contentStreamMimeType", "contentStreamFileName", "contentStreamId", "parentId", "path", "allowedChildObjectTypeIds", "sourceId", "targetId", "policyText");

    /**
     * Thrown by getMappedValue when any element of a supported list converts to null, so one bad
     * element rejects the whole call instead of being skipped.
     */
    public final static String VALUE_IN_LIST_WAS_NULL_ERROR_MESSAGE = "One of the values in the \"properties\" parameter was a list that contains a null item.  CMIS " +
            "does not allow lists with null values.";
    /**
     * Maps each supported list type to its element type; a list whose type is not a key here is
     * dropped from the result rather than converted.
     */
    private final Map<Long, Long> LIST_TYPE_TO_SINGULAR_TYPE = new ImmutableMap.Builder<Long, Long>()
            .put(TalsatraTypeLong.LIST_OF_BOOLEAN, TalsatraTypeLong.BOOLEAN)
            .put(TalsatraTypeLong.LIST_OF_STRING, TalsatraTypeLong.STRING)
            .put(TalsatraTypeLong.LIST_OF_INTEGER, TalsatraTypeLong.INTEGER)
            .put(TalsatraTypeLong.LIST_OF_DOUBLE, TalsatraTypeLong.DOUBLE)
            .put(TalsatraTypeLong.LIST_OF_DATE, TalsatraTypeLong.DATE)
            .put(TalsatraTypeLong.LIST_OF_TIMESTAMP, TalsatraTypeLong.TIMESTAMP)
            .put(CoreTypeLong.LIST_OF_DATE_WITH_TZ, CoreTypeLong.DATE_WITH_TZ)
            .put(CoreTypeLong.LIST_OF_TIMESTAMP_WITH_TZ, CoreTypeLong.TIMESTAMP_WITH_TZ)
            .build();


    public Map<String, Object> mapFromTypedValueToCmisMap(TypedValue tv) throws IllegalArgumentException {
        Map<String, Object> mapStorage;
        mapStorage = new HashMap<String, Object>();
        // Any input that is not a dictionary yields an empty map, not an error.
        if (tv.getInstanceType().equals(DICTIONARY)) {
            HashMap<TypedValue, TypedValue> dictionary = (HashMap<TypedValue, TypedValue>) tv.getValue();
            Iterator it = dictionary.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<TypedValue, TypedValue> e = (Map.Entry<TypedValue, TypedValue>) it.next();
                // Keys are cast to String, so a dictionary with non-text keys fails here with
                // ClassCastException.
                String key = (String) e.getKey().getValue();
                key = insertPrefixIfNecessary(key);
                Object o = getMappedValue(e.getValue());
                // A null result means an unsupported type, a null scalar or a null date wrapper;
                // the key is omitted instead of stored with a null value.
                if (o != null) {
                    mapStorage.put(key, o);
                }
            }
        }
        return mapStorage;
    }

    private Object getMappedValue(TypedValue value) throws IllegalArgumentException {
        if (value.getValue() instanceof Object[]) {
            // Returning null here makes the caller skip the key.
            if(!LIST_TYPE_TO_SINGULAR_TYPE.containsKey(value.getInstanceType())) {
                return null;
            }
            List<Object> list = new ArrayList<Object>();
            for (Object element : (Object[]) value.getValue()) {
                Object elementValue = getMappedValue(LIST_TYPE_TO_SINGULAR_TYPE.get(value.getInstanceType()), element);
                if (elementValue == null) {
                    throw new IllegalArgumentException(VALUE_IN_LIST_WAS_NULL_ERROR_MESSAGE);
                }
                list.add(elementValue);
            }
            return list;
        } else {
            return getMappedValue(value.getInstanceType(), value.getValue());
        }
    }

    /**
     * Dispatches on the type id and casts the raw value to the Java type that id implies. A type
     * id matching no branch falls through to null.
     */
    private Object getMappedValue(Long type, Object o) {
        if (type.equals(STRING)) {
            // Strings are checked before the general null test, though both paths return null for
            // a null value.
            return o == null ? null : (String) o;
        } else if (o == null) {
            //If it's not a string and o is null, immediately return null
            return null;
        } else if (type.equals(INTEGER)) {
            // intValue keeps the low 32 bits, so 4294967297L becomes 1.
            return ((Long) o).intValue();
        } else if (type.equals(DOUBLE)) {
            return ((Double) o);
        } else if (type.equals(DATE)) {
            // Plain dates and timestamps carry no zone of their own, so GMT is attached; dates
            // with a zone use their wrapper's zone instead.
            return buildCalendar(((Date) o), TimeZone.getTimeZone("GMT"));
        } else if (type.equals(DATE_WITH_TZ)) {
            DateWithTimezone dateWithTimezone = (DateWithTimezone) o;
            //the wrapper itself may represent a null value
            if (dateWithTimezone.isNull()) {
                return null;
            }
            return buildCalendar(toTimestamp(dateWithTimezone.doubleValue()), dateWithTimezone.getTimeZone());
        } else if (type.equals(TIMESTAMP)) {
            return buildCalendar(((Timestamp) o), TimeZone.getTimeZone("GMT"));
        } else if (type.equals(TIMESTAMP_WITH_TZ)) {
            TimestampWithTimezone timestampWithTimezone = (TimestampWithTimezone) o;
            //the wrapper itself may represent a null value
            if (timestampWithTimezone.isNull()) {
                return null;
            }
            return buildCalendar(toTimestamp(timestampWithTimezone.doubleValue()), timestampWithTimezone.getTimeZone());
        } else if (type.equals(BOOLEAN)) {
            Long i = (Long) o;
            // Zero maps to false and any other value, such as 1 or -1, maps to true.
            return i != 0;
        }
        return null;
    }

    private Calendar buildCalendar(java.util.Date date, TimeZone timezone) {
        Calendar cal = new GregorianCalendar();
        // The zone is set after the instant, so the Calendar keeps the same moment in time and
        // only its field values reflect the given zone.
        cal.setTime(date);
        cal.setTimeZone(timezone);
        return cal;
    }

    public String insertPrefixIfNecessary(String value) {
        // A null name throws NullPointerException here rather than failing later in contains.
        Preconditions.checkNotNull(value);
        //Only unprefixed names from the predefined list of properties get the "cmis:" prefix; anything else is returned unchanged.
        if (!value.contains(":") && cmisProperties.contains(value)) {
            return "cmis:" + value;
        } else {
            return value;
        }
    }

}
