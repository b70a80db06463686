/*
 * Converts a DescribeGlobalResult into an Talsatra unified return object. It carries the encoding,
 * the max batch size and an array of per-object maps under "salesforceObjects". A null input gives
 * null. The per-object maps come from BeanUtils reflection over each DescribeGlobalSObjectResult.
 */
package com.talsatra.integration.salesforce.converter;

import com.talsatra.integration.core.converter.BaseTypedValueConverter;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

public class GlobalResultToTypedValueConverter extends BaseTypedValueConverter<DescribeGlobalResult> {
  @Override
  public TypedValue convert(final DescribeGlobalResult describeGlobalResult) {
    if (describeGlobalResult == null) {
      return null;
    }

    // Stays null when the result has no sObjects, so "salesforceObjects" is then put as null
    // rather than as an empty array.
    @SuppressWarnings("unchecked") LinkedHashMap<Object, Object>[] sObjects = null;
    DescribeGlobalSObjectResult[] describeGlobalSObjectResults = describeGlobalResult.getSobjects();

    if (describeGlobalSObjectResults != null && describeGlobalSObjectResults.length > 0) {
      // The array has one slot per input entry, but i only advances for entries that are
      // converted. Null entries, entries with empty names and entries whose bean describe fails
      // leave null slots at the end; for example, 5 inputs with one null entry fill slots 0 to 3
      // and leave slot 4 null.
      sObjects = new LinkedHashMap[describeGlobalSObjectResults.length];

      int i = 0;
      for (DescribeGlobalSObjectResult sObjectResult : describeGlobalSObjectResults) {
        if (sObjectResult != null) {
          LinkedHashMap<Object, Object> objectHashMap = new LinkedHashMap<>();
          String name = sObjectResult.getName();

          if (!Strings.isNullOrEmpty(name)) {
            Map<String, String> map;
            try {
              map = BeanUtils.describe(sObjectResult);
              for (Map.Entry<String, String> entry : map.entrySet()) {
                // Keys are capitalized, so a "name" property is stored as "Name". String.valueOf
                // turns a null property value into the text "null" instead of leaving the entry
                // null.
                objectHashMap.put(StringUtils.capitalize(entry.getKey()), String.valueOf(entry.getValue()));
              }
              sObjects[i++] = objectHashMap;
            } catch (InvocationTargetException e) {
              // On a reflection failure the whole object is dropped: its slot is not filled and i
              // is not advanced.
              e.printStackTrace();
            } catch (NoSuchMethodException e) {
              e.printStackTrace();
            } catch (IllegalAccessException e) {
              e.printStackTrace();
            }
          }
        }
      }

    }

    LinkedHashMap<String, Object> paramMap = Maps.newLinkedHashMap();
    paramMap.put("encoding", describeGlobalResult.getEncoding());
    paramMap.put("maxBatchSize", describeGlobalResult.getMaxBatchSize());
    paramMap.put("salesforceObjects", sObjects);

   return typedValueConverter.uro(paramMap, true);
  }
}
