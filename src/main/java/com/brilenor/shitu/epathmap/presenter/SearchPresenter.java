/*
 * Filters the given regions in memory, without any query, and reports the hits along with the
 * keyword and the caller's result string, which is passed through unchanged.
 */
package com.brilenor.shitu.epathmap.presenter;

import com.brilenor.shitu.epathmap.base.BasePresenter;
import com.brilenor.shitu.epathmap.presenter.view.SearchView;
import com.shitu.location.epathmap.model.bean.LocationRegionData;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索：名称包含关键字（不分大小写）或类型等于关键字的区域
 */
public class SearchPresenter extends BasePresenter<SearchView> {

    public void search(String sourceId, String keyword, String result, List<LocationRegionData> regions) {
        ArrayList<LocationRegionData> hits = new ArrayList<>();
        // A null region list gives an empty hit list.
        if (regions != null) {
            for (LocationRegionData region : regions) {
                // A name matches when it contains the keyword in any case, so "caf" matches
                // "Cafe". The subtype must equal the keyword exactly, case included.
                if ((region.getName() != null && region.getName().toLowerCase().contains(keyword.toLowerCase())) || keyword.equals(region.getSubtype())) {
                    hits.add(region);
                }
            }
        }
        view.onSearchResult(keyword, result, hits);
    }
}
