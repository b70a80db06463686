/*
 * Bundles a business service name, a method name and an ordered map of input parameters for a
 * business service call. The map is stored by reference, so changes the caller makes later are
 * seen here.
 */
package com.talsatra.integration.siebel.datatype;

import com.appiancorp.suiteapi.type.TypedValue;

import java.util.LinkedHashMap;

public class SiebelInputForInvoke {

    private final String                                busServiceName;

    private final String                                methodName;

    private final LinkedHashMap<TypedValue, TypedValue> inputParams;

    public SiebelInputForInvoke(String param_bsName, String param_methodName, LinkedHashMap<TypedValue, TypedValue> param_inputParams) {
        busServiceName = param_bsName;
        methodName = param_methodName;
        inputParams = param_inputParams;
    }

    public String getBusServiceName() {
        return busServiceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public LinkedHashMap<TypedValue, TypedValue> getInputParams() {
        return inputParams;
    }

    @Override
    public String toString() {
        // Only the two names appear here; the input parameters are left out.
        return "business service name=" + busServiceName + ", method name=" + methodName;
    }
}
