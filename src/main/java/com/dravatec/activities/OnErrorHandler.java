/*
 * Callback for reporting an error as a title and a message.
 */
package com.dravatec.activities;

public interface OnErrorHandler {
    public void onError(String errorTitle, String errorMessage);
}
