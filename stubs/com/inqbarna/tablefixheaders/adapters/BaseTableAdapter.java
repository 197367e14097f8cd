/*
 * Stand-in for the TableFixHeaders library, which no package registry serves. Written from this
 * project's callers only (DetailedSalesReportFragment and DetailedSalesReportAdapter), with just
 * the members they and the stand-in TableFixHeaders view use.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Keeps the observers of a TableAdapter; subclasses call notifyDataSetChanged after changing
 * their data, and every table showing the adapter is rebuilt.
 */
public abstract class BaseTableAdapter implements TableAdapter {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }
}
