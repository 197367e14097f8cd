/*
 * Reads the purchase orders of the facility recorded in Metadata through the shared read-only
 * database handler, on the loader's background thread.
 */
package com.dravatec.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.List;

public class PurchaseOrdersLoader extends AsyncTaskLoader<List<PurchaseOrder>> {

	public PurchaseOrdersLoader(Context context) {
		super(context);
	}

	@Override
	public List<PurchaseOrder> loadInBackground() {
		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(getContext());
		Metadata md = Metadata.getInstance(db);
		
		return db.getAllPurchaseOrders(md.getFacilityID());
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// AsyncTaskLoader doesn't load on its own when started, and no result is kept, so each
		// start runs the query again.
		forceLoad();
	}
}
