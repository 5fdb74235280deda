package net.norvetro.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.List;

import lombok.NonNull;

import net.norvetro.Apricot;
import net.norvetro.core.PersistentStorage;
import net.norvetro.core.StatSender.StatSenderListener;
import net.norvetro.core.StatSenderService;
import net.norvetro.core.SystemState;
import net.norvetro.data.AttachedResponseData;
import net.norvetro.data.Event;
import net.norvetro.util.BackgroundTaskRunner;
import net.norvetro.util.BoundedQueue;
import net.norvetro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues events as JSON strings in a bounded queue of capacity 1000 and sends them in batches of
 * up to 100 on runner ticks. After each sending pass, the unsent remainder is persisted under
 * "stats". The first tick restores saved events ahead of newer ones. Each batch's response
 * commands are posted to the listener on the main thread. A failed batch goes back to the front of
 * the queue, and sending stops until a later tick.
 */
public class DefaultStatSenderService extends BackgroundTaskRunner implements StatSenderService {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ApiClient apiClient;
    private final AttachedResponseDataParser statParser = new AttachedResponseDataParser();

    private StatSenderListener listener;

    private final BoundedQueue eventQueue = new BoundedQueue(1000);
    private boolean initialized = false;
    private final PersistentStorage persistentStorage;

    public DefaultStatSenderService(
            @NonNull SystemState systemStateHolder,
            @NonNull PersistentStorage persistentStorage
    ) {
        if (systemStateHolder == null) {
            throw new NullPointerException("systemStateHolder");
        }
        if (persistentStorage == null) {
            throw new NullPointerException("persistentStorage");
        }

        this.apiClient = new ApiClient(systemStateHolder);
        this.persistentStorage = persistentStorage;
    }

    @Override
    public void start(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        super.startRunner();
    }

    @Override
    public void setListener(@Nullable StatSenderListener listener) {
        this.listener = listener;
    }

    @Override
    public void send(@NonNull Event event) {
        if (event == null) {
            throw new NullPointerException("event");
        }

        // Events whose isRepeatable is false are neither queued nor sent.
        if (event.isRepeatable()) {
            eventQueue.add(event.toJson().toString());

            // The tick is scheduled 30 seconds ahead rather than immediately, so events sent close
            // together can share a batch.
            scheduleTick(30 * 1000L);//30sec
        }
    }

    @Override
    public void stop() {
        super.stopRunner();
    }

    @Override
    public boolean isRunning() {
        return super.isRunnerActive();
    }

    private void restoreQueue() {
        List<String> data = persistentStorage.getList("stats");
        // Prepending puts restored events ahead of any queued since start.
        eventQueue.prependAll(data);
    }

    private void sendBatch(@NonNull List<String> batch) throws IOException, JSONException {

        if (batch == null) {
            throw new NullPointerException("batch");
        }

        JSONArray jsonEventsArray = new JSONArray();

        // Unparseable strings are logged and left out, and the rest of the batch is still sent.
        for (String event : batch) {
            try {
                jsonEventsArray.put(new JSONObject(event));
            } catch (JSONException e) {
                Logger.error("ADSDK-DefaultStatSenderService", "Malformed event in batch. Ignoring");
            }
        }

        JSONObject request = new JSONObject().put("events", jsonEventsArray);
        // Any failure here propagates to onTick, which puts the whole batch back on the queue.
        JSONObject response = apiClient.postWithInfo(Apricot.getConfig().getStatsUrl(), request);

        final AttachedResponseData stats = statParser.parseResponse(response);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStatsSent(DefaultStatSenderService.this, stats);
                }
            }
        });
    }

    private void saveQueue() {

        // Clearing first means a queue that drained completely leaves no stored copy.
        persistentStorage.remove("stats");

        if (!eventQueue.isEmpty()) {
            persistentStorage.putCollection("stats", eventQueue);
        }
    }

    @Override
    protected void onTick() {

        // Restoring happens lazily on the first tick, on the runner's thread, not in start.
        if (!initialized) {
            restoreQueue();
            initialized = true;
        }

        if (!eventQueue.isEmpty()) {

            boolean needToPostBack = false;

            // Example: with 250 queued events that all succeed, batches of 100, 100 and 50 go out
            // and storage is cleared. If the second batch fails, it is prepended, the loop stops
            // and 150 events are saved.
            while (!needToPostBack && eventQueue.size() > 0) {
                List<String> batch = eventQueue.drain(100);

                try {
                    sendBatch(batch);
                } catch (Exception e) {
                    Logger.logException("ADSDK-DefaultStatSenderService", "Error", e);
                    needToPostBack = true;
                }

                if (needToPostBack) {
                    eventQueue.prependAll(batch);
                }
            }
            saveQueue();
        }
    }
}
