/*
 * Second step of a purchase-order wizard. It shows a supplier spinner and an editable list of
 * order items, and reads both from the shared PurchaseOrderTemporaryStore singleton and writes
 * them back to it. Tapping a row's quantity, unit or cost cell opens a dialog, and the dialog's
 * result comes back through onValueSelected, which edits that row's item. Edits call
 * notifyDataSetChanged, which the adapter overrides to redraw the total cost label. Preview first
 * checks that no item has a zero quantity, then copies the adapter's items into the store and
 * opens CreatePurchaseOrderActivity3, while saved instance state is routed through the store as
 * well.
 */
package com.dravatec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.util.ArrayList;

/**
 * Acts as the supplier spinner's listener, so each selection is written straight into the store's
 * mSupplierId.
 */
public class CreatePurchaseOrderActivity2 extends DravaTecBaseActivity
	implements AdapterView.OnItemSelectedListener {

	protected ListView mList;
	protected PurchaseOrderItemsAdapter mAdapter;

	protected ReadOnlyDatabaseHandler mDb;
	/**
	 * Looked up in onCreate from the country in Metadata, and used by updateTotalCost to format
	 * the total.
	 */
	protected String mCurrencyCode;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_purchase_order_2);
        
        // Clicking the ActionBar 'Home' button should return to the Purchase Order List Activity
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	mList = V.listView(this, R.id.supply_list);
    	
    	Spinner supplierSpinner = V.spinner(this, R.id.supplier_spinner);
		
		PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
    	
    	ArrayList<Supplier> enabledSuppliers = poTempStore.getSuppliers();

    	ArrayList<String> supplierNames = new ArrayList<String>(enabledSuppliers.size());

    	// currentIndex stays 0 when no supplier matches the store's id, so the spinner starts on
    	// the first supplier; for suppliers A, B, C with B stored, it becomes 1.
    	int currentIndex = 0;
    	int i = 0;
		for (Supplier s : enabledSuppliers) {
			supplierNames.add(s.getName());
			if (s.getId().equals(poTempStore.mSupplierId)) {
				currentIndex = i;
			}
			i++;
		}

		// When creating a PO for the first time there will be no selected
		// supplier... but we can default to the first so the spinner has a value and will trigger select
		if (poTempStore.mSupplierId.equals(Supplier.Id.NULL) && enabledSuppliers.size() > 0) {
			poTempStore.mSupplierId = enabledSuppliers.get(0).getId();
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, supplierNames);
    	spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    	supplierSpinner.setAdapter(spinnerAdapter);
    	supplierSpinner.setOnItemSelectedListener(this);
    	// Spinner positions follow the order of getSuppliers, which onItemSelected relies on when
    	// it maps a position back to a supplier.
    	supplierSpinner.setSelection(currentIndex);
		
		// The adapter must exist before updateTotalCost runs, because that method reads
		// mAdapter.getItems().
		mAdapter = new PurchaseOrderItemsAdapter(this);
		mDb = ReadOnlyDatabaseHandler.getInstance(this);

		// The adapter keeps its own list of the store's items; onClickPreviewOrder later writes
		// that list back to the store.
		mAdapter.addAll(poTempStore.mPurchaseOrderItems);
		
		mList.setAdapter(mAdapter);
		
		Metadata md = Metadata.getInstance(mDb);

		mCurrencyCode = mDb.getCountry(md.getCountryID()).getCurrencyCode();
		
		// Sets the total label once mCurrencyCode is known; with no items, the total is taken over
		// an empty list.
		updateTotalCost();
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Delegates to the store so the wizard's data goes into the same bundle as the activity
		// state.
		PurchaseOrderTemporaryStore.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		PurchaseOrderTemporaryStore.getInstance().onRestoreInstanceState(savedInstanceState);
		// Clearing first means the restored items replace the ones added in onCreate instead of
		// being appended to them.
		mAdapter.clear();
		mAdapter.addAll(PurchaseOrderTemporaryStore.getInstance().mPurchaseOrderItems);
	}

    /**
     * One object renders the rows, handles clicks on three cells per row and receives the dialog
     * result, which links a tap to the item it changes.
     */
    class PurchaseOrderItemsAdapter 
    	extends ArrayAdapter<PurchaseOrderItem>
    	implements View.OnClickListener, Filterable, OnValueSelectedListener  {	

		public PurchaseOrderItemsAdapter(Context context) {
	        // Passes resource 0 because getView inflates its own row layout.
	        super(context, 0);
	    }

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
	    public int getItemViewType(int position) {
	    	return getItem(position) == null ? 0 : 1;
	    }
		
	    /**
	     * Builds a new list of the current rows in display order, for validation, the total cost
	     * and the write-back to the store.
	     */
	    public ArrayList<PurchaseOrderItem> getItems() {
	    	int count = this.getCount();
	    	ArrayList<PurchaseOrderItem> items = new ArrayList<PurchaseOrderItem>(count);
	    	
	    	for (int i = 0; i < count; ++i) {
	    		items.add(this.getItem(i));
	    	}
	    	
			return items;
		}

		@Override
		public void onClick(View view) {
			PurchaseOrderItem item;

			// The tag holds the row's item, set in getView; its position is passed to the dialog
			// so the callback can find the same item again.
			item = (PurchaseOrderItem) view.getTag();
			int position = getPosition(item);

			if (view.getId() == R.id.supply_qty_to_order) {
				showInputDialog("Edit reorder quantity", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "OK", view.getId(), position, this);
			}
			else if (view.getId() == R.id.supply_order_unit) {
				ArrayList<String> unitNamesSingleNotations = new ArrayList<String>();

				int index = 0;
				int initialSelection = 0;

				// Labels are built in the store's unit order, so the chosen index maps back
				// through getUnitNames().get(...); for units kg, g, l with the item on g,
				// initialSelection is 1.
				for (UnitName unit : PurchaseOrderTemporaryStore.getInstance().getUnitNames()) {
					unitNamesSingleNotations.add(unit.getSingleNotation());
					if (unit.getId().equals(getItem(position).getUnitNameId())) {
						initialSelection = index;
					}
					index++;
				}
				showSpinnerDialog("Edit Unit Name", "OK", view.getId(), position, unitNamesSingleNotations, initialSelection, this);
			}
			else if (view.getId() == R.id.supply_cost) {
				showInputDialog("Edit supply cost", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "OK", view.getId(), position, this);
			}
		}

		@Override
		public boolean onValueSelected(long viewId, int position, String value, int selectedValuePos) {
			if (viewId == R.id.supply_qty_to_order) {
				if (value == null || value.length() == 0) {
					Toast.makeText(getApplicationContext(), "No quantity entered",
		                    Toast.LENGTH_LONG).show();
				}
				else {
					try {
						double v = Util.parseDouble(value);
						if (v <= 0) {
							Toast.makeText(getApplicationContext(), "Quantity must be above 0",
				                    Toast.LENGTH_LONG).show();
						}
						else {
							PurchaseOrderItem purchaseOrderItem = getItem(position);
							purchaseOrderItem.setReorderQuantity(v);
							notifyDataSetChanged();
							return true;
						}
					}
					catch (NumberFormatException ex) {
						return false;
					}
				}
			}
			else if (viewId == R.id.supply_cost) {
				if (value == null || value.length() == 0) {
					Toast.makeText(getApplicationContext(), "No cost entered",
		                    Toast.LENGTH_LONG).show();
				}
				else {
					try {
						double v = Util.parseDouble(value);
						if (v <= 0) {
							Toast.makeText(getApplicationContext(), "Cost must be above 0",
				                    Toast.LENGTH_LONG).show();
						}
						else {
							PurchaseOrderItem purchaseOrderItem = getItem(position);
							purchaseOrderItem.setReorderCost(v);
							notifyDataSetChanged();
							return true;
						}
					}
					catch (NumberFormatException ex) {
						return false;
					}
				}
			}
			else if (viewId == R.id.supply_order_unit) {
				// A negative position means nothing was chosen, and the item is left unchanged.
				if (selectedValuePos >= 0) {
					UnitName unitName = PurchaseOrderTemporaryStore.getInstance().getUnitNames().get(selectedValuePos);
					PurchaseOrderItem purchaseOrderItem = getItem(position);
					purchaseOrderItem.setUnitNameId(unitName.getId());
					notifyDataSetChanged();
					return true;
				}
			}
			return false;
		}

        @Override
		public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
			CreatePurchaseOrderActivity2.this.updateTotalCost();
		}

    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            PurchaseOrderItem item = getItem(position);
            
            // Reuses convertView when one is given; all rows share a single layout, so any
            // recycled row fits.
            ViewGroup v = (ViewGroup) (convertView == null
            		? LayoutInflater.from(getContext()).inflate(
            				R.layout.create_purchase_order_2_list_item, parent, false)
            		: convertView);
                         
			V.textView(v, R.id.supply_name).setText(Util.getFullSupplyItemSnapshotName(item.getSupplyItemSnapshot()));

			V.textView(v, R.id.supply_qty_to_order).setText(Util.quantityAsString(item.getReorderQuantity()));
			// The listener and tag are set again on every bind, because a recycled view may still
			// carry a previous item.
			V.textView(v, R.id.supply_qty_to_order).setOnClickListener(this);
			V.textView(v, R.id.supply_qty_to_order).setTag(item);

			V.textView(v, R.id.supply_order_unit).setText(PurchaseOrderTemporaryStore.getInstance().getUnitName(item.getUnitNameId()).getSingleNotation());
			V.textView(v, R.id.supply_order_unit).setOnClickListener(this);
			V.textView(v, R.id.supply_order_unit).setTag(item);
			
			V.textView(v, R.id.supply_cost).setText(Util.priceAsString(item.getReorderCost()));
			V.textView(v, R.id.supply_cost).setOnClickListener(this);
			V.textView(v, R.id.supply_cost).setTag(item);

			return v;
    	}
    }

	/**
	 * onValueSelected already rejects quantities at or below zero, so a zero here can only arrive
	 * with items loaded from the store.
	 */
	public void onClickPreviewOrder(View v) {
		// We only want to allow valid POs to be created, so validate
		// the items before allowing preview of a PO
		for (PurchaseOrderItem item : mAdapter.getItems()) {
			if (item.getReorderQuantity() == 0) {
				new AlertDialogManager().showAlertDialog(CreatePurchaseOrderActivity2.this,
						"Item with zero reorder quantity", "You must have a reorder quantity greater than zero for all items",
						AlertDialogManager.AlertIconType.NONE);
				return;
			}
		}
		
		PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
		// Writes the edited list back so the next step reads the current values.
		poTempStore.mPurchaseOrderItems = mAdapter.getItems();

        Intent i = new Intent(getApplicationContext(), CreatePurchaseOrderActivity3.class);          
        startActivity(i);   
	}
	
	public void onClickGoToPreviousScreen(View v) {
        Intent intent = new Intent(this, CreatePurchaseOrderActivity1.class);
        // With CLEAR_TOP, if step 1 is already in the back stack, the activities above it,
        // including this one, are finished rather than a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item){
      boolean result = true;
      switch (item.getItemId()) {
      case android.R.id.home: {
		  Intent intent = new Intent(this, PurchaseOrderListActivity.class);
		  intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		  startActivity(intent);
		  break;
      }
      default: {
         // Other menu items go to PublicProcs.MenuSettings, and its return value becomes the
         // result.
         result = PublicProcs.MenuSettings(this, item);
      }
    }
    return result;
  }
    
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
		// pos indexes getSuppliers directly, which works because the spinner labels were built
		// from that same list in the same order.
		poTempStore.mSupplierId = poTempStore.getSuppliers().get(pos).getId();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void updateTotalCost() {
		// Uses the static helper from step 3, so both screens sum the total the same way.
		Double totalCost = CreatePurchaseOrderActivity3.getPurchaseOrderTotalCost(mAdapter.getItems());
		V.textView(this, R.id.total_cost).setText("TOTAL COST: " + Util.priceAsStringWithCurrency(totalCost, mCurrencyCode));
	}
}
