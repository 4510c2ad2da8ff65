/*
 * Robolectric tests for UpdateService that serve an APK from a local HTTP server and follow the
 * download through broadcasts and the final notification. A receiver records every status and
 * progress pair. download() starts the service and pumps the main looper until a non-zero status
 * arrives, then returns the notification. The server holds back its last megabyte until a progress
 * of at least 90 has been broadcast, which can only happen once progress past the int overflow
 * point has been computed.
 */
package com.brilenor.shitu.epathmap.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /** Over 21 MB, where a progress computed in int overflows. */
    private final byte[] apk = new byte[24 << 20];
    /**
     * Released by the receiver once an in-progress broadcast reports 90 or more.
     */
    private final CountDownLatch progressPastOverflow = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    /**
     * Each entry is {status, progress}, with 9 recorded when an extra is absent.
     */
    private final List<int[]> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            // A repeating 0 to 255 byte pattern, so a misplaced chunk in the stored file fails the
            // byte comparison.
            apk[i] = (byte) i;
        }
        // Port 0 lets the system pick a free loopback port, read back later from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // the last megabyte waits until the progress reached over 21 MB has been broadcast
                out.write(apk, 0, apk.length - (1 << 20));
                out.flush();
                // If the latch is not released within 10 seconds the rest is sent anyway, and the
                // latch assertion in the test then fails.
                progressPastOverflow.await(10, TimeUnit.SECONDS);
                out.write(apk, apk.length - (1 << 20), 1 << 20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        EpathMapSDK.init(app);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(new int[]{intent.getIntExtra("status", 9), intent.getIntExtra("progress", 9)});
                // Status 0 is the in-progress state; the loop in download() stops on any other.
                if (intent.getIntExtra("status", 9) == 0 && intent.getIntExtra("progress", 0) >= 90) {
                    progressPastOverflow.countDown();
                }
            }
        }, new IntentFilter("com.brilenor.epath.UPDATE_APP"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Notification download(String url) throws Exception {
        Intent intent = new Intent(app, UpdateService.class)
                .putExtra("downloadUrl", url)
                .putExtra("storeDir", "epath")
                .putExtra("icoResId", android.R.drawable.sym_def_app_icon)
                .putExtra("icoSmallResId", android.R.drawable.stat_sys_download)
                .putExtra("isSendBroadcast", true);
        // Passes startId 7; the notification is later fetched under the same number.
        Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 7);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Idling the main looper runs what the service posted there, including the broadcasts
            // the receiver records.
            shadowOf(Looper.getMainLooper()).idle();
            // Stops at the first non-zero status, or after 20 seconds.
            if (!broadcasts.isEmpty() && broadcasts.get(broadcasts.size() - 1)[0] != 0) {
                break;
            }
            Thread.sleep(20);
        }
        return shadowOf(manager).getNotification(7);
    }

    @Test
    public void downloadsAndOffersTheInstall() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/app.apk";
        Notification done = download(url);
        assertEquals("Download finished, tap to install", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue("a notification without a channel shows only for apps that target SDK 25 or lower",
                done.getChannelId() != null || app.getApplicationInfo().targetSdkVersion <= 25);
        assertEquals("progress over 21 MB was shown", 0, progressPastOverflow.getCount());

        int[] last = broadcasts.get(broadcasts.size() - 1);
        // Status 1 with progress 100 is the finished state.
        assertEquals(1, last[0]);
        assertEquals(100, last[1]);
        // the service reuses one intent, so a burst arrives with the latest extras
        assertTrue("start, progress and end were broadcast", broadcasts.size() > 2);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install URI comes from the FileProvider with this authority, not a file: URI.
        assertEquals("com.brilenor.epath.updatefileprovider", install.getData().getAuthority());
        assertTrue(install.getData().toString(), install.getData().toString().endsWith("/app.apk"));
        // The test looks for the APK under external storage first, then in the cache's update
        // directory.
        File stored = new File(Environment.getExternalStorageDirectory(), "epath/app.apk");
        if (!stored.exists()) {
            stored = new File(app.getCacheDir(), "update/app.apk");
        }
        assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));
        ShadowPendingIntent pending = shadowOf(done.contentIntent);
        // Tapping the notification must open the same URI the install activity was started with.
        assertEquals(install.getData(), pending.getSavedIntent().getData());
    }

    @Test
    public void aFailedDownloadOffersTheUrl() throws Exception {
        // No context is registered for this path, so the server answers 404.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/missing.apk";
        Notification failed = download(url);
        assertEquals("Download failed, tap to download in the browser",
                failed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Status -1 marks the failure.
        assertEquals(-1, broadcasts.get(broadcasts.size() - 1)[0]);
        Intent browse = shadowOf(failed.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The browser intent carries the original URL unchanged.
        assertEquals(url, browse.getDataString());
    }
}
