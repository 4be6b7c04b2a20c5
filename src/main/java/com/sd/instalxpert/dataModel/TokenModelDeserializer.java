/*
 * Builds a TokenModel from a Gson JSON object, copying result, resultMessage and token as strings
 * and userId with a null fallback.
 */
package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class TokenModelDeserializer implements JsonDeserializer<TokenModel> {

    @Override
    public TokenModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        TokenModel tokenObject = new TokenModel();
        JsonObject jsonObject = json.getAsJsonObject();
        tokenObject.setResult(jsonObject.get("result").getAsString());
        tokenObject.setResultMessage(jsonObject.get("resultMessage").getAsString());
        tokenObject.setToken(jsonObject.get("token").getAsString());
        // A JSON null userId becomes an empty string, but the key itself must be present, since
        // get returns null for a missing key and isJsonNull would then throw.
        if (!jsonObject.get("userId").isJsonNull()) {
            tokenObject.setUserId(jsonObject.get("userId").getAsString());
        } else {
            tokenObject.setUserId("");
        }

        return tokenObject;
    }
}
