package com.dravatec.reports;

import android.os.Bundle;
import android.support.v4.content.Loader;

import com.dravatec.activities.ReportsActivity;
import com.dravatec.classes.Sale;
import com.dravatec.loaders.SalesLoader;
import com.dravatec.utilities.Util;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The "Daily Sales" report: the transactions list of ReportsActivity (same layout, rows, detail
 * screen and CSV export), limited to the sales made today.
 */
public class DailySalesReportActivity extends ReportsActivity {

	/**
	 * A SalesLoader with no start date and today as the end date loads the sales of that one day.
	 */
	@Override
	public Loader<List<Sale>> onCreateLoader(int id, Bundle args) {
		return new SalesLoader(this, null, Util.stringValue(DateTime.now()), null, null, true);
	}
}
