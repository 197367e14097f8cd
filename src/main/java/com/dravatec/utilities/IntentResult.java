package com.dravatec.utilities;

/**
 * Result of a barcode scan, as given by IntentIntegrator.parseActivityResult. Hands on to ZXing's
 * com.google.zxing.integration.android.IntentResult.
 */
public final class IntentResult {

    private final com.google.zxing.integration.android.IntentResult mResult;

    IntentResult(com.google.zxing.integration.android.IntentResult result) {
        mResult = result;
    }

    /**
     * The scanned text, or null when the scan was cancelled.
     */
    public String getContents() {
        return mResult.getContents();
    }

    /**
     * The barcode format, e.g. "EAN_13", or null when the scan was cancelled.
     */
    public String getFormatName() {
        return mResult.getFormatName();
    }
}
