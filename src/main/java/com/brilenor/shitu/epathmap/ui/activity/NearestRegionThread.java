package com.brilenor.shitu.epathmap.ui.activity;

// Looks up the nearest region off the UI thread and hands it to the location dialog on the main handler.
final class NearestRegionThread extends Thread {
  final LocationChangeListener owner;

  NearestRegionThread(LocationChangeListener owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    // The lookup runs on this background thread; only the dialog update is posted to the main
    // handler.
    String nearestRegion = this.owner.activity.getNearestLocationRegion();
    EpathMapActivity.mHandler.post(new Runnable() {
      @Override
      public final void run() {
        owner.activity.myLocationDialog.setLocationName(nearestRegion);
      }
    });
  }
}
