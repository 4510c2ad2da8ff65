/*
 * Relays engine location changes to the activity: each change starts a new NearestRegionThread
 * that is handed this listener, and the thread can reach the activity through the package-visible
 * field.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import com.sails.engine.SAILS;

/**
 * Position listener: each change looks up the nearest region for the location sheet.
 */
class LocationChangeListener implements SAILS.OnLocationChangeListener
{

    final EpathMapActivity activity;

    LocationChangeListener(EpathMapActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onLocationChanged()
    {
        new NearestRegionThread(this).start();
    }
}
