/*
 * Shows one editable row per supply item, where the user enters quantity, unit price and discount
 * for a checkout of several items. Edits are stored per item id in suppliesUserEditedInfo, so
 * values survive row recycling and scrolling. getView binds a row by setting its supplyItemId and
 * restoring the stored values. TextWatchers on the three fields write each change back into that
 * map, refresh the row's total through getFinalPrice and call updateTotalPrice, which sums every
 * stored entry and reports it to the listener. Quantities beyond the stock left after the shopping
 * cart are refused with an alert.
 */
package com.dravatec.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.HashMap;
import java.util.List;

public class MultipleCheckOutAdapter extends MitiArrayAdapter<SupplyItem>{
	/**
	 * Receives the discounted sum over every item whose row has been bound, after each edit to
	 * quantity, unit price or discount.
	 */
	public interface TotalPriceUpdatedListener {
		void onTotalPriceUpdated(float totalPrice);
	}

	public static class ViewHolder{
		public EditText txtSupplyName;
		public EditText txtSupplyDescription;
		public EditText txtSupplyQuantity;
		public EditText txtSupplyUnitPrice;
		public EditText txtSupplyTotalPrice;
		public EditText txtSupplyDiscount;
		

		public TextView lblSupplyName;
		public TextView lblSupplyDescription;
		public TextView lblSupplyQuantity;
		public TextView lblSupplyUnitPrice;
		public TextView lblSupplyTotalPrice;
		/**
		 * Id of the item currently bound to this recycled row; the watchers use it to find the map
		 * entry to update.
		 */
		public SupplyItem.Id supplyItemId;
		/** The quantity of the cart line being edited, which the stock check does not count; 0 when adding. */
		public double cartLineQuantity;
	}

	/**
	 * Values typed for one item; null means the field is empty or did not parse.
	 */
	private class UserEditedSupplyInfo {
		Double supplyQuantity;
		Double unitPrice;
		Double discount;
	}

	private Context context;
	private Activity activity;
	private static LayoutInflater inflater = null;
	private ReadOnlyDatabaseHandler db = null;
	private Metadata md = null;
	private Country country = null;

	/**
	 * Entries are created the first time an item's row is bound and kept for the adapter's life,
	 * so typed values persist when a row scrolls away and back.
	 */
	private HashMap<SupplyItem.Id, UserEditedSupplyInfo> suppliesUserEditedInfo = new HashMap<SupplyItem.Id, UserEditedSupplyInfo>();
	private TotalPriceUpdatedListener mTotalPriceUpdatedListener;
	
	public MultipleCheckOutAdapter(Context context, int resourceID, List<SupplyItem> sps, Activity activity){
		super(context, resourceID, sps);
		this.activity = activity;
		db = ReadOnlyDatabaseHandler.getInstance(this.activity);
		md = Metadata.getInstance(db);
		// The country is read once and supplies the currency code shown beside the price fields.
		country = db.getCountry(md.getCountryID());
		this.context=context;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public long getItemId(int position){
		return position;
	}

	/**
	 * Linear search over the current items; returns null if none has the id.
	 */
	private SupplyItem getItemById(SupplyItem.Id id) {
		for (int i = 0; i < getCount(); i++) {
			SupplyItem item = getItem(i);
			if (item.getId().equals(id))
				return item;
		}
		return null;
	}

	public void setTotalPriceUpdatedListener(TotalPriceUpdatedListener l) {
		mTotalPriceUpdatedListener = l;
	}

	/**
	 * Sums quantity times unit price for each stored entry, applying the discount only when its
	 * integer part is 1 to 100. E.g. quantity 3, price 2.5, discount 10 adds 7.5 - 0.75 = 6.75; an
	 * entry lacking quantity or price adds 0.
	 */
	private void updateTotalPrice() {
		float totalPrice = 0.0f;
		for (UserEditedSupplyInfo u: suppliesUserEditedInfo.values()) {
			Double fullPrice = 0.0d;
			if (u.supplyQuantity != null && u.unitPrice != null)
				fullPrice = u.supplyQuantity * u.unitPrice;
			int disc_num = 0;
			if (u.discount != null)
				disc_num = u.discount.intValue();
			if (disc_num > 0 && disc_num <= 100)
				totalPrice += fullPrice - (fullPrice * (double)disc_num / 100.0);
			else
				totalPrice += fullPrice;
		}

		if (mTotalPriceUpdatedListener != null)
			mTotalPriceUpdatedListener.onTotalPriceUpdated(totalPrice);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder rowHolder;
		View vi = convertView;
		if(convertView == null){			
			vi = inflater.inflate(R.layout.multiple_checkout_row, null);					
			rowHolder = new ViewHolder();
			// All listeners below are attached once per inflated view and reach their item through
			// rowHolder.supplyItemId, not through the position captured here.
			vi.setTag(rowHolder);
			rowHolder.lblSupplyName = (TextView)vi.findViewById(R.id.lblMultipleCheckOutSupplyName);
			rowHolder.lblSupplyDescription = (TextView)vi.findViewById(R.id.lblMultipleCheckOutSupplyDescription);
			rowHolder.lblSupplyQuantity = (TextView)vi.findViewById(R.id.lblMultipleCheckOutSupplyQuantity);
			rowHolder.lblSupplyUnitPrice = (TextView)vi.findViewById(R.id.lblMultipleCheckOutSupplyUnitPrice);
			rowHolder.lblSupplyTotalPrice = (TextView)vi.findViewById(R.id.lblMultipleCheckOutSupplyTotalPrice);			
			rowHolder.txtSupplyName = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyName);
			rowHolder.txtSupplyDescription = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyDescription);
			rowHolder.txtSupplyQuantity = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyQuantity);
			rowHolder.txtSupplyUnitPrice = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyUnitPrice);
			rowHolder.txtSupplyTotalPrice = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyTotalPrice);
			rowHolder.txtSupplyDiscount = (EditText)vi.findViewById(R.id.txtMultipleCheckOutSupplyDiscount);

			rowHolder.txtSupplyQuantity.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
					Double supplyQuantity = Util.parseDouble(s.toString());
					// The map entry must already exist for the bound id; getView creates it before
					// setting any field text, which is what fires this watcher during binding.
					suppliesUserEditedInfo.get(rowHolder.supplyItemId).supplyQuantity = supplyQuantity;

					Double totalPrice = 0.0d;
					Double unitPrice = Util.parseDouble(rowHolder.txtSupplyUnitPrice.getText().toString());
					if (supplyQuantity != null && unitPrice != null)
						totalPrice = supplyQuantity * unitPrice;
					// A zero or unparsable product clears the total field instead of showing 0.00.
					if (totalPrice > 0)
						rowHolder.txtSupplyTotalPrice.setText(getFinalPrice(totalPrice,rowHolder));
					else
						rowHolder.txtSupplyTotalPrice.setText("");

					updateTotalPrice();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

				@Override
				public void afterTextChanged(Editable s) {					
					// Parse failures, such as a lone decimal point, are ignored and leave the text
					// as typed.
					try{

						final SupplyItem supply = getItemById(rowHolder.supplyItemId);
						// A lone minus sign is cleared, so negative quantities cannot be entered;
						// replacing the text fires the watchers again, updating the stored
						// quantity and totals.
						if(s.toString().equals("-")){
							s.replace(0, s.length(), "");
						}else if(rowHolder.txtSupplyQuantity.getText().toString().trim().length()>0 && 
								Float.parseFloat(rowHolder.txtSupplyQuantity.getText().toString().trim())>
						PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(),supply.getQuantity())){
							// Reached when the amount exceeds stock minus what the shopping cart
							// holds, e.g. 8 typed with 10 in stock and 4 in the cart (6 left); the
							// alert shows that limit, and the field is refocused and emptied.
							AlertDialogManager alert = new AlertDialogManager();  	
							alert.showAlertDialog(context, 
									context.getString(R.string.invalid_quantity_msg_title), 
									String.format(context.getString(R.string.invalid_quantity_msg_description),   
											PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(), supply.getQuantity()), 
											supply.getName().trim()),
											AlertDialogManager.AlertIconType.FAIL);
							rowHolder.txtSupplyQuantity.requestFocus();
							s.replace(0, s.length(), "");	
						}		
					}catch(NumberFormatException nfe){
					}
				}
			});

			rowHolder.txtSupplyDiscount.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@SuppressLint("NewApi")
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					// On losing focus an empty discount becomes 0; on gaining focus a 0 is
					// cleared, so the user types over it rather than after it.
					if(!arg1){
						if(rowHolder.txtSupplyDiscount.getText().toString().isEmpty()){
							rowHolder.txtSupplyDiscount.setText("0");
						}
					} else{
						if(rowHolder.txtSupplyDiscount.getText().toString().equals("0")){
							rowHolder.txtSupplyDiscount.setText("");
						}
					}

				}
			});

			rowHolder.txtSupplyDiscount.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
					Double discount = Util.parseDouble(s.toString());
					UserEditedSupplyInfo userEditedInfo = suppliesUserEditedInfo.get(rowHolder.supplyItemId);
					// The discount is stored even outside 1 to 100; updateTotalPrice and
					// getFinalPrice ignore such values when computing prices.
					userEditedInfo.discount = discount;

					Double supplyQuantity = Util.parseDouble(rowHolder.txtSupplyQuantity.getText().toString());
					Double unitPrice = Util.parseDouble(rowHolder.txtSupplyUnitPrice.getText().toString());
					// The total field is refreshed only when quantity and unit price both
					// parse; the overall total is recomputed regardless.
					if (supplyQuantity != null && unitPrice != null) {
						Double totalPrice = supplyQuantity * unitPrice;

						rowHolder.txtSupplyTotalPrice.setText(getFinalPrice(totalPrice, rowHolder));
					}

					updateTotalPrice();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

				@Override
				public void afterTextChanged(Editable s) {					
					// Discounts above 100 are clamped to 100, and the replace fires the watchers
					// again so the stored value and totals follow. Text that is not a whole
					// number, such as 12.5, fails Integer.parseInt and is left unchanged.
					try{
						if(s.toString().equals("-")){
							s.replace(0, s.length(), "");
						}else if(Integer.parseInt(s.toString())>100){
							s.replace(0, s.length(), "100");
						}		
					}catch(NumberFormatException nfe){
					}
				}
			});

			rowHolder.txtSupplyUnitPrice.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count){
					Double unitPrice = Util.parseDouble(s.toString());
					// Unit price edits are stored like quantity edits, but with no range or stock
					// check.
					suppliesUserEditedInfo.get(rowHolder.supplyItemId).unitPrice = unitPrice;

					Double supplyQuantity = Util.parseDouble(rowHolder.txtSupplyQuantity.getText().toString());
					Double totalPrice = 0.0d;
					if (unitPrice != null && supplyQuantity != null)
						totalPrice = unitPrice * supplyQuantity;
					if(totalPrice > 0)
						rowHolder.txtSupplyTotalPrice.setText(getFinalPrice(totalPrice, rowHolder));
					else
						rowHolder.txtSupplyTotalPrice.setText("");
					updateTotalPrice();
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after){ }

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
		else {
			rowHolder = (ViewHolder) vi.getTag();			
		}

		SupplyItem supply = getItem(position);

		// The unit name is read from the database on each bind, to label the available quantity
		// with its plural form.
		UnitName unitName = db.getUnitName(supply.getUnitNameId());
		String unitNameType = unitName.getPluralNotation();
		// Shows the stock left after the shopping cart, e.g. 6 with 10 in stock and 4 in the cart.
		rowHolder.lblSupplyQuantity.setText(
				" (" + PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(), supply.getQuantity()) + 
				" " + unitNameType + " available)");

		// The id and the map entry must be in place before the setText calls below, because those
		// calls fire the watchers, which look the entry up by this id.
		rowHolder.supplyItemId = supply.getId();
		UserEditedSupplyInfo userEditedInfo = suppliesUserEditedInfo.get(rowHolder.supplyItemId);
		if (userEditedInfo == null) {
			userEditedInfo = new UserEditedSupplyInfo();
			// A first bind seeds the unit price from the item's price and leaves quantity and
			// discount empty.
			userEditedInfo.unitPrice = supply.getPrice();
			userEditedInfo.supplyQuantity = null;
			userEditedInfo.discount = null;
			suppliesUserEditedInfo.put(rowHolder.supplyItemId, userEditedInfo);
		}

		rowHolder.lblSupplyUnitPrice.setText(" ( "+country.getCurrencyCode()+" )");
		rowHolder.lblSupplyTotalPrice.setText(" ( "+country.getCurrencyCode()+" )");				

		String strength = "";
		if (supply.getStrength() != null)
			strength = " - " + supply.getStrength();
		rowHolder.txtSupplyName.setText(
				supply.getName() + strength + 
				" - " + supply.getBrand()
				);
		rowHolder.txtSupplyDescription.setText(supply.getDescription());
		// Restoring stored values fires the watchers, which store the same values again and
		// recompute this row's total and the overall total.
		rowHolder.txtSupplyUnitPrice.setText(Util.stringValue(userEditedInfo.unitPrice));
		rowHolder.txtSupplyQuantity.setText(Util.stringValue(userEditedInfo.supplyQuantity));
		rowHolder.txtSupplyDiscount.setText(Util.stringValue(userEditedInfo.discount));
		rowHolder.txtSupplyName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					switch(v.getId())
					{
					case R.id.txtMultipleCheckOutSupplyName:						
						break;
					}
				}
			}
		});

		return vi;
	}

	/**
	 * The discount field is parsed as a number and truncated to an integer; on failure it is logged and treated as 0. The
	 * result has two decimals, e.g. 7.5 with discount 10 gives "6.75".
	 */
	@SuppressLint("DefaultLocale")
	private String getFinalPrice(Double totalPrice, ViewHolder holder){		
		int discount = 0;
		try{
			discount = Util.parseDouble(holder.txtSupplyDiscount.getText().toString()).intValue();
		}catch(Exception ex){
			Log.e("DravaTec getFinalPrice",ex.toString());
		}
		
		if(discount>0 && discount<=100){
			// Formatting uses the default locale, which may give a decimal comma; it is replaced
			// so the total always uses a decimal point.
			return String.format("%.2f", totalPrice-((totalPrice*discount)/100)).replace(",", ".");
		}else{
			return String.format("%.2f", totalPrice).replace(",", ".");
		}
	}

	@Override
	public Filter getFilter() {
		// The filter is created on first use and reused afterwards.
		if (mFilter == null) {
			mFilter = new MultipleCheckOutSearchFilter();
		}
		return mFilter;
	}
	
	private class MultipleCheckOutSearchFilter extends ArrayFilter{
		@Override
		public Object cachedConstraintInfo(CharSequence constraint) {
			// The constraint is lowercased once per filtering pass rather than once per item.
			return constraint.toString().toLowerCase();
		}

		@Override
		public boolean doesItemMatch(SupplyItem item, CharSequence constraint, Object cachedConstraintInfo){
			// Null items and an empty query always match; otherwise the item matches when
			// Util.oneWordStartsWith accepts its name, brand or description for the lowercased
			// query.
			String query = (String)cachedConstraintInfo;
			boolean matches = true;
			
			if ((item != null) && (query.length() > 0)) {
				
				if (matches && (Util.oneWordStartsWith(item.getName(), query) 
						|| Util.oneWordStartsWith(item.getBrand(), query)
						|| Util.oneWordStartsWith(item.getDescription(), query)))
					matches = true;
				else{
			
					matches = false;
				}
				
			}
	
			return matches;
		}
	}
}
