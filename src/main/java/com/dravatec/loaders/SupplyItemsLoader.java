package com.dravatec.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

public class SupplyItemsLoader extends AsyncTaskLoader<List<SupplyItem>> {

	public SupplyItemsLoader(Context context) {
		super(context);
	}

	@Override
	public List<SupplyItem> loadInBackground() {
		
		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(getContext());
		Metadata md = Metadata.getInstance(db);
		
		List<SupplyItem> items = new ArrayList<SupplyItem>();
		// The result replaces the empty list made above.
		items = db.getAllSupplyItems(md.getFacilityID(), false, false);
				
		return items;
	}
	
	/**
	 * Nothing is cached, so each start forces a fresh query.
	 */
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		forceLoad();
	}
}
