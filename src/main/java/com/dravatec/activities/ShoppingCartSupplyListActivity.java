/*
 * Shows the shopping cart held in the shared PublicProcs.shoppingCartList with its total, and lets
 * the user filter it, open an item for editing, check out or add more items. onResume rebuilds the
 * layout, listeners and adapter every time the screen returns, so changes made on the edit and add
 * screens appear. A contextual action mode, run by ActionModeCallback, supports select-all and
 * deletion of selected items. It keeps its count in selected and its static flags actionModeCheck
 * and selectAllItems, which outlive the activity instance and are cleared whenever the mode ends.
 * Starting a search, tapping a row or pressing either button first closes any open action mode.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.ShoppingCartAdapter;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartSupplyListActivity extends SherlockFragmentActivity {
    
    /**
     * Set when the action mode starts and cleared by closeActionMode and onDestroyActionMode;
     * static, so it is shared across instances.
     */
    public static boolean actionModeCheck = false;
    /**
     * When true, the prepareShoppingCartList call in onResume marks every cart item as selected.
     */
    public static boolean selectAllItems = false;
    
    private ActionMode actionMode = null;
    /**
     * The number of selected items shown in the action mode title. It is zeroed before select-all
     * recounts the items.
     */
    private int selected = 0;
    
    private ShoppingCartAdapter adapter;
    private ListView list;

    private EditText txtSearchShoppingCart = null;
    private TextView txtTotalListPrice = null;
    private Button btnCheckOut = null;
    private Button btnAddMoreItemsToList = null;
    private ReadOnlyDatabaseHandler db;
    private Metadata md = null;
    private Country country = null;
    /**
     * The sum of item totals, recomputed by getShoppingCartListTotal. It is passed to checkout as
     * two-decimal text, for example 1234.5 as "1234.50".
     */
    private Double totalListPrice = 0.0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // Only the database handle is set here; all view setup happens in onResume so it
            // repeats on each return to the screen.
            super.onCreate(savedInstanceState);
            db = ReadOnlyDatabaseHandler.getInstance(this);
           
    }

    public void onResume() {
    
            super.onResume();
            setContentView(R.layout.shopping_cart_supply_list);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
    		md = Metadata.getInstance(db);
    		
    		this.btnCheckOut = (Button) findViewById(R.id.btnCheckOutItems);
            this.btnAddMoreItemsToList = (Button) findViewById(R.id.btnAddMoreItemsToList);
            this.txtSearchShoppingCart = (EditText) findViewById(R.id.txtSearchShoppingCart);
            this.txtTotalListPrice = (TextView) findViewById(R.id.txtShoppingCartListTotalPrice);
            
            
			this.txtSearchShoppingCart.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
					// When user changed the Text
					
					if(actionMode != null){
				        /**
				         * Close action mode
				         **/
				        closeActionMode();
				    }
					
					// Filtering goes through the adapter's filter. initCartList sets the adapter
					// later in this same onResume, before the user can type.
					adapter.getFilter().filter(cs);
				}
				
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
				}

				public void afterTextChanged(Editable arg0) {
			
				}
			});
            
            btnCheckOut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) 
                    {        
                    	if(actionMode != null){
				            /**
				             * Close action mode
				             **/
				            closeActionMode();
				        }
                    	Intent i = new Intent(getApplicationContext(), CheckOutShoppingCartItemsActivity.class);
			            // Add total shopping cart price to transfer
			            String totalPrice = String.format("%.2f", totalListPrice);
			            i.putExtra("total_price", totalPrice);
			            startActivity(i);
                    }

            });

            btnAddMoreItemsToList.setOnClickListener(new View.OnClickListener() {
            		public void onClick(View v) 
            		{        
            			if(actionMode != null){
				            /**
				             * Close action mode
				             **/
				            closeActionMode();
				        }
            				Intent i = new Intent(getApplicationContext(), CheckOutActivity.class);
            				startActivity(i);
            		}

            });
            
            initCartList();
            prepareShoppingCartList(selectAllItems);
            
    }

    /**
     * Creates the list adapter over the shared cart list and wires row taps to open the edit
     * screen with that row's values.
     */
    private void initCartList(){
    	list = (ListView) findViewById(R.id.shopping_cart_supply_list);
    	adapter = new ShoppingCartAdapter(this, R.layout.shopping_cart_supply_list_row, PublicProcs.shoppingCartList, this);
    	list.setAdapter(adapter);        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	{
                            
                    /**
                     * Close action mode
                     **/
                    if(actionMode != null){
                            closeActionMode();
                    }
                            
                            
                    /**
                     * Show the supply details in the edit mode
                     **/
                    String supplyid = ((TextView) view.findViewById(R.id.sc_supply_id)).getText().toString();
                    String supply_name = ((TextView) view.findViewById(R.id.sc_supply_name)).getText().toString();
                    String supply_quantity = ((TextView) view.findViewById(R.id.sc_supply_quantity)).getText().toString();
                    String supply_unit_price = ((TextView) view.findViewById(R.id.sc_unit_supply_price)).getText().toString();
                    // The row text carries display labels, so they are stripped to recover raw
                    // values. The quantity loses its label here, then the unit's plural notation
                    // below, so "3" followed by the notation ends as "3" after trim.
                    supply_quantity = supply_quantity.replace("Quantity To Be Sold: ", "");
                    SupplyItem.Id supplyItemId = SupplyItem.Id.parse(supplyid);
                    // The supply is looked up by the parsed ID only to find its unit name, whose
                    // plural notation is removed from the quantity.
                    SupplyItem sp = db.getSupplyItem(supplyItemId); 
                    
                    UnitName unitName = db.getUnitName(sp.getUnitNameId());
                    supply_quantity = supply_quantity.replace(unitName.getPluralNotation(), "");
                    
                    /**
                     * Show the supply details in the edit mode
                     **/
                    Intent i = new Intent(getApplicationContext(), AddSupplyToShoppingCartActivity.class);
                    Object tagObj = view.getTag();
                    // A discount is sent only when the row tag is a ViewHolder whose checkbox tag
                    // is a ShoppingCartItem. Otherwise there is no supply_discount extra. It is sent
                    // as the text the edit screen puts in its discount field, e.g. 10.0 as "10".
                    if (tagObj.getClass().isAssignableFrom(ShoppingCartAdapter.ViewHolder.class)){
						Class<ShoppingCartItem> c = ShoppingCartItem.class;
            		    ShoppingCartAdapter.ViewHolder vh  = (ShoppingCartAdapter.ViewHolder) tagObj;
            		    tagObj = vh.chkInventoryItem.getTag();
            		    if (c.isInstance(tagObj)) {
            		    		i.putExtra("supply_discount", Util.quantityAsString(((ShoppingCartItem) tagObj).getItemDiscount()));
                 		}
                    }
                    i.putExtra("supply_id", supplyid);
                    i.putExtra("supply_name", supply_name.replace("Supply Name: ", "").trim());
                    i.putExtra("supply_quantity", supply_quantity.trim());
                    // Only the exact prefix "Unit Price: KES  ", with two spaces, is removed. Text
                    // in any other form is passed on unchanged apart from trimming.
                    i.putExtra("supply_unit_price", supply_unit_price.replace("Unit Price: KES  ", "").trim());
                    i.putExtra("supply_position", String.valueOf(position));
                    // "update" together with supply_position makes the edit screen act on this
                    // existing cart entry rather than add a new one.
                    i.putExtra("activity_type", "update");

                    startActivity(i);

	    	}
        });
    }
    /**
     * Refreshes the screen from the shared cart. With isAllSelected, every item is marked and
     * selected is incremented once per item, updating the title each time: 3 items starting from 0
     * give titles for 1, 2, then 3. A non-empty cart gets its total shown and checkout enabled. An
     * empty cart shows a hint, disables checkout and focuses the add button. A new adapter is
     * always set.
     */
    private void prepareShoppingCartList(boolean isAllSelected){

            if(PublicProcs.shoppingCartList.size() > 0){
                    /**
                     * Select all shopping list items if requested
                     **/
                    if(isAllSelected){

                            for(ShoppingCartItem sc : PublicProcs.shoppingCartList)
                            {
                                    sc.setSelected(true);
                                    selected++;
                                    updateActionBarTitle(selected);
                            }
                    }
                    
                    /**
                     * Get Shopping Cart List Total Price
                     **/
                    getShoppingCartListTotal();
                    btnCheckOut.setEnabled(true);
            
            
            }else{
                    txtTotalListPrice.setText("No items added to shopping cart, please click on 'Add Items' below to add items.");
                    btnCheckOut.setEnabled(false);
                    btnAddMoreItemsToList.requestFocus();
            }
            
            adapter = new ShoppingCartAdapter(this, R.layout.shopping_cart_supply_list_row, PublicProcs.shoppingCartList, this);
            list.setAdapter(adapter);

    }
    /**
     * Sums getItemTotalPrice over the cart and shows it with the currency code of the country from
     * the metadata: totals 10.0 and 2.5 show as that code followed by "12.50". An empty cart shows
     * 0.00.
     */
    private void getShoppingCartListTotal(){
            // Clear the total price variable...
            totalListPrice = 0.0;
            if(PublicProcs.shoppingCartList.size() > 0){
                    
                    for(int i=0; i < PublicProcs.shoppingCartList.size(); i++)
                    {
                            ShoppingCartItem sc = PublicProcs.shoppingCartList.get(i);
                            totalListPrice += sc.getItemTotalPrice();
                    }
            }

            country = this.db.getCountry(md.getCountryID());

            txtTotalListPrice.setText("Total Cost: "+country.getCurrencyCode()+" "+String.format("%.2f", totalListPrice));
    }
    
    /**
     * Marks action mode as active and starts it. ActionModeCallback inflates the context menu and
     * keeps the title in step with selected.
     */
    public void showActionMode(){
        actionModeCheck = true;
        actionMode = startActionMode(new ActionModeCallback());
    }
    /**
     * Stores the select-all state in the static flag and switches the first context menu item
     * between Select All and Deselect All.
     */
    public void updateSelectAllStatus(boolean isAllSelected){
        /**
         * Update the selectAll Checkbox status
         **/
        ShoppingCartSupplyListActivity.selectAllItems = isAllSelected;
        /**
         * Update the menu item title: Select All / Deselect All
         **/ 
        updateMenuItemTitle(isAllSelected);
    }
    public void updateMenuItemTitle(boolean isAllSelected){
        /**
         * Update the menu item title: Select All / Deselect All
         **/
        if(actionMode != null) {
            if(!isAllSelected){
                    // getItem(0) is taken to be the select-all entry, which is first in the
                    // context menu.
                    actionMode.getMenu().getItem(0).setTitle("   " + getString(R.string.select_all));
            }else{
                    actionMode.getMenu().getItem(0).setTitle(getString(R.string.deselect_all));
            }
        }
    }
    
    public void updateActionBarTitle(int selected){
        /**
         * Update the Action Bar: No of items selected
         **/
        this.selected = selected;
        if(actionMode != null) {
            // A count of 0 leaves the existing title unchanged.
            if(selected > 1){
                    actionMode.setTitle(String.valueOf(selected)+" supplys selected");
            }
            if(selected == 1){
                    actionMode.setTitle(String.valueOf(selected)+" supply selected");
            }
        }
    }
            
    /**
     * Finishing the mode invokes onDestroyActionMode, which clears adapter selections and the
     * static flags and nulls actionMode.
     */
    public void closeActionMode(){

        actionModeCheck = false;

        if(actionMode != null){
           
                actionMode.finish();
        
        } 
        
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
		PublicProcs.UpdateActionBar(this);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		PublicProcs.MenuSettings(this, item);

		return super.onOptionsItemSelected(item);
	}
    final class ActionModeCallback implements ActionMode.Callback
    {

        /**
         * Inflates the context menu with the select-all and delete actions; returning true lets
         * the mode start.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
                MenuInflater menuInflater = mode.getMenuInflater();
                menuInflater.inflate(R.menu.contextmenu, menu);
                return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            /**
             * Update the Action Bar: No of items selected
             **/
            if(mode != null){
                    // Returning false tells the action mode that the menu was not changed.
                    mode.setTitle(String.valueOf(selected)+(selected == 1 ? " supply selected" : " supplys selected"));
            }
            return false;
        }
        
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	boolean handled = true;
        	
        	int itemId = item.getItemId();
        	
        	// Select-all toggles. If everything is already selected, the flag is cleared and the
        	// mode finishes, and onDestroyActionMode clears the selections. Otherwise the flag is
        	// set, the count is zeroed, and prepareShoppingCartList marks and recounts every item.
        	if (itemId == R.id.menu_select_all) {
        		
                if(ShoppingCartSupplyListActivity.selectAllItems)
                {
                        ShoppingCartSupplyListActivity.selectAllItems = false;
                        updateMenuItemTitle(selectAllItems);
                        
                        mode.finish();
                }
                else
                {
                        ShoppingCartSupplyListActivity.selectAllItems = true;
                        updateMenuItemTitle(selectAllItems);

                        selected = 0;
                        prepareShoppingCartList(selectAllItems);  
                        
                        adapter.notifyDataSetChanged();
                }
        		
        		
        	} else if (itemId == R.id.menu_delete) {
        		
                // Keeps only unselected items and replaces the shared cart with a new list: 5
                // items with 2 selected leave 3.
                List<ShoppingCartItem> updatedCartList = new ArrayList<ShoppingCartItem>();
                for( int i=0; i < PublicProcs.shoppingCartList.size(); i++){
                        ShoppingCartItem sc = PublicProcs.shoppingCartList.get(i);
                        if(!sc.getSelected()){
                                updatedCartList.add(sc);
                        }
                }
                
                PublicProcs.shoppingCartList = new ArrayList<ShoppingCartItem>(updatedCartList);
                // Rebuilds the adapter over the new cart and recomputes the total; an empty cart
                // disables checkout.
                prepareShoppingCartList(ShoppingCartSupplyListActivity.selectAllItems);
                adapter.notifyDataSetChanged();
                
                mode.finish();
                
                // The toast uses selected as read after the mode has been finished.
                Toast.makeText(ShoppingCartSupplyListActivity.this, String.valueOf(selected) + " supply(s) deleted successfully.", Toast.LENGTH_SHORT).show();

        	} else {
        		
        		// Returning false for other items leaves them to the default handling.
        		handled = false;
        		
        	}
        	
        	return handled;
        }

        public void onDestroyActionMode(ActionMode mode)
        {
                // However the action mode ends, adapter selections are removed and the static flags
                // are cleared.
                adapter.removeSelection();
                adapter.notifyDataSetChanged();
                ShoppingCartSupplyListActivity.actionModeCheck = false;
                ShoppingCartSupplyListActivity.selectAllItems = false;
                // actionMode is nulled only if the ending mode is the current one, so a newer mode
                // is not dropped by an older mode's callback.
                if(mode == actionMode)
                {
                        actionMode = null;
                }	
        }

}

}
