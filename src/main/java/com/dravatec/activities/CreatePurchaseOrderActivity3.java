/*
 * Shows a purchase order for review, either a new one built from the items held in
 * PurchaseOrderTemporaryStore or a saved one passed in the intent as "purchase_order". onCreate
 * picks the mode and sets which buttons show; onResume starts GetDataAsyncTask, which reads items,
 * suppliers, unit names, the facility, the next PO number and the currency code off the UI thread.
 * Its onPostExecute fills the list, pushes suppliers and unit names into the temporary store and
 * then draws the header and status button, which read from that store. Placing an order writes the
 * new order and reorder changes in one transaction; status, receive and resend actions appear only
 * for saved orders.
 */
package com.dravatec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.ListView;

import com.dravatec.PurchaseOrderPdfWriter;
import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class CreatePurchaseOrderActivity3 extends DravaTecBaseActivity implements OnValueSelectedListener {

	// For the status spinner (Open or Closed).
	private static PurchaseOrderListActivity.PurchaseOrderStatus[] sStatusEnums = {
		PurchaseOrderListActivity.PurchaseOrderStatus.OPEN,
		PurchaseOrderListActivity.PurchaseOrderStatus.CLOSED
	};
	private static String[] sStatusLabels = {
		"Open",
		"Closed"
	};

	/**
	 * Set by GetDataAsyncTask and null until it finishes; the header and every row format prices
	 * with it.
	 */
	protected String mCurrencyCode;
	protected Facility.Id mFacilityId;
	protected ReadOnlyDatabaseHandler mDb;
	/**
	 * PO number shown for an unsaved order: the id of the last order the query returns plus one,
	 * or 1 when there are none.
	 */
	protected long mNextPurchaseOrderId;
	protected ListView mList;
	protected PurchaseOrderItemsAdapter mAdapter;
	protected PurchaseOrder mPurchaseOrder;
	protected Supplier.Id mSupplierId;
	protected Facility mFacility;
	/**
	 * True only when the intent carried an order; it switches the screen to the submitted-order
	 * layout and makes the task reload the order from the database.
	 */
	protected boolean mIsPurchaseOrderInDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_purchase_order_3);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mDb = ReadOnlyDatabaseHandler.getInstance(this);
		Metadata md = Metadata.getInstance(mDb);
		mFacilityId = md.getFacilityID();

		PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
		
		// Null when reached from the creation flow rather than the purchase order list.
		mPurchaseOrder = getIntent().getParcelableExtra("purchase_order");

		Supplier.Id supplierId = poTempStore.mSupplierId;
		// A missing or NULL supplier in the store becomes id 0, so the new order always has a
		// supplier id.
		if (supplierId == null || supplierId.equals(Supplier.Id.NULL)) {
			supplierId = new Supplier.Id(0L);
		}
		// If this is coming from the purchase order list page, then purchase order will not be null.
		if (mPurchaseOrder == null) {
			// The new order keeps id UNASSIGNED until it is saved; it takes the item count as a
			// double, the total from getPurchaseOrderTotalCost, status "OPEN" and sync type "ADD".
			mPurchaseOrder = new PurchaseOrder(PurchaseOrder.Id.UNASSIGNED,
					DateTime.now(),
					supplierId,
					(double)poTempStore.mPurchaseOrderItems.size(), 
					0.0, 
					getPurchaseOrderTotalCost(poTempStore.mPurchaseOrderItems), 
					null, 
					"OPEN", 
					mFacilityId,
					"ADD");
			// The store's items become the order's children, so onResume can hand them to the task
			// instead of reading the database.
			mPurchaseOrder.setChildren(poTempStore.mPurchaseOrderItems);
		} else {
			mIsPurchaseOrderInDb = true;
		}

		// Saved orders swap the edit and place actions for receive, resend and the status control.
		if (mIsPurchaseOrderInDb) {
			V.textView(this, R.id.title).setText("Submitted Purchase Order");
			V.button(this, R.id.receive_items).setVisibility(View.VISIBLE);
			V.button(this, R.id.resend_po).setVisibility(View.VISIBLE);
			V.button(this, R.id.add_more_items).setVisibility(View.GONE);
			V.button(this, R.id.place_order_and_send_email).setVisibility(View.GONE);
			V.button(this, R.id.place_order).setVisibility(View.GONE);
			V.view(this, R.id.po_status_parent).setVisibility(View.VISIBLE);
			// This first call uses the status from the intent's copy; onPostExecute calls it again
			// after the order is reloaded.
			updateStatusButton();
		}
		
		mSupplierId = mPurchaseOrder.getSupplierId();
		
		mList = V.listView(this, R.id.supply_list);
	    mAdapter = new PurchaseOrderItemsAdapter(this);
	    mList.setAdapter(mAdapter);
	    
		V.textView(this, R.id.purchase_order_date).setText(Util.dateAsString(mPurchaseOrder.getPurchaseDate()));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// If this is coming from the purchase order list page, then we don't need to
		// pass the purchase order items, those will be retrieved in the background task.
		if (mIsPurchaseOrderInDb) {
			new GetDataAsyncTask(null).execute();
		} else {
			// An unsaved order passes its in-memory items, so the task reads none from the
			// database.
			new GetDataAsyncTask(mPurchaseOrder.getChildren()).execute();
		}
	}
	
	/**
	 * Matches a status string against each enum's toString() and returns its index; a null or
	 * unmatched string returns 0, the Open entry.
	 */
	public static int findEnum(String enumString) {
		for (int i = 0; i < sStatusEnums.length; ++i) {
			if (sStatusEnums[i].toString().equals(enumString)) {
				return i;
			}
		}
		return 0;
	}
	
	public void updateStatusButton() {
		int index = findEnum(mPurchaseOrder.getStatus());
		PurchaseOrderListActivity.PurchaseOrderStatus status = sStatusEnums[index];
		String statusLabel = sStatusLabels[index];
		V.button(this, R.id.po_status).setText(statusLabel);
		// Receiving is allowed only while the order is not closed.
		V.button(this, R.id.receive_items).setEnabled(!status.equals(PurchaseOrderListActivity.PurchaseOrderStatus.CLOSED));
	}
	
	public void onClickStatusButton(View v) {
		int position = findEnum(mPurchaseOrder.getStatus());
		
		ArrayList<String> values = new ArrayList<String>(Arrays.asList(sStatusLabels));
		
		// The dialog preselects the current status, and the choice comes back through
		// onValueSelected with viewId R.id.po_status.
		showSpinnerDialog("Change PO Status", "OK", R.id.po_status, 0, values, position, this);
	}
	
	@Override
	public boolean onValueSelected(long viewId, int position, String value, int selectedValuePos) {
		// The chosen label index is used directly on sStatusEnums because the two arrays are
		// parallel; the button is redrawn only when changePoStatus reports success.
		if (viewId == R.id.po_status) {
			DatabaseHandler readWriteDb = DatabaseHandler.getInstance(this);
			if (ReceivePurchaseOrderActivity.changePoStatus(readWriteDb, mPurchaseOrder, sStatusEnums[selectedValuePos])) {
				updateStatusButton();
			}
		}
		return false;
	}


	
	/**
	 * Needs mFacility, mNextPurchaseOrderId and mCurrencyCode from the task and suppliers in the
	 * temporary store, so it is only called from onPostExecute.
	 */
	public void updateHeader() {
		PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
		Supplier supplier = poTempStore.getSupplier(mPurchaseOrder.getSupplierId());

		V.textView(this, R.id.supplier_name).setText(supplier.getName());
		V.textView(this, R.id.supplier_address).setText(supplier.getLocation());
		V.textView(this, R.id.supplier_phone).setText(supplier.getPhoneNumber());
		V.textView(this, R.id.supplier_contact_name).setText("");
		V.textView(this, R.id.supplier_contact_email).setText("");
		V.textView(this, R.id.my_clinic_name).setText(mFacility.getName());
		V.textView(this, R.id.my_address).setText(mFacility.getAddress());
		V.textView(this, R.id.my_phone).setText(mFacility.getPhoneNumber());
		V.textView(this, R.id.my_name).setText("");
		V.textView(this, R.id.my_email).setText("");
		long poId = mPurchaseOrder.getId().val();
		// An unsaved order shows the predicted number, e.g. last stored id 41 gives "PO# 42".
		if (PurchaseOrder.Id.UNASSIGNED.equals(mPurchaseOrder.getId())) {
			poId = mNextPurchaseOrderId;
		}
		V.textView(this, R.id.purchase_order_id).setText("PO# " + Util.stringValue(Long.valueOf(poId)));
		V.textView(this, R.id.total_cost).setText("TOTAL COST: " + Util.priceAsStringWithCurrency(mPurchaseOrder.getTotalPurchaseCost(), mCurrencyCode));
	}
	
	public void onClickReceiveItems(View v) {
		Metadata md = Metadata.getInstance(mDb);
		// Non-admins are turned away only when the facility setting is exactly "true".
		if (!md.isUserAdmin()
				&& mDb.getSettingsValue(md.getFacilityID(), "only_admin_can_receive_reorder_items").equals("true")) {
			new AlertDialogManager().showAlertDialog(this, "Access denied",
					"Only the administrator can receive reordered items.", AlertDialogManager.AlertIconType.FAIL);
			return;
		}
		Intent intent = new Intent(this, ReceivePurchaseOrderActivity.class);
		// Only the id is passed; the receiving screen looks the order up itself.
		intent.putExtra("purchase_order_id", mPurchaseOrder.getId().val());
		startActivity(intent);
	}
	
	public void onClickGoToPreviousScreen(View v) {
		Intent intent = new Intent(this, CreatePurchaseOrderActivity2.class);
		// CLEAR_TOP brings back the existing step-2 screen if it is in the back stack and finishes
		// the screens above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onClickResendPo(View v) {
		sendEmail();
	}
	
	/**
	 * Both writes share one transaction, and txn.end() runs in finally even when a write throws.
	 */
	public void onClickPlaceOrder(View v) {
		DatabaseHandler readWriteDb = DatabaseHandler.getInstance(this);
		DatabaseHandler.Transaction txn = readWriteDb.new Transaction();
		
		try {
			// Add new purchase order if needed.
			if (PurchaseOrder.Id.UNASSIGNED.equals(mPurchaseOrder.getId())) {
				readWriteDb.addPurchaseOrder(mPurchaseOrder, txn.dbConn());
				// The store is cleared only after a new order is added, so its items are not
				// carried into the next order.
				PurchaseOrderTemporaryStore.clearInstance();
			}
			
			// If there's any changes in reorder quantities/prices, update the supply items.
			ReceivePurchaseOrderActivity.updateSupplyItemReorderInventories(readWriteDb, mPurchaseOrder, txn.dbConn());
		} finally {
			txn.end();
		}
		
		// Navigation happens after the transaction ends.
		Intent intent = new Intent(this, PurchaseOrderListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	public void onClickPlaceOrderAndSendEmail(View v) {
		// The order is placed first, then the email is built from the same mPurchaseOrder.
		onClickPlaceOrder(v);
		sendEmail();
	}
	
	public void sendEmail() {
		Metadata md = Metadata.getInstance(mDb);
		// The supplier is read from the database here, not from the temporary store.
		Supplier supplier = mDb.getSupplier(mPurchaseOrder.getSupplierId());
		
		PurchaseOrderPdfWriter.createEmailWithPdfAndCsvAttachments(this, supplier, mPurchaseOrder, md.getFacilityID(), mDb); 
	}
	
	/**
	 * Sums cost times quantity, e.g. items (2.50, 4) and (1.00, 10) give 20.0; an empty list gives
	 * 0.0.
	 */
	public static double getPurchaseOrderTotalCost(List<PurchaseOrderItem> poItems) {
		double total = 0.0;
		for (PurchaseOrderItem poItem : poItems) {
			total += poItem.getReorderCost() * poItem.getReorderQuantity();
		}
		return total;
	}
	
	/**
	 * doInBackground runs off the UI thread and writes activity fields; onPostExecute runs on the
	 * UI thread and is the only place that reads them back into the views.
	 */
	class GetDataAsyncTask extends AsyncTask<Void, Void, Void> {
	
		List<Supplier> mSuppliers;
		List<UnitName> mUnitNames;
		List<PurchaseOrderItem> mPurchaseOrderItems;
				
		/**
		 * A null list means the items are loaded from the database.
		 */
		public GetDataAsyncTask(List<PurchaseOrderItem> poItems) {
			mPurchaseOrderItems = poItems;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ReadOnlyDatabaseHandler.ReadOnlyTransaction txn = mDb.new ReadOnlyTransaction();
			try {
				// A saved order is reloaded whole, replacing the intent's copy, and its children
				// become the list items.
				if (mIsPurchaseOrderInDb) {
					mPurchaseOrder = mDb.getPurchaseOrder(mPurchaseOrder.getId(), txn.dbConn());
					mPurchaseOrderItems = mPurchaseOrder.getChildren();
				} else if (mPurchaseOrderItems == null) {
					mPurchaseOrderItems = mDb.getAllPurchaseOrderItemsWithPurchaseOrderId(mPurchaseOrder.getId(), txn.dbConn());
				}
				mSuppliers = mDb.getAllSuppliers(mFacilityId, txn.dbConn());
				mUnitNames = mDb.getAllUnitNames(mFacilityId, true, txn.dbConn()); 
				mFacility = mDb.getFacility(mFacilityId, txn.dbConn());
				// The next PO number is only needed while the order has no id.
				if (mPurchaseOrder.getId() == PurchaseOrder.Id.UNASSIGNED) {
					List<PurchaseOrder> pos = mDb.getAllPurchaseOrders(mFacilityId, txn.dbConn());
					if (pos.size() > 0) {
						mNextPurchaseOrderId = pos.get(pos.size() - 1).getId().val() + 1;
					} else {
						mNextPurchaseOrderId = 1;
					}
				}
			} finally {
				txn.end();
			}
			
			// The currency lookup runs after the read transaction has ended.
			Metadata md = Metadata.getInstance(mDb);
			mCurrencyCode  = mDb.getCountry(md.getCountryID()).getCurrencyCode();


			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Void result) {
			// Suppliers must be in the store before updateHeader, which looks the supplier up
			// there.
			mAdapter.clear();
			mAdapter.addAll(mPurchaseOrderItems);
			PurchaseOrderTemporaryStore.getInstance().setSuppliers(mSuppliers);
			PurchaseOrderTemporaryStore.getInstance().setUnitNames(mUnitNames);
			updateHeader();
			
			updateStatusButton();
		}
	}

	/**
	 * Rows read unit names and unit labels from the temporary store, so they depend on
	 * onPostExecute having filled it.
	 */
	class PurchaseOrderItemsAdapter extends ArrayAdapter<PurchaseOrderItem> implements Filterable {
		public PurchaseOrderItemsAdapter(Context context) { super(context, 0); }

		@Override
		public int getViewTypeCount() { return 1; }
		
		@Override
		public int getItemViewType(int position) { 
			return (getItem(position) == null) ? 0 : 1;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PurchaseOrderItem item = (PurchaseOrderItem)getItem(position);
			// A recycled row view is reused instead of inflating a new one.
			View view = (convertView == null) ? LayoutInflater.from(getContext()).inflate(R.layout.create_purchase_order_3_list_item, parent, false) : convertView;
			
			Map<UnitName.Id, UnitName> unitNameMap = PurchaseOrderTemporaryStore.getInstance().getUnitNamesMap();
			
			ViewGroup v = (ViewGroup) view;
			V.textView(v, R.id.supply_name).setText(Util.getFullSupplyItemSnapshotName(item.getSupplyItemSnapshot()));
			
			Util.getFormattedQuantity(unitNameMap, item.getUnitNameId(), item.getReorderQuantity(), " %s", false);
			V.textView(v, R.id.supply_qty_to_order).setText(Util.quantityAsString(item.getReorderQuantity()));

			Util.getFormattedQuantity(unitNameMap, item.getUnitNameId(), item.getReceivedQuantity() / item.getNumSellingUnitsPerOrderUnit(), " %s", false);
			// Received quantity is divided by selling units per order unit to show it in order
			// units, e.g. 24 received at 12 per order unit shows 2.
			V.textView(v, R.id.supply_qty_received).setText(Util.quantityAsString(Double.valueOf(item.getReceivedQuantity() / item.getNumSellingUnitsPerOrderUnit())));
	
			PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
			V.textView(v, R.id.supply_order_unit).setText(poTempStore.getUnitSingular(item.getUnitNameId()));
			
			Util.priceAsStringWithCurrency(item.getReorderCost(), mCurrencyCode);
			V.textView(v, R.id.supply_cost).setText(Util.priceAsStringWithCurrency(item.getReorderCost(), mCurrencyCode));
			
			return v;
		}
	}
}
