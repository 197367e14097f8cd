/*
 * Shows one row per sale transaction, where each list item is a group of Sale records. getView
 * joins each sale's snapshot name and quantity into one line and sums their amounts into a
 * formatted total. It takes the transaction number and date from the first sale in the group. The
 * groups are copied into a LinkedList at construction, in the collection's iteration order.
 */
package com.dravatec.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

// An adapter used to display the data for each sales transaction.
public class TransactionsAdapter extends BaseAdapter {

	Context context;
	/**
	 * Every group must hold at least one Sale, because getView reads get(0) and an empty group
	 * throws IndexOutOfBoundsException.
	 */
	LinkedList<List<Sale>> parsedData = new LinkedList<List<Sale>>();
	private ReadOnlyDatabaseHandler db = null;
	private Country mCountry = null;

	public TransactionsAdapter(Context context, Collection<List<Sale>> parsed) {
		this.context = context;
		parsedData.addAll(parsed);
		db = ReadOnlyDatabaseHandler.getInstance(context);
		Metadata md = Metadata.getInstance(db);
		mCountry = db.getCountry(md.getCountryID());
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return parsedData.size();
	}

	@Override
	public List<Sale> getItem(int position) {
		return parsedData.get(position);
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
			view = inflater.inflate(R.layout.transactions_list_item, parent,
					false);
			holder = new ViewHolder();
			holder.transaction_id = (TextView) view
					.findViewById(R.id.transaction_id);
			holder.transaction_amount = (TextView) view
					.findViewById(R.id.transaction_amount);
			holder.transaction_items = (TextView) view
					.findViewById(R.id.transaction_items);
			holder.transaction_date = (TextView) view
					.findViewById(R.id.transaction_date);
			view.setTag(holder);
			
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		List<Sale> salesList = getItem(position);
		double totalAmount = 0;
		// Example: a sale of A with quantity 2 and amount 10, plus a sale with no snapshot,
		// quantity 1 and amount 5, gives "A (2), <Unknown> (1)" and a total of 15 before
		// formatting.
		String totalItems = "";
		String transactionID = "#" + salesList.get(0).getTransactionId();
		for (Sale s : salesList) {
			// The separator goes before every entry except the first, so there is no leading or
			// trailing comma.
			if (!totalItems.equals(""))
				totalItems += ", ";
			SupplyItemSnapshot sp = s.getSupplyItemSnapshot();
			// The snapshot may be missing.
			if (sp == null) {
				totalItems += "<Unknown>";
			} else {
				totalItems += sp.getName();
			}
			totalItems += " (" + s.getSupplyQuantity() + ")";
			totalAmount += s.getAmount();
		}
		holder.transaction_id.setText("Sale " + transactionID);
		holder.transaction_amount.setText(" " + Util.priceAsString(totalAmount));
		holder.transaction_items.setText(totalItems);
		holder.transaction_date.setText(Util.dateAsString(salesList.get(0).getDate()));
		return view;
	}

	static class ViewHolder {
		TextView transaction_id;
		TextView transaction_amount;
		TextView transaction_items;
		TextView transaction_date;
	}
}
