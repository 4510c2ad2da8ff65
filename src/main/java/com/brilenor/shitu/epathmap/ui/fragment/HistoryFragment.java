/*
 * Shows saved search keywords as a list, with the stored array's last entry first. A tap fills the
 * host activity's et_search box and fires its search action. The history is a JSON array read
 * through SpUtils. refreshHistory reloads it into the adapter and can be called again at any time,
 * but it only has an effect once the view exists.
 */
package com.brilenor.shitu.epathmap.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.SpUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索历史：点击一条即用它搜索
 */
public class HistoryFragment extends Fragment {
    private ArrayAdapter<String> adapter;

    public static HistoryFragment newInstance(String id, String type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /** Puts the keyword into the screen's search box and fires its search action. */
    static void searchFor(Activity activity, String keyword) {
        // The host activity must have an EditText with id et_search; the search itself runs in
        // whatever editor-action listener that screen has set.
        EditText searchInput = activity.findViewById(R.id.et_search);
        searchInput.setText(keyword);
        searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Also used by GenreFragment. The inflater's context must be an Activity, because the click
     * handler casts the list's context to one.
     */
    static ListView keywordList(LayoutInflater inflater, ArrayAdapter<String> adapter) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) ->
                searchFor((Activity) parent.getContext(), adapter.getItem(position)));
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        // Fills the new adapter before the list is returned, so the first frame already shows the
        // history.
        refreshHistory();
        return keywordList(inflater, adapter);
    }

    public void refreshHistory() {
        // Before onCreateView there is no adapter to fill, so the call does nothing.
        if (adapter == null) {
            return;
        }
        List<String> keywords = new ArrayList<>();
        try {
            String json = SpUtils.getSearchHistoryJson(getContext());
            // An empty stored value is read as an empty array.
            JSONArray array = new JSONArray(json.isEmpty() ? "[]" : json);
            // Walks the array backwards, e.g. stored [a, b, c] is shown as c, b, a.
            for (int i = array.length() - 1; i >= 0; i--) {
                keywords.add(array.optString(i));
            }
        } catch (JSONException e) {
            // A malformed value shows an empty list rather than a partial one.
            keywords.clear();
        }
        adapter.clear();
        adapter.addAll(keywords);
    }
}
