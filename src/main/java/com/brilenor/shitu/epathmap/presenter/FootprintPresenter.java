/*
 * Pages this device's parking records for one map from Parse, newest update first. It flattens
 * them into one list in which a date string heads each day's records. The rows and the last date
 * carry over between pages, so page 2 appends to page 1, and a day that spans two pages gets no
 * second header. The caller sets the page before loading and reads hasMore to decide whether to
 * ask for the next page.
 */
package com.brilenor.shitu.epathmap.presenter;

import com.brilenor.shitu.epathmap.base.BasePresenter;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.brilenor.shitu.epathmap.presenter.view.FootprintView;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 足迹：本设备在该地图的停车记录，新的在前，每页十条，按日期分组
 */
public class FootprintPresenter extends BasePresenter<FootprintView> {
    private static final int PAGE_SIZE = 10;
    private int page = 1;
    private boolean hasMore = true;
    private final List<Object> rows = new ArrayList<>();
    private String lastDate;

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public void loadFootprints(String mapId, String deviceId) {
        // The page is captured now, so a later setPage cannot change which page the callback
        // believes it loaded.
        final int loading = page;
        ParseQuery<CarCheck> query = ParseQuery.getQuery(CarCheck.class);
        query.whereEqualTo(CarCheck.deviceId, deviceId);
        query.whereEqualTo(CarCheck.project, ParseObject.createWithoutData(Project.class, mapId));
        query.orderByDescending(CarCheck.updatedAt);
        query.setLimit(PAGE_SIZE);
        // Page 3 skips 20 records and asks for the next 10.
        query.setSkip((loading - 1) * PAGE_SIZE);
        query.findInBackground((records, e) -> {
            // Loading page 1 starts over: the list and the date are reset inside the callback,
            // just before the new rows go in.
            if (loading == 1) {
                rows.clear();
                lastDate = null;
            }
            if (e != null) {
                hasMore = false;
            } else {
                // A full page means there may be more. If exactly 10 records remain, this still
                // reports true, and the next load then returns none.
                hasMore = records.size() == PAGE_SIZE;
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                for (CarCheck record : records) {
                    String date = format.format(record.getUpdatedAt());
                    // Records arrive newest first, so equal dates sit next to each other and each
                    // day gets one header.
                    if (!date.equals(lastDate)) {
                        rows.add(date);
                        lastDate = date;
                    }
                    rows.add(record);
                }
            }
            // The view gets a copy, so later pages never change a list it already holds.
            view.onDataLoaded(new ArrayList<>(rows));
        });
    }
}
