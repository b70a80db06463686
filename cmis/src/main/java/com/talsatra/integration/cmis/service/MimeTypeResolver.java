package com.talsatra.integration.cmis.service;

import com.appiancorp.common.net.MimeTypeMap;
import com.appiancorp.common.net.MimeTypeMapImpl;

import java.io.File;

public class MimeTypeResolver {

    private static final MimeTypeMap MIME_TYPE_MAP = new MimeTypeMapImpl();

    /** Returns the mime type from {@link MimeTypeMap} for given file */
    public static String getMimeType(File f){
        return MIME_TYPE_MAP.getMimeType(f.getName());
    }
}
