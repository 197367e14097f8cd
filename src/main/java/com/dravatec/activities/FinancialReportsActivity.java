package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.classes.CustomViewPager;
import com.dravatec.fragments.DetailedSalesReportFragment;
import com.dravatec.fragments.SalesTrendsFragment;
import com.dravatec.utilities.PublicProcs;

/**
 * Pages between the sales trends graph (page 0) and the detailed sales report (page 1). The
 * window (activity_financial_reports) holds a progress indicator and R.id.main_layout, into which
 * the pager is added here: CustomViewPager can only be built in code. DetailedSalesReportFragment
 * finds both through getActivity().findViewById and switches between them while it loads. The
 * options menu leads to the business reports.
 */
public class FinancialReportsActivity extends SherlockFragmentActivity {

	/**
	 * Public because SalesTrendsFragment turns paging off while a finger is on its graph.
	 */
	public CustomViewPager mViewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financial_reports);

		// The pager needs an id: FragmentPagerAdapter names its fragments after it.
		mViewPager = new CustomViewPager(this);
		mViewPager.setId(R.id.pager);
		mViewPager.setAdapter(new ReportsPagerAdapter(getSupportFragmentManager()));
		((ViewGroup) findViewById(R.id.main_layout)).addView(mViewPager, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.financial_reports, menu);
		PublicProcs.UpdateActionBar(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return PublicProcs.MenuSettings(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * The "Business reports" item of the options menu (android:onClick in financial_reports).
	 */
	public boolean onClickBusinessReports(MenuItem item) {
		startActivity(new Intent(this, BusinessReportsActivity.class));
		return true;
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
