/*
 * Callbacks of the search screen: region hits for a keyword, an icon with its regions, the icon
 * and tag lists, and the history keywords with type names for suggestions. SearchPresenter calls
 * only onSearchResult.
 */
package com.brilenor.shitu.epathmap.presenter.view;

import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.model.bean.LocationRegionIconData;
import com.shitu.location.epathmap.model.bean.LocationRegionTagData;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索界面
 */
public interface SearchView {
    void onSearchResult(String keyword, String result, ArrayList<LocationRegionData> regions);

    void onRegionIconsLoaded(LocationRegionIconData icon, ArrayList<LocationRegionData> regions);

    void onIconsLoaded(List<LocationRegionIconData> icons);

    void onTagsLoaded(List<LocationRegionTagData> tags);

    void onSuggestionsLoaded(List<String> historyKeywords, List<LocationRegionIconData> typeNames);
}
