/*
 * Builds Volley request objects for the backend's token, push-token, menu, notification and login
 * endpoints without sending them, so the caller has to add each returned request to a queue. Every
 * method follows the same path. It copies its non-empty string arguments into a form-parameter
 * map. It then passes the endpoint, the map, the expected result type, the shared Gson instance
 * and the two listeners to InstalxpertPostRequest, turns caching off and returns the request. The
 * success listener is typed to the class named in that method's TypeToken.
 */
package com.sd.instalxpert.network;

import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sd.instalxpert.dataModel.OauthToken;
import com.sd.instalxpert.dataModel.OauthTokenDeserializer;
import com.sd.instalxpert.dataModel.PushToken;
import com.sd.instalxpert.dataModel.PushTokenDeserializer;
import com.sd.instalxpert.dataModel.TokenModel;
import com.sd.instalxpert.dataModel.TokenModelDeserializer;
import com.sd.instalxpert.dataModel.UserMenus;
import com.sd.instalxpert.dataModel.UserMenusData;
import com.sd.instalxpert.dataModel.UserMenusDataDeserializer;
import com.sd.instalxpert.dataModel.UserMenusDeserializer;

import java.util.HashMap;
import java.util.Map;

public class ApiRequests {

    /**
     * Built once when the class loads and shared by every request below. Each registered
     * deserializer decides how its response type is read from JSON, so changing a response format
     * means changing that deserializer, not these methods.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(OauthToken.class, new OauthTokenDeserializer())
            .registerTypeAdapter(PushToken.class, new PushTokenDeserializer())
            .registerTypeAdapter(UserMenus.class, new UserMenusDeserializer())
            .registerTypeAdapter(UserMenusData.class, new UserMenusDataDeserializer())
            .registerTypeAdapter(TokenModel.class, new TokenModelDeserializer())
            .create();

    /**
     * Sends only the fields that are non-empty, so a caller drops a field by passing "". For
     * example, scope "" with the other five filled gives a map of five keys and no scope key.
     * Every argument must be non-null, because equals is called on it.
     */
    public static InstalxpertPostRequest getAccessToken(String grant_type, String username, String password, String client_id, String client_secret, String scope, @NonNull Response.Listener<OauthToken> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!grant_type.equals("")) {
            params.put("grant_type", grant_type);
        }

        if (!username.equals("")) {
            params.put("username", username);
        }

        if (!password.equals("")) {
            params.put("password", password);
        }
        if (!client_id.equals("")) {
            params.put("client_id", client_id);
        }

        if (!client_secret.equals("")) {
            params.put("client_secret", client_secret);
        }

        if (!scope.equals("")) {
            params.put("scope", scope);
        }

        // The anonymous TypeToken subclass keeps the generic type OauthToken at runtime, which the
        // request needs so that Gson builds the right class.
        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/oauth/token", params, new TypeToken<OauthToken>(){}.getType(), gson, listener, errorListener);
        // With caching off, Volley neither stores this response nor answers a later identical
        // request from its cache, so each call reaches the server.
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    /**
     * The os field comes from the caller and, like the other three fields, is left out when empty.
     */
    public static InstalxpertPostRequest sendPushToken(String brand, String userId, String token, String os, @NonNull Response.Listener<PushToken> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!userId.equals("")) {
            params.put("userId", userId);
        }

        if (!token.equals("")) {
            params.put("token", token);
        }
        if (!os.equals("")) {
            params.put("os", os);
        }

        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/notificationservices/add-push-token", params, new TypeToken<PushToken>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    public static InstalxpertPostRequest removePushToken(String brand, String userId, String token, @NonNull Response.Listener<PushToken> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!userId.equals("")) {
            params.put("userId", userId);
        }

        if (!token.equals("")) {
            params.put("token", token);
        }
        // Unlike the three fields above, os is always sent and fixed to "android", whatever
        // platform string was used when the token was added.
        params.put("os", "android");

        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/notificationservices/remove-push-token", params, new TypeToken<PushToken>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    /**
     * Takes the same two optional fields as getUserMenusData and markNotificationsOpen; the three
     * differ only in endpoint and in the type the response is parsed into.
     */
    public static InstalxpertPostRequest getUserMenus(String brand, String userId, @NonNull Response.Listener<UserMenus> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!userId.equals("")) {
            params.put("userId", userId);
        }

        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/menuservices/get-user-menus", params, new TypeToken<UserMenus>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    public static InstalxpertPostRequest getUserMenusData(String brand, String userId, @NonNull Response.Listener<UserMenusData> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!userId.equals("")) {
            params.put("userId", userId);
        }

        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/menuservices/get-menu-data", params, new TypeToken<UserMenusData>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    public static InstalxpertPostRequest markNotificationsOpen(String brand, String userId, @NonNull Response.Listener<PushToken> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!userId.equals("")) {
            params.put("userId", userId);
        }

        // The response is read as a PushToken, the same type used by the two push-token calls.
        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/notificationservices/mark-notifications-open", params, new TypeToken<PushToken>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

    /**
     * The login response is parsed into a TokenModel by TokenModelDeserializer. Fields are skipped
     * when empty, so an empty password sends no password key at all.
     */
    public static InstalxpertPostRequest login(String brand, String os, String username, String password, @NonNull Response.Listener<TokenModel> listener, @NonNull Response.ErrorListener errorListener) {
        Map<String, String> params = new HashMap<>();
        if (!brand.equals("")) {
            params.put("brand", brand);
        }

        if (!os.equals("")) {
            params.put("os", os);
        }

        if (!username.equals("")) {
            params.put("username", username);
        }

        if (!password.equals("")) {
            params.put("password", password);
        }

        InstalxpertPostRequest gsonPostRequest = new InstalxpertPostRequest<>("https://api.example/loginservices/app-login", params, new TypeToken<TokenModel>(){}.getType(), gson, listener, errorListener);
        gsonPostRequest.setShouldCache(false);
        return gsonPostRequest;
    }

}
