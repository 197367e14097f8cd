/*
 * Lets a user add a new supply item or edit an existing one, with the mode chosen by the
 * "activity_type" intent extra ("save" or "edit"). onCreate binds the form, fills the supplier and
 * unit spinners from the database for the current facility, and attaches the save handler for the
 * chosen mode. onResume rebuilds the unit spinner each time the screen comes back. The spinner
 * listeners copy the selected ids into supplier_id and quantity_label_id, and the save handlers
 * read those fields. A barcode scan returns through onActivityResult into the read-only barcode
 * field, and each save pairs the item write with an inventory change inside one database
 * transaction.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dravatec.R;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.IntentIntegrator;
import com.dravatec.utilities.IntentResult;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The views and the two selected ids are kept as fields so that the listeners, the button handlers
 * and onActivityResult, which all run after onCreate returns, can share them.
 */
public class AddNewSupplyActivity extends DravaTecBaseActivity {

    /**
     * Set in onCreate and also used by onResume; the activity lifecycle runs onCreate first, so it
     * is never null there.
     */
    private DatabaseHandler db;

    /**
     * Written only by the supplier spinner listener and saved as the item's preferred supplier.
     * The spinner reports its first entry once the adapter is laid out, so a non-empty list fills
     * this in even if the user never touches it.
     */
    private Supplier.Id supplier_id = null;
    /**
     * Written by the unit listeners in both onCreate and onResume. onResume also reads it to
     * restore the chosen unit after the adapter is replaced.
     */
    private UnitName.Id quantity_label_id = null;

    private TextView lblSupplyQuantity = null;
    private TextView lblSupplyQuantityReorderLevel = null;

    private EditText txtItemName = null;
    private Spinner spnSupplier = null;
    private EditText txtItemDescription = null;
    private EditText txtItemQuantity = null;
    private EditText txtItemStrength = null;
    private EditText txtItemPreferredSupplierCost = null;
    private EditText txtItemPreferredSupplierSKU = null;
    private Spinner spnQuantityLabel = null;
    private EditText txtItemReorderLevel = null;
    private EditText txtItemUnitPrice = null;
    private EditText txtItemBrand = null;
    private EditText txtItemDrugClass = null;
    private EditText txtItemBarcodeDetails = null;
    private AlertDialogManager alert = new AlertDialogManager();
    /**
     * Gives the current facility id and whether the user is an admin; every database query in this
     * activity is scoped to md.getFacilityID().
     */
    private Metadata md = null;

    /**
     * The unit-name list is rebuilt from the database on every resume, replacing the adapter set
     * in onCreate. A fresh listener is attached that indexes the new id list, so positions and ids
     * stay aligned, and the unit already chosen stays chosen.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // The same query as in onCreate, so the unit list matches the one built there.
        List<UnitName> quantityTypes = db.getAllUnitNames(md.getFacilityID(), true);

        // The names and ids are filled in the same order, so adapter position i always maps to
        // quantityTypeIDS.get(i).
        final List<String> quantityTypeNames = new ArrayList<String>();
        final List<UnitName.Id> quantityTypeIDS = new ArrayList<UnitName.Id>();
        for (UnitName unitName: quantityTypes)
        {
            quantityTypeNames.add(unitName.getPluralNotation());
            quantityTypeIDS.add(unitName.getId());
        }

        ArrayAdapter<String> dataAdapter1 =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, quantityTypeNames);

        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnQuantityLabel.setAdapter(dataAdapter1);
        // The new adapter starts at the first entry; the unit chosen before (e.g. before a
        // barcode scan) is chosen again.
        if (quantity_label_id != null) {
            spnQuantityLabel.setSelection(quantityTypeIDS.indexOf(quantity_label_id));
        }

        // Replaces the onCreate listener, because that listener indexes the id list that belonged
        // to the old adapter.
        spnQuantityLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes the list built in this call, which is the one backing the
                // current adapter.
                quantity_label_id = quantityTypeIDS.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById below, and md must be fetched after db
        // because Metadata.getInstance takes it.
        super.onCreate(savedInstanceState);

        db = DatabaseHandler.getInstance(this);

        setContentView(R.layout.add_new_inventory_supply);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        md = Metadata.getInstance(db);

        spnSupplier = (Spinner) findViewById(R.id.spinnerInventoryAddItemSupplierName);
        spnQuantityLabel = (Spinner) findViewById(R.id.spinnerInventoryAddItemQuantityNotation);
        txtItemName = (EditText) findViewById(R.id.txtInventoryAddItemName);
        txtItemDescription = (EditText) findViewById(R.id.txtInventoryAddItemDescription);
        txtItemQuantity = (EditText) findViewById(R.id.txtInventoryAddItemQuantity);
        txtItemStrength = (EditText) findViewById(R.id.txtInventoryAddItemStrength);
        txtItemPreferredSupplierCost = (EditText) findViewById(R.id.txtInventoryAddItemPreferredSupplierCost);
        txtItemPreferredSupplierSKU = (EditText) findViewById(R.id.txtInventoryAddItemPreferredSupplierSKU);

        txtItemReorderLevel = (EditText) findViewById(R.id.txtInventoryAddItemQuantityReorderlevel);
        txtItemUnitPrice = (EditText) findViewById(R.id.txtInventoryAddItemUnitPrice);
        txtItemBrand = (EditText) findViewById(R.id.txtInventoryAddItemBrand);
        txtItemDrugClass = (EditText) findViewById(R.id.txtInventoryAddItemDrugClass);
        txtItemBarcodeDetails = (EditText) findViewById(R.id.txtInventoryAddItemBarcodeDetails);

        // allow decimal numbers for quantity, reorder level, unit price and supplier cost
        txtItemQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txtItemReorderLevel.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txtItemUnitPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txtItemPreferredSupplierCost.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        lblSupplyQuantity = (TextView) findViewById(R.id.lblSupplyQuantity);
        lblSupplyQuantityReorderLevel = (TextView) findViewById(R.id.lblQuantityReorderLevel);

        final Intent in = getIntent();
        // Only "edit" and "save" (case-insensitive) attach a handler to the add button further
        // down. Any other value leaves the button with no click listener from this code.
        final String activity_type = in.getStringExtra("activity_type");

        final List<Supplier> suppliers = db.getAllSuppliers(md.getFacilityID());

        // Parallel lists, so a spinner position also indexes the matching supplier id.
        final List<String> supplierNames = new ArrayList<String>();
        final List<Supplier.Id> supplierIDS = new ArrayList<Supplier.Id>();
        for (Supplier supplier: suppliers)
        {
            supplierNames.add(supplier.getName());
            supplierIDS.add(supplier.getId());
        }

        ArrayAdapter<String> dataAdapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, supplierNames);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnSupplier.setAdapter(dataAdapter);

        spnSupplier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes supplierIDS, which was built in the same order as the
                // adapter's names.
                supplier_id = supplierIDS.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });

        // The quantity field is locked only when the user is not an admin and the facility setting
        // is exactly the string "true"; the comparison is case-sensitive.
        if (!md.isUserAdmin() && db.getSettingsValue(md.getFacilityID(), "only_admin_can_modify_item_quantities").equals("true")) {
            // The same color is applied to the field's background and its text so the field looks
            // disabled.
            txtItemQuantity.getBackground().setColorFilter(0x88000000, PorterDuff.Mode.SRC_IN);
            txtItemQuantity.setTextColor(0x88000000);
            // Returning true consumes every touch, so the field never gains focus or a keyboard
            // from a touch. The alert is shown only on ACTION_DOWN, so it appears once per
            // gesture.
            txtItemQuantity.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    if (arg1.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Access denied", "You must be an administrator to edit the supply quantity", AlertDialogManager.AlertIconType.FAIL);
                    }
                    return true;
                }
            });
        }

        // Builds the unit spinner the same way onResume does. onResume later replaces this
        // adapter, but these lists are still used by the edit mode's posted selection below.
        List<UnitName> quantityTypes = db.getAllUnitNames(md.getFacilityID(), true);

        final List<String> quantityTypeNames = new ArrayList<String>();
        final List<UnitName.Id> quantityTypeIDS = new ArrayList<UnitName.Id>();
        for (UnitName unitName: quantityTypes)
        {
            quantityTypeNames.add(unitName.getPluralNotation());
            quantityTypeIDS.add(unitName.getId());
        }

        ArrayAdapter<String> dataAdapter1 =
                new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, quantityTypeNames);

        dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnQuantityLabel.setAdapter(dataAdapter1);

        spnQuantityLabel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                quantity_label_id = quantityTypeIDS.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        Button btnScanBarcode = (Button) findViewById(R.id.btnScanItemBarcode);
        btnScanBarcode.setOnClickListener(new View.OnClickListener() {

            @Override
            //Respond to click events
            public void onClick(View v) {
                //Start a barcode scan
                IntentIntegrator integrator = new IntentIntegrator(AddNewSupplyActivity.this);
                // The scan result comes back through onActivityResult.
                integrator.initiateScan();
            }
        });

        final Button btnAddToStock = (Button) findViewById(R.id.btnAddNewInventoryItemToStock);

        if (activity_type.equalsIgnoreCase("edit")) {
            // The supply_id extra is parsed and the item is loaded once to fill the form; the save
            // handler reloads it inside its own transaction.
            final SupplyItem.Id itemID = SupplyItem.Id.parse(in.getStringExtra("supply_id"));
            final SupplyItem supply = db.getSupplyItem(itemID);
            if (supply.getPreferredSupplierId() != null) {
                Log.d("Preferred supplier id is ", supply.getPreferredSupplierId().toString());
            }
            // select the stored values after pending UI work has run
            spnSupplier.post(new Runnable() {
                @Override
                public void run() {
                    // Selecting the entry fires the supplier listener, which in turn sets
                    // supplier_id to the stored preferred supplier.
                    spnSupplier.setSelection(supplierIDS.indexOf(supply.getPreferredSupplierId()));
                }
            });
            spnQuantityLabel.post(new Runnable() {
                @Override
                public void run() {
                    // Selecting the entry fires the unit listener, which in turn sets
                    // quantity_label_id to the stored unit.
                    spnQuantityLabel.setSelection(quantityTypeIDS.indexOf(supply.getUnitNameId()));
                }
            });
            //Set values for any editable text fields
            txtItemName.setText(supply.getName());
            txtItemDescription.setText(supply.getDescription());
            txtItemStrength.setText(supply.getStrength());
            // Prices are shown through Util.priceAsString and read back with Util.parseDouble on
            // save.
            txtItemPreferredSupplierCost.setText(Util.priceAsString(supply.getPreferredSupplierItemCost()));
            txtItemPreferredSupplierSKU.setText(supply.getPreferredSupplierItemSku());
            // The stored quantity is shown here. On save it is not written directly; it is
            // compared with the stored value to work out an inventory change.
            txtItemQuantity.setText(supply.getQuantity().toString());
            txtItemReorderLevel.setText(supply.getReorderLevel().toString());
            txtItemUnitPrice.setText(Util.priceAsString(supply.getPrice()));
            txtItemBrand.setText(supply.getBrand());
            txtItemDrugClass.setText(supply.getDrugClass());
            // The field is made focusable only for the moment its text is set and then made
            // non-focusable again, so the user can see it but not type in it; onActivityResult
            // uses the same pattern.
            txtItemBarcodeDetails.setFocusable(true);
            txtItemBarcodeDetails.setFocusableInTouchMode(true);
            txtItemBarcodeDetails.setText(supply.getBarcodeDetails());
            txtItemBarcodeDetails.setFocusable(false);
            txtItemBarcodeDetails.setFocusableInTouchMode(false);

            //Set the button text
            btnAddToStock.setText("Update Supply Details");

            btnAddToStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Each field is read at click time and trimmed, so a field holding only spaces
                    // counts as empty in the checks below.
                    String itemName = txtItemName.getText().toString().trim();
                    String itemDescription = txtItemDescription.getText().toString().trim();
                    String itemQuantity = txtItemQuantity.getText().toString().trim();
                    String itemReorderLevel = txtItemReorderLevel.getText().toString().trim();
                    String itemUnitPrice = txtItemUnitPrice.getText().toString().trim();
                    String itemBrand = txtItemBrand.getText().toString().trim();
                    String itemDrugClass = txtItemDrugClass.getText().toString().trim();
                    DateTime dateToday = DateTime.now();
                    String itemBarcodeDetails = txtItemBarcodeDetails.getText().toString().trim();
                    String itemFacilityID = String.valueOf(md.getFacilityID());
                    String itemStrength = txtItemStrength.getText().toString().trim();
                    String itemPreferredSupplierCost = txtItemPreferredSupplierCost.getText().toString().trim();
                    String itemPreferredSupplierSKU = txtItemPreferredSupplierSKU.getText().toString().trim();

                    // Check that the required fields are filled in
                    if (itemName.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item name", AlertDialogManager.AlertIconType.FAIL);
                        txtItemName.requestFocus();
                    } else if (itemQuantity.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item quantity", AlertDialogManager.AlertIconType.FAIL);
                        txtItemQuantity.requestFocus();

                    } else if (itemReorderLevel.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item reorder level.", AlertDialogManager.AlertIconType.FAIL);
                        txtItemReorderLevel.requestFocus();

                    } else if (itemUnitPrice.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item unit price", AlertDialogManager.AlertIconType.FAIL);
                        txtItemUnitPrice.requestFocus();

                    } else {

                        // Reached only when name, quantity, reorder level and unit price are all
                        // non-empty. Description, brand, drug class, strength and the supplier
                        // fields may be empty.
                        DatabaseHandler.Transaction txn = db.new Transaction();
                        try {
                            // The item is reloaded inside the transaction so the quantity change
                            // is measured against the value stored at save time, not the one shown
                            // when the screen opened.
                            SupplyItem oldSupply = db.getSupplyItem(itemID, txn.dbConn());
                            // Reorder quantity and quantity are copied from the stored item, so
                            // this update leaves stock alone, and the name is saved with its first
                            // letter capitalized.
                            SupplyItem updateSupply = new SupplyItem(
                                    itemID,
                                    capitalize(itemName),
                                    itemDescription,
                                    oldSupply.getReorderQuantity(),
                                    Util.parseDouble(itemReorderLevel),
                                    dateToday,
                                    oldSupply.getQuantity(),
                                    Util.parseDouble(itemUnitPrice),
                                    supplier_id,
                                    itemBrand,
                                    itemDrugClass,
                                    itemBarcodeDetails,
                                    Facility.Id.parse(itemFacilityID),
                                    quantity_label_id,
                                    itemStrength,
                                    Util.parseDouble(itemPreferredSupplierCost),
                                    itemPreferredSupplierSKU,
                                    "",
                                    false,
                                    null,
                                    "EDIT",
                                    false
                            );
                            db.updateSupplyItem(updateSupply, txn.dbConn());
                            // For example, stored 10 and field 12.5 give a change of 2.5, which is
                            // recorded below; a field of 10 gives 0 and nothing is recorded.
                            Double quantityChange = Util.parseDouble(itemQuantity) - oldSupply.getQuantity();
                            // doubleEquals is used instead of == for the zero test. The admin rule
                            // from onCreate is checked again here, so a non-admin's quantity edit
                            // never changes stock while the setting is on.
                            if (!Util.doubleEquals(quantityChange, 0.0) &&
                                (md.isUserAdmin() || !db.getSettingsValue(md.getFacilityID(), "only_admin_can_modify_item_quantities", txn.dbConn()).equals("true"))) {
                                // Records the change against the item's facility and id, passing
                                // false in the flag position where the add handler passes true.
                                db.modifySupplyInventory(
                                        updateSupply.getFacilityId(),
                                        quantityChange,
                                        updateSupply.getId(),
                                        null, null, null, null, null,
                                        false,
                                        txn.dbConn()
                                );
                            }
                        } finally {
                            // end() runs whether or not the writes throw. An exception still
                            // leaves onClick, so setResult, finish and the toast are then skipped.
                            txn.end();
                        }

                        // Tells the launching activity that the item was saved.
                        setResult(RESULT_OK);
                        finish();
                        Toast.makeText(AddNewSupplyActivity.this, "Supply details updated successfully", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        // A separate check from the edit branch; since one string cannot equal both "edit" and
        // "save", at most one handler is attached.
        if (activity_type.equalsIgnoreCase("save")) {

            //Set the button text
            btnAddToStock.setText("Add Supply to stock");

            btnAddToStock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts as UNASSIGNED. The inventory call below reads addSupplies.getId()
                    // after addSupplyItem, so the add must come first.
                    SupplyItem.Id itemID = SupplyItem.Id.UNASSIGNED;
                    String itemName = txtItemName.getText().toString().trim();
                    String itemDescription = txtItemDescription.getText().toString().trim();
                    String itemQuantity = txtItemQuantity.getText().toString().trim();
                    String itemReorderLevel = txtItemReorderLevel.getText().toString().trim();
                    String itemUnitPrice = txtItemUnitPrice.getText().toString().trim();
                    String itemBrand = txtItemBrand.getText().toString().trim();
                    String itemDrugClass = txtItemDrugClass.getText().toString().trim();
                    DateTime dateToday = DateTime.now();
                    String itemBarcodeDetails = txtItemBarcodeDetails.getText().toString().trim();
                    Facility.Id itemFacilityID = md.getFacilityID();
                    String itemStrength = txtItemStrength.getText().toString().trim();
                    String itemPreferredSupplierCost = txtItemPreferredSupplierCost.getText().toString().trim();
                    String itemPreferredSupplierSKU = txtItemPreferredSupplierSKU.getText().toString().trim();

                    // Check that the required fields are filled in
                    if (itemName.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item name", AlertDialogManager.AlertIconType.FAIL);
                        txtItemName.requestFocus();
                    } else if (itemQuantity.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item quantity", AlertDialogManager.AlertIconType.FAIL);
                        txtItemQuantity.requestFocus();

                    } else if (itemReorderLevel.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item reorder level.", AlertDialogManager.AlertIconType.FAIL);
                        txtItemReorderLevel.requestFocus();

                    } else if (itemUnitPrice.length() <= 0) {
                        alert.showAlertDialog(AddNewSupplyActivity.this, "Invalid Input!", "Please enter a valid item unit price", AlertDialogManager.AlertIconType.FAIL);
                        txtItemUnitPrice.requestFocus();

                    } else {
                        // Reorder quantity starts at 0, and the quantity typed in is stored on the
                        // item and then recorded again as an inventory change.
                        SupplyItem addSupplies = new SupplyItem(itemID, capitalize(itemName), itemDescription, (double) 0, Util.parseDouble(itemReorderLevel),
                                dateToday, Util.parseDouble(itemQuantity), Util.parseDouble(itemUnitPrice), supplier_id, itemBrand, itemDrugClass, itemBarcodeDetails, itemFacilityID, quantity_label_id, itemStrength, Util.parseDouble(itemPreferredSupplierCost), itemPreferredSupplierSKU, "", null, null, "ADD", false);

                        DatabaseHandler.Transaction txn = db.new Transaction();
                        try {
                            db.addSupplyItem(addSupplies, txn.dbConn());
                            // The whole starting quantity is recorded as a change with the flag
                            // set to true. For example, a quantity of 25 stores the item with 25
                            // and records a change of +25.
                            db.modifySupplyInventory(addSupplies.getFacilityId(), addSupplies.getQuantity(), addSupplies.getId(), null, null, null, null, null, true, txn.dbConn());
                        } finally {
                            txn.end();
                        }

                        setResult(RESULT_OK);
                        finish();
                        Toast.makeText(AddNewSupplyActivity.this, "Supply details added successfully", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // A null result leaves the barcode field unchanged.
        if (scanResult != null) {
            //we have a result
            String scanContent = scanResult.getContents();
            String scanFormat = scanResult.getFormatName();
            // The platform line separator splits the format and contents onto two lines.
            String lineSep = System.getProperty("line.separator");

            txtItemBarcodeDetails.setFocusable(true);
            txtItemBarcodeDetails.setFocusableInTouchMode(true);

            txtItemBarcodeDetails.setText("");
            // The field ends up holding two lines, "Format: <format>" and "Contents: <contents>",
            // which replace any earlier text; this whole string is what is saved as the barcode
            // details.
            txtItemBarcodeDetails.setText("Format: " + scanFormat);
            txtItemBarcodeDetails.append(lineSep + "Contents: " + scanContent);

            txtItemBarcodeDetails.setFocusable(false);
            txtItemBarcodeDetails.setFocusableInTouchMode(false);
        }
    }

    /**
     * Uppercases only the first character and keeps the rest as typed. For example, "aspirin"
     * becomes "Aspirin", "iBUPROFEN" becomes "IBUPROFEN", and null or "" becomes "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        // A first character that is not a letter, such as "5" in "5ml", is not uppercase and goes
        // through toUpperCase, which returns it unchanged.
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
