/*
 * Shows unit names as checkable list rows and keeps the hosting EditUnitNameActivity's action mode
 * in step with how many rows are ticked. getView binds each UnitName to a recycled row and stores
 * the item in the checkbox tag. The click listener reads that tag to flip the item's selected
 * flag, recolour the row and recount selections across the adapter. removeSelection clears the
 * flags, and a lazily built filter keeps items whose singular or plural notation starts with the
 * typed text, ignoring case.
 */
package com.dravatec.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.activities.EditUnitNameActivity;
import com.dravatec.classes.UnitName;

import java.util.List;

@SuppressLint("DefaultLocale")
public class QuantityLabelAdapter extends MitiArrayAdapter<UnitName> implements
		Filterable {

	private Activity activity;

	/**
	 * Static, so all instances share one inflater, and each constructor replaces it with one from
	 * its own activity.
	 */
	private static LayoutInflater inflater = null;

	private Context context;


	/**
	 * The context must be an EditUnitNameActivity, because the click listener casts it to that
	 * class and throws ClassCastException otherwise.
	 */
	public QuantityLabelAdapter(Context context, int resourceID,
			List<UnitName> sps, Activity a) {
		super(context, resourceID, sps);
		this.context = context;

		activity = a;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Clears the flag on each item the adapter currently reports, then notifies so that visible
	 * rows redraw unticked and white.
	 */
	public void removeSelection() {
		for (int i = 0; i < getCount(); i++) {
			UnitName item = getItem(i);
			item.setSelected(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The id is only the row position, so it does not stay with an item when filtering shifts
		// the rows.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.edit_quantity_label_list_row, null);
			holder = new ViewHolder();
			holder.quantity_label_id = (TextView) convertView
					.findViewById(R.id.quantity_label_id);
			holder.quantity_label_single_notation = (TextView) convertView
					.findViewById(R.id.single_quantity_label);
			holder.quantity_label_plural_notation = (TextView) convertView
					.findViewById(R.id.plural_quantity_label);
			holder.chkQuantityLabelItem = (CheckBox) convertView
					.findViewById(R.id.chkQuantityLabel);

			// Attached only when a row is first inflated. It stays correct after recycling because
			// it reads the item from the checkbox tag rather than capturing position.
			holder.chkQuantityLabelItem
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CheckBox checkbox = (CheckBox) v;
							UnitName tmp = (UnitName) checkbox.getTag();
							tmp.setSelected(checkbox.isChecked());
														
							highlightRow(checkbox);
							
							
							boolean isPresent = false;
							int counter = 0;
							for (int i = 0; i < getCount(); i++) {
								UnitName temp = getItem(i);
								if (temp.getSelected()) {
									isPresent = true;
									counter++;
								}
							}

							// Only a positive count updates the title; once the last tick is
							// removed the title is left as it is and the action mode is closed
							// below.
							if (counter > 0) {
								((EditUnitNameActivity)context).updateActionBarTitle(counter);
							}
							if (isPresent) {
								// actionModeCheck is a static flag on the activity, so the action
								// mode is opened only when not yet shown and closed only when
								// open.
								if (!EditUnitNameActivity.actionModeCheck)
								{									
									((EditUnitNameActivity)context).showActionMode();
								}
							} else {
								if (EditUnitNameActivity.actionModeCheck){									
									((EditUnitNameActivity)context).closeActionMode();
								}
							}
						}
					});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UnitName qLabel = getItem(position);

		// Must be reset on every bind, because a recycled row's checkbox still carries the
		// previous item's tag.
		holder.chkQuantityLabelItem.setTag(qLabel);

		holder.quantity_label_id.setText(qLabel.getId().toString());
		holder.quantity_label_single_notation.setText(qLabel
				.getSingleNotation() + " / ");
		holder.quantity_label_plural_notation.setText(qLabel
				.getPluralNotation());
		holder.chkQuantityLabelItem.setChecked(qLabel.getSelected());
		// Recolouring on bind stops a recycled row from keeping the background of the item it
		// showed before.
		highlightRow(holder.chkQuantityLabelItem);
		
		return convertView;
	}

	/**
	 * A ticked row is shown light green, any other white.
	 */
	private static void highlightRow(CheckBox checkbox) {
		View row = (View) checkbox.getParent();
		row.setBackgroundColor(checkbox.isChecked() ? Color.parseColor("#EAFFDE") : Color.WHITE);
	}

	private class ViewHolder {
		TextView quantity_label_id;
		TextView quantity_label_single_notation;
		TextView quantity_label_plural_notation;
		CheckBox chkQuantityLabelItem;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new QuantityLabelSearchFilter();
		}
		return mFilter;
	}

	private class QuantityLabelSearchFilter extends MitiArrayAdapter<UnitName>.ArrayFilter {

		@Override
		public Object cachedConstraintInfo(CharSequence constraint) {
			// doesItemMatch casts this value back to String and uses its length to detect an empty
			// query.
			return constraint.toString().toLowerCase();
		}

		@Override
		public boolean doesItemMatch(UnitName item, CharSequence constraint,
				Object filterSpecificCache) {
			final String lowercaseText = (String) filterSpecificCache;
			boolean matches = true;

			// A null item or an empty query matches. Otherwise it is a case-insensitive prefix
			// test on either notation: the query "ta" keeps "Tablet / Tablets" and drops "Box /
			// Boxes".
			if ((item != null) && (lowercaseText.length() > 0)) {

				if (matches
						&& (item.getSingleNotation().toUpperCase()
								.startsWith(constraint.toString().toUpperCase()) || item
								.getPluralNotation().toUpperCase()
								.startsWith(constraint.toString().toUpperCase())))
					matches = true;
				else
					matches = false;

			}
			return matches;
		}
	}
}
