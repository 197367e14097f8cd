/*
 * Loads sales on a background thread and picks the query from the fields set by the constructor.
 * Search text wins first. With no start date, a by-date query takes the end date, which is null
 * with the plain constructor. With both dates, a range query runs. A start date without an end
 * date falls back to the full report query. All queries share one read-only transaction, which is
 * ended afterwards.
 */
package com.dravatec.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SortingSalesReport;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class SalesLoader extends AsyncTaskLoader<List<Sale>> {

	private String startDateTimeframe;
	private String endDateTimeframe;
	private String searchData;
	private SortingSalesReport sortingQuery;
	/**
	 * Passed unchanged to whichever query runs.
	 */
	private boolean limit = false;

	public SalesLoader(Context context) {
		super(context);
	}

	public SalesLoader(Context context, String startDateTimeframe, String endDateTimeframe, 
			SortingSalesReport sortingQuery, String searchData, boolean limit) {
		super(context);
		this.startDateTimeframe = startDateTimeframe;
		this.endDateTimeframe = endDateTimeframe;
		this.sortingQuery = sortingQuery;
		this.searchData = searchData;
		this.limit = limit;
	}
	
	/**
	 * Leaves dates, sorting and search null, so loadInBackground takes the by-date branch.
	 */
	public SalesLoader(Context context, boolean limitItems) {
        super(context);
        limit = limitItems;
    }

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Starts a new query each time the loader starts, since no earlier result is kept.
		forceLoad();
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override protected void onStopLoading() {
		super.onStopLoading();
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override protected void onReset() {
		super.onReset();
		// Ensure the loader is stopped
		onStopLoading();
	}

	@Override
	public List<Sale> loadInBackground() {
		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(getContext());
		Metadata md = Metadata.getInstance(db);
		// Every query below receives this transaction's connection.
		ReadOnlyDatabaseHandler.ReadOnlyTransaction txn = db.new ReadOnlyTransaction();
		List<Sale> allSales = new ArrayList<Sale>();
		try {
			if(!TextUtils.isEmpty(searchData)) {
				allSales.addAll(db.getAllSalesForReport(md.getFacilityID(),false,limit,sortingQuery,searchData, txn.dbConn()));
			} else if(startDateTimeframe == null) {
				allSales.addAll(db.getAllSalesByDateForReport(md.getFacilityID(), limit, endDateTimeframe, sortingQuery, txn.dbConn()));
			} else if(startDateTimeframe != null && endDateTimeframe != null) {
				allSales.addAll(db.getAllSalesByDateRangeForReport(md.getFacilityID(), limit, startDateTimeframe, endDateTimeframe, sortingQuery, txn.dbConn()));
			} else {
				allSales.addAll(db.getAllSalesForReport(md.getFacilityID(), false, limit, sortingQuery, searchData, txn.dbConn()));
			}
		} finally {
			// Ends the transaction even when a query throws.
			txn.end();
		}
		Log.d("MITIDEBUGTAG", "Allsales array has " + allSales.size() + "elements");
		return allSales;
	}

	
}
