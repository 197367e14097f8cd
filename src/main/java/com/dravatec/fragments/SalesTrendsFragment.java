/*
 * Shows a line graph of daily sales totals for a chosen window of days. Sales arrive once from a
 * SalesLoader and stay cached in mAllSalesList; the load starts when the page becomes visible or
 * resumes while visible. Each graph build and each button click goes through setDaysTracked, which
 * fixes daysTracked before sumSales, convertGraphData and the axis labels use it. Nothing is drawn
 * until both the graph view and the sales list exist.
 */
package com.dravatec.fragments;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.jjoe64.graphview.LineGraphView;
import com.dravatec.R;
import com.dravatec.activities.FinancialReportsActivity;
import com.dravatec.classes.Sale;
import com.dravatec.loaders.SalesLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Loads all sales through loader id 0 and plots daily totals for the last 7, 30 or 365 days, or
 * for all of them, picked by the buttons in the host activity.
 */
public class SalesTrendsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Sale>> {
	/**
	 * Null until loader 0 delivers. After that it stays set, so a later visibility change rebuilds
	 * the graph from it without querying again.
	 */
	private List<Sale> mAllSalesList;
	private RelativeLayout mRootView;
	private LineGraphView mGraphView;
	/**
	 * Length of the plotted window in days.
	 */
	private int daysTracked = 7;
	/**
	 * Size of the map from sumSales, which has exactly daysTracked entries.
	 */
	private int numberOfDays;
	/**
	 * Ordered Sunday first so that a Joda day-of-week modulo 7 indexes it: Joda gives Monday 1
	 * through Sunday 7, and 7 % 7 = 0 picks "Sun".
	 */
	private static String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	private static String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRootView = (RelativeLayout) inflater.inflate(R.layout.fragment_daily_sales, container, false);
		return mRootView;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A pager calls this when the page is swiped in. Loading only then keeps hidden pages from
		// querying.
		if (isVisibleToUser){
			loadSalesListFromDb();
		}
	}
	
	@Override
    public void onActivityCreated(Bundle icicle) {
      super.onActivityCreated(icicle);
      // The buttons are looked up in the host activity's layout, not in this fragment's view, so
      // that layout must hold all four.
      Button week = (Button) getActivity().findViewById(R.id.week);
      Button month = (Button) getActivity().findViewById(R.id.month);
      Button year = (Button) getActivity().findViewById(R.id.year);
      Button all = (Button) getActivity().findViewById(R.id.all);
      week.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setDaysTracked(7);
			}
	  });
      month.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setDaysTracked(30);
			}
      });
      year.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setDaysTracked(365);
			}
      });
      all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 0 stands for "all", which setDaysTracked resolves through daysHoldingAllSales.
				setDaysTracked(0);
			}
      });
    }
	
	@Override
	public void onResume(){
		super.onResume();
		// Covers a fragment that resumes while already visible, where setUserVisibleHint isn't
		// called again.
		if (getUserVisibleHint()){
			loadSalesListFromDb();
		}
	}
	
	/**
	 * Called once the sales data is available; shows and builds the graph.
	 */
	private void onLoadSalesDataComplete(){
		LinearLayout layout = (LinearLayout) mRootView.findViewById(R.id.daily_sales_graph);
		layout.setVisibility(View.VISIBLE);
		mRootView.findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.GONE);
		// Created before setDaysTracked because that method returns early while mGraphView is
		// null.
		mGraphView = new LineGraphView(getActivity(), "");

		// Each rebuild resets the window to a week, whatever button was chosen before.
		setDaysTracked(7);
		// Runs again each time the page becomes visible: the new graph replaces the old one.
		layout.removeAllViews();
		layout.addView(mGraphView);
	}
	
	public void loadSalesListFromDb(){
		// With no cached list, start the query; otherwise draw straight away from the cached list.
		if (mAllSalesList == null){
			Loader<List<Sale>> loader = getLoaderManager().getLoader(0);
			if (loader == null){
				// First request creates the loader. A loader that already exists but hasn't
				// delivered a list is restarted so that a fresh query runs. Either way
				// onLoadFinished stores the list and builds the graph.
				getLoaderManager().initLoader(0, null, this);
			}
			else{
				getLoaderManager().restartLoader(0, null, this);
			}

		}
		else {
			onLoadSalesDataComplete();
		}
	}
	
	private void setDaysTracked(int days){
		// Button clicks before the first load completes do nothing.
		if (mGraphView == null || mAllSalesList == null) {
			return;
		}
		// "All" (0) plots the shortest of a week, a month and a year that holds every sale, or every
		// day since the first sale when that is longer.
		daysTracked = (days == 0) ? daysHoldingAllSales() : days;
		// Gets the raw value, so "all" stays highlighted even when it resolves to 7, 30 or 365.
		selectButton(days);
		fillGraphData(days);
	}

	/**
	 * Sales come newest first, so the last one is the first sale.
	 */
	private int daysHoldingAllSales() {
		// Example: a first sale 40 days before today gives 1 + 40 = 41 days, so 365 is returned. A
		// first sale 500 days back gives 501, which is kept. An empty list gives 0, so 7 is
		// returned.
		int days = mAllSalesList.isEmpty() ? 0 : 1 + Days.daysBetween(
				mAllSalesList.get(mAllSalesList.size() - 1).getDate().toLocalDate(), LocalDate.now()).getDays();
		return days <= 7 ? 7 : days <= 30 ? 30 : days <= 365 ? 365 : days;
	}
	
	private void fillGraphData(int numDays){
		// sumSales and convertGraphData both size their output by daysTracked, so it must be set
		// before this call.
		LinkedHashMap<Integer, Double> daysAgoSales = sumSales(mAllSalesList);
		numberOfDays = daysAgoSales.size();
		final GraphViewData[] data = convertGraphData(daysAgoSales);
		int tempTracked;
		// numberOfDays equals daysTracked, so 7, 30 and 365 map to themselves and "all" beyond a
		// year keeps its length.
		if (numberOfDays < 8) {
			tempTracked = 7;
		}
		else if (numberOfDays < 31) {
			tempTracked = 30;
		}
		else {
			tempTracked = Math.max(365, numberOfDays);
		}
		final int trackedDays = tempTracked;
		
		// Green line, 3 pixels thick.
		GraphViewSeriesStyle style = new GraphViewSeriesStyle(Color.parseColor("#9BCC23"), 3, 0f);
		GraphViewSeries salesSeries = new GraphViewSeries("", style, data);
		mGraphView.removeAllSeries();
		mGraphView.addSeries(salesSeries);
		mGraphView.getGraphViewStyle().setHorizontalLabelsColor(Color.BLACK);
		mGraphView.getGraphViewStyle().setVerticalLabelsColor(Color.BLACK);
		mGraphView.getGraphViewStyle().setGridXColor(Color.parseColor("#CCCCCC"));
		mGraphView.getGraphViewStyle().setGridYColor(Color.parseColor("#CCCCCC"));
		// Other lengths, from "all" beyond a year, keep the label count of the previous graph.
		if (daysTracked == 7) {
			mGraphView.getGraphViewStyle().setNumHorizontalLabels(7);
		}
		else if (daysTracked == 30) {
			mGraphView.getGraphViewStyle().setNumHorizontalLabels(4);
		}
		else if (daysTracked == 365) {
			mGraphView.getGraphViewStyle().setNumHorizontalLabels(12);
		}
		mGraphView.getGraphViewStyle().setTextSize(16);
		// Points run from x = 1 to x = tempTracked, so a start of 1 and a size of tempTracked - 1
		// show every day. For a week this is x 1 to 7.
		mGraphView.setViewPort(1, tempTracked-1);
		mGraphView.setDrawBackground(false);
		mGraphView.setCustomLabelFormatter(new CustomLabelFormatter() {
			// Counts calls to this formatter and is never reset, so each month label follows on
			// from the one before.
			int startIndex = 0;
			@Override
			public String formatLabel(double value, boolean isValueX) {
				if (isValueX) {
					if (trackedDays == 7) {
						LocalDate curr = LocalDate.now();
						// value 7 is today. On a Wednesday (3), value 1 gives (3 - 6 + 7) % 7 = 4,
						// which is "Thu", six days back.
						return days[(((curr.getDayOfWeek() - (trackedDays - (int)value)) + 7) % 7)];
					}
					else if (trackedDays == 30) {
						// Example: value 16 gives round(14 / 7) = 2, shown as "2 weeks ago".
						return (value == 30) ? "Today" : Math.round((trackedDays - value) / 7) + " weeks ago";
					}
					else if (trackedDays == 365) {
						LocalDate curr = LocalDate.now();
						// The 1-based month number is used as a 0-based index, so in March (3) the
						// first label is months[3], "Apr". Later calls step one month on.
						return months[((curr.getMonthOfYear() + 12 + startIndex++) % 12)];
					}
					else {
						// Returning null leaves the label to GraphView's own number formatting.
						// The same holds for every y label.
						return null;
					}
				}
				else {
					return null;
				}
			}
		});
		mGraphView.setOnTouchListener(new OnTouchListener()
	    {
	        @Override
	        public boolean onTouch(View view, MotionEvent event)
	        {
	            // Stops the pager from taking horizontal drags while the graph is touched, and
	            // lets it page again on release. The host activity must be a
	            // FinancialReportsActivity.
	            if (event.getAction() == MotionEvent.ACTION_DOWN)
	            {
	                ((FinancialReportsActivity)getActivity()).mViewPager.setPagingEnabled(false);
	            }
	            else if (event.getAction() == MotionEvent.ACTION_UP)
	            {
	            	((FinancialReportsActivity)getActivity()).mViewPager.setPagingEnabled(true);
	            }
	            // Consumes every touch event on the graph.
	            return true;
	        }
	    });

	}

	private void selectButton(int days){
		Button week = (Button) getActivity().findViewById(R.id.week);
		Button month = (Button) getActivity().findViewById(R.id.month);
		Button year = (Button) getActivity().findViewById(R.id.year);
		Button all = (Button) getActivity().findViewById(R.id.all);
		// Resets all four buttons to plain text, then bolds and underlines the selected one.
		week.setTypeface(null, Typeface.NORMAL);
		week.setPaintFlags(week.getPaintFlags() &~ Paint.UNDERLINE_TEXT_FLAG);
		month.setTypeface(null, Typeface.NORMAL);
		month.setPaintFlags(week.getPaintFlags() &~ Paint.UNDERLINE_TEXT_FLAG);
		year.setTypeface(null, Typeface.NORMAL);
		year.setPaintFlags(week.getPaintFlags() &~ Paint.UNDERLINE_TEXT_FLAG);
		all.setTypeface(null, Typeface.NORMAL);
		all.setPaintFlags(week.getPaintFlags() &~ Paint.UNDERLINE_TEXT_FLAG);
		if (days == 7) {
			week.setTypeface(null, Typeface.BOLD);
			week.setPaintFlags(week.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		else if (days == 30) {
			month.setTypeface(null, Typeface.BOLD);
			month.setPaintFlags(week.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		}
		else if (days == 365) {
			year.setTypeface(null, Typeface.BOLD);
			year.setPaintFlags(week.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		}
		else {
			all.setTypeface(null, Typeface.BOLD);
			all.setPaintFlags(week.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		}
	}
	
	private GraphViewData[] convertGraphData(LinkedHashMap<Integer, Double> map){
		// One slot per tracked day. The keys 0 to daysTracked-1 from sumSales fill every slot.
		GraphViewData[] result = new GraphViewData[daysTracked];

		for (Integer key : map.keySet()){
			// Reverses the order so the oldest day comes first. With daysTracked 7, key 0 (today)
			// goes to index 6 with x = 7, and key 6 goes to index 0 with x = 1.
			result[daysTracked - 1 - key] = new GraphViewData(daysTracked - key, map.get(key));
		}
		return result;
	}
	
	private LinkedHashMap<Integer, Double> sumSales(List<Sale> allSales){
		LinkedHashMap<Integer, Double> result = new LinkedHashMap<Integer, Double>();
		// Copied because matched sales are removed as they are summed, and the cached list must
		// stay whole.
		List<Sale> tempSales = new ArrayList<Sale>(allSales);
		for (int daysAgo=0; daysAgo<daysTracked; daysAgo++){
			Double dailySum = 0.0;
			boolean continueGoing = true;
			// Relies on newest-first order. Each day consumes the leading sales dated that many
			// days ago and stops at the first sale from another day, which waits for its own day.
			// Example: today's 5 and 3 followed by a sale from two days ago gives day 0 = 8, day 1
			// = 0, day 2 = that sale.
			while (!tempSales.isEmpty() && continueGoing){
				Sale s = tempSales.get(0);
				int diffInDays = Days.daysBetween(s.getDate().toLocalDate(), DateTime.now().toLocalDate()).getDays();
				if (diffInDays == daysAgo && diffInDays < daysTracked){
					dailySum += s.getAmount().doubleValue();
					tempSales.remove(0);
				}
				else {
					continueGoing = false;
				}
			}
			// Every day in the window gets an entry, 0.0 when it had no sales.
			result.put(daysAgo, dailySum);
		}

		return result;
	}

	@Override
	public Loader<List<Sale>> onCreateLoader(int id, Bundle args) {
		// With the plain constructor, SalesLoader runs its query with no start date, end date,
		// sorting or search.
		return new SalesLoader(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<List<Sale>> loader, List<Sale> data) {
		// Cached for later redraws before the graph is built.
		mAllSalesList = data;
		onLoadSalesDataComplete();
	}

	/**
	 * Leaves mAllSalesList holding the last delivered list.
	 */
	@Override
	public void onLoaderReset(Loader<List<Sale>> loader) {
	}
	

}
