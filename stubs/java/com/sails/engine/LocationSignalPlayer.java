package com.sails.engine;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SAILS engine's signal player (outside code that can't be had). It plays a
 * recording, one sample per line: "seconds,longitude,latitude,floorName,heading". Each sample is
 * reported to the engine as the position at its time on the main looper's clock, and the
 * listener hears the progress.
 */
public class LocationSignalPlayer {
    private final SAILS sails;
    private final LocationSignalPlayerListener listener;
    private final List<double[]> samples = new ArrayList<>();
    private final List<String> floors = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LocationSignalPlayer(SAILS sails, byte[] recording, LocationSignalPlayerListener listener) {
        this.sails = sails;
        this.listener = listener;
        for (String line : new String(recording, StandardCharsets.UTF_8).split("\n")) {
            String[] f = line.trim().split(",");
            if (f.length < 5) {
                continue;
            }
            samples.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                    Double.parseDouble(f[2]), Double.parseDouble(f[4])});
            floors.add(f[3]);
        }
    }

    public void play() {
        stop();
        if (samples.isEmpty()) {
            return;
        }
        final double start = samples.get(0)[0];
        final double total = samples.get(samples.size() - 1)[0] - start;
        for (int i = 0; i < samples.size(); i++) {
            final double[] s = samples.get(i);
            final String floor = floors.get(i);
            handler.postDelayed(() -> {
                sails.setLocation(s[1], s[2], floor, (float) s[3]);
                float used = (float) (s[0] - start);
                listener.onProgressChanged(total > 0 ? (float) (used / total) : 1f, used, (float) total - used);
            }, (long) ((s[0] - start) * 1000));
        }
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
