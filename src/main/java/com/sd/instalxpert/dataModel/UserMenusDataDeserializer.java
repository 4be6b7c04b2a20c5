package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * result, resultMessage, points and the three counts are required, and a missing or null key
 * throws. The counts must convert to int.
 */
public class UserMenusDataDeserializer implements JsonDeserializer<UserMenusData> {
    @Override
    public UserMenusData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        UserMenusData userMenusObject = new UserMenusData();
        JsonObject jsonObject = json.getAsJsonObject();

        userMenusObject.setResult(jsonObject.get("result").getAsString());
        userMenusObject.setResultMessage(jsonObject.get("resultMessage").getAsString());
        userMenusObject.setPoints(jsonObject.get("points").getAsString());
        userMenusObject.setOpportunitiesNumber(jsonObject.get("opportunitiesNumber").getAsInt());
        userMenusObject.setFinantialsNumber(jsonObject.get("finantialsNumber").getAsInt());
        userMenusObject.setInstallationsNumber(jsonObject.get("installationsNumber").getAsInt());

        // Optional flags: an absent key means false, but a key present with JSON null still throws
        // in getAsBoolean.
        userMenusObject.setEuros(jsonObject.has("euros") ? jsonObject.get("euros").getAsBoolean() : false);

        userMenusObject.setPendingUpdate(jsonObject.has("pendingUpdate") ? jsonObject.get("pendingUpdate").getAsBoolean() : false);

        return userMenusObject;
    }
}
