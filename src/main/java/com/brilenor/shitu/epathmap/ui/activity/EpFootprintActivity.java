/*
 * Shows a paged list of footprint entries for one map, refreshed by pull-down and extended by
 * load-more. The map id arrives as the map_id extra from start and is read again on each load,
 * together with the device id. Loads go through the presenter, which keeps the current page number
 * and whether more pages exist. The presenter reports back through onDataLoaded, and further pages
 * are requested through onLoadMore. initData must run after initView, because it starts the first
 * load, and that load uses the swipe layout and recycler view set up there.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.presenter.FootprintPresenter;
import com.brilenor.shitu.epathmap.presenter.view.FootprintView;
import com.brilenor.shitu.epathmap.base.BasePresenterActivity;
import com.brilenor.shitu.epathmap.ui.adapter.LocationAdapter;
import com.brilenor.shitu.epathmap.ui.item.FootprintCallback;
import com.brilenor.shitu.epathmap.ui.item.FootprintFooter;
import com.brilenor.shitu.epathmap.ui.item.footprint.FootprintHeaderItem;
import com.brilenor.shitu.epathmap.ui.item.footprint.FootprintItemProvider;
import com.brilenor.shitu.epathmap.ui.decoration.DividerItemDecoration;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.EpUtils;
import com.shitu.location.epathmap.utils.SpUtils;

import java.util.ArrayList;
import java.util.List;

public class EpFootprintActivity extends BasePresenterActivity<FootprintPresenter>
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
        FootprintView, FootprintCallback {
    private RelativeLayout topLayout;
    private TextView mobileView;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private LocationAdapter adapter;
    private List<Object> items;

    /**
     * Callers must pass the map id here, because onRefresh and onLoadMore read it back from the
     * same intent on every request.
     */
    public static void start(Context context, String mapId) {
        Intent intent = new Intent(context, EpFootprintActivity.class);
        intent.putExtra("map_id", mapId);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_footprint;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        mobileView = (TextView) this.findViewById(R.id.tv_id);
        topLayout = (RelativeLayout) this.findViewById(R.id.rl_top);
        swipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_layout);
        recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        String mobile = SpUtils.getUserMobile(this.context);
        mobileView.setText(mobile);

        // From Lollipop on, the top bar gets a fixed 48dp height and a top margin equal to the
        // status bar height, so it sits below the status bar that setStatusBar makes transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this.context, 48.0F));
            params.setMargins(0, DensityUtils.getStatusBarHeight(this.context), 0, 0);
            topLayout.setLayoutParams(params);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false);
        layoutManager.setRecycleChildrenOnDetach(true);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(this.context, LinearLayoutManager.VERTICAL, 1, getResources().getColor(R.color.tvGrey)));
        this.swipeLayout.setColorSchemeResources(new int[]{R.color.colorAccent});
        this.swipeLayout.setProgressViewOffset(false, -20, 150);
        this.swipeLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initData() {
        // items is the list handed to the adapter, and onDataLoaded refills this same list before
        // notifying the adapter, so it must exist before the first load.
        this.items = new ArrayList<>();
        this.adapter = new LocationAdapter(this.items);
        this.adapter.register(new FootprintHeaderItem(this.context));
        this.adapter.register(new FootprintItemProvider(this.context));
        this.recyclerView.setAdapter(this.adapter);
        // Starts the first load of page 1, so the list fills without a pull gesture.
        this.onRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        this.swipeLayout.setRefreshing(true);
        String deviceId = EpUtils.getDeviceID();
        // A refresh always restarts from page 1 and resets the page counter that load-more has
        // advanced.
        presenter.setPage(1);
        presenter.loadFootprints(this.getIntent().getStringExtra("map_id"), deviceId);
    }

    @Override
    public final void onDataLoaded(List<Object> data) {
        this.swipeLayout.setRefreshing(false);
        // The shown list is replaced by exactly what data holds, and nothing from the previous
        // result is kept here.
        this.items.clear();
        this.items.addAll(data);
        // The footer item is registered only when the first page reports that more pages exist.
        if (presenter.getPage() == 1 && presenter.hasMore()) {
            this.adapter.register(new FootprintFooter(this));
        }

        if (!presenter.hasMore()) {
            this.adapter.loadMoreEnd();
        }

        this.adapter.loadMoreComplete();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtils.setTransparent(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            this.finish();
        }
    }

    /**
     * While a pull-to-refresh is in progress, this call stops the spinner and completes the
     * load-more without fetching anything. Otherwise it advances the page, for example from 2 to
     * 3, and loads that page for the same map and device.
     */
    @Override
    public final void onLoadMore(LocationAdapter adapter) {
        if (this.swipeLayout.isRefreshing() && adapter != null) {
            this.swipeLayout.setRefreshing(false);
            adapter.loadMoreComplete();
        } else {
            String deviceId = EpUtils.getDeviceID();
            presenter.setPage(presenter.getPage() + 1);
            presenter.loadFootprints(this.getIntent().getStringExtra("map_id"), deviceId);
        }
    }
}
