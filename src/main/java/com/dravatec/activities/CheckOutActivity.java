/*
 * Shows the supply inventory as a searchable list from which items are picked for checkout, singly
 * by tapping a row or several at once through an action mode. The list comes from the saved
 * instance state, a one-shot list in the intent, the list held by App, or a background
 * SupplyItemsLoader. Every source ends in prepareList, which drops rows whose sync type is DELETE
 * and hands clones to a new InventoryAdapter. Checkout opens AddSupplyToShoppingCartActivity for
 * one id or MultipleCheckOutActivity for several. The static flags actionModeCheck and
 * selectAllItems are shared by all instances.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.InventoryAdapter;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.loaders.SupplyItemsLoader;
import com.dravatec.utilities.PublicProcs;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.clinic.android.utilities.App;

public class CheckOutActivity extends SherlockActivity {
	
	/**
	 * Intent boolean; when true, onCreate reloads from the database and removes the extra so a
	 * later re-creation from the same intent skips the reload.
	 */
	public static String EXTRA_SUPPLY_LIST_DIRTY = "extra_supply_list_dirty";
	private ReadOnlyDatabaseHandler db;
	private ListView list ;
	private InventoryAdapter mAdapter; 
	public static boolean actionModeCheck = false;
	public static boolean selectAllItems = false;
	/**
	 * Count shown in the action mode title; set through updateActionBarTitle and counted up by
	 * prepareList while selecting all.
	 */
	private int selected = 0;
	private ActionMode actionMode = null;
	private List<SupplyItem> mSuppliesList = null;
	/**
	 * True while the load requested by the intent is pending; it stops onResume from building the
	 * list from another source meanwhile.
	 */
	private boolean mSupplyListDirty = false;
	private EditText txtSearchCheckoutInventory = null;
	/**
	 * Together with mOnCreateHasBeenCalled, tells onResume that a list restored from the bundle is
	 * already on screen and must not be rebuilt.
	 */
	private boolean mHasSavedInstance = false;
	private boolean mOnCreateHasBeenCalled = false;
	private Metadata md = null;
	private SupplyItemsLoader mSupplyItemsLoader;
	
	/**
	 * Hides the main layout behind a progress view until the loader reports, then stores the list,
	 * clears the dirty flag and builds an unselected list.
	 */
	private void loadSupplyListFromDb () {
		findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.main_layout).setVisibility(View.GONE);
		mSupplyItemsLoader = new SupplyItemsLoader(this);
        mSupplyItemsLoader.registerListener(0, new Loader.OnLoadCompleteListener<List<SupplyItem>>() {
			@Override
			public void onLoadComplete(Loader<List<SupplyItem>> loader,
					List<SupplyItem> supplyList) {

				mSuppliesList = supplyList;
				mSupplyListDirty = false;
				findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.GONE);
				findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
				prepareList(false);
			}
        });
        mSupplyItemsLoader.startLoading();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.checkout_list);
		list = (ListView) findViewById(R.id.check_out_inventory_list);
		db = ReadOnlyDatabaseHandler.getInstance(this);
		md = Metadata.getInstance(db);

		mHasSavedInstance = savedInstanceState != null;
		mOnCreateHasBeenCalled = true;
		
		// The dirty extra wins over saved state: mHasSavedInstance is cleared and the list is
		// always loaded afresh from the database.
		if ( getIntent() != null && getIntent().getBooleanExtra(EXTRA_SUPPLY_LIST_DIRTY, false) ) {
			mSupplyListDirty = true;
			mHasSavedInstance = false;
			getIntent().removeExtra(EXTRA_SUPPLY_LIST_DIRTY);
			loadSupplyListFromDb();
		} else if ( mHasSavedInstance ) {
			mSuppliesList = savedInstanceState.getParcelableArrayList(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
			// A bundle without the list counts as no saved state, so onResume will build the list
			// itself.
			if (mSuppliesList == null) {
				mHasSavedInstance = false;
			} else {
				prepareListView(false);
			}
		}
		
    }
	
	@Override
	protected void onStop () {
		super.onStop();
		if (mSupplyItemsLoader != null) {
			mSupplyItemsLoader.stopLoading();
		}
	}
		
	@Override
	protected void onPause() {
		super.onPause();
		// Before Honeycomb the loader is stopped already at pause; on later versions only onStop
		// stops it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mSupplyItemsLoader != null) {
			mSupplyItemsLoader.stopLoading();
		}
		// Leaving the screen always ends the action mode, which also clears the selection.
		closeActionMode();
	}
	
	@Override
	public void onResume() {
        super.onResume();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    	// With a list restored in onCreate both flags are true and nothing is rebuilt; otherwise
    	// the list is built unless a database load is pending.
    	if (!mHasSavedInstance || !mOnCreateHasBeenCalled) {
	        if ( !mSupplyListDirty ) {
	        	prepareInventoryList(false);
	        }
    	}		
        
		// The watcher is added only once, so repeated resumes do not stack filters; each keystroke
		// filters the adapter by the whole text.
		if (txtSearchCheckoutInventory == null) {
		txtSearchCheckoutInventory = (EditText) findViewById(R.id.txtSearchCheckoutInventory);
		txtSearchCheckoutInventory.addTextChangedListener(new TextWatcher() {
			
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	
		    	mAdapter.getFilter().filter(s);
		    }
		    
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    
		    public void afterTextChanged(Editable s) {
		    }
		});
		}
		
		Button btnViewShoppingCartList = (Button) findViewById(R.id.btnViewShoppingCartList);
		btnViewShoppingCartList.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i  = new Intent(getApplicationContext(),ShoppingCartSupplyListActivity.class);
				startActivity(i);
				
			}
		});
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mSuppliesList != null) {
			// Copied into an ArrayList because the bundle stores only ArrayLists of parcelables,
			// while the field is a plain List.
			outState.putParcelableArrayList(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS, new ArrayList<SupplyItem>(mSuppliesList));
		}
	}
	
	/**
	 * Rebuilds mSuppliesList from a copy, so the source list itself is not changed. With
	 * isSelected true and five items of which one is DELETE, selected grows from 0 to 4 and the
	 * title reads "4 supplies selected"; callers reset selected to 0 first.
	 */
	private void prepareList(boolean isSelected) {

		ArrayList<SupplyItem> supply = new ArrayList<SupplyItem>(mSuppliesList);
		mSuppliesList = new ArrayList<SupplyItem>();
		
		for ( SupplyItem supplyItem : supply ) {
			// items marked for deletion are not shown
			if ("DELETE".equalsIgnoreCase(supplyItem.getSyncType())) {
				continue;
			}
			// The selection flag is set on a clone, not on the item from the source list.
			SupplyItem sps = supplyItem.clone();
			sps.setSelected(isSelected);
			if (isSelected) {
				selected++;
				updateActionBarTitle(selected);
			}
			mSuppliesList.add(sps);
		}
		
		prepareListView(isSelected);		
	}
	
	private void prepareListView(boolean isSelected) {
		
		mAdapter = new InventoryAdapter(this, R.layout.inventory_list_row, mSuppliesList,this,"CheckOut", this.getClass().getName());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
		
 			@Override
 			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
 			
				// Ends any selection before opening the single-item screen.
				closeActionMode();
 				
 				// The id is read from the tapped row view, not looked up by position.
 				String supply_id =((TextView)view.findViewById(R.id.supply_id)).getText().toString();
 				Intent i  = new Intent(getApplicationContext(),AddSupplyToShoppingCartActivity.class);
 				i.putExtra("supply_id",supply_id);
 				i.putExtra("activity_type","add");
 				startActivity(i);
		}
		});
	
	}
	
	private void prepareInventoryList(boolean isSelected) {

		Bundle extras = null;
		
		// Intent extras are read only once onCreate has run.
		if (getIntent() != null && mOnCreateHasBeenCalled) {
			extras = getIntent().getExtras();
		}
		
		// The sources are tried in order: the one-shot list passed in the intent, unless the
		// supply table was written since, then the list held by App, then a background database
		// load. An existing non-empty list is only refreshed.
		if ( !mSupplyListDirty && (mSuppliesList == null || mSuppliesList.isEmpty())) {
			
			mSuppliesList = new ArrayList<SupplyItem>();
			
			// The intent list is used only when App does not mark supply items dirty and the
			// intent says it carries items; both extras are then removed so a later resume cannot
			// reuse a stale list.
			if (getIntent() != null && extras != null && !((App)App.getApp()).supplyItemsAreDirty()
					&& extras.getBoolean(DravaTecMainActivity.EXTRA_HAS_SUPPLY_ITEMS, false)) {
				extras = getIntent().getExtras();
				mSuppliesList = getIntent().getParcelableArrayListExtra(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
				getIntent().removeExtra(DravaTecMainActivity.EXTRA_SUPPLY_ITEMS);
				getIntent().removeExtra(DravaTecMainActivity.EXTRA_HAS_SUPPLY_ITEMS);
				prepareList(isSelected);
			} else {
				
				if ( ((App)App.getApp()).canUseSupplyItems() ) {
					mSuppliesList = new ArrayList<SupplyItem>(((App)App.getApp()).getSupplyItems());
					prepareList(isSelected);
				} else {
					loadSupplyListFromDb();
				}
			}
			
		} else {
			// A non-empty list, or one still loading, is only redrawn.
			mAdapter.notifyDataSetChanged();
		}
	
	}
	
	public void showActionMode() {
		
		actionModeCheck = true;
		actionMode = startActionMode(new ActionModeCallback());

	}
	
	/**
	 * Titles are set only for counts of 1 or more; at 0 the current title stays.
	 */
	public void updateActionBarTitle(int selected) {
		
		this.selected = selected;
		
		if(actionMode != null){
		if(selected > 1) {
		actionMode.setTitle( selected +" supplies selected");
		}
		
		if(selected == 1) {
		actionMode.setTitle( selected +" supply selected");
		}
	}
	}
/**
 * Finishing the mode runs onDestroyActionMode, which clears the selection and the actionMode
 * field.
 */
public void closeActionMode() {
		
		if(actionMode != null){
			actionModeCheck = false;
			actionMode.finish();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
		PublicProcs.UpdateActionBar(this);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {

		PublicProcs.MenuSettings(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	private void reloadListView(boolean select){
		prepareList(select);
	    mAdapter.notifyDataSetChanged();
	}

	final class ActionModeCallback implements com.actionbarsherlock.view.ActionMode.Callback {

		public boolean onCreateActionMode(com.actionbarsherlock.view.ActionMode mode,com.actionbarsherlock.view.Menu menu) {
			
			mode.getMenuInflater().inflate(R.menu.checkoutcontextmenu, menu);
			return true;
		}
		
		public boolean onPrepareActionMode(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.Menu menu) {
			if (mode != null) {			
				mode.setTitle( selected + (selected == 1 ? " supply selected" : " supplies selected"));
			}
			// Returning false reports that the menu was not changed.
			return false;
		}

		public boolean onActionItemClicked(com.actionbarsherlock.view.ActionMode mode, com.actionbarsherlock.view.MenuItem item) {

			boolean result = true;
			
			switch (item.getItemId()) {
			case R.id.menu_select_all:	
				// A second press ends the mode, whose teardown deselects everything; the first
				// resets the count and reselects every shown item.
				if (selectAllItems) {
					selectAllItems = false;
					item.setTitle("Select All");
					mode.finish();
				} else {
					selectAllItems = true;
					item.setTitle("   Deselect All");
					selected = 0;
					reloadListView(selectAllItems);
					mAdapter.notifyDataSetChanged();
				}
				break;
				
			case R.id.menu_checkout:	
				
				ArrayList<String> supplyIDs = new ArrayList<String>();
				
				SupplyItem supply;
				// Walks the adapter, so only rows it currently holds are checked; with a search
				// filter active that is the filtered set.
				for (int i = 0; i < list.getAdapter().getCount() ; i++) {
					supply = mAdapter.getItem(i);
					if (supply.getSelected()) {
						supplyIDs.add(supply.getId().toString());
					}
				}
				
				// Closing the mode clears the selection, so the ids are gathered before it.
				closeActionMode();

				// One id opens the single-item screen, more open the multiple checkout, and none
				// opens nothing.
				if (supplyIDs.size() == 1) {
					Intent i = new Intent(getApplicationContext(), AddSupplyToShoppingCartActivity.class);
					i.putExtra("supply_id", String.valueOf(supplyIDs.get(0))
							);
					i.putExtra("activity_type","add");
					startActivity(i);					
				} else if (supplyIDs.size() > 1) {
					Intent i = new Intent(getApplicationContext(), MultipleCheckOutActivity.class);
					i.putStringArrayListExtra("supplyIDs", supplyIDs);
					startActivity(i);
				}
				
				break;
				
			default:
				result = false;
				break;
			}
			
			return result;
		}

		public void onDestroyActionMode(com.actionbarsherlock.view.ActionMode mode) {
			
			// Rebuilds the list unselected and clears actionMode only if it still refers to this
			// mode, so a newer mode is kept.
			selectAllItems = false;
			
			mAdapter.removeSelection();
			reloadListView(selectAllItems);
			mAdapter.notifyDataSetChanged();
			actionModeCheck = false;
			if(mode == actionMode)
			{actionMode = null;}
		}
	}

}
