package com.sd.instalxpert;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The barcode capture screen started by the JavaScript bridge.
 */
public class CustomScannerActivity extends CaptureActivity {
}
