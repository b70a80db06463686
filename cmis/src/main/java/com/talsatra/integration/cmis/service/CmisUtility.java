/*
 * Builds result envelopes as TypedValue dictionaries with the keys success, result and error, in
 * that order. A success envelope wraps the given result with a null error. An exception envelope
 * has a null result and an error dictionary that holds the generic error code, the given title and
 * detail, and the exception's message.
 */
package com.talsatra.integration.cmis.service;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.LinkedHashMap;

public class CmisUtility {
	public static TypedValue generateSuccessResult(TypedValue result) {
		LinkedHashMap map = new LinkedHashMap();
		
		map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, true));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), result);
		map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.NULL, null));
		
		return new TypedValue(TalsatraTypeLong.DICTIONARY, map);
	}
	
	/**
	 * A null exception returns null rather than an envelope.
	 */
	public static TypedValue generateExceptionResult(Exception exception, String title, String detail) {
		TypedValue typedValue = null;
		
		if(exception != null) {
			LinkedHashMap map = new LinkedHashMap();
			
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, false));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(TalsatraTypeLong.NULL, null));
			
			LinkedHashMap errorCode = new LinkedHashMap();
			// The code dictionary always carries the generic error's category, namespace and
			// detail, whatever the type of the exception.
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "category"), new TypedValue(TalsatraTypeLong.INTEGER, ErrorCode.GENERIC_ERROR.getCategory()));
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"), new TypedValue(TalsatraTypeLong.INTEGER, ErrorCode.GENERIC_ERROR.getNamespace()));
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.INTEGER, ErrorCode.GENERIC_ERROR.getDetail()));

			LinkedHashMap error = new LinkedHashMap();
			error.put(new TypedValue(TalsatraTypeLong.STRING, "code"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorCode));
			error.put(new TypedValue(TalsatraTypeLong.STRING, "title"), new TypedValue(TalsatraTypeLong.STRING, title));
			// The message comes straight from the exception and is null when the exception has no
			// message.
			error.put(new TypedValue(TalsatraTypeLong.STRING, "message"), new TypedValue(TalsatraTypeLong.STRING, exception.getMessage()));
			error.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.STRING, detail));
		
			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.DICTIONARY, error));
		
			typedValue = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
		}
		
		return typedValue;
	}
}
