// Stand-in for the Siebel Java Data Bean (com.siebel.data), which no registry serves: business objects in memory per connection string; not the vendor's library.
package com.siebel.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A business component: a query (search specs matched exactly, a sort spec such as "Name(ASCENDING), City(DESCENDING)")
 * selects records, a cursor walks them, and field values set on the current record are stored by writeRecord().
 */
public class SiebelBusComp {
  private final List<Map<String, String>> records;
  private final Map<String, String> searchSpecs = new LinkedHashMap<>();
  private String sortSpec = "";
  private List<Map<String, String>> selected = new ArrayList<>();
  private int position = -1;
  private Map<String, String> stored;
  private Map<String, String> current;

  SiebelBusComp(List<Map<String, String>> records) {
    this.records = records;
  }

  public void activateField(String field) {
  }

  public void clearToQuery() {
    searchSpecs.clear();
    sortSpec = "";
  }

  public void setSearchSpec(String field, String value) {
    searchSpecs.put(field, value);
  }

  public String getSearchExpr() {
    return searchSpecs.entrySet().stream().map(spec -> "[" + spec.getKey() + "] = \"" + spec.getValue() + "\"")
        .collect(Collectors.joining(" AND "));
  }

  public void setSortSpec(String sortSpec) {
    this.sortSpec = sortSpec;
  }

  public boolean executeQuery(boolean forwardOnly) throws SiebelException {
    selected = records.stream()
        .filter(record -> searchSpecs.entrySet().stream()
            .allMatch(spec -> spec.getValue().equals(record.get(spec.getKey()))))
        .collect(Collectors.toCollection(ArrayList::new));
    Comparator<Map<String, String>> order = null;
    for (String part : sortSpec.split(",")) {
      if (part.isBlank()) {
        continue;
      }
      String[] fieldAndDirection = part.trim().split("[()]");
      Comparator<Map<String, String>> byField = Comparator.comparing(record -> record.getOrDefault(fieldAndDirection[0], ""));
      if (fieldAndDirection.length > 1 && fieldAndDirection[1].equals("DESCENDING")) {
        byField = byField.reversed();
      } else if (fieldAndDirection.length > 1 && !fieldAndDirection[1].equals("ASCENDING")) {
        throw new SiebelException("Invalid sort spec: " + sortSpec);
      }
      order = order == null ? byField : order.thenComparing(byField);
    }
    if (order != null) {
      selected.sort(order);
    }
    position = -1;
    return true;
  }

  public boolean firstRecord() {
    position = -1;
    return nextRecord();
  }

  public boolean nextRecord() {
    position++;
    if (position >= selected.size()) {
      stored = null;
      current = null;
      return false;
    }
    stored = selected.get(position);
    current = new LinkedHashMap<>(stored);
    return true;
  }

  public String getFieldValue(String field) throws SiebelException {
    return currentRecord().getOrDefault(field, "");
  }

  public boolean setFieldValue(String field, String value) throws SiebelException {
    currentRecord().put(field, value);
    return true;
  }

  public void newRecord(boolean insertAfter) {
    stored = null;
    current = new LinkedHashMap<>();
  }

  public boolean writeRecord() throws SiebelException {
    if (stored == null) {
      stored = new LinkedHashMap<>(currentRecord());
      records.add(stored);
    } else {
      stored.putAll(currentRecord());
    }
    return true;
  }

  /** Removes the current record and moves the cursor to the next one; after the last, to no record. */
  public boolean deleteRecord() throws SiebelException {
    currentRecord();
    boolean deleted = records.remove(stored);
    selected.remove(position--);
    nextRecord();
    return deleted;
  }

  public void release() {
  }

  private Map<String, String> currentRecord() throws SiebelException {
    if (current == null) {
      throw new SiebelException("No current record");
    }
    return current;
  }
}
