/*
 * Drives BaseActivity under Robolectric against the API server that ApiTest starts. It checks how
 * the menus reply becomes bottom tabs, drawer items, badges and the points header, how links and
 * logout are routed, and that pages open through an applogin URL whose Base64 data carries the
 * user token. Helpers seed the session, start the activity and wait on the main looper until the
 * menus have built the bottom bar, reach the private drawer field by reflection, and read what the
 * WebView shadow loaded last. Tests share the session store that App holds in a static field, so
 * the keys a test puts decide what the next activity it opens sees.
 */
package com.sd.instalxpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.SessionPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class BaseActivityTest extends ApiTest {
    /**
     * The members base that applogin URLs, section targets and the logout page are checked
     * against.
     */
    static final String MEMBERS = "https://portal.vendor.example/es/group/members";
    /** Its Base64 form holds a '+'. */
    static final String TOKEN = "to~k";

    /**
     * A stored user id and TOKEN let BaseActivity load pages; with no user id it sends the user to
     * LoginActivity, as the sign-in test below shows.
     */
    static BaseActivity start(String userId) throws Exception {
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, userId);
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, TOKEN);
        return open(new Intent());
    }

    /** Starts BaseActivity with the intent and waits for the menus. */
    static BaseActivity open(Intent intent) throws Exception {
        // setup() runs create, start and resume. The bottom bar only appears once the menus reply
        // has been handled, so waiting for it makes the menus request finish before any assertion.
        final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        await(() -> activity.getBottomBar() != null);
        return activity;
    }

    /**
     * drawer is a private field of BaseActivity and can only be reached by reflection here;
     * renaming that field breaks every test that calls this.
     */
    static Drawer drawer(BaseActivity activity) throws Exception {
        Field field = BaseActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        return (Drawer) field.get(activity);
    }

    static WebView webView(BaseActivity activity) {
        return activity.findViewById(R.id.webViewHome);
    }

    /**
     * The URL from the last loadUrl call on the WebView shadow, or null before any load, which the
     * tests without menus wait on.
     */
    static String lastUrl(BaseActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The page that the last applogin URL opens, once its data is checked to carry the token. */
    static String target(BaseActivity activity, String token) throws Exception {
        // getQueryParameter removes the URL encoding and Base64.decode removes the Base64, so an
        // error in either layer makes the equality fail.
        Uri uri = Uri.parse(lastUrl(activity));
        assertEquals("token=" + token + "&os=android", new String(Base64.decode(uri.getQueryParameter("data"), Base64.DEFAULT), "UTF-8"));
        return uri.getQueryParameter("url");
    }

    /** The drawer only moves when drawn. */
    static void settle(Drawer drawer) {
        // Each pass moves the main looper forward 16 ms, about one frame, and calls computeScroll
        // so the drawer's drag helper steps. The 100 passes give the open or close animation 1.6 s
        // of frames.
        DrawerLayout layout = drawer.getDrawerLayout();
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
    }

    /**
     * collect walks the bar depth-first in child order and keeps each view that has the library's
     * notification id, so index i is the i-th badge met in that walk. An index past the count
     * throws IndexOutOfBoundsException.
     */
    static String badge(AHBottomNavigation bar, int index) {
        List<TextView> badges = new ArrayList<>();
        collect(bar, badges);
        return badges.get(index).getText().toString();
    }

    private static void collect(View view, List<TextView> badges) {
        // A matching view is not searched further down; any other ViewGroup is walked child by
        // child.
        if (view.getId() == com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification) {
            badges.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), badges);
            }
        }
    }

    @Test
    public void buildsTheMenusUploadsThePushTokenAndMarksNotificationsOpen() throws Exception {
        final BaseActivity activity = start("1001");
        AHBottomNavigation bar = activity.getBottomBar();

        // User 1001's menus are expected to give four tabs in this order and three drawer items,
        // and the first page opens through applogin.
        assertEquals(4, bar.getItemsCount());
        String[] tabs = {"Oportunidades", "Financiación", "Instalaciones", "Más"};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], bar.getItem(i).getTitle(activity));
        }
        List<String> drawerNames = new ArrayList<>();
        for (IDrawerItem item : drawer(activity).getDrawerItems()) {
            drawerNames.add(((PrimaryDrawerItem) item).getName().getText().toString());
        }
        assertEquals(List.of("Perfil", "Ayuda", "Cerrar sesión"), drawerNames);
        assertTrue(lastUrl(activity).startsWith(MEMBERS + "/applogin?data="));

        // The session key is awaited first. The server's list for 1001 must then hold that same
        // push token.
        await(() -> !App.getSessionPreferences().getString(SessionPreferences.KEY_USER_PUSH_TOKEN, "").isEmpty());
        String pushToken = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_PUSH_TOKEN, "");
        assertTrue(api.pushTokens("1001").contains(pushToken));
        // Opening the activity is expected to mark the user's notifications as read on the server,
        // which notificationReads counts.
        await(() -> api.notificationReads("1001") > 0);
    }

    @Test
    public void withoutSessionGoesToLoginAndOpensTheLinkAfterSignIn() throws Exception {
        String link = MEMBERS + "/perfil?tab=puntos&page=2";
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("detailUrl", link);
        // The session has no user id, so the activity must start LoginActivity alone and finish.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Only one activity may be started; the second lookup must find nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
        // the link waits for the next start
        assertEquals(link, App.getSessionPreferences().getString(SessionPreferences.KEY_DETAIL_URL, ""));

        // The intent LoginActivity was started with is reused, so sign-in runs as it would after
        // the redirect. Once signed in it starts BaseActivity, which must open the saved link
        // wrapped with the new token.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        LoginActivityTest.login(login, "instalador@example.com", "instalador");
        await(() -> login.isFinishing());
        BaseActivity opened = open(shadowOf(login).getNextStartedActivity());
        assertTrue(lastUrl(opened).startsWith(MEMBERS + "/applogin?data="));
        // The expected token is read from the session after login because the server issues it
        // during the test.
        assertEquals(link, target(opened, App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, "")));
    }

    @Test
    public void badgesAndPointsFollowTheMenuData() throws Exception {
        BaseActivity activity = start("1001");
        final View header = drawer(activity).getHeader();
        // The points header only becomes visible after its data arrives, so it is awaited before
        // the badges are read.
        await(() -> header.findViewById(R.id.puntos_header).getVisibility() == View.VISIBLE);

        AHBottomNavigation bar = activity.getBottomBar();
        assertEquals("3", badge(bar, 0));
        // An empty badge text means that user 1001 has no count on the second tab.
        assertEquals("", badge(bar, 1));
        assertEquals("12", badge(bar, 2));
        assertEquals("TOTAL EUROS", ((TextView) header.findViewById(R.id.totalpuntos)).getText().toString());
        assertEquals("1250", ((TextView) header.findViewById(R.id.puntos)).getText().toString());
    }

    @Test
    public void pendingUpdateReplacesThePointsAndNoPointsHidesThem() throws Exception {
        View pending = drawer(start("1002")).getHeader();
        await(() -> pending.findViewById(R.id.puntos_header).getVisibility() == View.VISIBLE);
        TextView points = pending.findViewById(R.id.puntos);
        assertEquals("PENDIENTE DE ACTUALIZACIÓN", points.getText().toString());
        // getTextSize is in pixels; dividing by scaledDensity gives sp, so the pending text must
        // show at 16 sp.
        assertEquals(16f, points.getTextSize() / points.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals("TOTAL PUNTOS", ((TextView) pending.findViewById(R.id.totalpuntos)).getText().toString());

        // User 1003 is expected to have no points, so the header ends INVISIBLE (hidden but still
        // taking its space) rather than GONE.
        View none = drawer(start("1003")).getHeader();
        await(() -> none.findViewById(R.id.puntos_header).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void tabsAndDrawerItemsLoadTheirSections() throws Exception {
        BaseActivity activity = start("1001");
        Drawer drawer = drawer(activity);

        // Tab 1 loads through the app applogin base rather than MEMBERS, while its target url
        // still lies under MEMBERS.
        activity.getBottomBar().setCurrentItem(1);
        assertTrue(lastUrl(activity).startsWith("https://portal.example/es/group/app/applogin?data="));
        assertEquals(MEMBERS + "/financiacion", target(activity, TOKEN));
        // This load also carries the X-APPNAME header.
        assertEquals("instalexpert", shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("X-APPNAME"));

        // Tab 3 opens the drawer instead of loading a page.
        activity.getBottomBar().setCurrentItem(3);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen());

        // Drawer position 1 must load the perfil page and close the drawer.
        drawer.setSelectionAtPosition(1, true);
        settle(drawer);
        assertEquals(MEMBERS + "/perfil", target(activity, TOKEN));
        assertFalse(drawer.isDrawerOpen());
    }

    @Test
    public void withoutMenusTheLandingPageStillShows() throws Exception {
        // the server no longer knows the user, so the menus request fails
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, "9999");
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, TOKEN);
        // No menus arrive, so the bottom bar is never built; the test waits for any page load
        // instead of calling open().
        final BaseActivity unknown = Robolectric.buildActivity(BaseActivity.class).setup().get();
        await(() -> lastUrl(unknown) != null);
        assertEquals(MEMBERS + "/destacados", target(unknown, TOKEN));

        // no answer at all: the access token request fails
        api.stop();
        // startApi in the finally block brings back a server and the api.url property, so later
        // tests and stopApi in @AfterClass still work.
        try {
            final BaseActivity offline = Robolectric.buildActivity(BaseActivity.class).setup().get();
            await(() -> lastUrl(offline) != null);
            assertEquals(MEMBERS + "/destacados", target(offline, TOKEN));
        } finally {
            startApi();
        }
    }

    /**
     * Shared logout check. It waits until the push token is on the server so that logout has one
     * to remove, runs the trigger, and then expects LoginActivity, the portal logout page loaded
     * through applogin, and an emptied user id.
     */
    private void logsOut(Consumer<BaseActivity> trigger) throws Exception {
        final BaseActivity activity = start("1001");
        await(() -> !api.pushTokens("1001").isEmpty());
        trigger.accept(activity);

        await(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("https://portal.vendor.example/es/c/portal/logout", target(activity, TOKEN));
        assertEquals("", App.getSessionPreferences().getString(SessionPreferences.KEY_USER_ID, ""));
    }

    @Test
    public void logoutRemovesThePushTokenAndClearsTheSession() throws Exception {
        logsOut(activity -> {
            try {
                // Drawer position 3 is expected to be the logout item.
                drawer(activity).setSelectionAtPosition(3, true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Logging out must remove 1001's push token from the server.
        assertTrue(api.pushTokens("1001").isEmpty());
    }

    @Test
    public void logoutGoesAheadWhenTheServerRefusesAndFromTheLoginPage() throws Exception {
        logsOut(activity -> {
            // An expired access token makes the server refuse the token removal, and a finished
            // login page starts the logout; logout must still complete.
            App.getSessionPreferences().put(SessionPreferences.KEY_ACCESS_TOKEN, "expired");
            shadowOf(webView(activity)).getWebViewClient().onPageFinished(webView(activity), MEMBERS + "/login");
        });
    }
}
