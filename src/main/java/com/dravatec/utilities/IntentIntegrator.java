package com.dravatec.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/**
 * Starts a barcode scan in an installed scanner app and reads its result. Hands on to ZXing's
 * com.google.zxing.integration.android.IntentIntegrator.
 */
public class IntentIntegrator {

    private final com.google.zxing.integration.android.IntentIntegrator mIntegrator;

    public IntentIntegrator(Activity activity) {
        mIntegrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
    }

    /**
     * Starts the scanner for all barcode types; the result comes back in the activity's
     * onActivityResult. When no scanner app is installed, a dialog offering to install one is
     * shown and returned; otherwise null is returned.
     */
    public AlertDialog initiateScan() {
        return mIntegrator.initiateScan();
    }

    /**
     * The scan result, or null when requestCode is not the scanner's, so other activity results
     * are told apart, and null when the scan brought back no contents (it was cancelled).
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return (result == null || result.getContents() == null) ? null : new IntentResult(result);
    }
}
