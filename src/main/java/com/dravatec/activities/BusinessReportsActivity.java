/*
 * Shows a grid of four report tiles and opens the daily sales report when its tile is tapped;
 * tapping any other tile does nothing.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.adapters.GridviewAdapter;
import com.dravatec.reports.DailySalesReportActivity;

import java.util.ArrayList;

public class BusinessReportsActivity extends DravaTecBaseActivity
{
	private GridviewAdapter mAdapter;
	private ArrayList<String> listIconName;
	private ArrayList<Integer> listIconPix;
	private ArrayList<Boolean> listEnable;
	private GridView gridView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reports_layout);
		TextView welcome_message = (TextView) findViewById(R.id.welcome_message);
		welcome_message.setText("Dravatec Reports");

		// prepareList must run first, because the adapter is built from the three lists it fills.
		prepareList();

		mAdapter = new GridviewAdapter(this, listIconName, listIconPix, listEnable);
		gridView = (GridView) findViewById(R.id.gridView2);
		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// Tiles are matched by label, case-insensitively, so the string here has to match
				// the entry in prepareList.
				if (mAdapter.getItem(position).equalsIgnoreCase("Daily Sales"))
				{
					Intent i = new Intent(getApplicationContext(), DailySalesReportActivity.class);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * Fills three parallel lists whose entries line up by index: label, icon and enabled flag. All
	 * four tiles share one icon and are enabled.
	 */
	public void prepareList()
	{
		listIconName = new ArrayList<String>();
		listIconName.add("Daily Sales");
		listIconName.add("Purchases");
		listIconName.add("Trial Balance");
		listIconName.add("Profit & Loss");

		listIconPix = new ArrayList<Integer>();
		listIconPix.add(R.drawable.report);
		listIconPix.add(R.drawable.report);
		listIconPix.add(R.drawable.report);
		listIconPix.add(R.drawable.report);

		listEnable = new ArrayList<Boolean>();
		listEnable.add(true);
		listEnable.add(true);
		listEnable.add(true);
		listEnable.add(true);
	}
}
