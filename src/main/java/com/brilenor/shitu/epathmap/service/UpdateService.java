/*
 * Background service that downloads an APK from the URL in its start intent, shows progress in a
 * single notification, optionally mirrors progress as local broadcasts, and then opens the package
 * installer. onStartCommand reads the settings, posts the first notification and starts
 * DownloadTask; the task's worker thread fetches the file while its main-thread callbacks update
 * the notification through the service fields. Only the first start with a non-null intent is
 * acted on, and the service stops itself after a failure or once the installer has been launched.
 */
package com.brilenor.shitu.epathmap.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * APP程序升级服务
 */


public class UpdateService extends Service {
    private static final String TAG = "UpdateService";
    /**
     * Public switch that turns on the L.d logging in the start handler and the download task.
     */
    public static boolean DEBUG_ENABLED = false;
    private boolean sendBroadcast;
    private NavigationListener listener;
    private boolean started;
    private LocalBroadcastManager broadcastManager;
    private Intent broadcastIntent;
    /**
     * Returned from every onBind; LocalBinder has no members, so binding gives clients nothing
     * beyond the connection.
     */
    private LocalBinder binder = new LocalBinder();
    private String downloadUrl;
    private String storeDir;
    private int iconResId;
    private int smallIconResId;
    /**
     * Minimum progress jump, in percent, before the notification is refreshed; the comparison is
     * strict, so with the default 1 an update happens only when progress has grown by at least 2.
     */
    private int progressStep;
    private int notificationId;
    /**
     * These three values are passed to setDefaults for the success, error and running
     * notifications respectively.
     */
    private int downloadSuccessNotificationFlag;
    private int downloadErrorNotificationFlag;
    private int downloadNotificationFlag;
    /**
     * Last percentage shown; starts at 0 and only onProgressUpdate raises it.
     */
    private int lastProgress;
    private String appName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private DownloadTask downloadTask;

    @Override
    public void onCreate() {
        super.onCreate();
        appName = getAppName();
    }

    /**
     * started makes this run once: later start requests while the service lives are ignored, and
     * so is a null intent, which leaves started false so a later real intent still works.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            if (null != intent) {
                started = true;

                downloadUrl = intent.getStringExtra("downloadUrl");
                iconResId = intent.getIntExtra("icoResId", -1);
                smallIconResId = intent.getIntExtra("icoSmallResId", -1);
                storeDir = intent.getStringExtra("storeDir");
                progressStep = intent.getIntExtra("updateProgress", 1);
                downloadNotificationFlag = intent.getIntExtra("downloadNotificationFlag", 0);
                downloadErrorNotificationFlag = intent.getIntExtra("downloadErrorNotificationFlag", 0);
                downloadSuccessNotificationFlag = intent.getIntExtra("downloadSuccessNotificationFlag", 0);
                sendBroadcast = intent.getBooleanExtra("isSendBroadcast", false);
                if (DEBUG_ENABLED) {
                    L.d(TAG, "downloadUrl: " + downloadUrl);
                    L.d(TAG, "icoResId: " + iconResId);
                    L.d(TAG, "icoSmallResId: " + smallIconResId);
                    L.d(TAG, "storeDir: " + storeDir);
                    L.d(TAG, "updateProgress: " + progressStep);
                    L.d(TAG, "downloadNotificationFlag: " + downloadNotificationFlag);
                    L.d(TAG, "downloadErrorNotificationFlag: " + downloadErrorNotificationFlag);
                    L.d(TAG, "downloadSuccessNotificationFlag: " + downloadSuccessNotificationFlag);
                    L.d(TAG, "isSendBroadcast: " + sendBroadcast);
                }

                // The first start id becomes the notification id, so every later notify in this
                // class replaces the same notification.
                notificationId = startId;
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // The builder is kept in a field because the task's callbacks keep editing and
                // re-posting it; it begins as a determinate bar at 1 of 100.
                notificationBuilder = new NotificationCompat.Builder(this);
                notificationBuilder.setContentTitle(getString(R.string.epath_update_app_prepare))
                        .setWhen(System.currentTimeMillis())
                        .setProgress(100, 1, false)
                        .setSmallIcon(smallIconResId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), iconResId))
                        .setDefaults(downloadNotificationFlag);
                notificationManager.notify(notificationId, notificationBuilder.build());

                // Both broadcast objects exist only when requested; sendProgressBroadcast checks
                // the flag and the intent, so it does nothing otherwise.
                if (sendBroadcast) {
                    broadcastManager = LocalBroadcastManager.getInstance(this);
                    broadcastIntent = new Intent("com.brilenor.epath.UPDATE_APP");
                }

                // The task holds only a weak reference to the service, so each callback checks
                // that the service still exists before touching it.
                downloadTask = new DownloadTask(this);
                downloadTask.execute(downloadUrl);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Cancelling with interruption stops the download; a cancelled AsyncTask gets onCancelled
     * instead of onPostExecute, so the success and failure branches do not run after the builder
     * is cleared here.
     */
    @Override
    public void onDestroy() {
        if (null != downloadTask) {
            downloadTask.cancel(true);
        }
        if (null != listener) {
            listener = null;
        }
        broadcastIntent = null;
        notificationBuilder = null;
        super.onDestroy();
    }


    //获取app名称
    private String getAppName() {
        PackageManager pm = getApplicationContext().getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return (String) pm.getApplicationLabel(ai);
    }

    /**
     * One Intent is reused, so each call overwrites the status and progress extras. Status values
     * sent in this class: 0 with progress while downloading, 1 with 100 on success, -1 with -1 on
     * failure.
     */
    private void sendProgressBroadcast(int status, int progress) {
        if (sendBroadcast) {
            if (null != broadcastIntent) {
                broadcastIntent.putExtra("status", status);
                broadcastIntent.putExtra("progress", progress);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Parameter is the URL, progress is a whole percentage, and the result is the saved file path
     * or null on any failure.
     */
    private final static class DownloadTask extends AsyncTask<String, Integer, String> {
        private WeakReference<UpdateService> serviceRef;

        public DownloadTask(UpdateService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            UpdateService service = null;
            // Runs on the main thread before the download starts and announces status 0 with
            // progress 1.
            if (null != (service = serviceRef.get())) {
                service.notificationBuilder.setContentTitle(service.appName);
                service.notificationBuilder.setContentText(service.getString(R.string.epath_update_app_prepare));
                service.notificationManager.notify(service.notificationId, service.notificationBuilder.build());

                service.sendProgressBroadcast(0, 1);
            }
        }

        @Override
        protected final String doInBackground(String... params) {
            return downloadApk(params);
        }

        @Override
        protected final void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (DEBUG_ENABLED) {
                L.d(TAG, "current progress is " + values[0]);
            }
            UpdateService service = null;
            if (null != (service = serviceRef.get())) {
                int progress = values[0];
                // Example with progressStep 1: after 0, a report of 1 is skipped since 1 is not
                // greater than 1, and a report of 2 refreshes the notification and sets
                // lastProgress to 2.
                if (progress - service.lastProgress > service.progressStep) {
                    service.lastProgress = progress;

                    service.notificationBuilder.setProgress(100, progress, false);
                    // The percent sign is supplied as a format argument along with the number.
                    service.notificationBuilder.setContentText(service.getString(R.string.epath_update_app_progress, progress, "%"));
                    service.notificationManager.notify(service.notificationId, service.notificationBuilder.build());

                    service.sendProgressBroadcast(0, progress);
                }
            }
        }

        @Override
        protected final void onPostExecute(final String path) {
            super.onPostExecute(path);
            UpdateService service = null;
            if (null != (service = serviceRef.get())) {
                if (null != path) {
                    // setProgress(0, 0, false) removes the bar from the notification.
                    service.notificationBuilder.setProgress(0, 0, false);
                    service.notificationBuilder.setContentText(service.getString(R.string.epath_update_app_success));

                    Uri uri;
                    // From API 24 a file URI cannot be handed to another app, so a content URI
                    // from the FileProvider authority is used; that authority has to match the
                    // provider the app declares.
                    if (Build.VERSION.SDK_INT >= 24) {
                        uri = FileProvider.getUriForFile(EpathMapSDK.context, "com.brilenor.epath.updatefileprovider", new File(path));
                    } else {
                        uri = Uri.fromFile(new File(path));
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Lets the installer read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The same install intent backs the notification, so tapping it later reopens
                    // the installer.
                    PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    service.notificationBuilder.setContentIntent(contentIntent);
                    service.notificationBuilder.setDefaults(service.downloadSuccessNotificationFlag);
                    Notification notification = service.notificationBuilder.build();
                    notification.contentIntent = contentIntent;
                    service.notificationManager.notify(service.notificationId, notification);

                    service.sendProgressBroadcast(1, 100);
                    // The service stops only when the installer opened; if no activity handles the
                    // intent it keeps running with the success notification still tappable.
                    try {
                        service.startActivity(intent);
                        service.stopSelf();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // On failure the notification instead opens the download URL itself with
                    // ACTION_VIEW.
                    Uri uri = Uri.parse(service.downloadUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    service.notificationBuilder.setContentText(service.getString(R.string.epath_update_app_error));
                    service.notificationBuilder.setContentIntent(contentIntent);
                    service.notificationBuilder.setProgress(0, 0, false);
                    service.notificationBuilder.setDefaults(service.downloadErrorNotificationFlag);
                    Notification notification = service.notificationBuilder.build();
                    notification.contentIntent = contentIntent;
                    service.notificationManager.notify(service.notificationId, notification);
                    service.sendProgressBroadcast(-1, -1);
                    service.stopSelf();
                }
            }
        }


        //下载里面的安装包
        private String downloadApk(String... params) {
            String urlStr = params[0];
            File apkFile = null;

            UpdateService service = serviceRef.get();
            // With external storage mounted, storeDir is resolved under the external storage root,
            // or the external cache's update folder is used when storeDir is null; otherwise the
            // internal cache's update folder is used.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File downloadDir;
                if (null != service.storeDir) {
                    downloadDir = new File(Environment.getExternalStorageDirectory(), service.storeDir);
                } else {
                    downloadDir = new File(service.getExternalCacheDir(), "update");
                }
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                String fileName = "noName.apk";
                if (null != urlStr && !TextUtils.isEmpty(urlStr)) {
                    fileName = urlStr.substring(urlStr.lastIndexOf("/"));
                }
                apkFile = new File(downloadDir, fileName);
            } else {
                File downloadDir = new File(service.getCacheDir(), "update");
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                String fileName = "noName.apk";
                if (null != urlStr && !TextUtils.isEmpty(urlStr)) {
                    fileName = urlStr.substring(urlStr.lastIndexOf("/"));
                }
                apkFile = new File(downloadDir, fileName);
            }
            if (DEBUG_ENABLED) {
                L.d(TAG, "download url is " + urlStr);
                L.d(TAG, "download apk cache at " + apkFile.getAbsolutePath());
            }
            File parentFile = apkFile.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            String apkFilePath = null;
            HttpURLConnection httpConnection = null;
            InputStream is = null;
            FileOutputStream fos = null;
            int readedBytes = 0;
            try {
                URL url = new URL(urlStr);
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(20000);
                httpConnection.setReadTimeout(20000);
                if (DEBUG_ENABLED) {
                    L.d(TAG, "download status code: " + httpConnection.getResponseCode());
                }
                // Any other status leaves apkFilePath null, which sends onPostExecute to the
                // failure branch.
                if (httpConnection.getResponseCode() == 200) {
                    // getContentLength is -1 when the server sends no length; then a cached file
                    // never matches and no progress is published.
                    int length = httpConnection.getContentLength();
                    if (apkFile.exists()) {
                        // A cached file whose size equals the advertised length is reused without
                        // downloading again; the finally block still disconnects.
                        if (length == apkFile.length()) {
                            apkFilePath = apkFile.getAbsolutePath();
                            return apkFilePath;
                        } else {
                            apkFile.delete();
                        }
                    }
                    apkFile.createNewFile();
                    is = httpConnection.getInputStream();
                    // false means the file is written from the start, not appended to.
                    fos = new FileOutputStream(apkFile, false);
                    byte[] buffer = new byte[1024 * 4];
                    int len = -1;
                    while ((len = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                        readedBytes += len;
                        if (length > 0) {
                            // The 100L makes the multiplication long so large files do not
                            // overflow int: 30,000,000 bytes of 60,000,000 gives 3,000,000,000 /
                            // 60,000,000 = 50.
                            publishProgress((int) (readedBytes * 100L / length));
                        }
                    }
                    // Set only after the loop ends, so a download interrupted by an exception
                    // returns null even though a partial file remains on disk.
                    apkFilePath = apkFile.getAbsolutePath();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            } finally {
                if (null != httpConnection) {
                    httpConnection.disconnect();
                }
                if (null != is) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return apkFilePath;
        }
    }

    public final class LocalBinder extends Binder {

    }
}
