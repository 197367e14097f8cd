/*
 * Stand-in for the TableFixHeaders library, which no package registry serves. Written from this
 * project's callers only (DetailedSalesReportFragment and DetailedSalesReportAdapter), with just
 * the members they and the stand-in TableFixHeaders view use.
 */
package com.inqbarna.tablefixheaders.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the cells of a TableFixHeaders table. Row -1 is the header row and column -1 the
 * first (label) column, so the table has getRowCount() + 1 rows of getColumnCount() + 1 cells.
 * Subclasses call notifyDataSetChanged after changing their data, and the table is rebuilt.
 */
public abstract class BaseTableAdapter {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * The table registers here to be rebuilt when the data changes.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Number of data rows, without the header row.
     */
    public abstract int getRowCount();

    /**
     * Number of data columns, without the label column.
     */
    public abstract int getColumnCount();

    /**
     * A new view for the cell at row and column; -1 stands for the header row or label column.
     */
    public abstract View getView(int row, int column, ViewGroup parent);
}
