/*
 * Parse-backed record of the CarCheck2 class: the static strings name its columns for queries, and
 * each getter reads one column from the fetched object's data.
 */
package com.brilenor.shitu.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.Date;

//检测车信息
@ParseClassName("CarCheck2")
public class CarCheck extends ParseObject {
    public static String floor="floor";
    public static String deviceId="deviceId";
    public static String location="location";
    public static String updatedAt="updatedAt";
    public static String project="project";
    public static String isFinish="isFinish";
    public static String regionName="regionName";

    public String getFloor(){
        return getString("floor");
    }
    public String getDeviceId(){
        return getString("deviceId");
    }
    public ParseGeoPoint getLocation(){
        return getParseGeoPoint("location");
    }
    /**
     * Delegates to ParseObject's own server-maintained update time; the updatedAt constant above
     * names that column for queries rather than a custom field.
     */
    public Date getUpdatedAt2(){
        return getUpdatedAt();
    }
    public ParseObject getProject(){
        return getParseObject("project");
    }
    public boolean getFinish(){
        return getBoolean("isFinish");
    }

    public String getRegionName(){
        return getString("regionName");
    }

}
