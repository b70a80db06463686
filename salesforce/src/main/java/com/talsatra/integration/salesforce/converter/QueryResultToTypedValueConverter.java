/*
 * Turns a QueryResult into a unified return object with "isDone", "queryLocator" and "result"
 * keys. Each record's XML children become an ordered map keyed by element local name.
 * convertXmlObject recurses into nested elements. All rows are grouped under the object type of
 * the first record.
 */
package com.talsatra.integration.salesforce.converter;

import com.talsatra.integration.core.converter.BaseTypedValueConverter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.bind.XmlObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class QueryResultToTypedValueConverter extends BaseTypedValueConverter<QueryResult> {
    @Override
    public TypedValue convert(final QueryResult input) {
        // These defaults (done, no locator, no rows) are what a null input returns. The key order
        // set here is also kept when later puts overwrite the values.
        LinkedHashMap<String, Object> paramMap = Maps.newLinkedHashMap();
        paramMap.put("isDone", true);
        paramMap.put("queryLocator", null);
        paramMap.put("result", null);

        if (input != null) {
            // With a size of zero, "result" stays null even though isDone and queryLocator are
            // still copied from the input below.
            if (input.getSize() > 0) {
                SObject[] sObjects = input.getRecords();
                @SuppressWarnings("unchecked")
                LinkedHashMap<Object, Object>[] returnTable = new LinkedHashMap[sObjects.length];

                String boName = null;

                for (int i = 0; i < sObjects.length; i++) {
                    // Only the first record's type is taken, so all rows land under that one key
                    // even if later records report a different type.
                    if (boName == null) {
                        boName = sObjects[i].getType();
                    }

                    Iterator<XmlObject> soIterator = sObjects[i].getChildren();
                    LinkedHashMap<Object, Object> currRow = Maps.newLinkedHashMap();

                    while (soIterator.hasNext()) {
                        XmlObject current = soIterator.next();

                        // A later child with the same local name overwrites an earlier one in the
                        // row; only nested levels in convertXmlObject merge repeats into arrays.
                        currRow.put(current.getName().getLocalPart(),
                                convertXmlObject(current));
                    }

                    returnTable[i] = currRow;
                }

                // Shape of the result: a single-entry map from the first record's type to the
                // array of row maps.
                LinkedHashMap<String, Object> listRecords = Maps.newLinkedHashMap();
                listRecords.put(boName, returnTable);

                paramMap.put("result", listRecords);
            }

            paramMap.put("isDone", input.getDone());
            paramMap.put("queryLocator", input.getQueryLocator());
        }

        return typedValueConverter.uro(paramMap, true);
    }

    /**
     * Recursively converts one XML element. An element with children becomes an ordered map of
     * child local name to converted value; a leaf becomes its raw getValue.
     */
    private Object convertXmlObject(final XmlObject xmlObject) {
        Object value;

        if (xmlObject.hasChildren()) {
            LinkedHashMap<Object, Object> result = Maps.newLinkedHashMap();

            Iterator<XmlObject> iter = xmlObject.getChildren();
            while (iter.hasNext()) {
                XmlObject childXml = iter.next();
                Object childObject = convertXmlObject(childXml);

                // Repeated child names are merged into an Object[]. For children a=1, a=2, a=3,
                // the first put stores 1, the second sees 1 and stores [1,2], and the third copies
                // [1,2] and stores [1,2,3]. A repeat after a null value is not detected, because
                // get returns null, and simply overwrites it.
                if (result.get(childXml.getName().getLocalPart()) != null) {
                    Object sibling = result.get(childXml.getName().getLocalPart());
                    List children;

                    // A non-array sibling is the first repeat and starts a new list. An existing
                    // array means a third or later repeat, and its items are copied into the list
                    // before the new one is appended.
                    if (!(sibling instanceof Object[])) {
                        children =  new ArrayList();
                        children.add(sibling);
                    } else {
                        children = new ArrayList(((Object[])sibling).length);
                        Collections.addAll(children, (Object[]) sibling);
                    }

                    children.add(childObject);
                    childObject = children.toArray();
                }
                result.put(childXml.getName().getLocalPart(), childObject);
            }

            value = result;
        } else {
            // Leaf value as held by the XmlObject, which is not converted to a string.
            value = xmlObject.getValue();
        }

        return value;
    }
}
