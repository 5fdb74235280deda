/*
 * Calls onTick on a dedicated worker thread with its own Looper, through messages on a Handler
 * bound to that looper. The first startRunner spawns the thread, which prepares the looper, builds
 * the handler and queues an immediate tick. Later starts that find a handler just queue a tick.
 * Subclasses queue further ticks with scheduleTick. stopRunner drops pending ticks and posts a
 * release message that quits the looper, which ends the thread. State changes take one lock, and
 * running and handler are volatile because the worker thread reads them.
 */
package net.norvetro.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lombok.NonNull;

/**
 * Base class for some worker with loop
 */
public abstract class BackgroundTaskRunner {
    // Constants
    private static final int MESSAGE_TICK = 1;
    private static final int MESSAGE_RELEASE = 2;

    private static int instanceCount = 0;

    // Synchronization
    private final Object lock = new Object[0];

    // Async
    private volatile Handler handler;
    /**
     * Gives each worker thread a distinct name suffix.
     */
    private final int instanceId = ++instanceCount;

    // State
    private volatile boolean running = false;

    // Tick
    /**
     * one tick
     */
    protected abstract void onTick();


    // State
    /**
     * On start
     */
    protected void onStart() {

    }

    /**
     * On stop
     */
    protected void onStop() {

    }

    /**
     * Is running
     */
    public boolean isRunnerActive() {
        return running;
    }

    // Scheduling
    /**
     * schedule tick now
     */
    protected void scheduleTickNow() {
        synchronized (lock) {
            scheduleTick(0);
        }
    }

    /**
     * shedule tick
     * @param delay delay
     */
    protected void scheduleTick(long delay) {
        synchronized (lock) {
            // Ticks are dropped, not queued, while stopped or before the worker thread has built
            // its handler.
            if (handler != null && running) {
                handler.sendEmptyMessageDelayed(MESSAGE_TICK, delay);
            }
        }
    }

    // Init
    private void initLooper() {
        synchronized (lock) {
            // Runs on the worker thread. Looper.prepare binds a new looper to that thread, and the
            // handler must be created after it to target that looper. Holding the lock makes
            // startRunner and stopRunner wait until the handler is set.
            Looper.prepare();
            handler = new Handler(Looper.myLooper(), messageCallback);
            scheduleTickNow();
        }
    }

    // Messages
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if(msg == null) {
                throw new NullPointerException("msg");
            }

            boolean processed = true;
            if (msg.what == MESSAGE_TICK) {
                BackgroundTaskRunner.this.onTick();
            } else if (msg.what == MESSAGE_RELEASE) {
                // The release message arrives after stopRunner has already set the field to null,
                // so the handler is taken from the message. Clearing queued ticks before quitting
                // means no tick runs after the stop.
                msg.getTarget().removeMessages(MESSAGE_TICK);
                msg.getTarget().removeMessages(MESSAGE_RELEASE);
                Looper.myLooper().quit();
            } else {
                processed = false;
            }
            return processed;
        }
    };

    /**
     * Start
     */
    public void startRunner() {
        synchronized (lock) {
            running = true;
            // The handler is null both before the first start and after a stop, so a restart
            // spawns a fresh thread and looper.
            if (handler == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If stopRunner ran before this thread began, it exits without creating a
                        // looper.
                        if (!BackgroundTaskRunner.this.running) {
                            return;
                        }

                        initLooper();
                        // Blocks, dispatching messages to messageCallback, until the release
                        // message quits the looper.
                        Looper.loop();
                    }
                }, getClass().getSimpleName()+'_'+instanceId)
                        .start();
            } else {
                scheduleTickNow();
            }
            onStart();
        }
    }

    /**
     * Stop
     */
    public void stopRunner() {
        synchronized (lock) {
            if (!running) {
                throw new IllegalStateException("BackgroundTaskRunner has not been ever started");
            }

            running = false;
            if (handler != null) {
                handler.removeMessages(MESSAGE_TICK);
                // The release goes through the queue, so a tick that is already running finishes
                // before the looper quits.
                handler.sendEmptyMessage(MESSAGE_RELEASE);
                handler = null;
            }
            onStop();
        }
    }
}
