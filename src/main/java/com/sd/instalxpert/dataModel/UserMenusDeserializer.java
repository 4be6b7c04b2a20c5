/*
 * Builds a UserMenus from a Gson JSON object: result and resultMessage are copied as strings, and
 * each object in the userMenus array becomes a MenuSection, collected in array order into a list.
 */
package com.sd.instalxpert.dataModel;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UserMenusDeserializer implements JsonDeserializer<UserMenus> {

    @Override
    public UserMenus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        UserMenus userMenusObject = new UserMenus();
        JsonObject jsonObject = json.getAsJsonObject();

        userMenusObject.setResult(jsonObject.get("result").getAsString());
        userMenusObject.setResultMessage(jsonObject.get("resultMessage").getAsString());

        ArrayList<MenuSection> items = new ArrayList<>();
        // The userMenus key must hold an array; an empty array yields an empty list rather than
        // null.
        for (JsonElement menuSectionJson : jsonObject.get("userMenus").getAsJsonArray()) {

            JsonObject menuSectionJsonObject = menuSectionJson.getAsJsonObject();
            MenuSection item = new MenuSection();

            // A JSON null name or url becomes an empty string, though both keys must exist in
            // every section object.
            item.setName(!menuSectionJsonObject.get("name").isJsonNull() ? menuSectionJsonObject.get("name").getAsString() : "");
            item.setUrl(!menuSectionJsonObject.get("url").isJsonNull() ? menuSectionJsonObject.get("url").getAsString() : "");

            items.add(item);
        }

        userMenusObject.setUserMenus(items);

        return userMenusObject;
    }
}
