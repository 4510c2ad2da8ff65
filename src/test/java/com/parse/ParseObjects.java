/*
 * Gives tests one static call that turns a class name and JSON into a typed ParseObject through
 * ParseObject.fromJSON.
 */
package com.parse;

import org.json.JSONObject;

/** Test helper: builds a ParseObject as if the server had sent it (for server-set fields such as updatedAt). */
public final class ParseObjects {
    public static <T extends ParseObject> T fromServer(String className, JSONObject json) {
        return ParseObject.fromJSON(json, className, true);
    }
}
