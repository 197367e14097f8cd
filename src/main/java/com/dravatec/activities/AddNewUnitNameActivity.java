/*
 * Edits an existing unit name or records a new one, chosen by the "activity_type" intent extra
 * ("edit" or "save", any case). onCreate binds the three text fields, then gives the one button a
 * label and a click listener for that mode. In edit mode the fields are prefilled from the
 * database record named by the "unit_name_id" extra, and clicks call updateUnitName. In save mode
 * clicks call addUnitName and then blank the fields. Both listeners trim input, need non-empty
 * singular and plural values before writing, and stamp the record with the facility id that
 * Metadata returns at click time.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;

public class AddNewUnitNameActivity extends DravaTecBaseActivity {

	/**
	 * Shared handler from getInstance, used both to load the record being edited and to write
	 * changes.
	 */
	private DatabaseHandler db;
    private EditText txtSingularUnitName  					= null;
    private EditText txtPluralUnitName  					= null;
    private EditText txtUnitNameDesc						= null;

    private AlertDialogManager alert 						= new AlertDialogManager();

	/**
	 * Built from the database handler; the listeners ask it for the current facility id on each
	 * click.
	 */
	private Metadata md										= null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		db = DatabaseHandler.getInstance(this);
		
		// The content view must be set before the findViewById lookups below, which search this
		// layout for the quantity-label fields and button.
		setContentView(R.layout.add_new_quantity_label);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		md = Metadata.getInstance(db);
		
        txtSingularUnitName    = (EditText) findViewById(R.id.txtQuantityLabelSingleNotation);
        txtPluralUnitName     = (EditText) findViewById(R.id.txtQuantityLabelPluralNotation);
        txtUnitNameDesc 		= (EditText) findViewById(R.id.txtQuantityLabelDescription);
		
		Intent in 	   = getIntent();
		// This extra must be present, since calling equalsIgnoreCase on a null value throws a
		// NullPointerException.
		final String activity_type = in.getStringExtra("activity_type");
		Button btnAddQuantity = (Button) findViewById(R.id.btnAddNewQuantityLabel);
		
		// The two mode checks are separate ifs, so a value matching neither "edit" nor "save"
		// leaves the button with its layout text and no listener.
		if(activity_type.equalsIgnoreCase("edit")){
			
			// Declared final so the click listener can reuse the same parsed id on every update.
			final UnitName.Id unitNameId = UnitName.Id.parse(in.getStringExtra("unit_name_id"));
			
			// Populate the fields' values using information from the local database.
			UnitName unitName 			= db.getUnitName(unitNameId);
			txtSingularUnitName.setText(unitName.getSingleNotation());
			txtPluralUnitName.setText((unitName.getPluralNotation()));
			txtUnitNameDesc.setText((unitName.getDescription()));
			
			btnAddQuantity.setText("Update Unit");
			btnAddQuantity.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Fetch the data from the edit controls.
					String singularNotation 	= txtSingularUnitName.getText().toString().trim();
					String pluralNotation		= txtPluralUnitName.getText().toString().trim();
					String unitNameTypeDescription   = txtUnitNameDesc.getText().toString().trim();
					Facility.Id FacilityID			= md.getFacilityID();
					
					// Singular is checked before plural, so when both are empty only the singular
					// message shows and focus goes to that field; the description may stay empty.
					if(singularNotation.length() <=0 ){
						alert.showAlertDialog(AddNewUnitNameActivity.this, "Invalid Input!", "Please enter a valid singular quantity label", AlertDialogManager.AlertIconType.FAIL);
						txtSingularUnitName.requestFocus();
					}
					else
						if(pluralNotation.length() <=0 ){
						alert.showAlertDialog(AddNewUnitNameActivity.this, "Invalid Input!", "Please enter a valid plural quantity label", AlertDialogManager.AlertIconType.FAIL);
						txtPluralUnitName.requestFocus();
					}
					else{
						// Update the changes to the local db.
						db.updateUnitName(new UnitName(unitNameId, singularNotation, pluralNotation, unitNameTypeDescription,
								FacilityID, false, "EDIT", false));
						// The fields keep their text after an update, so clicking again rewrites
						// the same id with whatever is shown.
						Toast.makeText(AddNewUnitNameActivity.this, "Quantity label details updated successfully", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		if(activity_type.equalsIgnoreCase("save")){
			
			// Clear EditText fields.
			txtSingularUnitName.setText("");
			txtPluralUnitName.setText("");
			txtUnitNameDesc.setText("");
			
			
			btnAddQuantity.setText("Save Unit");
			btnAddQuantity.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Fetch the data from the edit controls.
					String singularNotation 	= txtSingularUnitName.getText().toString().trim();
					String pluralNotation		= txtPluralUnitName.getText().toString().trim();
					String unitNameDescription	= txtUnitNameDesc.getText().toString().trim();
					// The record is built below with UnitName.Id.UNASSIGNED and the "ADD" tag,
					// where edit mode passes the parsed id and "EDIT"; both modes pass false for
					// the two boolean arguments.
					Facility.Id FacilityID			= md.getFacilityID();
					
					if(singularNotation.length() <=0 ){
						alert.showAlertDialog(AddNewUnitNameActivity.this, "Invalid Input!", "Please enter a valid value", AlertDialogManager.AlertIconType.FAIL);
						txtSingularUnitName.requestFocus();
					}
					else
						if(pluralNotation.length() <=0 ){
							alert.showAlertDialog(AddNewUnitNameActivity.this, "Invalid Input!", "Please enter a valid value", AlertDialogManager.AlertIconType.FAIL);
							txtPluralUnitName.requestFocus();
						}
					else{
						// Save the details to the local database.
						db.addUnitName(new UnitName(UnitName.Id.UNASSIGNED, singularNotation, pluralNotation,
								unitNameDescription, FacilityID, false, "ADD", false));
						
						// Clear EditText fields.
						txtSingularUnitName.setText("");
						// Blanking the fields after a save means a second click cannot resubmit
						// the same text: it fails the singular check instead.
						txtPluralUnitName.setText("");
						txtUnitNameDesc.setText("");
						
						Toast.makeText(AddNewUnitNameActivity.this, "Unit details saved successfully", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
}
