/*
 * Runs queries, updates, deletions, inserts and business-service calls against Siebel through the
 * Java Data Bean, turning dictionary-shaped TypedValue input into business object and component
 * calls. Each public handler opens its own session with siebelConnect, stores it in siebelDB, does
 * its work and logs off in a finally block, so no session lives past one call. The four record
 * handlers share doOperation, which checks the outer structure, opens the business object and
 * dispatches by Operations. Query, update and delete all build their search criteria with
 * setSearchSpecFromStructureMap, while update and insert write values through
 * setFieldValueFromMap.
 */
package com.talsatra.integration.siebel.service;

import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInput;
import com.talsatra.integration.siebel.datatype.SiebelInputForInvoke;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.Lists;
import com.siebel.data.SiebelBusComp;
import com.siebel.data.SiebelBusObject;
import com.siebel.data.SiebelDataBean;
import com.siebel.data.SiebelException;
import com.siebel.data.SiebelPropertySet;
import com.siebel.data.SiebelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SiebelIntegrationHandler {
	
	private static final Logger LOG = Logger.getLogger(SiebelIntegrationHandler.class);
    /**
     * Format arguments are a label, the input as given and the form sent to Siebel; used for
     * search criteria, sort specs and field values.
     */
    public static final String conversionFormat = "[Siebel] %s converted from [%s] to [%s]";
    private static final String responseFormat = "[Siebel] %s [response=%s]";
    private static final String requestFormat = "[Siebel] %s [request=%s]";
    private static final String connectionFormat = "[Siebel] [Attempting to connect to %s]";
    private static final String connectionCloseFormat = "[Siebel] [Closing connection %s]";

    /**
     * Sort directions accepted in the sorting map, compared after the user's value is upper-cased,
     * so "descending" and "Descending" also match.
     */
    private final static String DESCENDING = "DESCENDING";
    private final static String ASCENDING = "ASCENDING";
	
    /**
     * Session of the call in progress; every handler reassigns it at the start and logs it off at
     * the end.
     */
    private SiebelDataBean siebelDB;
    private enum Operations {
    	SET_FIELD_VALUES, NEW_RECORD, DELETE_RECORD, EXECUTE_QUERY
    }

    public TypedValue executeQueryHandle(SiebelConnection connection, SiebelInput input) throws Exception {
    	return doOperation(connection, input, Operations.EXECUTE_QUERY);
    }
    
    public TypedValue setFieldValueHandle(SiebelConnection connection, SiebelInput input) throws Exception {
        return doOperation(connection, input, Operations.SET_FIELD_VALUES);
    }
    
    public TypedValue deleteRecordHandle(SiebelConnection connection, SiebelInput input) throws Exception {
        return doOperation(connection, input, Operations.DELETE_RECORD);
    }
    
    public TypedValue newRecordHandle(SiebelConnection connection, SiebelInput input) throws Exception {
        return doOperation(connection, input, Operations.NEW_RECORD);
    }
    
    /**
     * Calls a method of a named business service: each input parameter becomes a property whose
     * value must be a String, and the whole output property set comes back as one STRING. The
     * service is released before the session is logged off, because the inner finally runs first.
     */
    public TypedValue invokeMethodHandle(SiebelConnection connection, SiebelInputForInvoke input) throws Exception {
    	siebelDB = siebelConnect(connection);
    	try {
    	if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(requestFormat, "invoke", input.toString()));
        }
    	
    	SiebelService bs = siebelDB.getService(input.getBusServiceName());
    	try {
    	SiebelPropertySet inputProps = new SiebelPropertySet();
    	SiebelPropertySet outputProps = new SiebelPropertySet();
    	
    	LinkedHashMap<TypedValue, TypedValue> inputParams = input.getInputParams();
    	
    	for (Map.Entry<TypedValue, TypedValue> entry: inputParams.entrySet()) {
    		String field = (String) entry.getKey().getValue();
    		TypedValue value = entry.getValue();
    		// A non-String value stops the call before the service method runs, and the outer
    		// finally still logs the session off.
    		if (value.getValue() instanceof String) {
    		    inputProps.setProperty(field, (String) value.getValue());
    		} else {
    		    throw new IllegalArgumentException("invalid input value: key content of " + field + " must be a string.");
            }
    	}
    	
    	bs.invokeMethod(input.getMethodName(), inputProps, outputProps);
    	
    	if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(responseFormat, "invoke", outputProps.toString().replace(System.getProperty("line.separator"), "")));
        }
    	return new TypedValue(TalsatraTypeLong.STRING, outputProps.toString());
    	} finally {
    	bs.release();
    	}
    	} finally {
        LOG.debug(String.format(connectionCloseFormat, connection.toString()));
        siebelDB.logoff();
    	}
    }
    
    /**
     * Expects a structure like {"Account": {"Account": ["Name"], "Status": "Active"}}: the single
     * outer key names the business object, and its dictionary starts with the business component
     * name, whose content selects the mode, followed by search fields. Outer keys after the first
     * are ignored. siebelDB is assigned before the try, so a failed login throws without reaching
     * logoff.
     */
    private TypedValue doOperation(SiebelConnection connection, SiebelInput input, Operations operation) throws Exception {
    	siebelDB = siebelConnect(connection);
    	TypedValue ret = null;
		try {

        LinkedHashMap<TypedValue, TypedValue> structure = input.getStructureMap();
        Set<TypedValue> keys = structure.keySet();
        
        if (!keys.isEmpty()) {
            TypedValue firstElement = keys.iterator().next();
            String boName = (String) firstElement.getValue();
            SiebelBusObject bo = siebelDB.getBusObject(boName);
            TypedValue firstKeyContent = structure.get(firstElement);
            // Only a non-empty dictionary passes to the operation methods, which all read its
            // first entry without checking for one.
            if (firstKeyContent.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY && !((LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue()).isEmpty()) {
        	    switch (operation) {
        	    	case EXECUTE_QUERY:
        	    		ret = getSiebelInfo(bo, (LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue(), input.getSorting());
        	    		break;
                    case SET_FIELD_VALUES:
                        ret = setValue(bo, (LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue(), input.getValuesToSetMap());
                        break;
                    case DELETE_RECORD:
                        ret = deleteRecord(bo, (LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue());
                        break;
                    case NEW_RECORD:
                        ret = newRecord(bo, (LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue(), input.getValuesToSetMap());
                        break;
                }
                return ret;
            } else {
                throw new IllegalArgumentException("Invalid input structure: content of first key must be a dictionary with Business Component name as first key");
            }
        } else {
            throw new IllegalArgumentException("Invalid input structure: empty dictionary");
        }
		} finally {
			// The session is logged off whether the operation succeeded or threw.
			LOG.debug(String.format(connectionCloseFormat, connection.toString()));
			siebelDB.logoff();
		}
	}

	/**
	 * Opens a new data bean session; a login failure surfaces as SiebelException and no bean is
	 * returned.
	 */
	private static SiebelDataBean siebelConnect(SiebelConnection connection) throws SiebelException {
		SiebelDataBean sdb = new SiebelDataBean();
		
		LOG.debug(String.format(connectionFormat, connection.toString()));
		sdb.login(connection.getConnectionString(), connection.getUsername(), connection.getPassword(), connection.getLang());

		return sdb;
	}
	
	/**
	 * The first entry's content chooses the path: a LIST_OF_STRING is the list of fields to fetch
	 * from that component, and a DICTIONARY is a nested structure for a child component that is
	 * queried only once the parent query finds a record. The same business object is passed down,
	 * so the recursion can go several levels deep and always ends in a list or an exception.
	 */
	private TypedValue getSiebelInfo(SiebelBusObject bo, LinkedHashMap<TypedValue, TypedValue> structureMap, TypedValue sortingMap) throws Exception {
        Set<TypedValue> keys = structureMap.keySet();
        TypedValue firstKeyTv = keys.iterator().next();
        String firstKey = (String) firstKeyTv.getValue();
        TypedValue firstKeyContent = structureMap.get(firstKeyTv);
        SiebelBusComp bc;

        if (firstKeyContent.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_STRING) {
            bc = bo.getBusComp(firstKey);
            
            // clearToQuery must come before the search specs and activated fields, or they would
            // not apply to the coming query.
            bc.clearToQuery();
            
            if (!structureMap.isEmpty()) {
                setSearchSpecFromStructureMap(structureMap, bc);
            }	

            // Each requested field is activated so that getFieldValue can read it after the query.
            String[] fieldsArr = (String[]) firstKeyContent.getValue();
            for (String str: fieldsArr) {
                bc.activateField(str);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(requestFormat, "Query ", " Where " + bc.getSearchExpr()  + " get " + Arrays.toString(fieldsArr)));
            }
            
            
            // Sorting applies only when the sorting value is a DICTIONARY; otherwise the component
            // keeps its default order.
            if (sortingMap.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) {
            	String key;
            	String value;
            	StringBuilder sorting = new StringBuilder();
            	LinkedHashMap<TypedValue, TypedValue> sortingMapValues = (LinkedHashMap<TypedValue, TypedValue>) sortingMap.getValue();
            	
            	if (sortingMapValues != null && sortingMapValues.size() > 0) {
					// Builds the sort spec in map order; for example {"Name": "asc"} fails, while
					// {"Name": "descending", "City": "ASCENDING"} yields "Name(DESCENDING),
					// City(ASCENDING)". Each sort field is also activated, and any non-String key
					// or value aborts the query.
					for(Map.Entry<TypedValue, TypedValue> entry : sortingMapValues.entrySet()) {
						if (entry.getKey().getInstanceType().longValue() == TalsatraTypeLong.STRING && entry.getValue().getInstanceType().longValue() == TalsatraTypeLong.STRING) {
							key = (String) entry.getKey().getValue();
							value = ((String) entry.getValue().getValue()).toUpperCase();
							
							if (sorting.length() > 0) {
								sorting.append(", ");
							}
							
							switch (value) {
								case DESCENDING:
								case ASCENDING:
									sorting.append(key + "(" + value + ")");
									bc.activateField(key);
									break;
								default:
									throw new Exception("Invalid sorting value for " + key + " field: " + value);
							}
						} else {
							throw new IllegalArgumentException("Expected String for field: " + entry.getKey().getValue().toString() + " in sorting map");
						}
					}
            	}
            	
            	LOG.debug(String.format(conversionFormat, "Sorting Parameter", sortingMap, sorting.toString()));
            	// An empty sorting dictionary still reaches this call, with an empty spec.
            	bc.setSortSpec(sorting.toString());
            }

            bc.executeQuery(true);

            // One dictionary per record, mapping each requested field name to its value as a
            // String; no records gives an empty list, not NULL.
            ArrayList<LinkedHashMap<TypedValue, TypedValue>> tvArray = new ArrayList<>();
            StringBuilder resultLog = new StringBuilder();
            if (bc.firstRecord()) {
                do {
                    // When the field list is empty the records are walked but nothing is added, so
                    // the result is an empty list.
                    if (fieldsArr != null && fieldsArr.length > 0) {
                        LinkedHashMap<TypedValue, TypedValue> gotFieldMap = new LinkedHashMap<>();
                        for (String str: fieldsArr) {
                            gotFieldMap.put(new TypedValue(TalsatraTypeLong.STRING, str), new TypedValue(TalsatraTypeLong.STRING, bc.getFieldValue(str)));
                            resultLog.append(str + " : " + bc.getFieldValue(str) + ", ");
                        }
                        tvArray.add(gotFieldMap);							
                    }
                } while (bc.nextRecord());
            }

            // Trimming first leaves the last separator as a bare trailing comma, which the regex
            // then removes: "Name : A, " becomes "Name : A".
            LOG.debug(String.format(responseFormat, "query", resultLog.toString().trim().replaceAll(",$", "")));

            return new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, tvArray.toArray());
        } else if (firstKeyContent.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) {

            // The parent component is queried with its own search fields only to position it on a
            // match; the nested dictionary then names the child component and its fields.
            bc = bo.getBusComp(firstKey);
            bc.clearToQuery();

            LinkedHashMap<TypedValue, TypedValue> dictIn = (LinkedHashMap<TypedValue, TypedValue>) firstKeyContent.getValue();

            if (!structureMap.isEmpty()) {
                setSearchSpecFromStructureMap(structureMap, bc);
            }

            bc.executeQuery(true);
            if (bc.firstRecord()) {
            	return getSiebelInfo(bo, dictIn, sortingMap);
            }

            // NULL is returned when the parent query finds nothing, so no child query is run.
            return new TypedValue(TalsatraTypeLong.NULL);
        } else {
            throw new IllegalArgumentException("Invalid input type for first element; expected DICTIONARY or LIST_OF_STRING");
        }
		
		
	}

	/**
	 * Updates every record that matches the search fields: the first entry names the component,
	 * and each match gets all of valuesToSet and is written before the cursor moves on. It returns
	 * NULL whether or not any record matched.
	 */
	private TypedValue setValue(SiebelBusObject bo, LinkedHashMap<TypedValue, TypedValue> structure, LinkedHashMap<TypedValue, TypedValue> valuesToSet) throws SiebelException {
		SiebelBusComp bc;
		
        if (valuesToSet != null && !valuesToSet.isEmpty()) {
            Set<TypedValue> keys = structure.keySet();
            TypedValue firstKeyTv = keys.iterator().next();
            String firstKey = (String) firstKeyTv.getValue();
            TypedValue firstKeyContent = structure.get(firstKeyTv);
            // A DICTIONARY here would mean a nested component, which updates do not support; any
            // other content type is accepted and ignored.
            if (firstKeyContent.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {

                bc = bo.getBusComp(firstKey);

                bc.clearToQuery();
                if (!structure.isEmpty()) {
                    setSearchSpecFromStructureMap(structure, bc);
                }	
    
                bc.executeQuery(true);
                LOG.debug(bc.getSearchExpr());
                if (bc.firstRecord()) {
                    do {
                        setFieldValueFromMap(valuesToSet, bc);
                        if (LOG.isDebugEnabled()) {
                            List<String> valueList = Lists.newArrayList();
                            for(Map.Entry<TypedValue, TypedValue> entry : valuesToSet.entrySet()) {
                                valueList.add((String) entry.getKey().getValue() + ":" + (String) entry.getValue().getValue());
                            }
                            LOG.debug(String.format(requestFormat, "setValue ", "update " + Arrays.toString(valueList.toArray()) + " in object(s) that match: " + bc.getSearchExpr()));
                        }
                        bc.writeRecord();
                    } while (bc.nextRecord());
                }
                // Both handles are released only on the normal path; an exception from Siebel
                // leaves release to the session logoff.
                bc.release();
                bo.release();
                return new TypedValue(TalsatraTypeLong.NULL);
            } else {
                throw new IllegalArgumentException("Invalid input structure: an empty object");
            }		
        } else {
            throw new IllegalArgumentException("Unexpected empty dictionary for setFieldValue method");
        }
	}
	
	/**
	 * Only the first entry's name and the remaining search fields are used; its content just has
	 * to be something other than a DICTIONARY. It returns NULL whether or not anything matched.
	 */
	private TypedValue deleteRecord(SiebelBusObject bo, LinkedHashMap<TypedValue, TypedValue> structure) throws SiebelException {
		SiebelBusComp bc;

        Set<TypedValue> keys = structure.keySet();
        TypedValue firstKeyTv = keys.iterator().next();
        String firstKey = (String) firstKeyTv.getValue();
        TypedValue firstKeyContent = structure.get(firstKeyTv);

        if (firstKeyContent.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {

            bc = bo.getBusComp(firstKey);
            bc.clearToQuery();
            if (!structure.isEmpty()) {
                setSearchSpecFromStructureMap(structure, bc);
            }
            
            bc.executeQuery(true);
            if (bc.firstRecord()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(requestFormat, "delete", bc.getSearchExpr()));
                }
                // Deletes every matching record; with no search criteria after the component name,
                // the query matches the whole component. deleteRecord already moves the cursor on, so
                // the loop goes back to the first remaining record instead of calling nextRecord.
                do {
                    bc.deleteRecord();
                } while (bc.firstRecord());
            }
            bc.release();
            bo.release();
        } else {
            throw new IllegalArgumentException("Invalid input structure: key content must be an empty object");
        }
        return new TypedValue(TalsatraTypeLong.NULL);
	}
	
	/**
	 * Inserts one record into the component named by the first key, with every value in
	 * valuesToAdd. Search fields after the first entry are not read, because no query is run.
	 */
	private TypedValue newRecord(SiebelBusObject bo, LinkedHashMap<TypedValue, TypedValue> structure, LinkedHashMap<TypedValue, TypedValue> valuesToAdd) throws SiebelException {
		SiebelBusComp bc;
		if (valuesToAdd != null && !valuesToAdd.isEmpty()) {
            Set<TypedValue> keys = structure.keySet();
            String firstKey = (String) keys.iterator().next().getValue();
            // Calling keys.iterator() twice yields the same first key, since a LinkedHashMap keeps
            // insertion order.
            TypedValue firstKeyContent = structure.get(keys.iterator().next());

    		
            if (firstKeyContent.getInstanceType().longValue() != TalsatraTypeLong.DICTIONARY) {
    			
    			
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format(requestFormat, "new Record", new TypedValue(TalsatraTypeLong.DICTIONARY, valuesToAdd)));
                }

                bc = bo.getBusComp(firstKey);
                // The new record must exist before setFieldValueFromMap runs, and writeRecord
                // below saves it.
                bc.newRecord(true);

    			if (LOG.isDebugEnabled()) {
    				LOG.debug("[Siebel] setting new fields and values for new instance");
    			}
    			
    			setFieldValueFromMap(valuesToAdd, bc);
    			
    			if (LOG.isDebugEnabled()) {
    				List<String> valueList = Lists.newArrayList();
    				for(Map.Entry<TypedValue, TypedValue> entry : valuesToAdd.entrySet()) {
    					valueList.add((String) entry.getKey().getValue() + ":" + (String) entry.getValue().getValue());
    				}
    				LOG.debug(String.format(requestFormat, "newRecord ", firstKey +  " " + Arrays.toString(valueList.toArray())));
    			}
    			
    			bc.writeRecord();
    			bc.release();
    			bo.release();
    			return new TypedValue(TalsatraTypeLong.NULL);
            }
            throw new IllegalArgumentException("Invalid input structure: content should not be a dictionary; should be instead an empty object; other content types will be ignored");
		} 
       	throw new IllegalArgumentException("Unexpected empty dictionary for newRecord method");
	}

	/**
	 * Activates and sets each field in map order. A non-String key or value throws partway, after
	 * the fields before it are already set on the current record but before any writeRecord.
	 */
	private void setFieldValueFromMap(LinkedHashMap<TypedValue, TypedValue> valuesToAdd, SiebelBusComp bc) throws SiebelException {
		String field, value;
		for (Map.Entry<TypedValue, TypedValue> entry: valuesToAdd.entrySet()) {
			if (entry.getKey().getValue() instanceof String && entry.getValue().getValue() instanceof String) {
				field = (String) entry.getKey().getValue();
				value = (String) entry.getValue().getValue();
				
				bc.activateField(field);
				bc.setFieldValue(field, value);
			} else {
                throw new IllegalArgumentException("Expected String for field: " + entry.getKey().getValue().toString() + " in new values map");
            }
		}
		
		
		// The debug log reads each value back from the component, so the "converted" side shows
		// what Siebel holds after setting.
		if (LOG.isDebugEnabled()) {
            StringBuilder resultLog = new StringBuilder();
            for (Map.Entry<TypedValue, TypedValue> entry: valuesToAdd.entrySet()) {
                resultLog.append(entry.getKey().getValue() + " : " + bc.getFieldValue((String) entry.getKey().getValue()) + ", ");
        	}
        	LOG.debug(String.format(conversionFormat, "Field Values", Arrays.toString(valuesToAdd.entrySet().toArray()), resultLog.toString().replaceAll(",$", "")));
        }
	}
	
	/**
	 * Every entry after the first becomes a search spec, so {"Account": [...], "Status": "Active",
	 * "City": "Paris"} filters on Status and City. Both key and value must be STRING typed or the
	 * query is abandoned; a map with only the component entry leaves the search unfiltered.
	 */
	private void setSearchSpecFromStructureMap(LinkedHashMap<TypedValue, TypedValue> structureMap, SiebelBusComp bc) throws SiebelException {
		Iterator<Map.Entry<TypedValue, TypedValue>> iterator = structureMap.entrySet().iterator();
		iterator.next(); //Skipping first element which is BC Name
		
		String field, value;
		
		while (iterator.hasNext()) {
			Map.Entry<TypedValue, TypedValue> entry = iterator.next();
			if (entry.getKey().getInstanceType().longValue() == TalsatraTypeLong.STRING && entry.getValue().getInstanceType().longValue() == TalsatraTypeLong.STRING) {
				field = (String) entry.getKey().getValue();
				value = (String) entry.getValue().getValue();

				bc.activateField(field);
				// Each field is activated so that it can be used in the search spec.
				bc.setSearchSpec(field, value);			
			} else {
				throw new IllegalArgumentException("Expected String for field: " + entry.getKey().getValue().toString());
			}
		}
		
		LOG.debug(String.format(conversionFormat, "Search criteria", structureMap, bc.getSearchExpr()));
	}
}
