package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.InventoryAdapter;
import com.dravatec.adapters.MitiArrayAdapter;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.loaders.SupplyItemsLoader;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.clinic.android.utilities.App;

/**
 * The inventory hub: lists the facility's supply items with a search box and leads to the
 * inventory screens. Tapping a row edits that item; the buttons add an item, manage suppliers,
 * manage unit names, import inventory from a CSV file and list the purchase orders. Ticking rows
 * opens an action mode that selects all rows or deletes the ticked items. The list is reloaded
 * from the database whenever one of those screens returns.
 */
public class InventoryActivity extends DravaTecBaseActivity {

	/**
	 * Static, as in CheckOutActivity: InventoryAdapter reads it to open the action mode only once
	 * and close it only when open.
	 */
	public static boolean actionModeCheck = false;
	private boolean selectAllItems = false;
	private int selected = 0;
	private ActionMode actionMode = null;
	private ListView list;
	private EditText txtSearchInventory;
	private InventoryAdapter mAdapter;
	private List<SupplyItem> mSuppliesList = null;
	private SupplyItemsLoader mSupplyItemsLoader;

	/**
	 * Every screen started from here uses this request code; any return reloads the list.
	 */
	private static final int REQUEST_INVENTORY_SCREEN = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(R.id.inventory_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				closeActionMode();
				Intent i = new Intent(getApplicationContext(), AddNewSupplyActivity.class);
				i.putExtra("activity_type", "edit");
				i.putExtra("supply_id", mAdapter.getItem(position).getId().toString());
				startActivityForResult(i, REQUEST_INVENTORY_SCREEN);
			}
		});

		txtSearchInventory = (EditText) findViewById(R.id.txtSearchInventory);
		txtSearchInventory.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list may still be loading; prepareListView applies the text once it is there.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// The check box shows or hides the action buttons.
		final int[] actionButtonIds = { R.id.btnViewReorders, R.id.btnViewSuppliers, R.id.btnAddItems,
				R.id.btnEditQuantityLabel, R.id.btnImportInventoryData };
		CheckBox chkShowInventoryActions = (CheckBox) findViewById(R.id.chkShowInventoryActions);
		chkShowInventoryActions.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for (int buttonId : actionButtonIds) {
					findViewById(buttonId).setVisibility(isChecked ? View.VISIBLE : View.GONE);
				}
			}
		});
		for (int buttonId : actionButtonIds) {
			findViewById(buttonId).setVisibility(chkShowInventoryActions.isChecked() ? View.VISIBLE : View.GONE);
		}

		setButtonTarget(R.id.btnAddItems, AddNewSupplyActivity.class).putExtra("activity_type", "save");
		setButtonTarget(R.id.btnViewSuppliers, SupplierManagementActivity.class);
		setButtonTarget(R.id.btnEditQuantityLabel, EditUnitNameActivity.class);
		setButtonTarget(R.id.btnImportInventoryData, ImportInventoryDataActivity.class);
		setButtonTarget(R.id.btnViewReorders, PurchaseOrderListActivity.class);

		// The list comes, in this order, from the saved state, from the intent that
		// DravaTecMainActivity filled, from the list App holds, or from the database. The purchase
		// orders DravaTecMainActivity also passes are not used here: PurchaseOrderListActivity
		// loads its own.
		Intent intent = getIntent();
		if (savedInstanceState != null && savedInstanceState.containsKey(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS)) {
			mSuppliesList = savedInstanceState.getParcelableArrayList(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
			prepareList(false);
		} else if (intent.getBooleanExtra(DravaTecMainActivity.EXTRA_HAS_SUPPLY_ITEMS, false)) {
			mSuppliesList = intent.getParcelableArrayListExtra(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
			prepareList(false);
		} else if (((App) App.getApp()).canUseSupplyItems()) {
			mSuppliesList = new ArrayList<SupplyItem>(((App) App.getApp()).getSupplyItems());
			prepareList(false);
		} else {
			loadSupplyListFromDb();
		}
	}

	/**
	 * Makes the button start the given screen for a result; returns the intent so that extras can
	 * be added to it.
	 */
	private Intent setButtonTarget(int buttonId, Class<?> screen) {
		final Intent i = new Intent(getApplicationContext(), screen);
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActionMode();
				startActivityForResult(i, REQUEST_INVENTORY_SCREEN);
			}
		});
		return i;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any of the screens may have changed items, stock or unit names, whatever its result.
		if (requestCode == REQUEST_INVENTORY_SCREEN) {
			loadSupplyListFromDb();
		}
	}

	private void loadSupplyListFromDb() {
		if (mSupplyItemsLoader != null) {
			mSupplyItemsLoader.stopLoading();
		}
		mSupplyItemsLoader = new SupplyItemsLoader(this);
		mSupplyItemsLoader.registerListener(0, new Loader.OnLoadCompleteListener<List<SupplyItem>>() {
			@Override
			public void onLoadComplete(Loader<List<SupplyItem>> loader, List<SupplyItem> supplyList) {
				mSuppliesList = supplyList;
				prepareList(false);
			}
		});
		mSupplyItemsLoader.startLoading();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mSupplyItemsLoader != null) {
			mSupplyItemsLoader.stopLoading();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeActionMode();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mSuppliesList != null) {
			outState.putParcelableArrayList(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS, new ArrayList<SupplyItem>(mSuppliesList));
		}
	}

	/**
	 * Rebuilds mSuppliesList from clones of the items not marked DELETE, each selected or not,
	 * and shows it.
	 */
	private void prepareList(boolean isSelected) {
		ArrayList<SupplyItem> supply = new ArrayList<SupplyItem>(mSuppliesList);
		mSuppliesList = new ArrayList<SupplyItem>();
		for (SupplyItem supplyItem : supply) {
			if ("DELETE".equalsIgnoreCase(supplyItem.getSyncType())) {
				continue;
			}
			SupplyItem sps = supplyItem.clone();
			sps.setSelected(isSelected);
			mSuppliesList.add(sps);
		}
		prepareListView();
	}

	private void prepareListView() {
		mAdapter = new InventoryAdapter(this, R.layout.inventory_list_row, mSuppliesList, this,
				"Inventory", InventoryActivity.class.getName());
		list.setAdapter(mAdapter);
		// Keeps the search typed before a (re)load.
		if (txtSearchInventory.length() > 0) {
			((MitiArrayAdapter.ArrayFilter) mAdapter.getFilter()).filterSynchronous(txtSearchInventory.getText());
		}
	}

	public void showActionMode() {
		actionModeCheck = true;
		actionMode = startActionMode(new ActionModeCallback());
	}

	/**
	 * A count of 0 leaves the title unchanged.
	 */
	public void updateActionBarTitle(int selected) {
		this.selected = selected;
		if (actionMode != null) {
			if (selected > 1) {
				actionMode.setTitle(selected + " supplies selected");
			}
			if (selected == 1) {
				actionMode.setTitle(selected + " supply selected");
			}
		}
	}

	public void closeActionMode() {
		if (actionMode != null) {
			actionModeCheck = false;
			actionMode.finish();
		}
	}

	final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextmenu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			if (mode != null) {
				mode.setTitle(selected + " supply selected");
			}
			// Returning false reports that the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result = true;

			switch (item.getItemId()) {
			case R.id.menu_select_all:
				// A second press ends the mode, and onDestroyActionMode then clears the selection.
				if (selectAllItems) {
					selectAllItems = false;
					item.setTitle("Select All");
					mode.finish();
				} else {
					selectAllItems = true;
					item.setTitle("   Deselect All");
					// Only the rows that the search filter shows are selected.
					for (int i = 0; i < mAdapter.getCount(); i++) {
						mAdapter.getItem(i).setSelected(true);
					}
					mAdapter.notifyDataSetChanged();
					updateActionBarTitle(mAdapter.getCount());
				}
				break;

			case R.id.menu_delete:
				// Each ticked item that the search filter shows is read again from the database
				// and updated with sync type DELETE, which the database handler stores as deleted.
				DatabaseHandler db = DatabaseHandler.getInstance(InventoryActivity.this);
				int deleted = 0;
				for (int i = 0; i < mAdapter.getCount(); i++) {
					SupplyItem supply = mAdapter.getItem(i);
					if (supply.getSelected()) {
						SupplyItem supplyToDelete = db.getSupplyItem(supply.getId());
						supplyToDelete.setSyncType("DELETE");
						db.updateSupplyItem(supplyToDelete);
						deleted++;
					}
				}
				mode.finish();
				loadSupplyListFromDb();
				Toast.makeText(InventoryActivity.this, deleted + " supply item(s) deleted successfully.",
						Toast.LENGTH_SHORT).show();
				break;

			default:
				result = false;
				break;
			}

			return result;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			selectAllItems = false;
			mAdapter.removeSelection();
			actionModeCheck = false;
			actionMode = null;
		}
	}
}
