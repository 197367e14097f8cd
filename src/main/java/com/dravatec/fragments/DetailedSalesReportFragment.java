/*
 * Shows a detailed sales report in a fixed-header table and exports it as a CSV file to share.
 * Changes to the spinners, the date picks and the search text all call refreshData, which restarts
 * loader 1. onCreateLoader builds a SalesLoader from the timeframe dates, the sorting choice and
 * the search text. onLoadFinished hands the loaded sales to fillAdapter, which groups them by the
 * filtering choice, fills the table and writes the totals. The custom start and end dates are kept
 * as millisecond tags on the two date buttons, and ExportTask writes either the rows on screen or
 * every sale from the database to external storage.
 */
package com.dravatec.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.inqbarna.tablefixheaders.TableFixHeaders;
import com.dravatec.R;
import com.dravatec.adapters.DetailedSalesReportAdapter;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FilteringSaleReport;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SortingSalesReport;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.loaders.SalesLoader;
import com.dravatec.utilities.SalesReportUtils;
import com.dravatec.utilities.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The fragment is its own listener for loader callbacks, date-button clicks and the three
 * spinners, so every input path ends in refreshData.
 */
public class DetailedSalesReportFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<List<Sale>>, View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Its selected position picks the date range; position 5 is the custom range read from the
	 * date-button tags.
	 */
	private Spinner timeframe;
	private Spinner sorting;
	private Spinner filtering;
	/**
	 * Its adapter is created on the first finished load and only updated afterwards.
	 */
	private TableFixHeaders listSales;
	private TextView totalNetSales;
	private TextView totalCostOfGoodsSold;
	private TextView totalGrossProfit;
	/**
	 * Holds a plain integer as text, which the export of the shown rows parses back.
	 */
	private TextView numberOfSales;
	private TextView startDateText;
	/**
	 * Its tag holds the chosen start as a Long of epoch milliseconds, read by getStartDate and by
	 * onClick to open the picker on that day.
	 */
	private ImageButton startDate;
	private TextView endDateText;
	private ImageButton endDate;
	/**
	 * Visible only while the timeframe spinner is at position 5.
	 */
	private View customRangeLayout;

	private static final String KEY_SEARCH = null;
	/**
	 * Latest search text, null until the user first types; read each time a loader is built.
	 */
	protected String searchData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the export items never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_detailed_sales_report,
				container, false);

		return rootView;
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);

		// The views are looked up here because getView only returns the layout once onCreateView
		// has returned it.
		timeframe = (Spinner) getView().findViewById(R.id.timeframe);
		timeframe.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, getActivity()
						.getResources().getStringArray(R.array.timeframe)));
		timeframe.setOnItemSelectedListener(this);

		sorting = (Spinner) getView().findViewById(R.id.sorting);
		sorting.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, getActivity()
						.getResources().getStringArray(R.array.sorting)));
		sorting.setOnItemSelectedListener(this);

		filtering = (Spinner) getView().findViewById(R.id.filtering);
		filtering.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, getActivity()
						.getResources().getStringArray(R.array.filtering)));
		filtering.setOnItemSelectedListener(this);

		listSales = (TableFixHeaders) getView().findViewById(R.id.list_sales);
		totalNetSales = (TextView) getView().findViewById(R.id.total_net_sales);
		totalCostOfGoodsSold = (TextView) getView().findViewById(
				R.id.total_cost_of_goods_sold);
		totalGrossProfit = (TextView) getView().findViewById(
				R.id.total_gross_profit);
		numberOfSales = (TextView) getView().findViewById(
				R.id.number_of_sales_transactions);

		startDateText = (TextView) getView().findViewById(R.id.start_date_text);
		// Both custom dates start at the current moment, so picking position 5 before using the
		// pickers gives a range from now to now.
		startDateText.setText(Util.dateAsStringWithSlashesInternalFormat(DateTime
				.now()));
		startDate = (ImageButton) getView().findViewById(R.id.start_date);
		// The tag is set from a long, which autoboxes to Long; the (Long) casts in getStartDate,
		// getEndDate and onClick depend on that.
		startDate.setTag(DateTime.now().getMillis());
		startDate.setOnClickListener(this);

		endDateText = (TextView) getView().findViewById(R.id.end_date_text);
		endDateText.setText(Util.dateAsStringWithSlashesInternalFormat(DateTime
				.now()));
		endDate = (ImageButton) getView().findViewById(R.id.end_date);
		endDate.setTag(DateTime.now().getMillis());
		endDate.setOnClickListener(this);

		customRangeLayout = getView().findViewById(R.id.custom_range_layout);
		
		//for search
		EditText search = (EditText) getView().findViewById(R.id.sales_search);
		
		// Each text change reruns refreshData, so the loader is restarted and the database queried
		// again on every keystroke.
		search.addTextChangedListener(new TextWatcher()  {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				searchData = s.toString();
				
				refreshData();
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// First load, using the spinners' initial positions and a null search text.
		refreshData();

		// Asks for the options menu to be rebuilt so that onCreateOptionsMenu adds the export
		// items.
		getActivity().invalidateOptionsMenu();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {
		inflater.inflate(R.menu.sales_report_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// export_selected writes the rows now in the table; export_all reads every sale for the
		// facility again from the database.
		if (item.getItemId() == R.id.export_selected)
			new ExportTask(false, getActivity()).execute();
		else if (item.getItemId() == R.id.export_all)
			new ExportTask(true, getActivity()).execute();
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	private void refreshData() {

		// The loader is restarted so that a new SalesLoader is built with the current dates, sorting
		// and search text. The sales the graph loaded are not reused: filterReport changes the
		// sales it groups, and that list ignores the search text.
		if (getLoaderManager().getLoader(1) == null)
			getLoaderManager().initLoader(1, null, this);
		else
			getLoaderManager().restartLoader(1, null, this);

		// The table stays hidden behind the progress view until onLoadFinished swaps them back.
		getActivity().findViewById(R.id.main_layout).setVisibility(View.GONE);
		getActivity().findViewById(R.id.load_from_db_in_background_progress)
				.setVisibility(View.VISIBLE);

	}

	@Override
	public Loader<List<Sale>> onCreateLoader(int id, Bundle args) {

		// The start date may be null, for the all-time option and for any position without its own
		// case.
		String startDateTimeframe = getStartDate();
		String endDateTimeframe = getEndDate();
		SortingSalesReport sortingQuery = getSortingQuery();

		return new SalesLoader(getActivity(), startDateTimeframe,
				endDateTimeframe, sortingQuery,searchData, false);
	}

	/**
	 * Position 0, and any position above 6, keep the QuantitySoldHighToLow default.
	 */
	private SortingSalesReport getSortingQuery() {
		SortingSalesReport sortingQuery = SortingSalesReport.QuantitySoldHighToLow;
		switch (sorting.getSelectedItemPosition()) {
		case 1:
			sortingQuery = SortingSalesReport.QuantitySoldLowToHigh;
			break;
		case 2:
			sortingQuery = SortingSalesReport.SalesHighToLow;
			break;
		case 3:
			sortingQuery = SortingSalesReport.SalesLowToHigh;
			break;
		case 4:
			sortingQuery = SortingSalesReport.ProfitHighToLow;
			break;
		case 5:
			sortingQuery = SortingSalesReport.ProfitLowToHigh;
			break;
		case 6:
			sortingQuery = SortingSalesReport.AlphabeticalAToZ;
			break;
		}
		return sortingQuery;
	}

	/**
	 * Any position above 4 falls back to ItemNameOnly, the same as position 0.
	 */
	private FilteringSaleReport filteringSaleReport() {
		FilteringSaleReport filteringQuery;
		switch (filtering.getSelectedItemPosition()) {
		case 0:
			filteringQuery = FilteringSaleReport.ItemNameOnly;
			break;
		case 1:
			filteringQuery = FilteringSaleReport.ItemNameStrenght;
			break;
		case 2:
			filteringQuery = FilteringSaleReport.ItemNameBrand;
			break;
		case 3:
			filteringQuery = FilteringSaleReport.ItemNameStrenghtBrand;
			break;
		case 4:
			filteringQuery = FilteringSaleReport.DrugClass;
			break;
		default:
			filteringQuery = FilteringSaleReport.ItemNameOnly;
			break;
		}

		return filteringQuery;
	}

	private String getStartDate() {
		String startDate;
		DateTime dateStartTime;
		long selectedStartDate;
		switch (timeframe.getSelectedItemPosition()) {
		case 0:
			// No start date: this option gives all data
			startDate = null;
			break;
		case 1:
			// Counts back from the current moment and keeps its clock time, so the range covers
			// the last seven full days.
			startDate = Util.stringValue(DateTime.now().minusDays(7));
			break;
		case 2:
			startDate = Util.stringValue(DateTime.now().minusDays(30));
			break;

		case 3:
			// The year starts on 1 January.
			startDate = Util.stringValue(DateTime.now().withDayOfYear(1));
			break;
		// The custom start comes from the button tag that onDateSet updates.
		case 5:
			selectedStartDate = (Long) this.startDate.getTag();
			dateStartTime = new DateTime(selectedStartDate);
			startDate = Util.stringValue(dateStartTime);
			break;

		// Position 4 and any unknown position give no start date.
		default:
			startDate = null;
		}

		return startDate;
	}

	private String getEndDate() {
		String endDate;
		long selectedEndDate;
		DateTime dateEndTime;

		// Every preset range ends at the current moment; only the custom range has a chosen end.
		switch (timeframe.getSelectedItemPosition()) {
		case 0:
		case 1:
		case 2:
		case 3:
			endDate = Util.stringValue(DateTime.now());
			break;
		case 5:
			selectedEndDate = (Long) this.endDate.getTag();
			dateEndTime = new DateTime(selectedEndDate);
			endDate = Util.stringValue(dateEndTime);
			break;

		// Position 4 and any unknown position give a null end date as well.
		default:
			endDate = null;
		}

		return endDate;
	}

	@Override
	public void onLoadFinished(Loader<List<Sale>> loader, List<Sale> data) {
		// Reverses the view swap done in refreshData.
		getActivity().findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.load_from_db_in_background_progress)
				.setVisibility(View.GONE);
		fillAdapter(data);
	}

	/**
	 * Groups the loaded sales with the current sorting and filtering choices, shows them, and
	 * writes the money totals and the transaction count.
	 */
	private void fillAdapter(List<Sale> data) {

		DetailedSalesReportAdapter detailedSalesReportAdapter = (DetailedSalesReportAdapter) listSales
				.getAdapter();

		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler
				.getInstance(getActivity());

		// The grouped list, not the raw loaded list, is what the table shows and what the money
		// totals are summed from.
		List<Sale> innerData = SalesReportUtils.filterReport(data,
				getSortingQuery(), filteringSaleReport(), db);

		// Reusing the adapter keeps the same table and only swaps its filtering mode and rows.
		if (detailedSalesReportAdapter == null)
			listSales.setAdapter(new DetailedSalesReportAdapter(getActivity(),
					innerData, filteringSaleReport()));
		else
			detailedSalesReportAdapter.updateFiltering(filteringSaleReport(),
					innerData);

		double totalSales = 0;
		double totalCost = 0;

		List<Long> totalTransaction = new ArrayList<Long>();

		// Net sales sum each row's amount and cost of goods sums each row's preferred supplier
		// cost.
		for (Sale s : innerData) {

			totalSales += s.getAmount();
			totalCost += s.getSupplyItemSnapshot()
					.getPreferredSupplierItemCost();
		}

		// The count comes from the raw loaded list and keeps only distinct transaction ids; sales
		// with ids 7, 7 and 9 count as 2 transactions.
		for (Sale s : data) {
			Long tId = s.getTransactionId().val();
			if (!totalTransaction.contains(tId)) {
				totalTransaction.add(tId);
			}
		}

		// The empty view shows only when grouping leaves no rows.
		getView().findViewById(R.id.empty_view).setVisibility(
				innerData.isEmpty() ? View.VISIBLE : View.GONE);

		totalNetSales.setText("KES " + Util.priceAsString(totalSales));
		totalCostOfGoodsSold
				.setText("KES " + Util.priceAsString(totalCost));
		// Gross profit is net sales minus cost; 1200 in sales against 800 in cost shows KES 400.
		totalGrossProfit.setText("KES "
				+ Util.priceAsString(totalSales - totalCost));
		numberOfSales.setText((totalTransaction.size()) + "");

	}

	@Override
	public void onLoaderReset(Loader<List<Sale>> loader) {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {

		// One listener serves all three spinners, so the view id decides which one changed; each
		// branch reloads the data.
		Spinner spinner = (Spinner) parent;

		if (R.id.timeframe == spinner.getId()) {
			// Switching the timeframe also shows or hides the custom date row.
			customRangeLayout
					.setVisibility(timeframe.getSelectedItemPosition() == 5 ? View.VISIBLE
							: View.GONE);
			refreshData();
		} else if (R.id.sorting == spinner.getId()) {
			refreshData();
		} else if (R.id.filtering == spinner.getId()) {
			refreshData();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {

		// Opens a picker on the stored start date; the month is passed minus one because
		// DatePickerDialog counts months 0 to 11 while Joda counts 1 to 12, so March (3) is passed
		// as 2.
		if (v.getId() == R.id.start_date) {
			long selectedDate = (Long) startDate.getTag();
			final DateTime dateTime = new DateTime(selectedDate);
			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// onDateSet also gives a zero-based month, which this Util method is
							// named to take.
							DateTime dateTime = Util
									.createDateTimeWithZeroBasedIndexForMonth(
											year, monthOfYear, dayOfMonth);
							startDate.setTag(dateTime.getMillis());
							startDateText
									.setText(Util
											.dateAsStringWithSlashesInternalFormat(dateTime));

							// Picking a start date does not reload; the report changes only once
							// an end date is picked, whose handler calls refreshData.
							Toast.makeText(getActivity(),
											"Please select an end-date to view your report",
											Toast.LENGTH_LONG).show();
						}
					}, dateTime.getYear(),
					-1 + dateTime.getMonthOfYear(), dateTime.getDayOfMonth());

			dialog.show();
		} else if (v.getId() == R.id.end_date) {
			long selectedDate = (Long) endDate.getTag();
			final DateTime dateTime = new DateTime(selectedDate);
			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							DateTime dateTime = Util
									.createDateTimeWithZeroBasedIndexForMonth(
											year, monthOfYear, dayOfMonth);
							endDate.setTag(dateTime.getMillis());
							endDateText
									.setText(Util
											.dateAsStringWithSlashesInternalFormat(dateTime));

							// Reloads with the new end date and the start date already stored in
							// its tag.
							refreshData();
						}
					}, dateTime.getYear(),
					-1 + dateTime.getMonthOfYear(), dateTime.getDayOfMonth());
			dialog.show();
		}
	}

	/**
	 * Builds the CSV off the UI thread and, once it is written, offers the file to a share
	 * chooser.
	 */
	private class ExportTask extends AsyncTask<Void, Void, Uri> {

		private boolean isExportAll;
		private Context context;
		public ExportTask(boolean isExportAll, Context context) {
			this.isExportAll = isExportAll;
			this.context = context;
		}

		@Override
		protected Uri doInBackground(Void... params) {
			Uri result = null;
			if (isExportAll) {

				ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler
						.getInstance(context);

				Metadata md = Metadata.getInstance(db);

				List<Sale> allSales = new ArrayList<Sale>();

				allSales.addAll(db.getAllSalesForReport(md.getFacilityID(),
						false, false, null, null));

				// Counts distinct transaction ids the same way fillAdapter does.
				List<Long> totalTransaction = new ArrayList<Long>();
				for (Sale s : allSales) {
					Long tId = s.getTransactionId().val();
					if (!totalTransaction.contains(tId)) {
						totalTransaction.add(tId);
					}
				}

				// Uses the current sorting and filtering choices, but the sales come from
				// getAllSalesForReport rather than from the loader, so the timeframe and the
				// search text are not applied.
				result = exportData(SalesReportUtils.filterReport(allSales,
						getSortingQuery(), filteringSaleReport(), db),
						totalTransaction.size());

			} else {

				DetailedSalesReportAdapter detailedSalesReportAdapter = (DetailedSalesReportAdapter) listSales
						.getAdapter();

				// Relies on fillAdapter having set this text to a plain integer.
				int tranactionSize = Integer.valueOf(numberOfSales.getText()
						.toString());
				result = exportData(detailedSalesReportAdapter.getData(),
						tranactionSize);

			}
			return result;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// A null Uri means the file was not written, so nothing is shared.
			if (result == null)
				return;
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

			sendIntent.setType("application/csv");
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
			sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
			// The file itself travels as the stream extra; the address, subject and text extras
			// are left empty.
			sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, result);
			startActivity(Intent.createChooser(sendIntent, "Export Data"));

		}

		/**
		 * Writes a summary line, then the column names, then one quoted row per sale, and returns
		 * the file's Uri or null if it was not written.
		 */
		public Uri exportData(List<Sale> data, int totalTransaction) {

			String columnString = "\"Date\",\"Item Name\",\"Strength\",\"Brand\",\"Drug Class\",\"Quantity Sold\",\"Selling Unit\",\"Sales (KES)\",\"Cost of Goods Sold (KES)\",\"Profit (KES)\"";

			String dataString = "";

			int i = 0;

			ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler
					.getInstance(context);

			Metadata md = Metadata.getInstance(db);

			double totalSales = 0;
			double totalCost = 0;

			for (Sale sale : data) {

				SupplyItemSnapshot itemSnapShot = sale
						.getSupplyItemSnapshot();
				UnitName unitName = db.getUnitName(itemSnapShot.getUnitNameId());

				// Each row has the ten fields named in columnString, in the same order; a sale of
				// 100 with a cost of 60 gets a profit cell of 40.
				dataString += "\"" + sale.getDate() + "\",\""
						+ itemSnapShot.getName() + "\",\""
						+ Util.stringValue(itemSnapShot.getStrength()) + "\",\""
						+ Util.stringValue(itemSnapShot.getBrand()) + "\",\""
						+ Util.stringValue(itemSnapShot.getDrugClass()) + "\",\""
						+ Double.toString(sale.getSupplyQuantity()) + "\",\""
						+ unitName.getSingleNotation() + "\",\""
						+ Util.priceAsString(sale.getAmount() != null ? sale.getAmount() : 0) + "\",\""
						+ Util.priceAsString(sale.getSupplyItemSnapshot()
								.getPreferredSupplierItemCost() != null ? sale.getSupplyItemSnapshot()
								.getPreferredSupplierItemCost() : 0) + "\",\""
						+ Util.priceAsString(sale.getAmount()
								- sale.getSupplyItemSnapshot()
										.getPreferredSupplierItemCost()) + "\""
						+ "\n";

				// The totals are summed across all exported rows for the summary line that is
				// built after the loop.
				totalSales += sale.getAmount();
				totalCost += sale.getSupplyItemSnapshot()
						.getPreferredSupplierItemCost();

				i++;

			}

			// With sales of 150 and a cost of 100, the summary line reads a profit of KES 50,
			// followed by the transaction count passed in.
			String header = "\"Total Net Sales\",\"KES "
					+ Util.priceAsString(totalSales)
					+ "\","
					+ "\"Total Cost of Goods Sold\","
					+ "\"KES "
					+ Util.priceAsString(totalCost)
					+ "\","
					+ "\"Profit\","
					+ "\"KES "
					+ Util.priceAsString(totalSales - totalCost)
					+ "\","
					+ "\"# of sales transactions\",\""
					+ totalTransaction
					+ "\"";

			// The summary comes first, so the column names are on the second line of the file.
			String combinedString = header + "\n" + columnString + "\n"
					+ dataString;

			File root = null;
			File dir = null;
			File file = null;
			FileOutputStream out = null;

			root = Environment.getExternalStorageDirectory();

			Facility ft = db.getFacility(md.getFacilityID());

			// When the storage root cannot be written, file stays null and the method returns
			// null.
			if (root.canWrite()) {
				dir = new File(root.getAbsolutePath() + "/dravatec");
				dir.mkdirs();

				// The name is the facility name followed by the current date and time, down to the
				// millisecond, so each export gets its own file; no colons, which FAT storage refuses.
				file = new File(dir, ft.getName() + "_" + DateTime.now().toString("yyyy-MM-dd'T'HH-mm-ss.SSS")
                        + ".csv");

				try {
					// If the file cannot be opened, null is returned and no share is offered.
					out = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}

				// A failed write is only printed; the stream is still closed and the file's Uri
				// returned.
				try {
					out.write(combinedString.getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return file != null ? Uri.fromFile(file) : null;
		}
	}
}
