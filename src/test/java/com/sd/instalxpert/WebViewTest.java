/*
 * Exercises BaseActivity's WebView wiring: links wrapped in applogin URLs or handed to other apps,
 * the tab a finished page highlights, downloads, back handling, the JavaScript bridge to the
 * barcode scanner and badge refresh, the camera and storage permission requests, and the file
 * chooser. applogin rebuilds the expected data parameter. nextStarted skips the permission dialogs
 * that Robolectric records as started activities. answer replies to the next such dialog through
 * the platform's result path, so the activity's permission callback runs.
 */
package com.sd.instalxpert;

import static com.sd.instalxpert.BaseActivityTest.MEMBERS;
import static com.sd.instalxpert.BaseActivityTest.drawer;
import static com.sd.instalxpert.BaseActivityTest.lastUrl;
import static com.sd.instalxpert.BaseActivityTest.open;
import static com.sd.instalxpert.BaseActivityTest.start;
import static com.sd.instalxpert.BaseActivityTest.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.JavaScriptInterface;
import com.sd.instalxpert.utils.SessionPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class WebViewTest extends ApiTest {
    /**
     * Second portal base; sections under it are wrapped in an applogin URL under this base rather
     * than under MEMBERS.
     */
    private static final String APP = "https://portal.example/es/group/app";

    private static String applogin(String token) throws Exception {
        // Base64 with NO_WRAP adds no newline, and Uri.encode then turns '+', '/' and '=' into
        // percent escapes, which matches the text the app must load.
        return Uri.encode(Base64.encodeToString(("token=" + token + "&os=android").getBytes("UTF-8"), Base64.NO_WRAP));
    }

    private static Intent nextStarted(Activity activity) {
        // Permission requests appear as started activities with ACTION_REQUEST_PERMISSIONS. They
        // are skipped so that the next other intent is returned, or null when none is left.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Answers the pending permission request through the platform. */
    private static void answer(Activity activity, int result) {
        // Loops until a permission request turns up and throws NullPointerException if none is
        // pending. The results array holds one entry, matching the single permission each request
        // here asks for.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Replying with RESULT_OK plus the names and results extras is how the platform delivers
        // the answer, so onRequestPermissionsResult runs as it would on a device.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void linksOpenOnceTheMenusAreBuilt() throws Exception {
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_ID, "1001");
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, "tok");
        String detail = MEMBERS + "/oportunidades/detalle/5";
        // The link in a VIEW intent's data must open through applogin with exactly the encoding
        // that applogin() rebuilds.
        BaseActivity fromData = open(new Intent(Intent.ACTION_VIEW, Uri.parse(detail)));
        assertEquals(MEMBERS + "/applogin?data=" + applogin("tok") + "&url=" + Uri.encode(detail), lastUrl(fromData));

        // without a user token the saved link loads directly
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, "");
        // With no link in the intent, the link saved under KEY_DETAIL_URL is used.
        App.getSessionPreferences().put(SessionPreferences.KEY_DETAIL_URL, detail);
        BaseActivity saved = open(new Intent());
        assertEquals(detail, lastUrl(saved));

        // other links open outside while the portal shows
        BaseActivity outside = open(new Intent().putExtra("detailUrl", "https://other.example/x"));
        // The members base loads in the WebView while the foreign link goes out in a VIEW intent.
        assertEquals(MEMBERS, lastUrl(outside));
        Intent view = nextStarted(outside);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://other.example/x", view.getDataString());
    }

    @Test
    public void finishedPagesHighlightTheirTab() throws Exception {
        BaseActivity activity = start("1001");
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Detail pages of oportunidades, financiaciones and instalaciones must select tabs 0, 1
        // and 2 in that order.
        String[] details = {"oportunidades/detalle/1", "financiaciones/detalle/2", "instalaciones/detalle/3"};
        for (int tab = 0; tab < details.length; tab++) {
            client.onPageFinished(webView(activity), MEMBERS + "/" + details[tab]);
            assertEquals(tab, activity.getBottomBar().getCurrentItem());
        }
        // A drawer item is selected first, so the test can see that a page outside every tab
        // clears both the tab and the drawer selection to -1.
        drawer(activity).setSelection(4L, false);
        client.onPageFinished(webView(activity), MEMBERS + "/");
        assertEquals(-1, activity.getBottomBar().getCurrentItem());
        assertEquals(-1L, drawer(activity).getCurrentSelection());
    }

    @Test
    public void webViewRoutesLinksDownloadsAndBack() throws Exception {
        BaseActivity activity = start("1001");
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A tel: link must start ACTION_DIAL and reload the page once.
        client.shouldOverrideUrlLoading(webView, "tel:600000000");
        assertEquals(Intent.ACTION_DIAL, nextStarted(activity).getAction());
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // Another host of the portal stays in the WebView and gets the app header.
        client.shouldOverrideUrlLoading(webView, "https://mkt.portal.example/oferta");
        assertEquals("https://mkt.portal.example/oferta", lastUrl(activity));
        assertEquals("instalexpert", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-APPNAME"));

        // A foreign host leaves in an intent, and the WebView goes back to the portal home through
        // applogin.
        client.shouldOverrideUrlLoading(webView, "https://other.example/y");
        assertEquals("https://other.example/y", nextStarted(activity).getDataString());
        assertTrue(lastUrl(activity).endsWith("&url=" + Uri.encode("https://portal.example/")));

        // The file name comes from the Content-Disposition text, and the file is saved under
        // Download.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://portal.example/files/doc",
                "agent", "attachment; filename=informe.pdf", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(shadowOf(shadowOf(manager).getRequest(0)).getDestination().toString().endsWith("/Download/informe.pdf"));
        assertEquals("Descargando archivo...", ShadowToast.getTextOfLatestToast());

        // a listed section reloads on resume, wrapped with the current token
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, "");
        activity.getCurrentFragment().loadURL(APP + "/oportunidades");
        App.getSessionPreferences().put(SessionPreferences.KEY_USER_TOKEN, "new");
        activity.getCurrentFragment().onResume();
        assertEquals(APP + "/applogin?data=" + applogin("new") + "&url=" + Uri.encode(APP + "/oportunidades"), lastUrl(activity));

        // Back here must start an intent with the HOME category.
        activity.onBackPressed();
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_HOME));

        // links that no app here handles leave the app running
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(webView, "tel:600000000");
        client.shouldOverrideUrlLoading(webView, "market://details?id=x");
        assertTrue(lastUrl(activity).endsWith("&url=" + Uri.encode("https://portal.example/")));
    }

    @Test
    public void scannerResultReachesThePageAndUpdatesRefreshTheBadges() throws Exception {
        final BaseActivity activity = start("1001");
        ShadowActivity shadow = shadowOf(activity);
        JavaScriptInterface bridge = (JavaScriptInterface) shadowOf(webView(activity)).getJavascriptInterface("instalExpertApp");

        // Both startup requests, camera and then storage, are denied, so the scanner must ask for
        // the camera again with code 12211.
        answer(activity, PackageManager.PERMISSION_DENIED);
        answer(activity, PackageManager.PERMISSION_DENIED);
        bridge.openBarcodeScanner();
        assertEquals(12211, shadow.getLastRequestedPermission().requestCode);

        // With the stored camera flag set, the scanner opens straight away.
        App.getSessionPreferences().put(SessionPreferences.KEY_CAMERA_PERMISSION, true);
        bridge.openBarcodeScanner();
        Intent scan = nextStarted(activity);
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        // The scanned text reaches the page through a javascript: URL; a cancelled scan passes an
        // empty string.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "ABC-1"));
        assertEquals("javascript:addCodeInputText(\"ABC-1\")", lastUrl(activity));
        bridge.openBarcodeScanner();
        shadow.receiveResult(nextStarted(activity), Activity.RESULT_CANCELED, null);
        assertEquals("javascript:addCodeInputText(\"\")", lastUrl(activity));

        final TextView points = drawer(activity).getHeader().findViewById(R.id.puntos);
        await(() -> points.getText().toString().equals("1250"));
        // The points are blanked, so seeing them filled again shows that updateNotifications
        // fetched the menus again.
        points.setText("");
        bridge.updateNotifications();
        await(() -> points.getText().toString().equals("1250"));
    }

    @Test
    public void cameraThenStorageAnswersAreRecorded() throws Exception {
        BaseActivity activity = start("1001");
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        assertEquals(12211, camera.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, camera.requestedPermissions);
        // Before any answer the flag reads false even with true as the default, so a false is
        // stored when the camera request is made.
        assertFalse(App.getSessionPreferences().getBoolean(SessionPreferences.KEY_CAMERA_PERMISSION, true));

        answer(activity, PackageManager.PERMISSION_GRANTED);
        assertTrue(App.getSessionPreferences().getBoolean(SessionPreferences.KEY_CAMERA_PERMISSION, false));
        // The storage request, code 12212, only follows the camera answer.
        assertEquals(12212, shadowOf(activity).getLastRequestedPermission().requestCode);

        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denied storage answer is stored as false under WRITE_EXTERNAL_STORAGE.
        assertFalse(App.getSessionPreferences().getBoolean(SessionPreferences.WRITE_EXTERNAL_STORAGE, true));
    }

    @Test
    public void chosenFileReachesThePage() throws Exception {
        BaseActivity activity = start("1001");
        // The one-element array lets the lambda record the URIs the page receives.
        final Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebView webView = webView(activity);

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        Intent picker = nextStarted(activity);
        Uri file = Uri.parse("content://docs/1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, chosen[0]);

        // A cancelled chooser must hand null to the callback, which replaces the earlier choice.
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(nextStarted(activity), Activity.RESULT_CANCELED, null);
        assertNull(chosen[0]);
    }
}
