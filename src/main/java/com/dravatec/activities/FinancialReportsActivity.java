package com.dravatec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dravatec.R;
import com.dravatec.classes.CustomViewPager;
import com.dravatec.classes.Sale;
import com.dravatec.fragments.DetailedSalesReportFragment;
import com.dravatec.fragments.SalesTrendsFragment;

import java.util.List;

/**
 * Pages between the sales trends graph (page 0) and the detailed sales report (page 1). The
 * window is built in code: a progress indicator (R.id.load_from_db_in_background_progress,
 * hidden) followed by R.id.main_layout, which holds the pager. DetailedSalesReportFragment finds
 * both through getActivity().findViewById and switches between them while it loads; they come
 * before the pages in the view tree, so these are the views it finds.
 */
public class FinancialReportsActivity extends SherlockFragmentActivity {

	/**
	 * Public because SalesTrendsFragment turns paging off while a finger is on its graph.
	 */
	public CustomViewPager mViewPager;

	/**
	 * Every sale, as SalesTrendsFragment loaded it; null until then.
	 */
	private List<Sale> mAllSales;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);

		ProgressBar progress = new ProgressBar(this);
		progress.setId(R.id.load_from_db_in_background_progress);
		progress.setVisibility(View.GONE);
		root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));

		FrameLayout mainLayout = new FrameLayout(this);
		mainLayout.setId(R.id.main_layout);
		root.addView(mainLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The pager needs an id: FragmentPagerAdapter names its fragments after it.
		mViewPager = new CustomViewPager(this);
		mViewPager.setId(R.id.pager);
		mViewPager.setAdapter(new ReportsPagerAdapter(getSupportFragmentManager()));
		mainLayout.addView(mViewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(root);
	}

	public List<Sale> getAllSales() {
		return mAllSales;
	}

	public void setAllSales(List<Sale> sales) {
		mAllSales = sales;
	}

	/**
	 * Page 0 is the sales trends graph, page 1 the detailed sales report.
	 */
	private static class ReportsPagerAdapter extends FragmentPagerAdapter {

		public ReportsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0) {
				return new SalesTrendsFragment();
			}
			return new DetailedSalesReportFragment();
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
