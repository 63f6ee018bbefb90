/*
 * Shows how long the timer has run as minutes and seconds in a TextView, updating it on the main
 * thread. start() records the base time and posts this runnable. Each run() works out the elapsed
 * time from the clock and posts itself again every interval milliseconds while the state is
 * RUNNING. reset() removes pending runs and writes a zero text.
 */
package com.jalvalin.randomneighborchatEnglish;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class ElapsedTimer implements Runnable {

    public long interval;
    public long startTime;
    public long baseTime;

    public TextView display;

    public TimerState state;
    public Handler handler;

    public ElapsedTimer(TextView display, long interval) {
        this.display = display;
        this.interval = interval;

        startTime = 0;
        baseTime = 0;
        state = TimerState.STOPPED;
        handler = new Handler(Looper.getMainLooper());
    }

    public void start() {
        baseTime = startTime = System.currentTimeMillis();
        state = TimerState.RUNNING;
        handler.post(this);
    }

    public void reset() {
        handler.removeCallbacks(this);
        startTime = 0;
        baseTime = 0;
        state = TimerState.STOPPED;
        display.setText("00:00.000");
    }

    @Override
    public void run() {

        startTime = System.currentTimeMillis();

        long elapsedTime = startTime - baseTime;

        // Example: 125,400 ms elapsed gives 125 seconds, which shows as 02:05.
        long currentSeconds = elapsedTime / 1000;

        long minutes = currentSeconds / 60;

        long seconds = currentSeconds % 60;

        display.setText(String.format("%02d:%02d", minutes, seconds));

        if(state == TimerState.RUNNING) {
            handler.postDelayed(this, interval);
        }
    }

    public enum TimerState {
        STOPPED,
        PAUSED,
        RUNNING
    }
}
