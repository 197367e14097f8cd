/*
 * Stand-in for the TableFixHeaders library, which no package registry serves. Written from this
 * project's callers only (DetailedSalesReportFragment and DetailedSalesReportAdapter), with just
 * the members they use. It is a plain scrolling table: the header row and the label column scroll
 * with the data rather than staying in place.
 */
package com.inqbarna.tablefixheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.inqbarna.tablefixheaders.adapters.BaseTableAdapter;

/**
 * A table that scrolls both ways, filled from a BaseTableAdapter: first the header row (row -1), then
 * one row per data row, each starting with the label cell (column -1). All cells are asked for
 * again whenever the adapter is set or reports a change.
 */
public class TableFixHeaders extends FrameLayout {

    private final TableLayout mTable;

    private BaseTableAdapter mAdapter;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);

        mTable = new TableLayout(context);
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(mTable);
        ScrollView vertical = new ScrollView(context);
        vertical.addView(horizontal);
        addView(vertical, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public BaseTableAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Shows the adapter's cells and follows its changes. Called once per table.
     */
    public void setAdapter(BaseTableAdapter adapter) {
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        rebuild();
    }

    private void rebuild() {
        mTable.removeAllViews();
        int rowCount = mAdapter.getRowCount();
        int columnCount = mAdapter.getColumnCount();
        for (int row = -1; row < rowCount; row++) {
            TableRow tableRow = new TableRow(getContext());
            for (int column = -1; column < columnCount; column++) {
                tableRow.addView(mAdapter.getView(row, column, tableRow));
            }
            mTable.addView(tableRow);
        }
    }
}
