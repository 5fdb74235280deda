/*
 * Records that a server command was performed, sending the command's name and id under
 * "command_name" and "command_id" on top of the base event JSON; it is always repeatable.
 */
package net.norvetro.data.events;

import lombok.Builder;
import lombok.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import net.norvetro.data.Event;
import net.norvetro.data.ServerCommand;

public class EventCommandPerform extends Event {

    @NonNull final ServerCommand command;

    public static EventCommandPerformBuilder newBuilder() {
        return new EventCommandPerformBuilder();
    }

    /**
     * command must be non-null, since toJson reads its name and id.
     */
    @Builder(builderMethodName = "newBuilder")
    public EventCommandPerform(ServerCommand command, long timestamp) {
        super("command_perform", timestamp);
        this.command = command;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public JSONObject toJson() {
        try {
            return super.toJson()
                    .put("command_name", command.getName())
                    .put("command_id", command.getId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
