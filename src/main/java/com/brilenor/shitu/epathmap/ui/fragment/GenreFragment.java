/*
 * Lists the distinct subtypes of the regions held in DataHolder, in the order they first appear.
 * It reuses HistoryFragment's list, so tapping a subtype runs a search for it on the host screen.
 */
package com.brilenor.shitu.epathmap.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.shitu.location.epathmap.model.bean.DataHolder;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图区域的类型：点击一个即搜索该类型
 */
public class GenreFragment extends Fragment {

    public static GenreFragment newInstance(String id, String type) {
        GenreFragment fragment = new GenreFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<String> subtypes = new ArrayList<>();
        for (LocationRegionData region : DataHolder.getInstance().getLocationRegions()) {
            // Regions without a subtype are skipped and repeats are dropped, e.g. subtypes A, B,
            // A, null give the list A, B.
            if (region.getSubtype() != null && !subtypes.contains(region.getSubtype())) {
                subtypes.add(region.getSubtype());
            }
        }
        // The subtypes are read once, when the view is created; later changes in DataHolder show
        // only after the view is rebuilt.
        return HistoryFragment.keywordList(inflater,
                new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, subtypes));
    }
}
