/*
 * Runs the final checkout screen. It reads the cart total from the launching intent's
 * "total_price" extra and, as the amount given is typed, shows either the change or, in red, the
 * credit still owed, revealing the creditor fields for credit. Pressing make sale checks the
 * amount; on the credit path it first stores a creditor through AddCreditor. AddSale then writes
 * one sales transaction, one sale per cart item and the matching inventory decreases in a single
 * database transaction, clears the shared cart list and returns to CheckOutActivity. The
 * visibility of the creditor name field is the state that picks cash or credit, and creditor_id
 * carries the creditor from AddCreditor into AddSale.
 */
package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatec.R;
import com.dravatec.classes.Country;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;

import org.joda.time.DateTime;

@SuppressLint("NewApi")
public class CheckOutShoppingCartItemsActivity extends DravaTecBaseActivity {
	private Metadata md = null;
	private Country country = null;
	private DatabaseHandler db;
	private TextView txtTotalDue = null, txtReturnAmount = null, txtCreditorNameLabel = null, txtCreditorMobileLabel = null;
	private EditText txtAmountGiven = null, txtCreditorName = null, txtCreditorMobile = null, txtCreditorID = null;
	private RadioButton radioPaymentButton;
	private RadioGroup radioPaymentGroup;
	/**
	 * Filled from the ID field on each click, replaced by AddCreditor with the stored creditor's
	 * id, and written into every Sale that AddSale builds.
	 */
	private Creditor.Id creditor_id = null;

	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        db = DatabaseHandler.getInstance(this);
	}

	 
    @Override
    public void onResume() {
        super.onResume();
        
        // The layout is inflated here rather than in onCreate, so every resume rebuilds the views
        // and listeners and resets both buttons and the return label.
        setContentView(R.layout.final_checkout);
		
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Kept as a string because it may use a comma as the decimal separator, which is swapped
        // for a dot before parsing.
        String totaldue = getIntent().getStringExtra("total_price");
		
        md = Metadata.getInstance(db);
		country = db.getCountry(md.getCountryID());
		
		txtTotalDue = (TextView) findViewById(R.id.txtTotalDue);
		txtCreditorNameLabel = (TextView) findViewById(R.id.txtFinalCheckOutCreditorNameLabel);
		txtCreditorMobileLabel = (TextView) findViewById(R.id.txtFinalCheckOutCreditorMobileLabel);
		txtCreditorID = (EditText) findViewById(R.id.txtFinalCheckOutCreditorID);
		txtAmountGiven = (EditText) findViewById(R.id.txtFinalCheckOutAmountGiven);
		txtAmountGiven.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtReturnAmount = (TextView) findViewById(R.id.txtReturnAmount);
		txtReturnAmount.setText("");
		radioPaymentGroup = (RadioGroup) findViewById(R.id.radioPaymentBy);
		
		final Button btnMakeSale = (Button) findViewById(R.id.btnMakeSale);
		final Button btnMakeSaleAndPrintReceipt = (Button) findViewById(R.id.btnMakeSaleAndPrintReceipt);
		// Both buttons start disabled; only the make-sale button is enabled again, by the amount
		// watcher, once the field holds non-blank text.
		btnMakeSaleAndPrintReceipt.setEnabled(false);
		btnMakeSale.setEnabled(false);
		
		txtCreditorName = (EditText) findViewById(R.id.txtFinalCheckOutCreditorName);
		txtCreditorMobile = (EditText) findViewById(R.id.txtFinalCheckOutCreditorMobile);
		
		// The creditor fields stay hidden until the amount given falls short of the total.
		showCreditorInputs(View.GONE);
		
		txtTotalDue.setText("TOTAL DUE: " + country.getCurrencyCode() + "  " + totaldue);
		
	    txtAmountGiven.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	if (s != null)
	        	{
	        		try
	        		{
		        		if(s.toString().trim().length() > 0){
			    			btnMakeSale.setEnabled(true);
			    			// With a total of "45,50" (parsed as 45.50), a given amount of 50
			    			// shows RETURN 4.50. A given amount of 30 yields -15.50, shown as
			    			// CREDIT 15.50 with the creditor fields revealed. An exact amount
			    			// gives 0 and takes the return branch.
			    			float returnamt = Float.parseFloat(txtAmountGiven.getText().toString().trim()) - 
			    					Float.parseFloat(totaldue.replace(",", "."));
			    			if(returnamt >= 0){
			    				txtReturnAmount.setText("RETURN: " + country.getCurrencyCode() + "  " + String.format("%.2f", returnamt));
			    				txtReturnAmount.setTextColor(Color.BLACK);
			    				showCreditorInputs(View.GONE);
			    			} else {
			    				txtReturnAmount.setText("CREDIT: " + country.getCurrencyCode() + "  " + String.format("%.2f", returnamt * -1.0f));
			    				txtReturnAmount.setTextColor(Color.RED);
			    				showCreditorInputs(View.VISIBLE);
			    			}
			    		} else {
			    			btnMakeSale.setEnabled(false);
			    			btnMakeSaleAndPrintReceipt.setEnabled(false);
			    		}
		        	}
		        	catch (NumberFormatException ex) {
						// Text that does not parse, such as a lone ".", is only logged and the
						// labels keep their old values. The make-sale button was already enabled
						// above, so the click handler has to parse the amount again.
						Log.d("Miti", "Invalid number", ex);
					}
	        	}
	        }

			@Override
			public void afterTextChanged(Editable s) {
			}
	    });
	    
	    btnMakeSale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
				try {
					// A repeat of the watcher's parse, because the watcher enables this button
					// before it knows the text is a number.
					Float.parseFloat(txtAmountGiven.getText().toString().trim());
				} catch (NumberFormatException ex) {							
					alert.showAlertDialog(CheckOutShoppingCartItemsActivity.this, "Invalid Amount Given", "Please enter a valid amount given for this transaction", AlertDialogManager.AlertIconType.FAIL);
					txtAmountGiven.requestFocus();
					return;
				}
				
				// Read before choosing the path, so the cash path also passes whatever this field
				// holds into the sales.
				creditor_id = Creditor.Id.parse(txtCreditorID.getText().toString().trim());
				
				// Credit path, taken whenever the creditor fields are showing. AddCreditor runs
				// before AddSale so the creditor id it assigns is written into every sale; when it
				// refuses the creditor's fields nothing is recorded.
				if(txtCreditorName.getVisibility() == View.VISIBLE){
					if (!AddCreditor()) {
						return;
					}
					
					AddSale();
					
					txtReturnAmount.setTextColor(Color.BLACK);
					showCreditorInputs(View.GONE);
					txtTotalDue.setText("TOTAL DUE: " + country.getCurrencyCode() + " 0");
					txtReturnAmount.setText("RETURN: " + country.getCurrencyCode() + " 0");
					// Clearing the field fires the watcher with empty text, which disables both
					// buttons again.
					txtAmountGiven.setText("");
					
					btnMakeSaleAndPrintReceipt.setEnabled(false);
					btnMakeSale.setEnabled(false);
					
					// Returns to the checkout list with EXTRA_SUPPLY_LIST_DIRTY set, since AddSale
					// has just lowered inventory.
					Intent saleIntent = new Intent(getApplicationContext(), CheckOutActivity.class);
					saleIntent.putExtra(CheckOutActivity.EXTRA_SUPPLY_LIST_DIRTY, true);
					startActivity(saleIntent);
					// Finishing removes this screen, so back navigation cannot return to a cart
					// that has already been sold.
					finish();
					Toast toast = Toast.makeText(CheckOutShoppingCartItemsActivity.this, " Sale made successfully.", Toast.LENGTH_SHORT);
					toast.show();
				}
				
				// Cash path, taken when the amount given covers the total.
				else if(txtCreditorName.getVisibility() == View.GONE)
				{
					AddSale();
				
					txtReturnAmount.setTextColor(Color.BLACK);
					showCreditorInputs(View.GONE);
					txtTotalDue.setText("TOTAL DUE: " + country.getCurrencyCode() + "  0");
					txtReturnAmount.setText("RETURN: " + country.getCurrencyCode() + "  0");
					txtAmountGiven.setText("");
					
					btnMakeSaleAndPrintReceipt.setEnabled(false);
					btnMakeSale.setEnabled(false);
					
					Intent saleIntent = new Intent(getApplicationContext(), CheckOutActivity.class);
					saleIntent.putExtra(CheckOutActivity.EXTRA_SUPPLY_LIST_DIRTY, true);
					startActivity(saleIntent);
			        finish();
					Toast toast = Toast.makeText(CheckOutShoppingCartItemsActivity.this, " Sale made successfully.", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
	    });
	    
	    btnMakeSaleAndPrintReceipt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
			}
	    });
    }
    
    /**
     * Maps the checked radio button's label to "cash" or "mpesa", ignoring case and surrounding
     * spaces; any other label gives "". AddSale calls it once per cart item.
     */
    private String getSalePaymentType(){
    	String paymentType = "";
    	// get selected radio button from radioGroup
   		int selectedId = radioPaymentGroup.getCheckedRadioButtonId();
    				
   		// find the radiobutton by returned id
   		radioPaymentButton = (RadioButton) findViewById(selectedId);
   		if(radioPaymentButton.getText().toString().trim().equalsIgnoreCase("Cash")){
   			paymentType = "cash";
   		}
   		if(radioPaymentButton.getText().toString().trim().equalsIgnoreCase("M-Pesa")){
   			paymentType = "mpesa";
   		}
    	return paymentType;
    }
    
    /**
     * Does nothing when the cart is empty. If any step throws, txn.end still runs in the finally
     * block, but the exception skips the cart clear, so the items stay in the cart.
     */
    private void AddSale(){
    	if(PublicProcs.shoppingCartList.size() > 0){
			// Open up a transaction as we are going to remove these items from the inventory.
			DatabaseHandler.Transaction txn = db.new Transaction();
			try {
				// Metadata is read again through the transaction's connection so the facility id
				// comes from the same connection as the writes.
				md = Metadata.getInstance(db, txn.dbConn());
				SalesTxn salesTxn = new SalesTxn(
						SalesTxn.Id.UNASSIGNED,
						DateTime.now(), md.getFacilityID(), "ADD");
				db.addSalesTxn(salesTxn, txn.dbConn());
				// Read back after addSalesTxn, since the object started as UNASSIGNED; this one id
				// links every sale in the loop.
				SalesTxn.Id sales_transaction_id = salesTxn.getId();
				
				for(int i = 0; i < PublicProcs.shoppingCartList.size(); i++){
					ShoppingCartItem sc = PublicProcs.shoppingCartList.get(i);
					SupplyItem.Id supply_id = sc.getItemId();

					// The supply item's current snapshot is stored both by id and as an object on
					// each sale.
					SupplyItemSnapshot supply_snapshot = db
							.getSnapshotForSupplyItem(supply_id,
									txn.dbConn());
					SupplyItemSnapshot.Id supply_snapshot_id = supply_snapshot
							.getId();

					String sales_payment_type = getSalePaymentType();
					Double sales_item_quantity = sc.getQuantity();
					Double sales_amount = sc.getItemTotalPrice();
					Facility.Id sales_facility_id = md.getFacilityID();

					Sale sale = new Sale(
							Sale.Id.UNASSIGNED,
							supply_id,
							supply_snapshot_id,
							creditor_id,
							sales_payment_type,
							sales_item_quantity,
							sales_amount,
							sales_facility_id,
							sales_transaction_id,
							DateTime.now(), "ADD");
					sale.setSupplyItemSnapshot(supply_snapshot);
					db.addSale(sale, txn.dbConn());

					// The quantity is passed negated, so selling 3 units lowers that facility's
					// stock of the item by 3.
					db.modifySupplyInventory(sales_facility_id,
							-sales_item_quantity, supply_id, sale, null,
							null, null, null, false, txn.dbConn());
				}
               
			} finally {
				txn.end();
			}
		// The cart is cleared only after the transaction has ended.
		PublicProcs.shoppingCartList.clear();
    	}
    }
		
	/**
	 * Recomputes the credit from the last space-separated token of the total label. "TOTAL DUE:
	 * <code>  45,50" gives 45.50, and a given amount of 30 gives a creditor amount of 15.50.
	 * @return false when the name or phone is missing and no creditor was stored
	 */
	private boolean AddCreditor(){
    	md = Metadata.getInstance(db);
	   	
	   	String[] totalDue = txtTotalDue.getText().toString().split(" ");
    	float returnamt = Float.parseFloat(txtAmountGiven.getText().toString().trim()) - 
    					Float.parseFloat(totalDue[totalDue.length - 1].replace(",", "."));
	   	
    	String creditor_id_string = txtCreditorID.getText().toString();
		// An empty ID field gives UNASSIGNED, meaning a new creditor, rather than being parsed.
		creditor_id = creditor_id_string.isEmpty() ? Creditor.Id.UNASSIGNED : Creditor.Id.parse(creditor_id_string);
		String creditor_name = txtCreditorName.getText().toString().trim();
		String creditor_phone_num = txtCreditorMobile.getText().toString().trim();
		DateTime creditor_date_today = DateTime.now();
		// The shortfall becomes a positive amount owed, widened from float to Double.
		Double creditor_amount = returnamt * (-1.0);
		Facility.Id creditor_facility_id = md.getFacilityID();
		
		
		// The name is checked before the phone. Both checks run before any write, so a refusal
		// stores nothing and the caller skips AddSale.
		if(creditor_name == null || creditor_name.isEmpty()){
			alert.showAlertDialog(this, "Invalid Input!",
					"Please enter a name for the creditor", AlertDialogManager.AlertIconType.FAIL);
			txtCreditorName.requestFocus();
			return false;
		} else {
			if(creditor_phone_num == null || creditor_phone_num.isEmpty()){
				alert.showAlertDialog(this, "Invalid Input!",
						"Please enter a phone number for the creditor", AlertDialogManager.AlertIconType.FAIL);
				txtCreditorMobile.requestFocus();
				return false;
			} else {
			
				Creditor c = new Creditor(creditor_id, creditor_name, creditor_phone_num,
						creditor_date_today, creditor_amount, creditor_facility_id, "ADD");
				
				// Called without the sale transaction's connection, so the creditor row is written
				// separately from the sales. Its id is read back afterwards for AddSale.
				db.addCreditor(c);
				creditor_id = c.getId();
			}
		}
		return true;
    }
	
    /**
     * Labels and fields change together, and onClick tests txtCreditorName's visibility to choose
     * the cash or credit path.
     */
    private void showCreditorInputs(int visibility){
    	txtCreditorNameLabel.setVisibility(visibility);
    	txtCreditorMobileLabel.setVisibility(visibility);
    	txtCreditorName.setVisibility(visibility);
	   	txtCreditorMobile.setVisibility(visibility);
    }
}
