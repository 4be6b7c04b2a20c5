/*
 * onTokenRefresh asks Firebase for the current token and stores it under KEY_FIREBASE_PUSH_TOKEN.
 * getToken reads that key back and gives an empty string until a refresh has stored one.
 */
package com.sd.instalxpert.firebase;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

/**
 * Keeps the device's Firebase registration token in the session, where logout reads it.
 */
public class MyFirebaseInstanceIDService {

    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token is skipped, so the token stored earlier is kept.
        if (refreshedToken != null && !refreshedToken.equals("")) {
            App.getSessionPreferences().put(SessionPreferences.KEY_FIREBASE_PUSH_TOKEN, refreshedToken);
        }
    }

    public String getToken() {
        return App.getSessionPreferences().getString(SessionPreferences.KEY_FIREBASE_PUSH_TOKEN, "");
    }
}
