/*
 * Callback reporting a value picked in a view, with its positions.
 */
package com.dravatec.activities;

interface OnValueSelectedListener {
    boolean onValueSelected(long viewId, int position, String value, int selectedValuePos);
}
