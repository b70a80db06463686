/*
 * Turns a list of OpenCMIS properties into an insertion-ordered dictionary of TypedValues keyed by
 * property id. Boolean, integer and decimal values are parsed from their string form; every other
 * type, dates included, stays a string.
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Property;

public class CmisPropertiesToDictionaryConverter {
	public Map<TypedValue, TypedValue> mapCmisPropertiesToMap(List<Property<?>> properties) {
		LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		for (Property<?> property : properties) {
			try {
				String key = property.getId();
				// Properties with a null or empty id are dropped.
				if (key != null && key.length() != 0) {
					map.put(new TypedValue(TalsatraTypeLong.STRING, key), convertPropertyToTypedValue(property));
				}
			} catch (Exception ex) {
				// Properties that cannot be converted are skipped
			}
		}
		return map;
	}

	public TypedValue convertPropertyToTypedValue(Property<?> property) {
		switch (property.getType()) {
			case BOOLEAN:
				return new TypedValue(TalsatraTypeLong.BOOLEAN, Boolean.valueOf(property.getValueAsString()));
			case INTEGER:
				// Integer.valueOf throws on values outside int range or on an empty value, and the
				// caller then skips that property.
				return new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(property.getValueAsString()));
			case DECIMAL:
				return new TypedValue(TalsatraTypeLong.DOUBLE, Double.valueOf(property.getValueAsString()));
			case DATETIME:
			case HTML:
			case ID:
			case STRING:
			case URI:

			default:
				return new TypedValue(TalsatraTypeLong.STRING, property.getValueAsString());
		}
	}
}
