package com.talsatra.integration.cmis.service;

import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.util.LinkedHashMap;

public class CmisUtility {
	public static TypedValue generateSuccessResult(TypedValue result) {
		LinkedHashMap map = new LinkedHashMap();
		
		map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(26L, true));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), result);
		map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(57L, null));
		
		return new TypedValue(94L, map);
	}
	
	public static TypedValue generateExceptionResult(Exception exception, String title, String detail) {
		TypedValue typedValue = null;
		
		if(exception != null) {
			LinkedHashMap map = new LinkedHashMap();
			
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(26L, false));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(57L, null));
			
			LinkedHashMap errorCode = new LinkedHashMap();
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "category"), new TypedValue(1L, ErrorCode.GENERIC_ERROR.getCategory()));
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"), new TypedValue(1L, ErrorCode.GENERIC_ERROR.getNamespace()));
			errorCode.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(1L, ErrorCode.GENERIC_ERROR.getDetail()));

			LinkedHashMap error = new LinkedHashMap();
			error.put(new TypedValue(TalsatraTypeLong.STRING, "code"), new TypedValue(94L, errorCode));
			error.put(new TypedValue(TalsatraTypeLong.STRING, "title"), new TypedValue(3L, title));
			error.put(new TypedValue(TalsatraTypeLong.STRING, "message"), new TypedValue(3L, exception.getMessage()));
			error.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(3L, detail));
		
			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(94L, error));
		
			typedValue = new TypedValue(94L, map);
		}
		
		return typedValue;
	}
}
