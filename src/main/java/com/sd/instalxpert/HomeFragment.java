/*
 * Hosts the portal in an AdvancedWebView with JavaScript on, a script bridge named
 * instalExpertApp, caching off and an X-APPNAME header on each load. A WebViewClient decides every
 * navigation: tel: links open the dialer, allowed hosts load in place, and any other link sends
 * the view back to the portal and opens outside the app. loadURL wraps a target in an applogin URL
 * that carries the stored user token, and onResume runs a few portal pages through it again. ZXing
 * scan results come back through onActivityResult and go into the page through scanDone, and the
 * web view history is kept across recreation through saveState and restoreState.
 */
package com.sd.instalxpert;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.sd.instalxpert.base.App;
import com.sd.instalxpert.utils.JavaScriptInterface;
import com.sd.instalxpert.utils.SessionPreferences;

import im.delight.android.webview.AdvancedWebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view is only created in onCreateView, and the other methods use it, so they depend on
 * that call having run first.
 */
public class HomeFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";
    private AdvancedWebView webView;

    private View view;

    /**
     * This constant hides Constants.BASE_URL inside this class and has no trailing slash. The
     * applogin prefix and the onResume comparisons are built on it, for example BASE_URL +
     * "/applogin".
     */
    private static final String BASE_URL = "https://portal.example/es/group/app";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the request code is not the scanner's, so every
        // other result goes on to the web view.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String codeResult = result.getContents();
            // A cancelled scan has null contents. Null and the literal text "null" both become "",
            // so the page always gets a string.
            if(codeResult == null || codeResult.equals("null")) codeResult = "";
            scanDone(codeResult);
        } else {
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void scanDone(String codeScanned){
        // The scanned text is quoted as a JS string literal so it cannot break out of the call
        webView.loadUrl("javascript:addCodeInputText(" + JSONObject.quote(codeScanned) + ")");
    }

    /**
     * These headers go with each loadURL call. The same name and value are also set on the view
     * through addHttpHeader in onCreateView.
     */
    private Map<String, String> getExtraHeaders() {
        Map<String, String> additionalHttpHeaders = new HashMap<>();
        additionalHttpHeaders.put("X-APPNAME", "instalexpert");
        return additionalHttpHeaders;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This restores the history that onSaveInstanceState wrote into the bundle.
        webView.restoreState(savedInstanceState);
    }

    public static final int FILECHOOSER_RESULTCODE = 51426;

    private WebChromeClient mWebChromeClient = null;
    private LinearLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private Uri mCapturedImageURI = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);

        webView = view.findViewById(R.id.webViewHome);
        // JavaScript has to be on for the portal scripts, for the instalExpertApp bridge and for
        // the javascript: URL that scanDone runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // The bridge object gets both the hosting activity and this fragment, and page scripts
        // reach it as window.instalExpertApp.
        JavaScriptInterface jsInterface = new JavaScriptInterface(getBaseActivity(), this);
        webView.addJavascriptInterface(jsInterface, "instalExpertApp");

        webView.setWebViewClient(null);
        // The cache is cleared and then turned off, so each page comes from the server and not
        // from earlier content.
        webView.clearCache(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.addHttpHeader("X-APPNAME", "instalexpert");

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The hosting activity fills both arguments: the activity reference and the
        // AdvancedWebView listener.
        webView.setListener(getBaseActivity(), getBaseActivity());

        // shouldOverrideUrlLoading always returns true, so the view never follows a link by
        // itself; this method chooses what happens to each URL.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith("tel:")){
                    // ACTION_DIAL opens the dialer with the number filled in and does not call.
                    // When no app handles it, the failure is only logged, and the current page is
                    // then reloaded.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.d(TAG, "No app for " + url);
                    }
                    view.reload();
                } else {
                    if (isAllowedUrl(url)) {
                        // Allowed URLs load straight into this view, without the applogin wrapping
                        // that loadURL adds.
                        view.loadUrl(url);
                    } else {
                        // External links open outside the app while the web view returns to the portal
                        loadURL(Constants.BASE_URL);
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url));
                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "No app for " + url);
                        }
                    }
                }
                return true;
            }
        });

        if(savedInstanceState != null){
            // When the fragment is recreated, the saved history is put back before the first load.
            webView.restoreState(savedInstanceState);
        }

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Each download goes to the system DownloadManager and is saved in the public
                // Downloads folder. The name comes from the URL, Content-Disposition and MIME
                // type: with no disposition, ".../docs/manual.pdf" sent as application/pdf is
                // saved as "manual.pdf".
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(url));

                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                request.allowScanningByMediaScanner();

                // The system notification stays visible while the download runs and after it ends.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getBaseActivity().getSystemService(Context.DOWNLOAD_SERVICE);


                dm.enqueue(request);

                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");

                // The toast appears as soon as the request is queued, not when the download
                // finishes.
                Toast.makeText(getBaseActivity(), "Descargando archivo...", Toast.LENGTH_LONG).show();
            }
        });


        return view;
    }

    @Override
    public void loadURL(String url){

        String finalUrl = url;

        String user_token = App.getSessionPreferences().getString(SessionPreferences.KEY_USER_TOKEN, "");
        if(!user_token.equals("")){
            try {

                // Wrap the target in the app login URL so the session is opened with the user token
                if(!finalUrl.contains("applogin")) {
                    String data = "token=" + user_token + "&os=android";
                    // NO_WRAP keeps the Base64 on one line, and Uri.encode then escapes '+', '/'
                    // and '=' so the value stays whole as a query parameter.
                    String urlDataBase64 = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);

                    finalUrl = BASE_URL + "/applogin?data=" + Uri.encode(urlDataBase64) + "&url=" + Uri.encode(finalUrl);
                }
            }
            catch (Exception e){

            }
        }

        Log.d("====", "===url: " + url);
        webView.loadUrl(finalUrl, getExtraHeaders());
    }

    private static boolean isAllowedUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) {
            return false;
        }
        Uri base = Uri.parse(Constants.BASE_URL);
        if (scheme.equalsIgnoreCase(base.getScheme()) && host.equalsIgnoreCase(base.getHost())) {
            return true;
        }
        if (!scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) {
            return false;
        }
        return host.equalsIgnoreCase(Constants.ALLOWED_URL_1)
                || host.equalsIgnoreCase(Constants.ALLOWED_URL_2)
                || host.equalsIgnoreCase(Constants.ALLOWED_URL_3);
    }

    /**
     * Adds X-APPNAME=instalexpert as a query parameter unless the URL already mentions X-APPNAME.
     * For example, "a?b=1" becomes "a?b=1&X-APPNAME=instalexpert", "a" becomes
     * "a?X-APPNAME=instalexpert", and null comes back as null.
     */
    private static String injectIsParams(String url)
    {


        if (url != null && !url.contains("X-APPNAME"))
        {
            if (url.contains("?"))
                url+= "&X-APPNAME=instalexpert";
            else
                url+= "?X-APPNAME=instalexpert";
        }
        return url;
    }

    @Override
    public boolean manageBackPressed() {
        return  true;
    }

    @Override
    public void onBackPressed() {
        // Back takes the user to the launcher home screen rather than back through the web
        // history.
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        startActivity(i);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view history is written into the same bundle that onCreateView and
        // onViewStateRestored read back.
        webView.saveState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("======", "=======onResume: " + webView.getUrl());

        if(webView == null || webView.getUrl() == null)
            return;

        // Only these four exact URLs, the portal home and three list pages, are loaded again
        // through loadURL, so they are wrapped in applogin with the current token. A query string
        // or a trailing slash makes equals fail, and such a page is left as it is.
        if(webView.getUrl().equals(BASE_URL+"/oportunidades"))
            loadURL(webView.getUrl());
        else if(webView.getUrl().equals(BASE_URL+"/estado-financiaciones"))
            loadURL(webView.getUrl());
        else if(webView.getUrl().equals(BASE_URL+"/estado-de-instalaciones"))
            loadURL(webView.getUrl());
        else if(webView.getUrl().equals(BASE_URL))
            loadURL(webView.getUrl());
    }
}
