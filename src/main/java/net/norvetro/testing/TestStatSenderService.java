/*
 * Stands in for a stat sender. send() logs each event's JSON, then reports success to the listener
 * on the main thread with empty response data; nothing is transmitted. start, stop and isRunning
 * only drive the inherited BackgroundTaskRunner, whose onTick does nothing here.
 */
package net.norvetro.testing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.core.StatSender;
import net.norvetro.core.StatSenderService;
import net.norvetro.data.AttachedResponseData;
import net.norvetro.data.Event;
import net.norvetro.util.BackgroundTaskRunner;
import net.norvetro.util.Logger;

/**
 * Fake stat sender. Does not really send anything, but writes event to logcat.
 */
public class TestStatSenderService extends BackgroundTaskRunner implements StatSenderService {
    @Nullable private StatSender.StatSenderListener listener;
    /**
     * Bound to the main looper, so listener callbacks run on the UI thread whichever thread calls
     * send().
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Start
     */
    @Override
    public void start(@NonNull Context context) {
        if(context == null) {
            throw new NullPointerException("context");
        }

        // The context is only checked for null; nothing is read from it.
        super.startRunner();
    }

    /**
     * Stop
     */
    @Override
    public void stop() {
        // stopRunner throws IllegalStateException when the runner is not running, so stop() before
        // start() fails.
        super.stopRunner();
    }

    /**
     * Is ready
     */
    @Override
    public boolean isRunning() {
        return super.isRunnerActive();
    }

    /**
     * Set listener
     */
    @Override
    public void setListener(@Nullable StatSender.StatSenderListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onTick() {

    }

    /**
     * Send stats
     */
    @Override
    public void send(@NonNull Event event) {
        if(event == null) {
            throw new NullPointerException("event");
        }

        Logger.debug("APRICOT-TestStatSenderService", event.toJson().toString());

        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the posted task runs, not when send() is called, so a
                // listener cleared in between gets no callback.
                if(TestStatSenderService.this.listener != null) {
                    TestStatSenderService.this.listener.onStatsSent(
                            TestStatSenderService.this,
                            AttachedResponseData.EMPTY);
                }
            }
        });
    }
}
