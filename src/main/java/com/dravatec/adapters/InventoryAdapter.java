/*
 * Shows the supply items as checkable rows, and ticking rows drives a selection action mode in the
 * hosting checkout or inventory activity. getView binds each row's id, name, quantity after the
 * shopping cart and reorder quantity, and colours the row from its selection and stock level. A
 * click listener attached to each new row's checkbox updates the item's selected flag. It then
 * counts the selected items and opens or closes the action mode, choosing the activity by
 * which_class. The search filter keeps items that Util.oneWordStartsWith matches on name, brand or
 * description.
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
import com.dravatec.activities.CheckOutActivity;
import com.dravatec.activities.InventoryActivity;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.HashMap;
import java.util.List;

public class InventoryAdapter extends MitiArrayAdapter<SupplyItem> implements Filterable{
	private Context context;
	private static LayoutInflater inflater = null;
	private Activity activity;
	private String which_class="";
	/**
	 * Unit names keyed by id, loaded once in the constructor so getView can format quantities
	 * without a database query per row; the map is never refilled afterwards.
	 */
	private HashMap<UnitName.Id, UnitName> mUnitNamesMapCache;
	/**
	 * Class name of the hosting activity, compared with InventoryActivity's name to decide whether
	 * items with no remaining stock may be ticked.
	 */
	private String mActivityClassName;
	
	public InventoryAdapter(Context context, int resourceID, List<SupplyItem> sps, 
			Activity activity,String which_cls, String className) {
		super(context, resourceID, sps);
		this.context = context;
		this.activity = activity;
		ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(this.activity);
		which_class = which_cls;
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnitNamesMapCache = new HashMap<UnitName.Id, UnitName>();
		for (UnitName u: db.getAllUnitNames(Metadata.getInstance(db).getFacilityID(), true))
			mUnitNamesMapCache.put(u.getId(), u);
		mActivityClassName = className;
	}
	
	/**
	 * Clears the selected flag on every item the adapter reports and redraws, so checkboxes and
	 * highlights follow; it does not close any open action mode.
	 */
	public void removeSelection() {
		for(int i = 0; i < getCount(); i++){
			SupplyItem item = getItem(i);
			item.setSelected(false);
		}		
		notifyDataSetChanged();	
	}	
	
	public int getSelectedItemsCount() {
		int counter = 0;		
		for(int i = 0; i < getCount(); i++){
			SupplyItem item = getItem(i);
			if(item.getSelected()==true)counter++;
		}
		return counter;
	}

	public void refreshList(){

		notifyDataSetChanged();
	}
	
	/**
	 * The position doubles as the id, so ids change when the list is filtered or reordered.
	 */
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		
        View vi = convertView;
        ViewHolder holder = null;
        // Views are inflated and the listener attached only for new rows; recycled rows reuse the
        // ViewHolder stored in the view tag and are rebound below.
        if(convertView == null){
            vi = inflater.inflate(R.layout.inventory_list_row, parent,false);
			holder = new ViewHolder();
			holder.supply_id 		= (TextView)vi.findViewById(R.id.supply_id);
			holder.supply_name 		= (TextView)vi.findViewById(R.id.supply_name);
			holder.supply_quantity 	= (TextView)vi.findViewById(R.id.supply_quantity);
			holder.chkInventoryItem = (CheckBox) vi.findViewById(R.id.chkInventoryItem);
			holder.chkInventoryItem.setOnClickListener(new View.OnClickListener() {  				
  				  @Override
  				  public void onClick(View v) {
  					CheckBox cb = (CheckBox) v;
  	  				// The item comes from the checkbox tag, which is reset on every bind, so a
  	  				// recycled row acts on the item it now shows rather than the one it was
  	  				// created for.
  	  				SupplyItem tickedItem = (SupplyItem) cb.getTag();
  	  			
  	  				double quantityAfterShoppingCart = 
  	  						PublicProcs.getItemQuantityAfterShoppingCart(tickedItem.getId(), tickedItem.getQuantity());
  	  				
  	  				// Outside InventoryActivity, an item whose stock minus the shopping cart is
  	  				// zero or less cannot be ticked: the tick is undone and a notice shown. E.g.
  	  				// stock 5 with 5 in the cart gives 0 and is refused.
  	  				if(quantityAfterShoppingCart<=0 && !mActivityClassName.equals(InventoryActivity.class.getName())){
  	  					AlertDialogManager alert = new AlertDialogManager();  	
  	  					alert.showAlertDialog(InventoryAdapter.this.getContext(), null, 
  	  						InventoryAdapter.this.getContext().getString(R.string.check_item_with_zero_quantity), AlertDialogManager.AlertIconType.NONE);
  	  					cb.setChecked(false);
  	  				} else{
	  	  				tickedItem.setSelected(cb.isChecked());
	  				  	// The checkbox's parent is treated as the row whose highlight must follow
	  				  	// the new state.
	  				  	View view_row = (View)v.getParent();
	  				    if(cb.isChecked()){
	  				    	view_row.setBackgroundColor(Color.parseColor("#EAFFDE"));
	  				    }else{
	  				    	view_row.setBackgroundColor(android.graphics.Color.WHITE);
	  				    }
	  				  
	    				boolean checked=false;
	    				int count_selected=0;
	    		    	// Counts ticked items across the adapter to drive both the action mode and
	    		    	// its title.
	    		    	for(int i = 0; i < getCount(); i++){
	    		    		SupplyItem temp = getItem(i);
	    		    		if(temp.getSelected()==true){
	    						checked=true;
	    						count_selected++;
	    		    		}	    		    		
	    		    	}
	    		    	
	    		    	// which_class picks the activity the context is cast to, so context must
	    		    	// be that activity; the action mode opens on the first tick and closes
	    		    	// when none remain, guarded by that activity's static actionModeCheck
	    		    	// flag.
	    		    	if(which_class.equalsIgnoreCase("CheckOut")){
	    		    		if(checked){		    	
	    	  					if(!CheckOutActivity.actionModeCheck){
	    	  						((CheckOutActivity) context).showActionMode();
	    	  					}			
	    	  				}else{		  		
	    	  					if(CheckOutActivity.actionModeCheck){
	    	  					((CheckOutActivity) context).closeActionMode();
	    	  					}
	    	  				}	    	
	    		    		
	    		    		// At zero the title is not updated; the branch above closes the action
	    		    		// mode instead.
	    		    		if (count_selected>0)
	    		    			((CheckOutActivity) context).updateActionBarTitle(count_selected);
		    	
	    		    	}else{
	    		    		if(checked){		    	
	    	  					if(!InventoryActivity.actionModeCheck){
	    	  						((InventoryActivity) context).showActionMode();
	    	  					}			
	    	  				}else{		  		
	    	  					if(InventoryActivity.actionModeCheck){
	    	  					((InventoryActivity) context).closeActionMode();
	    	  					}
	    	  				}	    	
	    		    	
	    		    		if (count_selected>0)
	    		    			((InventoryActivity) context).updateActionBarTitle(count_selected);
		    	
	    		    	}
  	  				}// End else (which displays highlighting)
  				  }  				  
  				}); 			
			vi   .setTag(holder);
        }else{
			holder = (ViewHolder) vi.getTag();		
        }
		
		final SupplyItem supply = getItem(position);
	
		holder.chkInventoryItem.setTag(supply);
		holder.supply_id.setText(supply.getId().toString());
		holder.supply_name.setText(Util.getFullSupplyItemName(supply));
		StringBuilder supplyQuantityText = new StringBuilder();
		// The quantity shown is stock after subtracting the shopping cart, formatted with its unit
		// from the cache; a nonzero reorder quantity is appended after a comma when its formatted
		// text is not empty.
		supplyQuantityText.append(Util.getFormattedQuantity(mUnitNamesMapCache, supply.getUnitNameId(),
				PublicProcs.getItemQuantityAfterShoppingCart(supply.getId(),supply.getQuantity()), 
				"  %s", false));
		if(!supply.getReorderQuantity().equals(0L)) {
			String reorder_count_string = Util.getFormattedQuantity(mUnitNamesMapCache, supply.getUnitNameId(),
					supply.getReorderQuantity(),
					" " + context.getString(R.string.reorder_substring), true);
			if(!reorder_count_string.isEmpty())
				supplyQuantityText.append(", " + reorder_count_string);
		}
		holder.supply_quantity.setText(supplyQuantityText.toString());
		// Checkbox state and background are set on every bind so a recycled row does not keep the
		// previous item's look.
		holder.chkInventoryItem.setChecked(supply.getSelected());
			
		if(supply.getSelected()==true){		    	
			    vi.setBackgroundColor(Color.parseColor("#EAFFDE"));
		    }else{
		    	vi.setBackgroundColor(android.graphics.Color.WHITE);
		    }
		
		// Red marks stock below its reorder level or negative; this compares the raw stock, not
		// the after-cart figure shown. E.g. quantity 3 with reorder level 5 turns red.
		if( supply.getQuantity() < supply.getReorderLevel()  || (supply.getQuantity() < 0) ){
			holder.supply_name.setTextColor(Color.RED);
		    holder.supply_quantity.setTextColor(Color.RED);
		}else{
			holder.supply_name.setTextColor(android.graphics.Color.BLACK);
		    holder.supply_quantity.setTextColor(android.graphics.Color.BLACK);
		}
		
		return vi;
    }
	
	@Override
	public Filter getFilter() {
		// The filter is created on first use and reused afterwards.
		if (mFilter == null) {
			mFilter = new InventorySearchFilter();
		}
		return mFilter;
	}
	
	private class InventorySearchFilter extends ArrayFilter{
		@Override
		public Object cachedConstraintInfo(CharSequence constraint) {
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
	 
  
    private class ViewHolder {
		
		TextView supply_id;
		TextView supply_name;
		TextView supply_quantity;
		CheckBox chkInventoryItem;
    }	
}
