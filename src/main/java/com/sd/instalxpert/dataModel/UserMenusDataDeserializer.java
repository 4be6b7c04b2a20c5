/*
 * Builds a UserMenusData from a Gson JSON object: six members are required and read as strings or
 * ints, while the euros and pendingUpdate flags are optional and fall back to false.
 */
package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserMenusDataDeserializer implements JsonDeserializer<UserMenusData> {
    @Override
    public UserMenusData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        UserMenusData userMenusDataObject = new UserMenusData();
        JsonObject jsonObject = json.getAsJsonObject();

        userMenusDataObject.setResult(jsonObject.get("result").getAsString());
        userMenusDataObject.setResultMessage(jsonObject.get("resultMessage").getAsString());
        userMenusDataObject.setPoints(jsonObject.get("points").getAsString());
        // getAsInt also converts a numeric string, so "3" yields 3; a non-numeric value throws
        // NumberFormatException.
        userMenusDataObject.setOpportunitiesNumber(jsonObject.get("opportunitiesNumber").getAsInt());
        userMenusDataObject.setFinantialsNumber(jsonObject.get("finantialsNumber").getAsInt());
        userMenusDataObject.setInstallationsNumber(jsonObject.get("installationsNumber").getAsInt());

        // has() is checked first because get would return null for a missing key; a present but
        // null value would still throw.
        userMenusDataObject.setEuros(jsonObject.has("euros") ? jsonObject.get("euros").getAsBoolean() : false);

        userMenusDataObject.setPendingUpdate(jsonObject.has("pendingUpdate") ? jsonObject.get("pendingUpdate").getAsBoolean() : false);

        return userMenusDataObject;
    }
}
