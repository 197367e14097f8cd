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

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.InventoryAdapter;
import com.dravatec.classes.SupplyItem;
import com.dravatec.loaders.SupplyItemsLoader;

import java.util.List;

import org.raltalor.clinic.android.utilities.App;

/**
 * The inventory hub: lists the facility's supply items with a search box and leads to the
 * inventory screens. Tapping a row edits that item; the buttons add an item, manage suppliers,
 * manage unit names, import inventory from a CSV file and list the purchase orders. The list is
 * read again from the database whenever one of those screens returns.
 */
public class InventoryActivity extends DravaTecBaseActivity {

	/**
	 * Static, as in CheckOutActivity: InventoryAdapter reads it to open the action mode only once
	 * and close it only when open.
	 */
	public static boolean actionModeCheck = false;
	private ActionMode actionMode = null;
	private ListView list;
	private EditText txtSearchInventory;
	private InventoryAdapter mAdapter;

	/**
	 * Every screen started from here uses this request code; any return reloads the list.
	 */
	private static final int REQUEST_INVENTORY_SCREEN = 1;

	private SupplyItemsLoader mLoader;
	private Loader.OnLoadCompleteListener<List<SupplyItem>> mLoadListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		list = (ListView) findViewById(R.id.inventory_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), AddNewSupplyActivity.class);
				i.putExtra("activity_type", "edit");
				i.putExtra("supply_id", mAdapter.getItem(position).getId().toString());
				startActivityForResult(i, REQUEST_INVENTORY_SCREEN);
			}
		});

		txtSearchInventory = (EditText) findViewById(R.id.txtSearchInventory);
		txtSearchInventory.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list may still be loading; showList applies the text once it is there.
				if (mAdapter != null) {
					mAdapter.getFilter().filter(s);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		// The check box shows or hides layoutInventory, which holds the buttons.
		final View layoutInventory = findViewById(R.id.layoutInventory);
		((CheckBox) findViewById(R.id.chkShowInventoryActions)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						layoutInventory.setVisibility(isChecked ? View.VISIBLE : View.GONE);
					}
				});

		setButtonTarget(R.id.btnAddItems, AddNewSupplyActivity.class).putExtra("activity_type", "save");
		setButtonTarget(R.id.btnViewSuppliers, SupplierManagementActivity.class);
		setButtonTarget(R.id.btnEditQuantityLabel, EditUnitNameActivity.class);
		setButtonTarget(R.id.btnImportInventoryData, ImportInventoryDataActivity.class);
		setButtonTarget(R.id.btnViewReorders, PurchaseOrderListActivity.class);

		// DravaTecMainActivity puts its list in the intent, or in App when it is long. After a
		// write to the supply items (the dirty flag) that list is stale, as it is in
		// DravaTecMainActivity, so it is read from the database instead. The purchase orders it
		// also passes are not used: PurchaseOrderListActivity loads its own.
		App app = (App) App.getApp();
		if (!app.supplyItemsAreDirty() && getIntent().getBooleanExtra(DravaTecMainActivity.EXTRA_HAS_SUPPLY_ITEMS, false)) {
			List<SupplyItem> items = getIntent().getParcelableArrayListExtra(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
			showList(items);
		} else if (app.canUseSupplyItems()) {
			showList(app.getSupplyItems());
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
		releaseLoader();
		SupplyItemsLoader loader = new SupplyItemsLoader(this);
		mLoadListener = new Loader.OnLoadCompleteListener<List<SupplyItem>>() {
			@Override
			public void onLoadComplete(Loader<List<SupplyItem>> loader, List<SupplyItem> supplyList) {
				showList(supplyList);
			}
		};
		loader.registerListener(0, mLoadListener);
		mLoader = loader;
		loader.startLoading();
	}

	private void releaseLoader() {
		if (mLoader != null) {
			mLoader.unregisterListener(mLoadListener);
			mLoader.stopLoading();
			mLoader.reset();
			mLoader = null;
			mLoadListener = null;
		}
	}

	@Override
	protected void onDestroy() {
		releaseLoader();
		super.onDestroy();
	}

	/**
	 * Shows the items (the database leaves out deleted ones) with the search text applied; a
	 * selection on the old list ends with it.
	 */
	private void showList(List<SupplyItem> items) {
		closeActionMode();
		mAdapter = new InventoryAdapter(this, R.layout.inventory_list_row, items, this,
				"Inventory", InventoryActivity.class.getName());
		list.setAdapter(mAdapter);
		mAdapter.getFilter().filter(txtSearchInventory.getText());
	}

	public void showActionMode() {
		actionModeCheck = true;
		actionMode = startActionMode(new ActionModeCallback());
	}

	/**
	 * A count of 0 leaves the title unchanged.
	 */
	public void updateActionBarTitle(int selected) {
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
			actionMode.finish();
		}
	}

	/**
	 * The mode only shows how many items are ticked; no job acts on the ticked items here, so it
	 * has no menu. Ending it clears the ticks.
	 */
	final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mAdapter.removeSelection();
			actionModeCheck = false;
			actionMode = null;
		}
	}
}
