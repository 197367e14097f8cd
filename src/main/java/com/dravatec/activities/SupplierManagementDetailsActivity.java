/*
 * Shows a form for creating or editing a supplier and its one contact-person record, chosen by the
 * "activity_type" intent extra ("save" or "edit"). onCreate binds every widget, loads the facility
 * metadata and its country, and wires the two reorder checkboxes so that a user toggle leaves
 * exactly one of them ticked. It then installs one click handler on the shared button. The handler
 * validates the fields in a fixed order, shows an alert and focuses the first bad field, or writes
 * both records through DatabaseHandler, closes the screen and shows a toast.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.dravatec.R;
import com.dravatec.classes.Country;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.List;

public class SupplierManagementDetailsActivity extends DravaTecBaseActivity {
    private DatabaseHandler db;
    private EditText txtSupplierName=null, txtLocation=null,
            txtMobile=null, txtEmail = null;
    private CheckBox chkDeliversToFacility=null,chkGivesCredit=null,
            chkReorderViaSms=null,chkReorderViaEmail=null;
    private EditText txtSupplierDetailsName=null, txtSupplierDetailsMobile=null, txtSupplierDetailsEmail = null;
    private AlertDialogManager alert = new AlertDialogManager();
    /**
     * Set in onCreate; supplies the country ID used for phone validation and the facility ID
     * stamped on every saved or updated record.
     */
    private Metadata md = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = DatabaseHandler.getInstance(this);
		setContentView(R.layout.supplier_details);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		txtSupplierName = (EditText) findViewById(R.id.supplier_name);
		txtLocation = (EditText) findViewById(R.id.supplier_location);
		txtMobile = (EditText) findViewById(R.id.supplier_mobile);
		txtEmail = (EditText) findViewById(R.id.supplier_email);
		chkDeliversToFacility = (CheckBox) findViewById(R.id.chkDeliversToFacility);
		chkGivesCredit = (CheckBox) findViewById(R.id.chkGivesCredit);
		chkReorderViaSms = (CheckBox) findViewById(R.id.chkReorderViaSms);
		chkReorderViaEmail = (CheckBox) findViewById(R.id.chkReorderViaEmail);
		txtSupplierDetailsName = (EditText) findViewById(R.id.txtSupplierDetailsName);
		txtSupplierDetailsMobile = (EditText) findViewById(R.id.txtSupplierDetailsMobile);
		txtSupplierDetailsEmail = (EditText) findViewById(R.id.txtSupplierDetailsEmail);
		
		Intent in = getIntent();
		String activity_type = in.getStringExtra("activity_type");
		md = Metadata.getInstance(db);
		// Captured by both click handlers: its code drives phone-number validation and its English
		// name appears in the error messages.
		Country country = db.getCountry(md.getCountryID());		
		
		chkReorderViaSms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked){
    			// Checking SMS unchecks email, so the two options stay mutually exclusive.
    			if(isChecked){
    				//uncheck chkReorderViaEmail
    				chkReorderViaEmail.setChecked(isChecked?false:true);
    			}else if(!isChecked) {
    				// Unchecking SMS while email is also unchecked re-ticks SMS, so the user
    				// cannot clear both boxes by hand.
    				if(!chkReorderViaSms.isChecked() && !chkReorderViaEmail.isChecked()){
        				chkReorderViaSms.setChecked(true);
        			}
    			}
    		}
    		});
		 
		// Mirrors the SMS listener. Android only fires these listeners when the state really
		// changes, so the two programmatic setChecked calls do not loop forever.
		chkReorderViaEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
    		public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked){
    			if(isChecked){
    				//uncheck chkReorderViaSms
    				chkReorderViaSms.setChecked(isChecked?false:true);
    			}else if(!isChecked) {
    				// If the user unchecks email while SMS is off, SMS is ticked, which makes SMS
    				// the fallback choice. Ticking SMS then fires its listener, which tries to
    				// uncheck email, but email is already off.
    				if(!chkReorderViaSms.isChecked() && !chkReorderViaEmail.isChecked()){
        				chkReorderViaSms.setChecked(true);
        			}
    			}    			
    		}
    		});
		
		final Button btnSaveSupplier = (Button) findViewById(R.id.btnSaveSupplier);
		
		// The extra must be present, or equalsIgnoreCase on a null value throws. Any value other
		// than "save" or "edit" leaves the button without a click handler.
		if(activity_type.equalsIgnoreCase("save")){
			//clear all
			clearTxtBoxes();
			btnSaveSupplier.setText("Save Supplier");
			btnSaveSupplier.setOnClickListener(new View.OnClickListener() {
		    			
		    			public void onClick(View v) {
		    				//validate data
		    				String supplierName = txtSupplierName.getText().toString().trim();
		    				String supplierLocation = txtLocation.getText().toString().trim();
		    				String supplierMobile = txtMobile.getText().toString().trim();
		    				String supplierEmail = txtEmail.getText().toString().trim();
		    				Boolean suppliersDeliversToFacility = chkDeliversToFacility.isChecked();
		    				Boolean supplierGivesCredit = chkGivesCredit.isChecked();
		    				// Stays "" only if neither box is ticked. If both were ticked, email
		    				// would win because it is tested last.
		    				String supplierPreferredReorderMethod = "";
		    				if(chkReorderViaSms.isChecked()){
		    					supplierPreferredReorderMethod = "sms";
		    				}
		    				if(chkReorderViaEmail.isChecked()){
		    					supplierPreferredReorderMethod = "email";
		    				}
		    				String supplierDetailsName = txtSupplierDetailsName.getText().toString().trim();
		    				String supplierDetailsMobile = txtSupplierDetailsMobile.getText().toString().trim();
		    				String supplierDetailsEmail = txtSupplierDetailsEmail.getText().toString().trim();
		    				
		    				// Validation order: supplier name, supplier mobile length, supplier
		    				// mobile for the country, supplier email, contact mobile, contact
		    				// email. Only the first failure is reported.
		    				if(supplierName.length()<=0){
		    					alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Invalid Input", "Please enter a valid supplier name", AlertDialogManager.AlertIconType.FAIL);
		    					txtSupplierName.requestFocus();
		    				}
		    				else if(supplierMobile.length()<=4){
		    					alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid phone number", AlertDialogManager.AlertIconType.FAIL);
		    					txtMobile.requestFocus();
		    				}
		    				else{
		    					if(supplierMobile.length()>4){
									// Checks the number against the current facility country's
									// code. A failure returns at once, so later checks never run.
									boolean isValid = PublicProcs.CheckIfPhoneNumberisValid(supplierMobile, country.getCode());
									if(!isValid){
										alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!!", "Please enter a valid mobile phone number for " + country.getEnglishName(), AlertDialogManager.AlertIconType.FAIL);
			    						txtMobile.requestFocus();
			    						return;
									}
			    					
			    				}
			    				// An empty email is accepted; only a non-empty one must pass the
			    				// format check.
			    				if(supplierEmail.length()>0 && !PublicProcs.checkIfEmailIsValid(supplierEmail)){
			    					alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid supplier email", AlertDialogManager.AlertIconType.FAIL);
			    					txtEmail.requestFocus();
			    				}
			    				else{
			    					// The contact mobile is optional. If one is given, it must be
			    					// longer than 4 characters and valid for the country.
			    					if(supplierDetailsMobile.length()>0){
										if(supplierDetailsMobile.length()<=4){
											alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!!", "Please enter a valid mobile phone number", AlertDialogManager.AlertIconType.FAIL);
				    						txtSupplierDetailsMobile.requestFocus();
				    						return;
										}
										
										boolean isValid = PublicProcs.CheckIfPhoneNumberisValid(supplierDetailsMobile, country.getCode());
										if(!isValid){
											alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!!", "Please enter a valid mobile phone number for " + country.getEnglishName(), AlertDialogManager.AlertIconType.FAIL);
				    						txtSupplierDetailsMobile.requestFocus();
				    						return;
										}
				    				}
				    				if(supplierDetailsEmail.length()>0 && !PublicProcs.checkIfEmailIsValid(supplierDetailsEmail)){
				    					alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid supplier email", AlertDialogManager.AlertIconType.FAIL);
				    					txtSupplierDetailsEmail.requestFocus();
				    				}
				    				else{
				    					//no errors, save data
				    					//save data to LocalDB
				    					Supplier s = new Supplier(Supplier.Id.UNASSIGNED, 
				    							capitalize(supplierName), 
				    							capitalize(supplierLocation), 
				    							supplierMobile, 
				    							supplierEmail, 
				    							suppliersDeliversToFacility, 
				    							supplierGivesCredit, 
				    							supplierPreferredReorderMethod, 
				    							md.getFacilityID(), 
				    							"ADD", 
				    							false);
				    					// The supplier is stored first. The contact record below
				    					// takes its supplier link from s.getId(), which is read
				    					// after this call.
				    					db.addSupplier(s);
				    					db.addSupplierPersonalInfo(new SupplierPersonalInfo(SupplierPersonalInfo.Id.UNASSIGNED, 
				    							supplierDetailsEmail, 
				    							s.getId(), 
				    							supplierDetailsMobile, 
				    							capitalize(supplierDetailsName), 
				    							md.getFacilityID(), 
				    							"ADD"));
				    					// The toast uses this activity as its context and still
				    					// shows after finish() closes the screen.
				    					finish();
				    					Toast.makeText(SupplierManagementDetailsActivity.this, "Supplier added successfully.", Toast.LENGTH_SHORT).show();
				    				}
			    				}
		    				}
		    			}
		    		});
		}
		
		if(activity_type.equalsIgnoreCase("edit")){
			// The edit path needs a "supplier_id" extra in the format that Supplier.Id.parse
			// accepts.
			Supplier.Id supplierID = Supplier.Id.parse(in.getStringExtra("supplier_id"));
			
			Supplier supplier = db.getSupplier(supplierID);
			//get supplierPersonalInfo
			List<SupplierPersonalInfo> spis = db.getAllSupplierPersonalInfosWithSupplierId(supplier.getId());
			// The edit path requires exactly one contact record for the supplier. spis.get(0)
			// below relies on that.
			Util.assertTrue(spis.size() == 1);
			
			SupplierPersonalInfo spi = spis.get(0);
			
			txtSupplierName.setText(supplier.getName());
			txtLocation.setText(supplier.getLocation());
			txtMobile.setText(supplier.getPhoneNumber());
			txtEmail.setText(supplier.getEmail());
			chkDeliversToFacility.setChecked(supplier.getDeliversToFacility());
			chkGivesCredit.setChecked(supplier.getGivesCredit());
			// Any stored method other than "sms", including "", ticks email. That setChecked call
			// also fires the email listener, which unchecks SMS.
			if(supplier.getPreferredReorderMethod().equalsIgnoreCase("sms")){
				chkReorderViaSms.setChecked(true);
			}else{
				chkReorderViaEmail.setChecked(true);
			}
			
			txtSupplierDetailsName.setText(spi.getName());
			txtSupplierDetailsMobile.setText(spi.getMobile());
			txtSupplierDetailsEmail.setText(spi.getEmail());
			
			// The new handler replaces any earlier one, so in edit mode the button only updates
			// records.
			btnSaveSupplier.setText("Update Supplier Details");
			btnSaveSupplier.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					//validate data
					String supplierName = txtSupplierName.getText().toString().trim();
					String supplierLocation = txtLocation.getText().toString().trim();
					String supplierMobile = txtMobile.getText().toString().trim();
					String supplierEmail = txtEmail.getText().toString().trim();
					Boolean suppliersDeliversToFacility = chkDeliversToFacility.isChecked();
					Boolean supplierGivesCredit = chkGivesCredit.isChecked();
					String supplierPreferredReorderMethod = "";
					if(chkReorderViaSms.isChecked()){
						supplierPreferredReorderMethod = "sms";
					}
					if(chkReorderViaEmail.isChecked()){
						supplierPreferredReorderMethod = "email";
					}
					String supplierDetailsName = txtSupplierDetailsName.getText().toString().trim();
					String supplierDetailsMobile = txtSupplierDetailsMobile.getText().toString().trim();
					String supplierDetailsEmail = txtSupplierDetailsEmail.getText().toString().trim();
					
					if(supplierName.length()<=0){
						alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Invalid Input", "Please enter a valid supplier name", AlertDialogManager.AlertIconType.FAIL);
						txtSupplierName.requestFocus();
					}
					else if(supplierMobile.length()<=4){
						alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid phone number", AlertDialogManager.AlertIconType.FAIL);
						txtMobile.requestFocus();
					}
					else{
						if(supplierMobile.length()>4){
							boolean isValid = PublicProcs.CheckIfPhoneNumberisValid(supplierMobile, country.getCode());
							if(!isValid){
								alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!!", "Please enter a valid mobile phone number for " + country.getEnglishName(), AlertDialogManager.AlertIconType.FAIL);
								txtMobile.requestFocus();
								return;
							}
						}
						if(supplierEmail.length()>0 && !PublicProcs.checkIfEmailIsValid(supplierEmail)){
							alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid supplier email", AlertDialogManager.AlertIconType.FAIL);
							txtEmail.requestFocus();
						}
						else{
							// Unlike the save path, there is no length check here, so a short
							// contact number such as "123" goes straight to the country validator.
							if(supplierDetailsMobile.length()>0){
								boolean isValid = PublicProcs.CheckIfPhoneNumberisValid(supplierDetailsMobile, country.getCode());
								if(!isValid){
									alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!!", "Please enter a valid mobile phone number for " + country.getEnglishName(), AlertDialogManager.AlertIconType.FAIL);
									txtSupplierDetailsMobile.requestFocus();
									return;
								}
							}
							if(supplierDetailsEmail.length()>0 && !PublicProcs.checkIfEmailIsValid(supplierDetailsEmail)){
								alert.showAlertDialog(SupplierManagementDetailsActivity.this, "Input Error!", "Please enter a valid supplier email", AlertDialogManager.AlertIconType.FAIL);
								txtSupplierDetailsEmail.requestFocus();
							}
							else{
								//update details
								//need details ID
								SupplierPersonalInfo.Id supplierPersonalDetailsID = spi.getId();
								// Both updates reuse the loaded supplierID and the contact
								// record's own ID, so existing rows are rewritten rather than new
								// ones added. Both records are tagged "EDIT" instead of "ADD".
								db.updateSupplier(new Supplier(supplierID,
										capitalize(supplierName), 
										capitalize(supplierLocation), 
										supplierMobile, 
										supplierEmail, 
										suppliersDeliversToFacility, 
										supplierGivesCredit, 
										supplierPreferredReorderMethod, 
										md.getFacilityID(), 
										"EDIT", 
										false));
								db.updateSupplierPersonalInfo(new SupplierPersonalInfo(supplierPersonalDetailsID, 
										supplierDetailsEmail, 
										supplierID, 
										supplierDetailsMobile, 
										capitalize(supplierDetailsName), 
										md.getFacilityID(), 
										"EDIT"));
								finish();
								Toast.makeText(SupplierManagementDetailsActivity.this, "Supplier details updated successfully", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});
		}
		
	}
	
	/**
	 * Uppercases only the first character and leaves the rest unchanged. For example, "nairobi
	 * road" becomes "Nairobi road", "ACME" is returned as is, and null or "" becomes "".
	 */
	private String capitalize(String s){
		if(s == null || s.length()==0)
    		return "";
		else{
	        char first = s.charAt(0);
	        if (Character.isUpperCase(first) )
	            return s;
	        else
	            return Character.toUpperCase(first) + s.substring(1);
		}
	}
	
	/**
	 * Resets the text fields and the delivery and credit boxes for a new entry. The reorder
	 * checkboxes are left alone, so their listeners are not triggered.
	 */
	private void clearTxtBoxes(){
		txtSupplierName.setText("");
		txtLocation.setText("");
		txtMobile.setText("");
		txtEmail.setText("");
		chkDeliversToFacility.setChecked(false);
		chkGivesCredit.setChecked(false);
		txtSupplierDetailsName.setText("");
		txtSupplierDetailsMobile.setText("");
		txtSupplierDetailsEmail.setText("");
	}
	
}
