/*
 * Extracts server commands from the "commands" array of any API response into
 * AttachedResponseData. Both the ad loader and the stat sender run their responses through it.
 */
package net.norvetro.api;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

import net.norvetro.data.AttachedResponseData;
import net.norvetro.data.ServerCommand;
import net.norvetro.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachedResponseDataParser {

    @NonNull
    public AttachedResponseData parseResponse(@NonNull JSONObject response) {

        if (response == null) {
            throw new NullPointerException("response");
        }

        AttachedResponseData attachedResponseData;

        JSONArray commandsArray = response.optJSONArray("commands");
        // A missing, non-array or empty "commands" value yields the shared EMPTY instance.
        if (commandsArray == null || commandsArray.length() == 0) {
            attachedResponseData = AttachedResponseData.EMPTY;

        } else {
            List<ServerCommand> list = new ArrayList<>();

            // Malformed entries are logged and skipped. If every entry fails, the result holds an
            // empty list rather than EMPTY.
            for (int i = 0; i < commandsArray.length(); ++i) {
                try {
                    list.add(parseCommand(commandsArray.getJSONObject(i)));
                } catch (Exception e) {

                    Logger.logException("ADSDK-AttachedResponseDataParser", "Error", e);
                }
            }

            attachedResponseData = AttachedResponseData.builder().commands(list).build();
        }
        return attachedResponseData;
    }

    @NonNull
    ServerCommand parseCommand(@NonNull JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new NullPointerException("jsonObject");
        }
        return ServerCommand
                .builder()
                .id(jsonObject.getString("id"))
                .name(jsonObject.getString("name"))
                .build();
    }
}
