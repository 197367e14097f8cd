/*
 * Shows suppliers as checkable rows with name, location, phone and two icons for delivery and
 * credit, and keeps the hosting SupplierManagementActivity's action mode in step with the ticks.
 * The checkbox tag carries the bound Supplier. This lets the listener set at inflation flip its
 * selected flag, recolour the row and recount selections across the adapter. removeSelection
 * clears the flags, and the lazily built filter matches names through Util.oneWordStartsWith.
 */
package com.dravatec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.activities.SupplierManagementActivity;
import com.dravatec.classes.Supplier;
import com.dravatec.utilities.Util;

import java.util.List;

public class SupplierAdapter extends MitiArrayAdapter<Supplier> implements Filterable {

	private Activity activity;

	private static LayoutInflater inflater = null;

	private Context context;

	/**
	 * The context must be a SupplierManagementActivity, because the click listener casts it to
	 * that class.
	 */
	public SupplierAdapter(Context context, int resourceID, List<Supplier> sps, Activity a) {
		super(context, resourceID, sps);
		this.context = context;

		activity = a;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void removeSelection() {
		for (int i = 0; i < getCount(); i++) {
			Supplier item = getItem(i);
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

		// The click listener is created only for a freshly inflated row and reads its Supplier
		// from the checkbox tag, so the tag must be reset on each bind.
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.suppliers_list_row, null);
			holder = new ViewHolder();

			holder.supplier_id = (TextView) convertView.findViewById(R.id.supplier_list_row_id);
			holder.supplier_name = (TextView) convertView.findViewById(R.id.supplier_list_row_name);
			holder.supplier_location = (TextView) convertView.findViewById(R.id.supplier_list_row_location);
			holder.supplier_phone = (TextView) convertView.findViewById(R.id.supplier_list_row_phone);

			holder.ic_delivers_to_facility = (ImageView) convertView.findViewById(R.id.img_delivers_to_facility);
			holder.ic_gives_credit = (ImageView) convertView.findViewById(R.id.img_gives_credit);

			holder.chkSupplier = (CheckBox) convertView.findViewById(R.id.chkSupplier);
			holder.chkSupplier.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox checkbox = (CheckBox) v;
					Supplier tmp = (Supplier) checkbox.getTag();
					tmp.setSelected(checkbox.isChecked());

					// Uses light green when ticked and white otherwise, the same colours getView
					// applies from the item's flag.
					View cView = (View) v.getParent();
					if (checkbox.isChecked()) {
						cView.setBackgroundColor(Color.parseColor("#EAFFDE"));
					} else {
						cView.setBackgroundColor(Color.WHITE);
					}

					boolean isPresent = false;
					int counter = 0;
					for (int i = 0; i < getCount(); i++) {
						Supplier temp = getItem(i);
						if (temp.getSelected()) {
							isPresent = true;
							counter++;
						}
					}

					// A zero count leaves the title alone; the action mode is closed below
					// instead.
					if (counter > 0) {
						((SupplierManagementActivity) context).updateActionBarTitle(counter);
					}
					if (isPresent) {
						if (!SupplierManagementActivity.actionModeCheck) {
							((SupplierManagementActivity) context).showActionMode();
						}
					} else {
						if (SupplierManagementActivity.actionModeCheck) {
							((SupplierManagementActivity) context).closeActionMode();
						}
					}
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Supplier sup = getItem(position);

		holder.chkSupplier.setTag(sup);

		holder.supplier_id.setText(sup.getId().toString());
		holder.supplier_name.setText(sup.getName() + " - ");
		holder.supplier_location.setText(sup.getLocation());
		holder.supplier_phone.setText(sup.getPhoneNumber());

		// Both branches are needed because rows are recycled: without the VISIBLE branch, an icon
		// hidden for one supplier would stay hidden for the next supplier that has the flag.
		if (!sup.getDeliversToFacility()) {
			holder.ic_delivers_to_facility.setVisibility(View.GONE);
		} else {
			holder.ic_delivers_to_facility.setVisibility(View.VISIBLE);
		}

		if (!sup.getGivesCredit()) {
			holder.ic_gives_credit.setVisibility(View.GONE);
		} else {
			holder.ic_gives_credit.setVisibility(View.VISIBLE);
		}

		holder.chkSupplier.setChecked(sup.getSelected());

		// The colour follows the model flag, so a recycled row shows the state of the supplier now
		// bound.
		if (sup.getSelected()) {
			convertView.setBackgroundColor(Color.parseColor("#EAFFDE"));
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

	private class ViewHolder {
		TextView supplier_id;
		TextView supplier_name;
		TextView supplier_location;
		TextView supplier_phone;
		
		ImageView ic_delivers_to_facility;
		ImageView ic_gives_credit;
		
		CheckBox chkSupplier;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new SupplierSearchFilter();
		}
		return mFilter;
	}

	private class SupplierSearchFilter extends MitiArrayAdapter<Supplier>.ArrayFilter {

		@Override
		public Object cachedConstraintInfo(CharSequence constraint) {
			// doesItemMatch casts this back to String and checks its length for an empty query.
			return constraint.toString().toLowerCase();
		}

		@Override
		public boolean doesItemMatch(Supplier item, CharSequence constraint, Object filterSpecificCache) {
			final String lowercaseText = (String) filterSpecificCache;
			boolean matches = true;

			// A null item or an empty query matches. Otherwise Util.oneWordStartsWith decides,
			// given the name as stored and the lowercased query.
			if ((item != null) && (lowercaseText.length() > 0)) {

				if (matches && (Util.oneWordStartsWith(item.getName(), lowercaseText))) {
					matches = true;
				} else {
					matches = false;
				}

			}
			return matches;
		}
	}
}
