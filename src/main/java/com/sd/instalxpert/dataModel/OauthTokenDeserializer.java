/*
 * Turns a Gson JSON object into an OauthToken by copying four named members into a new instance as
 * strings.
 */
package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class OauthTokenDeserializer implements JsonDeserializer<OauthToken> {

    @Override
    public OauthToken deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        OauthToken oauthTokenObject = new OauthToken();
        JsonObject jsonObject = json.getAsJsonObject();

        // Each key must exist: get returns null for an absent key, so the chained call throws.
        oauthTokenObject.setAccess_token(jsonObject.get("access_token").getAsString());
        oauthTokenObject.setToken_type(jsonObject.get("token_type").getAsString());
        // A numeric expires_in such as 3600 is stored as the text "3600".
        oauthTokenObject.setExpires_in(jsonObject.get("expires_in").getAsString());
        oauthTokenObject.setScope(jsonObject.get("scope").getAsString());

        return oauthTokenObject;
    }
}
