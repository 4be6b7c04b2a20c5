/*
 * Exposes two methods to JavaScript in a WebView page. One starts a barcode scan whose result goes
 * to the given HomeFragment, or asks for camera permission first. The other makes the BaseActivity
 * refresh its menu data.
 */
package com.sd.instalxpert.utils;

import android.Manifest;
import android.app.Activity;
import android.support.v4.app.ActivityCompat;
import android.webkit.JavascriptInterface;

import com.google.zxing.integration.android.IntentIntegrator;
import com.sd.instalxpert.BaseActivity;
import com.sd.instalxpert.CustomScannerActivity;
import com.sd.instalxpert.HomeFragment;
import com.sd.instalxpert.base.App;

public class JavaScriptInterface {
    private Activity activity;
    private HomeFragment fragment;

    public JavaScriptInterface(Activity activity, HomeFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @JavascriptInterface
    public void openBarcodeScanner() {
        // Reads a stored flag, defaulting to false, not the live permission state.
        boolean cameraPermissions = App.getSessionPreferences().getBoolean(SessionPreferences.KEY_CAMERA_PERMISSION, false);
        if (cameraPermissions) {
            IntentIntegrator scanIntegrator = new IntentIntegrator(activity);
            scanIntegrator.forSupportFragment(fragment)
                    .setCaptureActivity(CustomScannerActivity.class)
                    .setOrientationLocked(false)
                    .initiateScan();
        } else {
            // No scan starts here; the outcome arrives through the activity's permission callback
            // under this request code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 12211);
        }
    }


    @JavascriptInterface
    public void updateNotifications() {
        // The cast requires the activity passed in to be a BaseActivity, otherwise it throws
        // ClassCastException.
        BaseActivity baseActivity = (BaseActivity) activity;
        baseActivity.refreshMenuData();
    }


}
