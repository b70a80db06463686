/*
 * Carries the business-object structure map, the map of field values to set and an optional
 * sorting value from a function to the integration handler. The maps are kept as passed, not
 * copied, so later changes by the caller show through, and LinkedHashMap keeps their insertion
 * order.
 */
package com.talsatra.integration.siebel.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;

public class SiebelInput {

    private final LinkedHashMap<TypedValue, TypedValue> structureMap;

    private final LinkedHashMap<TypedValue, TypedValue> valuesToSetMap;

    private final TypedValue                            sorting;

    public SiebelInput(LinkedHashMap<TypedValue, TypedValue> param_structure, LinkedHashMap<TypedValue, TypedValue> param_valuesToSet, TypedValue param_sorting) {
        structureMap = param_structure;
        valuesToSetMap = param_valuesToSet;
        sorting = param_sorting;
    }

    public LinkedHashMap<TypedValue, TypedValue> getStructureMap() {
        return structureMap;
    }

    public LinkedHashMap<TypedValue, TypedValue> getValuesToSetMap() {
        return valuesToSetMap;
    }

    public TypedValue getSorting() {
        return sorting;
    }
}
