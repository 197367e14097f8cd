/*
 * Imports inventory from a CSV file the user picks, clearing the supply item and batch tables and
 * writing each data row into the local database. The activity shows the fifteen expected columns
 * and asks for confirmation when items already exist. It then opens a content picker and hands the
 * chosen Uri to ImportFileTask. The task reads the file twice: pass 1 checks the header and every
 * row and counts rows, and only if nothing fails does pass 2 delete the old tables and insert rows
 * while publishing progress. The task survives configuration changes through the retained
 * instance, and onCreate and onDestroy re-point or clear its mActivity link.
 */
package com.dravatec.activities;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.joda.time.DateTime;

public class ImportInventoryDataActivity extends SherlockActivity
{
	/**
	 * Order matters: the header check and the field indices 0 to 14 in doInBackground both rely on
	 * it, and each header cell must equal its name exactly after trimming.
	 */
	static final String[] COLUMN_NAMES = {
			"Item name", "Brand name", "Description", "Drug Class", "Strength",
			"Expiry DD", "Expiry MM", "Expiry YYYY", "Batch Number",
			"Quantity", "Unit Label", "Reorder Level", "Reorder Cost",
			"Selling Price", "Preferred Supplier"
	};

	Button mChooseFileButton;
	TextView mImportColumnsList;
	ProgressBar mProgressIndicator;
	TextView mProgressIndicatorLabel;

	/**
	 * Null until the first import starts; it is handed across configuration changes through
	 * onRetainNonConfigurationInstance.
	 */
	ImportFileTask mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Non-null only when the activity is recreated, for example after rotation, with a
		// retained task; re-attaching lets that task update this instance's views.
		mTask = (ImportFileTask)getLastNonConfigurationInstance();
		if (mTask != null)
			mTask.mActivity = this;

		setContentView(R.layout.import_inventory_data);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mChooseFileButton = (Button) findViewById(R.id.btnChooseFileToImport);
		mImportColumnsList = (TextView) findViewById(R.id.import_inventory_column_list);

		{
			// Joins the names with ", " and adds no trailing separator, giving "Item name, Brand
			// name, ..., Preferred Supplier".
			StringBuilder columnList = new StringBuilder();
			for (int i = 0; i < COLUMN_NAMES.length; ++i) {
				columnList.append(COLUMN_NAMES[i]);
				if (i + 1 < COLUMN_NAMES.length)
					columnList.append(", ");
			}
			mImportColumnsList.setText(columnList.toString());
		}

		mChooseFileButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DatabaseHandler db = DatabaseHandler.getInstance(ImportInventoryDataActivity.this);
				Metadata md = Metadata.getInstance(db);
				// Asks first only when the current facility already has supply items; with none,
				// the picker opens directly.
				if (db.getAllSupplyItems(md.getFacilityID(), false, false).size() > 0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(ImportInventoryDataActivity.this);
					dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							callChooseActionIntent();
						}
					});
					dlg.setTitle("Would you like to continue?");
					dlg.setMessage("This operation will erase old data");
					dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
					dlg.create().show();
				}
				else
					callChooseActionIntent();
			}

			private void callChooseActionIntent()
			{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("text/csv");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				Intent chooser = Intent.createChooser(intent, "Pick file with Miti inventory data");
				// Request code 1 must match the check in onActivityResult.
				startActivityForResult(chooser, 1);
			}
		});

		mProgressIndicator = (ProgressBar) findViewById(R.id.progressIndicator);
		// The task reports a fraction from 0 to 1, which onProgressUpdate scales to this 0 to 1000
		// range.
		mProgressIndicator.setMax(1000);

		mProgressIndicatorLabel = (TextView) findViewById(R.id.progressIndicatorLabel);
		// Restores the busy state after recreation; a finished task leaves the button visible.
		if (mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
			showProgressIndicator(true);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return mTask;
	}

	/**
	 * Switches between busy and idle: progress views shown and the button hidden and disabled
	 * while busy, the reverse otherwise, and progress is reset to 0 either way.
	 */
	protected void showProgressIndicator(boolean showProgressIndicator)
	{
		mProgressIndicator.setProgress(0);
		mProgressIndicator.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
		mProgressIndicatorLabel.setVisibility(showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
		mChooseFileButton.setEnabled(!showProgressIndicator);
		mChooseFileButton.setVisibility(!showProgressIndicator ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled picker does not return RESULT_OK, so nothing is started.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			mTask = new ImportFileTask(this);
			mTask.execute(data.getData());
			showProgressIndicator(true);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Detaching lets a task that finishes after destruction skip UI work, since
		// onProgressUpdate and onPostExecute check for null.
		if (mTask != null)
			mTask.mActivity = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
	  PublicProcs.UpdateActionBar(this);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
	  PublicProcs.MenuSettings(this, item);

	  return super.onOptionsItemSelected(item);
	}

	/**
	 * Takes one Uri, reports progress as a Float fraction and returns the imported row count or
	 * -1; mErrorMessage is set on the background thread and read in onPostExecute.
	 */
	private static class ImportFileTask extends AsyncTask<Uri, Float, Integer>
	{
		ImportInventoryDataActivity mActivity;
		String mErrorMessage;

		ImportFileTask(ImportInventoryDataActivity activity)
		{
			mActivity = activity;
		}

		/**
		 * Returns -1 when any check fails, with mErrorMessage naming the first failing line;
		 * otherwise the data rows reached in the last pass run. A cancel breaks out without a
		 * message, so it returns the rows reached so far.
		 */
		@Override
		protected Integer doInBackground(Uri... uris)
		{
			Util.assertTrue(uris.length == 1);
			DatabaseHandler db = DatabaseHandler.getInstance(mActivity);
			ContentResolver resolver = mActivity.getContentResolver();
			Metadata md = Metadata.getInstance(db);

			int numRecords = 0;
			int currentRecord = 0;
			Iterable<CSVRecord> records = null;
			// Loaded once; each row's supplier must match one of these by exact name, because the
			// import never creates suppliers.
			List<Supplier> suppliers = db.getAllSuppliers(md.getFacilityID());
			List<UnitName> unitNames = db.getAllUnitNames(md.getFacilityID(), true);

			// Pass 1: count the number of records.
			passLoop:
			for (int pass = 1; pass <= 2; ++pass) {
				InputStream stream = null;
				BufferedReader reader = null;
				// A fresh transaction for each pass, ended in the finally block on every exit,
				// including break passLoop.
				DatabaseHandler.Transaction txn = db.new Transaction();
				try {
					// The old items go only once pass 1 has accepted the whole file.
					if (pass == 2) {
						// Both tables are cleared whole, with no facility filter.
						db.deleteFromTable("dravatec_supply_items", txn.dbConn());
						db.deleteFromTable("dravatec_supply_item_batches", txn.dbConn());
					}
					// Each pass reopens the Uri because the parsed records can be walked only
					// once.
					stream = resolver.openInputStream(uris[0]);
					reader = new BufferedReader(new InputStreamReader(stream));
					records = CSVFormat.EXCEL.parse(reader);

					currentRecord = 0;
					int lineNum = 0;
					boolean firstRecord = true;
					for (CSVRecord record : records) {
						++lineNum;
						if (record.size() != COLUMN_NAMES.length) {
							if (record.size() > COLUMN_NAMES.length)
								mErrorMessage = "Too many";
							else
								mErrorMessage = "Too few";
							mErrorMessage += " columns (there are " + record.size() + " columns, should be " + COLUMN_NAMES.length + ") on line " + lineNum;
							break passLoop;
						}
						if (firstRecord) {
							for (int i = 0; i < COLUMN_NAMES.length; ++i) {
								String columnName = record.get(i).trim();
								// Strips a leading byte-order mark U+FEFF, which some spreadsheet
								// exports put before the first header cell.
								if (i == 0 && columnName.length() > 0 && columnName.charAt(0) == '\ufeff')
									columnName = columnName.substring(1);
								if (!COLUMN_NAMES[i].equals(columnName)) {
									mErrorMessage = "Expected column #" + (i + 1) + " to be labelled \"" + COLUMN_NAMES[i] + "\" on line " + lineNum +
											" (instead of \"" + columnName + "\")";
									break passLoop;
								}
							}
							firstRecord = false;
						} else {
							// currentRecord restarts at 0 each pass, while numRecords grows only
							// in pass 1, so in pass 2 it holds the total used for progress.
							++currentRecord;
							if (pass == 1)
								++numRecords;

							String supplyName = record.get(0).trim();
							String supplyBrand = record.get(1).trim();
							String supplyDescription = record.get(2).trim();
							String drugClass = record.get(3).trim();
							String supplyStrength = record.get(4).trim();
							String expiryDD = record.get(5).trim();
							String expiryMM = record.get(6).trim();
							String expiryYYYY = record.get(7).trim();
							String batchNumber = record.get(8).trim();
							String supplyQuantityString = record.get(9).trim();
							String supplyQuantityLabel = record.get(10).trim();
							String supplyReorderLevel = record.get(11).trim();
							String reorderCost = record.get(12).trim();
							String supplyUnitPrice = record.get(13).trim();
							String supplySupplier = record.get(14).trim();

							DateTime supplyExpiryDate;
							// All three blank means no expiry; if only some are blank, parseInt
							// below rejects the blank part.
							if (expiryYYYY.equals("") && expiryMM.equals("") && expiryDD.equals("")) {
								supplyExpiryDate = null;
							} else {
								int expiryYYYYInt;
								try {
									expiryYYYYInt = Integer.parseInt(expiryYYYY);
								} catch(NumberFormatException e) {
									mErrorMessage = "Invalid value for expiry date year \"" + expiryYYYY + "\" on line " + lineNum;
									break passLoop;
								}
								int expiryMMInt;
								try {
									expiryMMInt = Integer.parseInt(expiryMM);
								} catch (NumberFormatException e) {
									mErrorMessage = "Invalid value for expiry date month \"" + expiryMM + "\" on line " + lineNum;
									break passLoop;
								}
								int expiryDDInt;
								try {
									expiryDDInt = Integer.parseInt(expiryDD);
								} catch (NumberFormatException e) {
									mErrorMessage = "Invalid value for expiry date day \"" + expiryDD + "\" on line " + lineNum;
									break passLoop;
								}

								// A trial build turns an out-of-range date, such as day 31 of
								// month 2, into a message with the line number rather than an
								// uncaught exception.
								try {
									DateTime dt = new DateTime(expiryYYYYInt, expiryMMInt, expiryDDInt, 0, 0);
								} catch (IllegalArgumentException e) {
									mErrorMessage = "Line " + lineNum + " of CSV file: error while parsing date: " + e.getMessage();
									break passLoop;
								}
								supplyExpiryDate = new DateTime(expiryYYYYInt, expiryMMInt, expiryDDInt, 0, 0);
							}
							DateTime dateToday = DateTime.now();
							String supplyBarcodeDetails = "";
							Facility.Id supplyFacilityID = md.getFacilityID();

							// Util.parseDouble returning null and throwing are both treated as an
							// invalid value.
							try {
								if (Util.parseDouble(supplyQuantityString) == null)
									throw new NumberFormatException();
							} catch (NumberFormatException e) {
								mErrorMessage = "Invalid quantity \"" + supplyQuantityString + "\" on line " + lineNum;
								break passLoop;
							}
							try {
								if (Util.parseDouble(supplyReorderLevel) == null)
									throw new NumberFormatException();
							} catch (NumberFormatException e) {
								mErrorMessage = "Invalid reorder level \"" + supplyReorderLevel + "\" on line " + lineNum;
								break passLoop;
							}
							// Here a null result is accepted, so only a thrown exception rejects
							// the reorder cost.
							try {
								Util.parseDouble(reorderCost);
							} catch (NumberFormatException e) {
								mErrorMessage = "Invalid reorder cost \"" + reorderCost + "\" on line " + lineNum;
								break passLoop;
							}
							try {
								if (Util.parseDouble(supplyUnitPrice) == null)
									throw new NumberFormatException();
							} catch (NumberFormatException e) {
								mErrorMessage = "Invalid unit price \"" + supplyUnitPrice + "\" on line " + lineNum;
								break passLoop;
							}
							if (supplyName.length() == 0) {
								mErrorMessage = "Empty drug name on line " + lineNum;
								break passLoop;
							}
							if (supplyQuantityLabel.length() == 0) {
								mErrorMessage = "Empty quantity label on line " + lineNum;
								break passLoop;
							}

							Supplier.Id supplierId = null;
							// There is no break, so when several suppliers share a name the last
							// one wins.
							for (Supplier supplier : suppliers) {
								if (supplier.getName().equals(supplySupplier))
									supplierId = supplier.getId();
							}
							if (supplierId == null) {
								mErrorMessage = "Couldn't find supplier \"" + supplySupplier + "\" on line " + lineNum;
								break passLoop;
							}

							UnitName.Id quantityLabelId = null;
							for (UnitName unitName : unitNames) {
								if (unitName.getSingleNotation().equals(supplyQuantityLabel))
									quantityLabelId = unitName.getId();
							}
							if (quantityLabelId == null) {
								// Create the quantity label if it's not there already.
								UnitName unitName = new UnitName(
										UnitName.Id.UNASSIGNED,
										supplyQuantityLabel,
										supplyQuantityLabel,
										"",
										supplyFacilityID,
										false,
										"ADD",
										false);
								db.addUnitName(unitName, txn.dbConn());
								quantityLabelId = unitName.getId();
								// Refreshing means later rows with the same label, and pass 2,
								// find the new unit instead of adding it again.
								unitNames = db.getAllUnitNames(md.getFacilityID(), true, txn.dbConn());
							}
							if (isCancelled())
								break passLoop;

							// Rows are written only in pass 2; pass 1 stops at the first bad row,
							// before anything is deleted.
							if (pass == 2) {
								SupplyItem supply = new SupplyItem(
										SupplyItem.Id.UNASSIGNED,
										supplyName,
										supplyDescription,
										0.0,
										Util.parseDouble(supplyReorderLevel),
										dateToday,
										Util.parseDouble(supplyQuantityString),
										Util.parseDouble(supplyUnitPrice),
										supplierId,
										supplyBrand,
										drugClass,
										supplyBarcodeDetails,
										supplyFacilityID,
										quantityLabelId,
										supplyStrength,
										Util.parseDouble(reorderCost),
										null,
										null,
										false,
										null,
										"ADD",
										false);
								db.addSupplyItem(supply, txn.dbConn());

								// A zero quantity leaves the new item with no batch entry; any
								// other quantity goes through modifySupplyInventory with the
								// expiry date and batch number.
								Double supplyQuantity = Util.parseDouble(supplyQuantityString);
								if (!Util.doubleEquals(supplyQuantity, 0.0))
									db.modifySupplyInventory(supply.getFacilityId(), supplyQuantity, supply.getId(), null, null, null, supplyExpiryDate, batchNumber, true, txn.dbConn());
							}

							if (pass == 2) {
								// The first 2.7% of the bar is allotted to pass 1, which publishes
								// nothing. With 10 rows, after row 5 this gives 0.5 * 0.973 +
								// 0.027 = 0.5135, shown as 513 of 1000. Here numRecords is at
								// least currentRecord, which is at least 1.
								final float percentOfTotalTimeForPass1 = 0.027f;
								float percentOfRecordsSaved = ((float)currentRecord / (float)numRecords);
								publishProgress(percentOfRecordsSaved * (1.0f - percentOfTotalTimeForPass1) + percentOfTotalTimeForPass1);
							}
							if (isCancelled())
								break passLoop;
						}
					}
				} catch(FileNotFoundException e) {
					mErrorMessage = "Can't find file.";
					break passLoop;
				} catch (IOException e) {
					mErrorMessage = "Error when reading file.";
					break passLoop;
				} finally {
					// The transaction ends before the streams close; close errors are ignored
					// because the data has already been read or the error recorded.
					txn.end();
					try {
						if (stream != null)
							stream.close();
						if (reader != null)
							reader.close();
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
				}
			}
			return mErrorMessage != null ? -1 : currentRecord;
		}

		@Override
		protected void onProgressUpdate(Float... progress)
		{
			// The activity is detached briefly during recreation, and updates in that gap are
			// dropped.
			if (mActivity != null && mActivity.mProgressIndicator != null)
				mActivity.mProgressIndicator.setProgress((int)(progress[0] * 1000.0f));
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			// A result arriving while detached is dropped; a recreated activity then sees the task
			// FINISHED and shows the idle state.
			if (mActivity == null)
				return;
			if (mErrorMessage != null) {

			  AlertDialog alertDialog;
			  alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setTitle("Import error");
				alertDialog.setMessage(mErrorMessage);
				// A null Message makes the button simply dismiss the dialog.
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss", (Message)null);
				alertDialog.show();
			} else {
				AlertDialog alertDialog;
				alertDialog = new AlertDialog.Builder(mActivity).create();
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setTitle("Import completed");
				// result is the row count from pass 2.
				alertDialog.setMessage("Successfully imported " + result + " supplies");
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss", (Message)null);
				alertDialog.show();
			}
			mActivity.showProgressIndicator(false);
		}
	}
}
