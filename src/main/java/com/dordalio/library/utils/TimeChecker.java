/*
 * Repeats a main-thread timer for a fixed or unlimited number of ticks. Each tick goes out to
 * every registered handler, and the run ends with one completion call.
 */
package com.dordalio.library.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Calls its handlers' tick() on the main thread once every interval, count times (0: until stop()),
 * then timeComplete() once, whether it ended by its count or by stop().
 */
public class TimeChecker {

    private final int count;
    private final long interval;
    private int tickCount = 0;
    private boolean running = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<OnTimeCheckerHandler> handlers = new ArrayList<>();

    public interface OnTimeCheckerHandler {
        void tick();
        void timeComplete();
    }

    public TimeChecker(int count, long interval) {
        this.count = count;
        this.interval = interval;
    }

    public void addOnTimeCheckerHandler(OnTimeCheckerHandler onTimeCheckerHandler) {
        handlers.add(onTimeCheckerHandler);
    }

    public void start() {
        // A second start while running is ignored, so start cannot post a second tick chain.
        if (running) return;
        running = true;
        tickCount = 0;
        handler.postDelayed(tickRunnable, interval);
    }

    public void stop() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(tickRunnable);
        // Iterates over a copy, so a handler may add handlers during the callback without breaking
        // the loop.
        for (OnTimeCheckerHandler onTimeCheckerHandler : new ArrayList<>(handlers)) {
            onTimeCheckerHandler.timeComplete();
        }
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tickCount++;
            for (OnTimeCheckerHandler onTimeCheckerHandler : new ArrayList<>(handlers)) {
                onTimeCheckerHandler.tick();
            }
            // A tick may have stopped it already.
            if (!running) return;
            // With count 3 the ticks run 1, 2, 3, and the third calls stop, which fires
            // timeComplete. A count of 0 never satisfies count > 0, so the timer repeats until
            // stop.
            if (count > 0 && tickCount >= count) {
                stop();
            } else {
                handler.postDelayed(this, interval);
            }
        }
    };
}
