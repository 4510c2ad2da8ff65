/*
 * Builds localized navigation strings from string resources cached in static fields. init must run
 * once with the app's Resources before any builder is called: getNavText and buildNavigationText
 * return an empty string if it has not, while the other builders read the fields without checking.
 * Turn texts are keyed by the NavigationData direction numbers, and the distance separator depends
 * on the default locale read at init time.
 */
package com.brilenor.shitu.epathmap.service;

import android.content.res.Resources;
import android.support.annotation.IntRange;
import android.text.TextUtils;
import android.util.SparseArray;

import com.brilenor.shitu.epathmap.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 导航界面文字/语音播报文字整合和定制
 */

public final class NavigationTexts {
    private static ArrayList<String> navTexts;
    private static SparseArray<String> turnTexts;
    private static String changeFloorHintFormat;
    private static String[] stairTexts;
    private static String changeFloorAfterText;
    private static String changeFloorAfterVoiceText;
    private static String aheadText;
    private static String meterText;
    private static String soonToReachText;

    private static String distanceSeparator;
    private static String floorText;

    private static String earlyWarningFormat;
    private static String language;

    //初始化语音
    public static void init(Resources resources) {
        //导航语音
        navTexts = new ArrayList<>();
        navTexts.add(0, resources.getString(R.string.epath_nav_turn_round));
        navTexts.add(1, resources.getString(R.string.epath_nav_reach_real));
        navTexts.add(2, resources.getString(R.string.epath_nav_reach_simu));
        navTexts.add(3, resources.getString(R.string.epath_nav_go_along));
        navTexts.add(4, resources.getString(R.string.epath_nav_go_straight_continue));

        //前方多少米
        earlyWarningFormat = resources.getString(R.string.epath_nav_early_warning);
        //换层提示
        changeFloorHintFormat = resources.getString(R.string.epath_nav_change_floor_hint);
        //前方
        aheadText = resources.getString(R.string.epath_nav_ahead);
        //换层之后
        changeFloorAfterText = resources.getString(R.string.epath_change_floor_after);
        changeFloorAfterVoiceText = resources.getString(R.string.epath_change_floor_after_voice);

        meterText = resources.getString(R.string.epath_meter);
        soonToReachText = resources.getString(R.string.epath_nav_soon_to_reach);
        // English gets spaces around the number, other languages none; the locale is read once
        // here, so a later locale change needs init again.
        language = Locale.getDefault().getLanguage();
        if ("en".equals(language)) {
            distanceSeparator = " ";
        } else {
            distanceSeparator = "";
        }
        floorText = resources.getString(R.string.epath_floor);
        //转弯
        turnTexts = new SparseArray<>();
        turnTexts.append(1, resources.getString(R.string.epath_nav_turn_left));
        turnTexts.append(2, resources.getString(R.string.epath_nav_turn_right));
        turnTexts.append(3, resources.getString(R.string.epath_nav_turn_straight_left));
        turnTexts.append(4, resources.getString(R.string.epath_nav_turn_straight_right));
        turnTexts.append(8, resources.getString(R.string.epath_nav_turn_behind_left));
        turnTexts.append(9, resources.getString(R.string.epath_nav_turn_behind_right));
        turnTexts.append(0, resources.getString(R.string.epath_nav_go_straight_please));
        turnTexts.append(6, resources.getString(R.string.epath_nav_upstairs));
        turnTexts.append(7, resources.getString(R.string.epath_nav_downstairs));

        // Indexed by the upOrDown argument of buildChangeFloorText: 0 stairs, 1 elevator, 2
        // escalator.
        stairTexts = new String[3];
        stairTexts[0] = resources.getString(R.string.epath_take_stair);
        stairTexts[1] = resources.getString(R.string.epath_take_elevator);
        stairTexts[2] = resources.getString(R.string.epath_take_escalator);

    }

    public static String getNavText(@IntRange(from = 0, to = 4) int type) {
        if (null == navTexts) {
            return "";
        }
        if (type >= 0 && type < navTexts.size()) {
            return navTexts.get(type);
        }
        return "";
    }

    /**
     * Starts with the early-warning format filled with the distance when it is positive, or the
     * ahead text when it is zero; a negative distance adds nothing. Then it appends the turn text
     * for a known type, the soon-to-reach text for -1, or otherwise replaces everything with the
     * go-along text. Example: distance 20, type 1 gives the warning for "20" followed by the
     * turn-left text; type 5 gives only the go-along text, since key 5 has no entry.
     */
    public static String buildNavigationText(int distance, int type) {
        if (null == turnTexts) {
            return "";
        }
        String navigationText = "";
        if (distance > 0) {
            navigationText += String.format(earlyWarningFormat, String.valueOf(distance));
        }
        if (distance == 0) {
            navigationText = aheadText;
        }
        // The size bound is 9, the count of entries; the emptiness test is what rejects unmapped
        // keys such as 5.
        if (type >= 0 && type <= turnTexts.size() && !TextUtils.isEmpty(turnTexts.get(type))) {
            navigationText += turnTexts.get(type);
        } else if (type == -1) {
            navigationText += soonToReachText;
        } else {
            navigationText = getNavText(3);
        }
        return navigationText;
    }

    //语音播报的文字
    public static String buildDistanceText(int distance) {
        return turnTexts.get(0) + distanceSeparator + distance + distanceSeparator + meterText;
    }

    public static String getTurnText(int type) {
        return turnTexts.get(type);
    }

    /**
     * Fills the hint format with three arguments in order: the transport text (empty when upOrDown
     * is outside 0–2), the turn text for direction, and the floor.
     */
    public static String buildChangeFloorText(int upOrDown, int direction, String floor) {
        return String.format(changeFloorHintFormat,
                (upOrDown >= 0 && upOrDown < stairTexts.length ? stairTexts[upOrDown] : ""),
                getTurnText(direction),
                floor);
    }

    public static String buildChangeFloorAfterText(int direction) {
        return changeFloorAfterText + getTurnText(direction);
    }

    public static String buildChangeFloorAfterVoiceText(int direction) {
        return changeFloorAfterVoiceText + getTurnText(direction);
    }

    public static String getFloorText() {
        return floorText;
    }

}
