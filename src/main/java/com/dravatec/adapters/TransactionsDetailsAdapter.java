/*
 * Shows the lines of one sale transaction, each a DetailsHolder pairing a supply item id with a
 * quantity. getView looks the supply item up in the read-only database on every bind. It shows the
 * item's name, the formatted quantity and the quantity times the item's price as now stored. The
 * list passed in is kept by reference, not copied.
 */
package com.dravatec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;

import java.util.LinkedList;

// An adapter used to display the items of a sales transaction.
public class TransactionsDetailsAdapter extends BaseAdapter {

	Context context;
	/**
	 * The caller's own list object, so changes to it show up after notifyDataSetChanged.
	 */
	LinkedList<DetailsHolder> parsed;
	private ReadOnlyDatabaseHandler db = null;

	public TransactionsDetailsAdapter(Context context,
			LinkedList<DetailsHolder> parsed) {
		this.context = context;
		this.parsed = parsed;

		db = ReadOnlyDatabaseHandler.getInstance(context);
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return parsed.size();
	}

	@Override
	public DetailsHolder getItem(int position) {
		return parsed.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(R.layout.transactions_details_list_item,
					parent, false);
			holder = new ViewHolder();
			holder.transaction_quantity = (TextView) view
					.findViewById(R.id.details_quantity);
			holder.transaction_item = (TextView) view
					.findViewById(R.id.details_name);
			holder.transaction_total = (TextView) view
					.findViewById(R.id.details_price);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		DetailsHolder curr = getItem(position);
		// A null result is handled below, both in the name and in the total.
		SupplyItem supplyItem = db.getSupplyItem(curr.supplyId);
		holder.transaction_item.setText(supplyItem != null ? supplyItem
				.getName() : "<Unknown>");
		holder.transaction_quantity.setText(Util.quantityAsString(curr.quantity));
		// A missing item or a null price counts as zero: 3 of an item priced 2.5 gives 7.5, while
		// 3 of an unknown item gives 0.
		double total = curr.quantity
				* ((supplyItem != null && supplyItem.getPrice() != null) ? supplyItem.getPrice() : 0);
		holder.transaction_total.setText(Util.priceAsString(total));
		return view;
	}

	static class ViewHolder {
		TextView transaction_quantity;
		TextView transaction_item;
		TextView transaction_total;
	}

	// A holder with quantity and supply item id.
	public static class DetailsHolder {
		/**
		 * Package-private so that getView in the enclosing adapter reads these fields directly.
		 */
		SupplyItem.Id supplyId;
		double quantity;

		public DetailsHolder(SupplyItem.Id supply, double quantity) {
			supplyId = supply;
			this.quantity = quantity;
		}
	}
}
