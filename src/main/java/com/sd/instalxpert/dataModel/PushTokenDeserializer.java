/*
 * Builds a PushToken from a Gson JSON object by copying its result and resultMessage members as
 * strings into a new instance.
 */
package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class PushTokenDeserializer implements JsonDeserializer<PushToken> {

    @Override
    public PushToken deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        PushToken pushTokenObject = new PushToken();
        JsonObject jsonObject = json.getAsJsonObject();

        // Both keys must be present and non-null; an absent key or a JSON null makes the chained
        // getAsString call throw.
        pushTokenObject.setResult(jsonObject.get("result").getAsString());
        pushTokenObject.setResultMessage(jsonObject.get("resultMessage").getAsString());

        return pushTokenObject;
    }
}
