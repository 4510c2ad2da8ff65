/*
 * Holds the host's Context in static fields and, on the first init only, registers the Parse
 * subclasses and connects Parse to the server named in string resources. Every init call, the
 * first included, reloads the navigation texts from that context's resources. The share callback
 * is a static slot that the host app fills, so that sharing screens can hand off to it.
 */
package com.brilenor.shitu.epathmap;

import android.content.Context;
import android.graphics.Bitmap;

import com.brilenor.shitu.epathmap.model.parse.CarCheck;
import com.brilenor.shitu.epathmap.model.parse.District;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.brilenor.shitu.epathmap.service.NavigationTexts;
import com.parse.Parse;
import com.parse.ParseObject;
import com.shitu.location.epathmap.model.bean.AndroidLSRData;

/**
 * SDK 入口：保存 Context，初始化 Parse 和导航文字
 */
public final class EpathMapSDK {
    /**
     * Replaced on every init call.
     */
    public static Context context;
    public static Context appContext;
    private static ShareCallback shareCallback;
    /**
     * Guards the registration and Parse.initialize so they run once per process, even though
     * EpathMapActivity calls init in every onCreate.
     */
    private static boolean parseInitialized;

    public static void init(Context context) {
        EpathMapSDK.context = context;
        EpathMapSDK.appContext = context.getApplicationContext();
        if (!parseInitialized) {
            parseInitialized = true;
            // The subclasses are registered before Parse.initialize, so queries on these classes
            // hand back the typed objects.
            ParseObject.registerSubclass(CarCheck.class);
            ParseObject.registerSubclass(District.class);
            ParseObject.registerSubclass(Project.class);
            ParseObject.registerSubclass(AndroidLSRData.class);
            Parse.initialize(new Parse.Configuration.Builder(appContext)
                    .applicationId(context.getString(R.string.epath_parse_app_id))
                    .clientKey(context.getString(R.string.epath_parse_client_key))
                    .server(context.getString(R.string.epath_server_url))
                    .build());
        }
        // Outside the guard, so the texts always follow the resources of the latest context passed
        // in.
        NavigationTexts.init(context.getResources());
    }

    /**
     * Null until the host calls setShareCallback.
     */
    public static ShareCallback getShareCallback() {
        return shareCallback;
    }

    public static void setShareCallback(ShareCallback callback) {
        shareCallback = callback;
    }

    /**
     * 分享到微信，由宿主 App 实现
     */
    public interface ShareCallback {
        void shareToWechat(String title, String content, String url, Bitmap bitmap);
    }
}
