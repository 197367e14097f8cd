/*
 * Lets the user check out several supply items at once: the IDs passed in the "supplyIDs" extra
 * are read from the database, and every row from MultipleCheckOutAdapter is inflated straight into
 * a LinearLayout. The adapter reports total price changes back through onTotalPriceUpdated, which
 * shows the sum with the country's currency code. On checkout, each row's ViewHolder is read from
 * its view tag and the holders go to AddSupplyToShoppingCartActivity.checkFields. The runnable
 * passed along with them turns the rows into ShoppingCartItem entries and adds them to the cart.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.adapters.MultipleCheckOutAdapter;
import com.dravatec.adapters.MultipleCheckOutAdapter.TotalPriceUpdatedListener;
import com.dravatec.adapters.MultipleCheckOutAdapter.ViewHolder;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

public class MultipleCheckOutActivity extends DravaTecBaseActivity implements TotalPriceUpdatedListener{
	private EditText txtSearchInventory = null;
	private LinearLayout list;
	private Button checkoutButton;
	private MultipleCheckOutAdapter adapter;
	/**
	 * Looked up from the facility metadata in onCreate and used for the currency code.
	 */
	private Country country;
    private List<SupplyItem> suppliesList;
	private ReadOnlyDatabaseHandler db;
	private AlertDialogManager alert = new AlertDialogManager();
    private Metadata md = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = ReadOnlyDatabaseHandler.getInstance(
        			MultipleCheckOutActivity.this);
        setContentView(R.layout.multiple_checkout_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txtSearchInventory = (EditText) findViewById(R.id.txtSearchMultipleCheckout);
        checkoutButton = (Button) findViewById(R.id.btnMultipleCheckout);
        md = Metadata.getInstance(db);
        // country must be set before prepareMultipleCheckoutList, which calls onTotalPriceUpdated
        // and so reads its currency code.
        country = db.getCountry(md.getCountryID());

        // Add text filter on search
		txtSearchInventory.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change passes the full text to the adapter's filter.
				adapter.getFilter().filter(s);				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        Intent intent = getIntent();
        // prepareMultipleCheckoutList loops over this list directly, so the extra has to be
        // present.
        ArrayList<String> addItems   = intent.getStringArrayListExtra("supplyIDs");
        prepareMultipleCheckoutList(addItems);
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	list = (LinearLayout) findViewById(R.id.multiple_checkout_list);
            	// Rows are read back from the layout's children at click time; each child is a
            	// view from the adapter and carries its ViewHolder as its tag.
            	int childCount = list.getChildCount();
            	final ViewHolder[] holders = new ViewHolder[childCount];
            	
            	for(int i = 0; i < childCount; i++)
            	{
                	View child = list.getChildAt(i);
                	holders[i] = (ViewHolder) child.getTag();            		
            	}

                Runnable onSuccess = new Runnable() {
                    @Override
                    public void run() {
						// One cart entry per row, in row order.
						ShoppingCartItem[] carts = new ShoppingCartItem[holders.length];
						int i = 0;
                        for (ViewHolder holder : holders) {
                            SupplyItem.Id item_id = holder.supplyItemId;
                            String item_name = holder.txtSupplyName.getText().toString().trim();
                            String item_quantity = holder.txtSupplyQuantity.getText().toString().trim();
                            // Commas become dots so decimal input such as "3,50" parses as 3.5;
                            // the discount field gets the same treatment below.
                            String item_unit_price = holder.txtSupplyUnitPrice.getText().toString().trim().replace(",", ".");
                            String item_total_price = holder.txtSupplyTotalPrice.getText().toString().trim().replace(",", ".");
                            ShoppingCartItem sc = new ShoppingCartItem(ShoppingCartItem.Id.UNASSIGNED,
                                                                       item_id,
                                                                       item_name,
                                                                       Util.parseDouble(item_quantity),
                                                                       Util.parseDouble(holder.txtSupplyDiscount.getText().toString().trim().replace(",", ".")),
                                                                       Util.parseDouble(item_unit_price),
                                                                       Util.parseDouble(item_total_price),
                                                                       null,
                                                                       false);
                            carts[i] = sc;
                            i++;
                        }
						AddSupplyToShoppingCartActivity.AddSuppliesToShoppingCartList(MultipleCheckOutActivity.this, carts);
					}
                };

				// The cart is only built inside onSuccess, which is handed to checkFields together
				// with every holder.
				AddSupplyToShoppingCartActivity.checkFields(holders, 0, MultipleCheckOutActivity.this, db, alert, onSuccess);
            }
         });
       
    }
        
    @Override
    public void onTotalPriceUpdated(float totalPrice) {
		TextView totalPriceTextView = (TextView) findViewById(R.id.txtShoppingCartListTotalPrice);
        // Example: 12.5 shows as a space, the currency code, a space and 12.50.
        totalPriceTextView.setText(" " + country.getCurrencyCode() + " " + String.format("%.2f", totalPrice));   						
    }
    
    private void prepareMultipleCheckoutList(ArrayList<String> supplyIDS)
    {
        suppliesList = new ArrayList<SupplyItem>();
        // Items keep the order of the IDs; each ID is parsed and read from the database.
        for (int i = 0; i < supplyIDS.size(); i++){
            suppliesList.add(db.getSupplyItem(SupplyItem.Id.parse(supplyIDS.get(i))));
        }
		list = (LinearLayout) findViewById(R.id.multiple_checkout_list);
		adapter = new MultipleCheckOutAdapter(this, R.layout.multiple_checkout_row, suppliesList, this);
	    // Shows 0.00 before any row reports; later totals arrive through the listener.
	    this.onTotalPriceUpdated(0);
	    adapter.setTotalPriceUpdatedListener(this);
	    
	    int adapterCount = adapter.getCount();
	    for (int i = 0; i < adapterCount; i++) {
	        // Each row is built with no recycled view and no parent and added in turn, so every
	        // row stays in the layout.
	        View item = adapter.getView(i, null, null);
	        list.addView(item);
	    }
    }
}
