/*
 * Lets the user search for a starting point or destination by typed text or by voice, and returns
 * the matching regions to the calling screen. Two fragments share one container: a genre list
 * shown normally and a search history shown while the keyboard is open. Each search is first
 * recorded in the history stored through SpUtils and then handed to the presenter with the regions
 * from DataHolder. The presenter answers through onSearchResult, which either reports no match or
 * finishes with RESULT_OK. The type extra decides the input hint and is echoed back with the
 * result.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.presenter.SearchPresenter;
import com.brilenor.shitu.epathmap.presenter.view.SearchView;
import com.brilenor.shitu.epathmap.base.BasePresenterActivity;
import com.brilenor.shitu.epathmap.ui.fragment.GenreFragment;
import com.brilenor.shitu.epathmap.ui.fragment.HistoryFragment;
import com.brilenor.shitu.epathmap.utils.KeyboardVisibilityEvent.KeyboardVisibilityEvent;
import com.brilenor.shitu.epathmap.utils.KeyboardVisibilityEvent.Unregister;
import com.shitu.location.epathmap.model.bean.DataHolder;
import com.shitu.location.epathmap.model.bean.LocationRegionData;
import com.shitu.location.epathmap.model.bean.LocationRegionIconData;
import com.shitu.location.epathmap.model.bean.LocationRegionTagData;
import com.shitu.location.epathmap.utils.KeyboardUtils;
import com.shitu.location.epathmap.utils.MixpanelEvent;
import com.shitu.location.epathmap.utils.SpUtils;
import com.shitu.location.epathmap.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class EpSearchActivity extends BasePresenterActivity<SearchPresenter>
        implements View.OnClickListener, SearchView {

    private EditText searchInput;
    private ImageView searchButton;
    private GenreFragment genreFragment;
    private HistoryFragment historyFragment;
    private String sourceId;
    private String searchType;
    private ArrayList<LocationRegionData> regions;
    private Unregister keyboardListener;

    /**
     * The id is passed to both fragments and to every presenter search. type must be non-null,
     * because initView calls equals on it.
     */
    protected static Intent createIntent(Context context, String id, String type) {
        Intent result = new Intent(context, EpSearchActivity.class);
        result.putExtra("id", id);
        result.putExtra("type", type);
        return result;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    public void finish() {
        // Hides the soft keyboard whenever the screen closes, whether by the back button or after
        // a result.
        super.finish();
        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initSwipeBack();
        searchButton = (ImageView) this.findViewById(R.id.iv_search);
        searchInput = (EditText) this.findViewById(R.id.et_search);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        searchButton.setOnClickListener(this);
        sourceId = getIntent().getStringExtra("id");
        searchType = getIntent().getStringExtra("type");
        regions = DataHolder.getInstance().getLocationRegions();
        // After recreation the fragment manager has already restored both fragments, so they are
        // looked up by tag instead of being added again, which would stack duplicates in the
        // container. The genre list is shown first.
        if (savedInstanceState != null) {
            genreFragment = (GenreFragment) this.getSupportFragmentManager().findFragmentByTag("genre");
            historyFragment = (HistoryFragment) this.getSupportFragmentManager().findFragmentByTag("history");
            this.getSupportFragmentManager()
                    .beginTransaction()
                    .show(genreFragment)
                    .hide(historyFragment)
                    .commit();
        } else {
            // On first creation both fragments go into the same container, with history hidden
            // until the keyboard opens.
            genreFragment = GenreFragment.newInstance(sourceId, searchType);
            historyFragment = HistoryFragment.newInstance(sourceId, searchType);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.flContent, genreFragment, "genre")
                    .add(R.id.flContent, historyFragment, "history").hide(historyFragment)
                    .commit();
        }
        // Any type other than target is treated as the starting point.
        if (searchType.equals("target")) {
            searchInput.setHint(R.string.epath_destination);
        } else {
            searchInput.setHint(R.string.epath_starting_point);
        }


        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            // A hardware Enter key triggers the same path as the search action. Returning true
            // consumes the event even when the input is blank.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String contentStr = searchInput.getText().toString();
                if (TextUtils.isEmpty(contentStr.trim())) {
                    T.showShort(R.string.epath_empty_search_content);
                } else {
                    KeyboardUtils.hideKeyboard(this);
                    search(contentStr, "Search Text");
                }
                return true;
            } else {
                return false;
            }
        });
        // The history list is shown while the keyboard is open, the genre list otherwise.
        keyboardListener = KeyboardVisibilityEvent.registerEventListener(this, isOpen -> {
            if (isOpen) {
                getSupportFragmentManager().
                        beginTransaction()
                        .show(historyFragment)
                        .hide(genreFragment)
                        .commit();
            } else {
                getSupportFragmentManager().
                        beginTransaction()
                        .show(genreFragment)
                        .hide(historyFragment)
                        .commit();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The keyboard listener is removed before teardown so it stops switching fragments on this
        // screen.
        if (keyboardListener != null) {
            keyboardListener.unregister();
        }
        super.onDestroy();
    }

    @Override
    protected void initData() {

    }


    /**
     * Records keyword in the history before searching. The stored JSON array is parsed, or a new
     * one is started when nothing is stored, and keyword is appended only if no entry equals it.
     * For example, stored ["cafe"] with keyword gate becomes ["cafe","gate"], while cafe again
     * leaves it unchanged. Matching is exact, so text with extra spaces makes a separate entry.
     * The history fragment is then told to reload. If the stored text is not valid JSON, the
     * history is left as it is, but the search still runs.
     */
    private void search(String keyword, String result) {
        String searchHistory = SpUtils.getSearchHistoryJson(context);
        try {
            JSONArray searchHistoryArray = new JSONArray();
            if (!TextUtils.isEmpty(searchHistory)) {
                searchHistoryArray = new JSONArray(searchHistory);
            }
            boolean isNew = true;
            for (int i = 0; i < searchHistoryArray.length(); i++) {
                if (searchHistoryArray.optString(i).equals(keyword)) {
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                searchHistoryArray.put(keyword);
            }
            SpUtils.setSearchHistory(context, searchHistoryArray.toString());
            historyFragment.refreshHistory();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // result labels how the search started, Search Text or Search Voice, and is handed back in
        // onSearchResult for event logging.
        presenter.search(sourceId, keyword, result, regions);
    }

    @Override
    public void doSDCardAndRecordAudio() {
        // Voice input ends in the same search path as typed input, labeled Search Voice.
        startSpeechDialog(text -> search(text, "Search Voice"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            this.finish();
        } else if (v.getId() == R.id.iv_search) {
            // Voice search needs storage and audio permissions. Without them, the permissions are
            // requested with code 2 and the search does not start here.
            if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO",
                    "android.permission.RECORD_AUDIO")) {
                this.doSDCardAndRecordAudio();
            } else {
                this.requestPermission(2, "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECORD_AUDIO");
            }
        }
    }


    @Override
    public final void onSearchResult(String keyword, String result, ArrayList<LocationRegionData> regions) {
        // Every result is logged with its keyword, its match count and how the search started,
        // including searches with no match.
        MixpanelEvent.search(keyword, regions.size(), result);
        // With no match the screen stays open and only shows a message naming the keyword.
        if (regions.size() == 0) {
            T.showShort(this.getString(R.string.epath_no_search_result, keyword));
        } else {
            Intent intent = new Intent();
            intent.putExtra("result_search_content", keyword);
            intent.putExtra("result_search_result", regions);
            intent.putExtra("type", searchType);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public final void onRegionIconsLoaded(LocationRegionIconData icon, ArrayList<LocationRegionData> regions) {

    }

    @Override
    public final void onIconsLoaded(List<LocationRegionIconData> icons) {
    }


    @Override
    public final void onTagsLoaded(List<LocationRegionTagData> tags) {

    }

    @Override
    public final void onSuggestionsLoaded(List<String> historyKeywords, List<LocationRegionIconData> typeNames) {

    }
}
