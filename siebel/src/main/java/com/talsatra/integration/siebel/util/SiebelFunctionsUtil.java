/*
 * Static helpers that connect platform-typed values to the Siebel connector. One reads a stored
 * username and password for an external system key and builds a SiebelConnection. Two unwrap
 * dictionary TypedValues into SiebelInput or SiebelInputForInvoke. Two build the same failure
 * dictionary from an exception, and both use errorCode2TypedValue for the nested code entry. No
 * state is kept between calls.
 */
package com.talsatra.integration.siebel.util;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.siebel.datatype.SiebelConnection;
import com.talsatra.integration.siebel.datatype.SiebelInput;
import com.talsatra.integration.siebel.datatype.SiebelInputForInvoke;
import com.appiancorp.exceptions.InsufficientPrivilegesException;
import com.appiancorp.exceptions.ObjectNotFoundException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.LinkedHashMap;
import java.util.Map;

public class SiebelFunctionsUtil{

  /**
   * Typed as Object, but these hold String values, so Map.get matches them against the String keys
   * of the credentials map.
   */
  private static final Object USERNAME_ATTRIBUTE_KEY = "username";
  private static final Object PASSWORD_ATTRIBUTE_KEY = "password";

  public static SiebelConnection getSiebelConnection(SecureCredentialsStore scs, String externalSystemKey, String host, int scbPort, String enterpriseApp, String appMgr, String language, boolean usePerUserCredentials) throws InsufficientPrivilegesException, ObjectNotFoundException{

    Map<String,String> secureCredentials;

    // Per-user mode reads the calling user's stored values instead of the system-wide ones. Either
    // lookup may throw InsufficientPrivilegesException or ObjectNotFoundException, and these
    // propagate unchanged to the caller.
    if(usePerUserCredentials){
      secureCredentials = scs.getUserSecuredValues(externalSystemKey);
    }else{
      secureCredentials = scs.getSystemSecuredValues(externalSystemKey);
    }

    // A missing key makes get return null, and that null is passed into the connection as is.
    String username = secureCredentials.get(USERNAME_ATTRIBUTE_KEY);
    String password = secureCredentials.get(PASSWORD_ATTRIBUTE_KEY);

    return new SiebelConnection(username,password,host,scbPort,enterpriseApp,appMgr,language);

  }

  @SuppressWarnings("unchecked")
  public static SiebelInput convertTalsatraTypedValueToData(TypedValue boStructure,
                                                          TypedValue fieldsValues,
                                                          TypedValue sorting){
    LinkedHashMap<TypedValue,TypedValue> structure = null;

    // boStructure is required, so null or any non-dictionary type throws IllegalArgumentException.
    // The unchecked cast assumes the dictionary value is a LinkedHashMap; any other map class
    // raises ClassCastException here.
    if(boStructure != null && boStructure.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY){
      structure = (LinkedHashMap<TypedValue, TypedValue>) boStructure.getValue();
    }else{
      throw new IllegalArgumentException("Expected Dictionary Input For boStructure");
    }

    LinkedHashMap<TypedValue,TypedValue> values = null;

    // fieldsValues is optional. When it is null, values stays null and goes into SiebelInput; a
    // non-null value that is not a dictionary throws.
    if(fieldsValues != null){
      if(fieldsValues.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY){
        values = (LinkedHashMap<TypedValue, TypedValue>) fieldsValues.getValue();
      }else{
        throw new IllegalArgumentException("Expected Dictionary Input For fields values map");
      }
    }

    // sorting is passed through without a type or null check.
    return new SiebelInput(structure,values,sorting);
  }

  @SuppressWarnings("unchecked")
  public static SiebelInputForInvoke convertTalsatraTypedValueToData(String busName, String methodName, TypedValue inputParams){
    LinkedHashMap<TypedValue,TypedValue> inputParamsMap = null;

    // This overload does not null-check inputParams, so a null argument throws
    // NullPointerException on this line rather than IllegalArgumentException.
    if(inputParams.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY){
      inputParamsMap = (LinkedHashMap<TypedValue,TypedValue>) inputParams.getValue();
    }else{
      throw new IllegalArgumentException("Expected Dictionary Input For inputParamsMap");
    }

    return new SiebelInputForInvoke(busName,methodName,inputParamsMap);
  }

  /**
   * Returns null when e is null. Otherwise it builds {success: false, result: null, error: {code,
   * title, message, detail: null}}, and the LinkedHashMaps keep the keys in that insertion order.
   * A null exception message becomes a STRING-typed null.
   */
  public static TypedValue exception2GenericResponse(Exception e, String title){
    TypedValue response = null;

    // Explicit condition to catch error.
    if(e != null){
      //Generic Response
      LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
      map.put(new TypedValue(TalsatraTypeLong.STRING,"success"), new TypedValue(TalsatraTypeLong.BOOLEAN,Boolean.FALSE));
      map.put(new TypedValue(TalsatraTypeLong.STRING,"result"), new TypedValue(TalsatraTypeLong.NULL,null));

      //Error Response
      LinkedHashMap<TypedValue,TypedValue> errorMap = new LinkedHashMap<TypedValue,TypedValue>();
      // The code is always GENERIC_ERROR, whatever the exception's actual type.
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"title"), new TypedValue(TalsatraTypeLong.STRING, title));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"message"), new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"detail"), new TypedValue(TalsatraTypeLong.NULL, null));
      
      map.put(new TypedValue(TalsatraTypeLong.STRING,"error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));

      response = new TypedValue(TalsatraTypeLong.DICTIONARY,map);
    }

    return response;
  }

  /**
   * Wraps the three int parts of the error code as INTEGER entries named category, namespace and
   * detail, in that order. A null errorCode throws NullPointerException.
   */
  public static TypedValue errorCode2TypedValue(ErrorCode errorCode){
    LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
    map.put(new TypedValue(TalsatraTypeLong.STRING,"category"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getCategory())));
    map.put(new TypedValue(TalsatraTypeLong.STRING,"namespace"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getNamespace())));
    map.put(new TypedValue(TalsatraTypeLong.STRING,"detail"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getDetail())));

    return new TypedValue(TalsatraTypeLong.DICTIONARY, map);
  }

  /**
   * Builds the same failure shape as the two-argument overload, but takes the title from the
   * exception's own getTitle. A one-argument call with a ConnectorRuntimeException resolves here;
   * the other overload needs an explicit title.
   */
  public static TypedValue exception2GenericResponse(ConnectorRuntimeException e){
    TypedValue response = null;

    // Explicit condition to catch error.
    if(e != null){
      //Generic Response
      LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
      map.put(new TypedValue(TalsatraTypeLong.STRING,"success"), new TypedValue(TalsatraTypeLong.BOOLEAN,Boolean.FALSE));
      map.put(new TypedValue(TalsatraTypeLong.STRING,"result"), new TypedValue(TalsatraTypeLong.NULL,null));

      //Error Response
      LinkedHashMap<TypedValue,TypedValue> errorMap = new LinkedHashMap<TypedValue,TypedValue>();
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"title"), new TypedValue(TalsatraTypeLong.STRING, e.getTitle()));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"message"), new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
      errorMap.put(new TypedValue(TalsatraTypeLong.STRING,"detail"), new TypedValue(TalsatraTypeLong.NULL, null));
      
      map.put(new TypedValue(TalsatraTypeLong.STRING,"error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));

      response = new TypedValue(TalsatraTypeLong.DICTIONARY,map);
    }

    return response;
  }
}
