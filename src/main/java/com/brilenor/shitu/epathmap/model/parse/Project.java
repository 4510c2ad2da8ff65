/*
 * Parse object for a map project. It gives the map's rotation angle and the zoom used while
 * navigating, and EpathMapActivity applies both when the building loads.
 */
package com.brilenor.shitu.epathmap.model.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;

//地图项目设置
@ParseClassName("Project")
public class Project extends ParseObject {

    public double getAngle() {
        return getDouble("angle");
    }

    public double getNavigationZoom() {
        return getDouble("navigationZoom");
    }
}
