package com.brilenor.shitu.epathmap.ui.activity;

import com.sails.engine.SAILS;

/**
 * Position listener: each change looks up the nearest region for the location sheet.
 */
class EpathMapActivity$41 implements SAILS.OnLocationChangeListener
{

    final EpathMapActivity this$0;

    EpathMapActivity$41(EpathMapActivity epathmapactivity)
    {
        this$0 = epathmapactivity;
    }

    @Override
    public void onLocationChanged()
    {
        new NearestRegionThread(this).start();
    }
}
