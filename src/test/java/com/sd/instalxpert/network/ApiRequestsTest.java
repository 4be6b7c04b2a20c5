/*
 * Checks that three failing portal API calls each reach the error listener, never the success
 * listener, each as its own Volley error type: a rejected OAuth grant, a menu request with no
 * access token, and an ERROR reply for an unknown user. Requests go onto App's queue under the tag
 * "test", and each await is given a condition on the size of the shared error list, so the steps
 * are checked in order.
 */
package com.sd.instalxpert.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.volley.AuthFailureError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.sd.instalxpert.ApiTest;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ApiRequestsTest extends ApiTest {

    @Test
    public void refusedAndUnparsableRepliesGoToTheErrorListener() throws Exception {
        // Collects every error delivered, and each error's index is its step, so one stray extra
        // error would shift every later check.
        final List<VolleyError> errors = new ArrayList<>();
        // a bad grant
        App.addRequest(ApiRequests.getAccessToken("password", "YOUR_API_USERNAME", "YOUR_API_PASSWORD",
                "YOUR_OAUTH_CLIENT_ID", "wrong", "read", token -> fail(), errors::add), "test");
        await(() -> errors.size() == 1);
        assertTrue(errors.get(0) instanceof ServerError);

        // no access token: 401
        App.addRequest(ApiRequests.getUserMenus("2", "1001", menus -> fail(), errors::add), "test");
        await(() -> errors.size() == 2);
        assertTrue(errors.get(1) instanceof AuthFailureError);

        // an unknown user's ERROR reply has no menus to parse
        App.addRequest(ApiRequests.getAccessToken("password", "YOUR_API_USERNAME", "YOUR_API_PASSWORD",
                "YOUR_OAUTH_CLIENT_ID", "YOUR_OAUTH_CLIENT_SECRET", "read", token -> {
                    // The token goes into the session inside the grant's success callback, before
                    // the menu request for user 9999 is queued, so that request is made only after
                    // a grant succeeds.
                    App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, token.getAccess_token());
                    App.addRequest(ApiRequests.getUserMenus("2", "9999", menus -> fail(), errors::add), "test");
                }, errors::add), "test");
        await(() -> errors.size() == 3);
        assertTrue(errors.get(2) instanceof ParseError);
        // Confirms that no step produced a second error.
        assertEquals(3, errors.size());
    }
}
