/*
 * Runs on the JVM under Robolectric with native graphics, so the decor view can be drawn into a
 * real bitmap. The query result decides whether an existing demo project is reused or a new one is
 * saved, and either way its object id becomes the map_id extra. Looper pumping stops on a
 * wall-clock deadline, not only when the engine starts.
 */
package com.brilenor.shitu.epathmap.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.model.parse.Project;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start command's host part (tools/start.sh): makes sure the local Parse Server holds the demo
 * Project, opens the map screen with its id as a launcher would, runs the looper and saves a
 * screenshot to target/epathmap.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMap {

    @Test
    public void start() throws Exception {
        EpathMapSDK.init(RuntimeEnvironment.getApplication());
        List<Project> found = ParseQuery.getQuery(Project.class).whereEqualTo("buildingId", "demo").find();
        // With several matches the first one returned is used; with none, a new Project is filled
        // in and saved, which gives it the object id passed at launch.
        Project project = found.isEmpty() ? new Project() : found.get(0);
        if (found.isEmpty()) {
            project.put("buildingId", "demo");
            project.put("navigationZoom", 19);
            project.put("angle", 0);
            project.save();
        }
        // setup() takes the activity through create, start and resume before the wait loop runs.
        EpathMapActivity activity = Robolectric.buildActivity(EpathMapActivity.class,
                RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                        .putExtra("map_id", project.getObjectId())).setup().get();
        long deadline = System.currentTimeMillis() + 30000;
        // Idling the paused main looper runs posted tasks, and the 20 ms sleep lets other threads
        // progress; after 30000 ms the loop exits even if the engine never started, so the
        // screenshot is taken either way.
        while (!activity.sails.isLocatingEngineStarted() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more simulated second lets delayed main-thread posts run before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/epathmap.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("EpathMap started on map " + project.getObjectId() + "; screenshot: " + out.getAbsolutePath());
    }
}
