package com.dravatec.activities;

/**
 * Called when a value is chosen. The boolean result goes back to the caller.
 */
interface OnValueSelectedListener {
    boolean onValueSelected(long position, int key, String value, int numClients);
}
