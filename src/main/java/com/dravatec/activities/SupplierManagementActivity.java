/*
 * Shows the current facility's suppliers from the local database and hides any whose sync type is
 * DELETE. The user can search the list, open a supplier or add one in a details screen, or pick
 * several suppliers in an action mode. Each resume rebuilds the layout, the list and its
 * listeners. Selection state is split between the selected counter, the action mode reference and
 * two static flags that stay set across instances. Deleting only marks records DELETE and reloads
 * the list, so the rows disappear while the records stay in storage.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.SupplierAdapter;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

public class SupplierManagementActivity extends SherlockActivity {

	/**
	 * Static, so the value outlives this instance; it is set true when the action mode starts and
	 * false when the mode is closed or destroyed.
	 */
	public static boolean actionModeCheck = false;
	/**
	 * Static Select All toggle; while it is true, the next list rebuild marks every shown supplier
	 * as selected.
	 */
	public static boolean selectAllItems = false;

	private DatabaseHandler db;
	/**
	 * Null whenever no action mode is showing; closeActionMode depends on callers checking this
	 * first.
	 */
	private ActionMode actionMode = null;

	private List<Supplier> suppliersList;
	private ListView list;
	private SupplierAdapter adapter;

	/**
	 * Count of selected suppliers, used in the action mode title and in the delete toast.
	 */
	private int selected = 0;
	private EditText txtSearchSuppliers = null;
	private Metadata md = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DatabaseHandler.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Setting the content view on every resume replaces the old views, so the list, search box
		// and listeners are rebuilt and the list is reloaded with any edits made in the details
		// screen.
		setContentView(R.layout.suppliers_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// When selecting all, prepareSuppliersList adds one per supplier, so the counter restarts
		// at zero instead of adding to the old count.
		if (selectAllItems) {
			selected = 0;
		}
		prepareSuppliersList(selectAllItems);
		txtSearchSuppliers = (EditText) findViewById(R.id.txtSearchSuppliers);
		txtSearchSuppliers.addTextChangedListener(new TextWatcher() {

			// Each keystroke reruns the adapter filter on the whole current text.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// When user changed the Text
				SupplierManagementActivity.this.adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				if (SupplierManagementActivity.this.actionMode != null) {
					SupplierManagementActivity.this.closeActionMode();
				}

				// Getting the supplier ID of the clicked row
				String supplierID = ((TextView) view
						.findViewById(R.id.supplier_list_row_id)).getText()
						.toString();

				// Starting supplier details
				Intent i = new Intent(getApplicationContext(),
						SupplierManagementDetailsActivity.class);
				// An edit sends the ID string read from the row's ID view, while the add button
				// sends "save" with no ID.
				i.putExtra("activity_type", "edit");
				i.putExtra("supplier_id", supplierID);
				startActivity(i);
			}
		});

		Button btnAddSupplier = (Button) findViewById(R.id.btnAddSupplier);

		btnAddSupplier.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (SupplierManagementActivity.this.actionMode != null) {
					SupplierManagementActivity.this.closeActionMode();
				}

				// Starting supplier details
				Intent i = new Intent(getApplicationContext(),
						SupplierManagementDetailsActivity.class);
				i.putExtra("activity_type", "save");
				startActivity(i);

			}

		});
	}

	/**
	 * Prepares the suppliers list to be shown by reading it from the local
	 * database.
	 * 
	 * @param isSelected whether every listed supplier starts out selected
	 */
	private void prepareSuppliersList(boolean isSelected) {

		// Only suppliers of the facility ID held by the Metadata instance are read.
		md = Metadata.getInstance(db);
		List<Supplier> suppliers = db.getAllSuppliers(md.getFacilityID());

		suppliersList = new ArrayList<Supplier>();
		for (Supplier sp : suppliers) {
			if (!"DELETE".equalsIgnoreCase(sp.getSyncType())) {
				// Rows hold clones, so setting the selected flag leaves the objects returned by
				// the database handler unchanged.
				Supplier sps = sp.clone();
				sps.setSelected(isSelected);

				// Example: with three visible suppliers and the counter at 0, the title passes
				// through 1 and 2 to end as "3 suppliers selected" when a mode is open.
				if (isSelected) {
					selected++;
					updateActionBarTitle(selected);
				}
				this.suppliersList.add(sps);
			}
		}

		list = (ListView) findViewById(R.id.supplier_list);
		// Instantiate the list adapter
		adapter = new SupplierAdapter(this, R.layout.suppliers_list_row,
				this.suppliersList, this);
		list.setAdapter(adapter);
	}

	/**
	 * Starts the action mode for the list of items.
	 */
	public void showActionMode() {
		SupplierManagementActivity.actionModeCheck = true;
		actionMode = startActionMode(new ActionModeCallback());
	}

	/**
	 * Updates the title of the action mode to show the number of items
	 * selected.
	 * 
	 * @param selected number of selected suppliers
	 */
	public void updateActionBarTitle(int selected) {
		// The count is stored even when no mode is open, so onPrepareActionMode can title a later
		// mode with it.
		this.selected = selected;
		if (this.actionMode != null) {
			// A count of zero leaves the title unchanged.
			if (selected > 1) {
				this.actionMode
						.setTitle(String.valueOf(selected) + " suppliers selected");
			}
			if (selected == 1) {
				this.actionMode.setTitle(String.valueOf(selected)
						+ " supplier selected");
			}
		}
	}

	/**
	 * Closes the action mode
	 */
	public void closeActionMode() {
		SupplierManagementActivity.actionModeCheck = false;
		// Finishing the mode runs onDestroyActionMode, which clears the selections and reloads the
		// list.
		actionMode.finish();
	}

	/**
	 * Handles the creation of the Action Bar items in the activity
	 * 
	 * @param menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
		PublicProcs.UpdateActionBar(this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Method is called when any menu items are clicked
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PublicProcs.MenuSettings(this, item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drives the multi-select mode: it builds the menu from contextmenu, titles the mode with the
	 * selection count, and handles Select All and Delete.
	 */
	final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextmenu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mode != null) {
				mode.setTitle(String.valueOf(SupplierManagementActivity.this.selected)
						+ (SupplierManagementActivity.this.selected == 1 ? " supplier selected" : " suppliers selected"));
			}
			// Returning false reports that the menu was not changed; only the title is updated.
			return false;
		}

		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			boolean handled = true;
			switch (item.getItemId()) {
			case R.id.menu_select_all:
				// A second press clears the flag and finishes the mode, and onDestroyActionMode
				// then deselects everything.
				if (SupplierManagementActivity.selectAllItems) {
					selectAllItems = false;
					item.setTitle("Select All");
					mode.finish();
				} else {
					selectAllItems = true;
					item.setTitle("   Deselect All");
					// Resetting before the rebuild makes the count equal the number of visible
					// suppliers instead of adding to earlier picks.
					SupplierManagementActivity.this.selected = 0;
					SupplierManagementActivity.this
							.prepareSuppliersList(selectAllItems);// select all
																	// suppliers in
																	// the list
					SupplierManagementActivity.this.adapter
							.notifyDataSetChanged();
				}
				break;
			case R.id.menu_delete:
				for (int i = 0; i < SupplierManagementActivity.this.list
						.getAdapter().getCount(); i++) {
					Supplier supplier = SupplierManagementActivity.this.adapter
							.getItem(i);
					if (supplier.getSelected()) {
						Supplier supplierToDelete = supplier.clone();
						// The mark is set on a clone and saved, so later lists filter this
						// supplier out instead of the record being removed.
						supplierToDelete.setSyncType("DELETE");
						db.updateSupplier(supplierToDelete);
						List<SupplierPersonalInfo> spis = db
								.getAllSupplierPersonalInfosWithSupplierId(supplier
										.getId());
						
						// Each supplier must have exactly one personal info record, and that
						// record is marked DELETE as well.
						Util.assertTrue(spis.size() == 1);
						
						SupplierPersonalInfo spiToDelete = spis.get(0);
						spiToDelete.setSyncType("DELETE");
						db.updateSupplierPersonalInfo(spiToDelete);
						
						Log.d("Deleting supplier ", supplier.getId() + "   "
								+ supplier.getName());
					}
				}
				// Reloading without selection drops the marked suppliers before the mode finishes.
				prepareSuppliersList(false);
				SupplierManagementActivity.this.adapter.notifyDataSetChanged();
				mode.finish();
				// The toast reports the selected counter as it stands at this point.
				Toast.makeText(
						SupplierManagementActivity.this,
						String.valueOf(SupplierManagementActivity.this.selected)
								+ " supplier(s) deleted successfully.",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				handled = false;
				break;
			}
			return handled;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// However the mode ends, Select All is cleared, row selections are removed and the
			// list is reloaded unselected.
			SupplierManagementActivity.selectAllItems = false;
			adapter.removeSelection();
			prepareSuppliersList(selectAllItems);
			SupplierManagementActivity.this.adapter.notifyDataSetChanged();
			SupplierManagementActivity.actionModeCheck = false;
			// Only the reference to the mode that ended is cleared, so a newer mode's reference
			// stays in place.
			if (mode == SupplierManagementActivity.this.actionMode) {
				SupplierManagementActivity.this.actionMode = null;
			}
		}
	}

}
