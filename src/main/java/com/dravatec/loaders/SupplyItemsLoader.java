/*
 * Reads the supply items of the facility recorded in Metadata through the shared read-only
 * database handler, on the loader's background thread.
 */
package com.dravatec.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.List;

public class SupplyItemsLoader extends AsyncTaskLoader<List<SupplyItem>> {

	public SupplyItemsLoader(Context context) {
		super(context);
	}

	@Override
	public List<SupplyItem> loadInBackground() {
		
		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(getContext());
		Metadata md = Metadata.getInstance(db);
		
		// Both flags are passed as false.
		return db.getAllSupplyItems(md.getFacilityID(), false, false);
	}
	
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// AsyncTaskLoader doesn't load on its own when started, so each start forces a new query.
		forceLoad();
	}
}
