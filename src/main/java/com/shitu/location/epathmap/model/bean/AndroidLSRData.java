/*
 * Parse object for a stored recording: it reads the name field and the attached file from the
 * server class named in the annotation.
 */
package com.shitu.location.epathmap.model.bean;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;

/**
 * 信号录制文件
 */
@ParseClassName("AndroidLSRData")
public class AndroidLSRData extends ParseObject {

    public String getName() {
        return getString("name");
    }

    public ParseFile getMyFile() {
        return getParseFile("myFile");
    }
}
