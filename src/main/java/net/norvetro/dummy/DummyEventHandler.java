/*
 * Stat sender service that drops every event passed to send and keeps no listener; start and stop
 * change nothing, so isRunning is always false.
 */
package net.norvetro.dummy;

import android.content.Context;
import android.support.annotation.Nullable;

import lombok.NonNull;

import net.norvetro.core.StatSender;
import net.norvetro.core.StatSenderService;
import net.norvetro.data.Event;

public class DummyEventHandler implements StatSenderService {

    @Override
    public void setListener(@Nullable StatSender.StatSenderListener listener) {

    }

    /**
     * The event is discarded; nothing is queued or delivered.
     */
    @Override
    public void send(@NonNull Event event) {

    }

    @Override
    public void start(@NonNull Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean isRunning() {
        return false;
    }

}
