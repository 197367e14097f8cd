/*
 * Lists shopping cart entries as checkable rows with quantity, unit label and prices, and keeps
 * the hosting ShoppingCartSupplyListActivity's action mode and select-all state in step with the
 * ticks. Unlike the other adapters it keeps its own lists: spc holds the rows shown and counted,
 * spcTemp is the list the filter searches, and publishResults swaps spc for each result. Each bind
 * looks up the supply item and its unit name in the read-only database, while the currency code
 * comes from the country fetched once in the constructor.
 */
package com.dravatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.activities.ShoppingCartSupplyListActivity;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartAdapter extends ArrayAdapter<ShoppingCartItem> implements Filterable {

	private Activity activity;

	private static LayoutInflater inflater = null;

	private Context context;

	/**
	 * Holds the rows currently shown. getCount and getItem read this list instead of the
	 * superclass's, so filtering works by replacing it.
	 */
	List<ShoppingCartItem> spc;

	List<ShoppingCartItem> spcTemp = new ArrayList<ShoppingCartItem>();

	private ReadOnlyDatabaseHandler db = null;
	private Metadata md = null;
	private Country country = null;

	public ShoppingCartAdapter(Context context, int resourceID,
			List<ShoppingCartItem> spc, Activity a) {
		super(context, resourceID, spc);
		this.context = context;
		this.spc = spc;
		// Both fields start as the same list object, so until a filter runs, spcTemp is the shown
		// list itself.
		this.spcTemp = spc;
		activity = a;

		db = ReadOnlyDatabaseHandler.getInstance(a);
		// The country is read once here, so every row uses the same currency code for the life of
		// the adapter.
		md = Metadata.getInstance(db);
		country = db.getCountry(md.getCountryID());

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return spc.size();
	}

	@Override
	public ShoppingCartItem getItem(int position) {
		return spc.get(position);
	}

	/**
	 * Clears only the entries in spc, so under an active filter the hidden entries keep their
	 * flags.
	 */
	public void removeSelection() {
		for (int i = 0; i < spc.size(); i++) {
			ShoppingCartItem item = spc.get(i);
			item.setSelected(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.shopping_cart_supply_list_row, null);
			holder = new ViewHolder();

			holder.supply_id = (TextView) convertView
					.findViewById(R.id.sc_supply_id);
			holder.supply_name = (TextView) convertView
					.findViewById(R.id.sc_supply_name);
			holder.supply_quantity = (TextView) convertView
					.findViewById(R.id.sc_supply_quantity);
			holder.supply_unit_price = (TextView) convertView
					.findViewById(R.id.sc_unit_supply_price);
			holder.supply_total_price = (TextView) convertView
					.findViewById(R.id.sc_total_supply_price);

			holder.chkInventoryItem = (CheckBox) convertView
					.findViewById(R.id.chkShoppingCartItem);

			holder.chkInventoryItem
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CheckBox checkbox = (CheckBox) v;
							ShoppingCartItem tmp = (ShoppingCartItem) checkbox
									.getTag();
							tmp.setSelected(checkbox.isChecked());

							setRowColor(checkbox);

							boolean isPresent = false;
							int counter = 0;
							for (int i = 0; i < spc.size(); i++) {
								ShoppingCartItem temp = spc.get(i);
								if (temp.getSelected()) {
									isPresent = true;
									counter++;
								}
							}

							// The select-all state is true only when every shown entry is ticked:
							// 3 of 3 gives true, 2 of 3 gives false. With no ticks, neither the
							// title nor select-all is updated, and only the action mode is closed.
							if (counter > 0) {
								((ShoppingCartSupplyListActivity) context)
										.updateActionBarTitle(counter);
								if (spc.size() == counter) {
									((ShoppingCartSupplyListActivity) context)
											.updateSelectAllStatus(true);
								} else {
									((ShoppingCartSupplyListActivity) context)
											.updateSelectAllStatus(false);
								}
							}
							if (isPresent) {
								if (!ShoppingCartSupplyListActivity.actionModeCheck) {
									((ShoppingCartSupplyListActivity) context)
											.showActionMode();
								}
							} else {
								if (ShoppingCartSupplyListActivity.actionModeCheck) {
									((ShoppingCartSupplyListActivity) context)
											.closeActionMode();
								}
							}
						}
					});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ShoppingCartItem sc = getItem(position);

		// Both lookups hit the database on every bind. The supply item and its unit name must
		// exist, since sp and unit_name are dereferenced without null checks.
		SupplyItem sp = db.getSupplyItem(sc.getItemId());

		Double quantity = sc.getQuantity();

		UnitName unit_name = db.getUnitName(sp.getUnitNameId());

		// The plural is used only above one: 1.0 and 0.5 take the singular notation, while 1.5 and
		// 2 take the plural.
		String qLabel = quantity > 1 ? unit_name.getPluralNotation() : unit_name.getSingleNotation();

		holder.chkInventoryItem.setTag(sc);

		holder.supply_id.setText(sc.getItemId().toString());
		// The cart entry's name already holds the strength (set by the add screens).
		holder.supply_name.setText("Supply Name: " + sc.getItemName());
		holder.supply_quantity.setText("Quantity To Be Sold: " + Util.quantityAsString(sc.getQuantity())
				+ "  " + qLabel);
		holder.supply_unit_price.setText("Unit Price: "
				+ country.getCurrencyCode() + "  " + sc.getItemUnitPrice());
		holder.supply_total_price.setText("Total Price: "
				+ country.getCurrencyCode() + "  " + sc.getItemTotalPrice());

		holder.chkInventoryItem.setChecked(sc.getSelected());

		setRowColor(holder.chkInventoryItem);

		return convertView;
	}

	public void setRowColor(CheckBox checkbox) {
		View cView = (View) checkbox.getParent();
		if (checkbox.isChecked()) {
			cView.setBackgroundColor(Color.parseColor("#EAFFDE"));
		} else {
			cView.setBackgroundColor(Color.WHITE);
		}
	}

	public class ViewHolder {
		TextView supply_id;
		TextView supply_name;
		TextView supply_quantity;
		TextView supply_unit_price;
		TextView supply_total_price;

		public CheckBox chkInventoryItem;
	}

	@Override
	public Filter getFilter() {

		return new Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The cast holds because performFiltering always stores a List in values.
				spc = (List<ShoppingCartItem>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				// A null or empty query restores spcTemp. Otherwise it is a case-insensitive
				// prefix test on the item name: "par" keeps "Paracetamol 500mg" and drops
				// "Amoxicillin".
				if (constraint == null || constraint.length() == 0) {
					results.values = spcTemp;
					results.count = spcTemp.size();
				} else {
					List<ShoppingCartItem> scList = new ArrayList<ShoppingCartItem>();
					for (int i = 0; i <  spcTemp.size(); i++) {
						ShoppingCartItem sp = spcTemp.get(i);
						if (sp.getItemName().toUpperCase()
								.startsWith(constraint.toString().toUpperCase())) {
							
							scList.add(sp);
						}
					}
					results.values = scList;
					results.count = scList.size();
				}
				return results;
			}
		};
	}
}
