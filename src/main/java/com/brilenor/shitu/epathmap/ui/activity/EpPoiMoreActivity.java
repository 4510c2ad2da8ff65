/*
 * Lists the regions passed in the list_str extra as a four-column grid, under a title taken from
 * the floor_name extra, and lets the user pick one. A pick logs a search event and returns the
 * region with RESULT_OK, echoing the search_type extra back as type. The back button or a
 * left-edge swipe closes the screen without setting a result.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.adapter.PoiMoreAdapter;
import com.brilenor.shitu.epathmap.ui.utils.GridSpaceDecoration;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.utils.MixpanelEvent;

import java.util.List;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

public class EpPoiMoreActivity extends SwipeBackActivity {


  private RecyclerView recyclerView;
  private TextView titleView;
  private PoiMoreAdapter adapter;
  private List<LocationRegionData> regions;
  private String searchType;
  private SwipeBackLayout swipeBackLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarUtils.setColor(this, EpathMapSDK.appContext.getResources().getColor(R.color.colorPrimaryDark));
    setContentView(R.layout.activity_ep_poi_more);
    setSwipeBackEnable(true);
    swipeBackLayout = getSwipeBackLayout();
    swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    // The swipe-back gesture starts from the left quarter of the screen, for example the first 270
    // px on a display 1080 px wide.
    swipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels / 4);
    Intent intent = getIntent();
    searchType = intent.getStringExtra("search_type");
    regions = intent.getParcelableArrayListExtra("list_str");
    String floorName = intent.getStringExtra("floor_name");
    recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
    titleView = (TextView)findViewById(R.id.tv_title);
    titleView.setText(floorName);

    recyclerView.setLayoutManager(new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false));
    recyclerView.setHasFixedSize(true);
    recyclerView.addItemDecoration(new GridSpaceDecoration(EpathMapSDK.appContext.getResources().getDimensionPixelOffset(R.dimen.epath_space)));
    this.findViewById(R.id.iv_back).setOnClickListener(view -> finish());
    adapter = new PoiMoreAdapter(R.layout.item_floor_bar_more, regions);
    adapter.openLoadAnimation();
    adapter.setOnItemClickListener((adapter, view, position) -> {
      // position indexes the same regions list that was given to the adapter, so the picked region
      // matches the tapped cell.
      LocationRegionData region = regions.get(position);
      MixpanelEvent.search(region.getName(), 1, "Search Poi");
      Intent result = new Intent();
      result.putExtra("result_select_region", region);
      result.putExtra("type", searchType);
      // The result must be set before finish so the caller receives it.
      setResult(Activity.RESULT_OK, result);
      finish();
    });
    recyclerView.setAdapter(adapter);
  }



}
