/*
 * Runs an Android CountDownTimer and reports to an OnTickListener the milliseconds left until a
 * target time, every tickFrequency milliseconds (10 by default). start cancels any previous timer,
 * then creates one that lasts nearly Long.MAX_VALUE milliseconds and subtracts a fixed offset from
 * each tick. Example: with target = now + 5000, offset = MAX - now - 5000 and the first tick's
 * millisUntilFinished is about MAX - now, so the listener gets 5000, later values shrink and turn
 * negative once the target passes. isRunning is just whether a timer object exists.
 */
package hdn.android.countdown;

import android.os.CountDownTimer;

import java.util.Date;

public class FinalCountdownTimer {



    CountDownTimer timer;
    long targetTime;
    private long offset = 0;
    long tickFrequency = 10L;
    boolean countUp;

    public boolean isRunning() {
        return timer != null;
    }

    public long getTickFrequency() {
        return tickFrequency;
    }

    public void setTickFrequency(long tickFrequency) {
        this.tickFrequency = tickFrequency;
    }

    public FinalCountdownTimer(long targetTime) {
        this();
        this.targetTime = targetTime;
    }

    public FinalCountdownTimer(boolean countUp) {
        this();
        this.countUp = countUp;
    }

    public FinalCountdownTimer(long targetTime, boolean countUp) {
        this();
        this.targetTime = targetTime;
        this.countUp=countUp;
    }

    public FinalCountdownTimer(long targetTime, long tickFrequency) {
        this();
        this.targetTime = targetTime;
        this.tickFrequency = tickFrequency;
    }

    public FinalCountdownTimer() {
    }

    public FinalCountdownTimer(Date targetTime) {
        this();
        this.targetTime = targetTime.getTime();
    }

    public interface OnTickListener {
        void onTick(long millisUntilFinished);
    }

    /**
     * No-op default so start can call the listener before setTickListener is used.
     */
    OnTickListener tickListener=new OnTickListener() {
        @Override
        public void onTick(long millisUntilFinished) {

        }
    };

    public void setTickListener(OnTickListener tickListener) {
        this.tickListener = tickListener;
    }

    public void setTargetTime(Date targetTime) {
        setTargetTime(targetTime.getTime());
    }

    public void setTargetTime(long targetTime) {
        // A running timer is restarted so the new target takes effect at once; a stopped one only
        // stores it.
        this.targetTime = targetTime;
        if (isRunning()) {
            start();
        }
    }

    public synchronized void start() {
        long now = System.currentTimeMillis();
        // Cancels any existing timer so only one ever ticks the listener.
        stop();
        // run an effectively endless timer and shift its ticks so they are relative to the target time
        offset = Long.MAX_VALUE - targetTime;
        timer = new CountDownTimer(Long.MAX_VALUE - now, tickFrequency) {
            @Override
            public void onTick(long millisUntilFinished) {
                tickListener.onTick(millisUntilFinished - offset);
            }

            @Override
            public void onFinish() {
                // Reports 0 on finish and clears timer, so isRunning turns false.
                tickListener.onTick(0L);
                timer = null;
            }
        };
        timer.start();
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public long getTargetTime() {
        return targetTime;
    }

    public boolean isCountUp() {
        return countUp;
    }

}
