/*
 * Parse subclass for the District class whose getName reads the column named by NAME.
 */
package com.brilenor.shitu.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("District")
public class District extends ParseObject {

    public static final String NAME = "name";

    public String getName() {
        return getString(NAME);
    }

}
