package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.Util;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Silences lint's API-level check for the whole class, so calls newer than the minimum SDK are not
 * flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class SyncActivity extends Activity {
	/*
	 * Static constants
	 */
    static byte[] sDoubleQuoteBytes = "\"".getBytes(SyncActivity.utf8Charset);
    /**
     * The JSON punctuation is encoded to bytes once, so the digest loops below feed fixed bytes
     * instead of re-encoding a string per field.
     */
    static byte[] sColonBytes = ":".getBytes(SyncActivity.utf8Charset);
    static byte[] sCommaBytes = ",".getBytes(SyncActivity.utf8Charset);
    static byte[] sBeginCurlyBraceBytes = "{".getBytes(SyncActivity.utf8Charset);
    static byte[] sEndCurlyBraceBytes = "}".getBytes(SyncActivity.utf8Charset);
    static byte[] sBeginSquareBraceBytes = "[".getBytes(SyncActivity.utf8Charset);
    static byte[] sEndSquareBraceBytes = "]".getBytes(SyncActivity.utf8Charset);
	
	/***************************************************************************
	 * Exception class to for this activity to respond to server specific errors.
	 */
    public static class MitiServerErrorException extends Exception {
	    /**
	     * Server-reported error details, kept apart so callers can show the title and message and
	     * branch on the code.
	     */
	    public String mErrorTitle;
	    public String mErrorMessage;
	    public int mErrorCode;
	    MitiServerErrorException(String error_title, String error_message, int error_code) {
	    	mErrorTitle = error_title;
	    	mErrorMessage = error_message;
	    	mErrorCode = error_code;
	    }
	}
	
	/***************************************************************************
	 * Get ETag for Supply Inventory Change Logs Table
	 * 
	 * @param facility_id Limit to changes at a given facility
	 * @param db The database handler used to access the database.
	 * @return String of hexadecimal characters representing the SHA-1 checksum of the table.
	 */
    public String getSupplyInventoryChangeLogsTableEtag(Facility.Id facility_id, DatabaseHandler db, 
    		SQLiteDatabase sync_activity_db_ref) {
    	// The cursor columns read below by index (0 to 8) must follow the column order of this
    	// query; reordering the query's columns silently changes every ETag.
    	String supply_inventory_change_logs_table_query = db.getQueryForAllSupplyInventoryChangeLogsHelper(facility_id, true, sync_activity_db_ref);
    	// Keeps the database open for the life of the cursor; it is released in the finally block
    	// after the cursor is closed.
    	sync_activity_db_ref.acquireReference();
    	Cursor cursor = sync_activity_db_ref.rawQuery(supply_inventory_change_logs_table_query, null); 
    	try {
    		// The digest is fed a JSON-shaped stream of the rows without building the whole string
    		// in memory. Any change to key names, key order, quoting or separators gives a
    		// different ETag for unchanged data.
    		MessageDigest message_digest = MessageDigest.getInstance("SHA-1");
    		// An empty result still yields a value: the digest of "[]".
    		updateMessageDigest(message_digest, sBeginSquareBraceBytes);
    		if (cursor != null) {
    			if  (cursor.moveToFirst()){
    				boolean is_first_row = true;
		    	    do {
		    	    	// The comma goes before every row but the first, giving "[{...},{...}]"
		    	    	// with no trailing comma.
		    	    	if (!is_first_row) {
		    	    		updateMessageDigest(message_digest, sCommaBytes);
		    	    	}
		    	    	is_first_row = false;
		    	    	updateMessageDigest(message_digest, sBeginCurlyBraceBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	// Keys are written as literal text, in the same order as the query's
		    	    	// columns.
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	// The id is written without quotes and not passed through
		    	    	// Util.stringValue, unlike every other field. A row with id 7 starts as
		    	    	// {"supply_inventory_change_log_id":7,"supply_inventory_change_log_timestamp":"...".
		    	    	updateMessageDigest(message_digest, cursor.getString(0));
		    	    	updateMessageDigest(message_digest, sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_timestamp");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(1)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_supply_item_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(2)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_quantity_change");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(3)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_supply_item_batch_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(4)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_purchase_order_item_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(5)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_purchase_order_received_item_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(6)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_sale_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(7)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_facility_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(8)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	// The last field closes the object instead of adding a comma.
		    	    	updateMessageDigest(message_digest, sEndCurlyBraceBytes);
		    	    } while (cursor.moveToNext());
		    	}
    		}
    	    updateMessageDigest(message_digest, sEndSquareBraceBytes);
            // This holds the 20-byte SHA-1 digest.
            byte[] md5sum = message_digest.digest();
            return bytesToHex(md5sum);   		
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} finally {
    		cursor.close();
    		sync_activity_db_ref.releaseReference();
		}
    	// Reached only when SHA-1 is not available, so callers must handle a null ETag.
    	return null;
    }

	/***************************************************************************
	 * Add a new supply item to local DB from JSON Data
	 * 
	 * @param supply_item_data JSON data.
    */
    public void addSupplyItemFromJson(JSONObject supply_item_data, 
    		Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase sync_activity_db_ref) {
    	// A JSONException drops this one item: it is logged and nothing is added, and the caller
    	// is not told.
    	try {
   			// Each JSON value is read as a string and converted by its own parser, so the field
   			// order here must follow the SupplyItem constructor's parameter order.
   			SupplyItem new_supply_item = new SupplyItem(
    				SupplyItem.Id.parse(getString(supply_item_data, "supply_item_id")), 
	    			Util.parseString(getString(supply_item_data, "supply_item_name")),
	    			Util.parseString(getString(supply_item_data, "supply_item_description")),
	    			Util.parseDouble(getString(supply_item_data, "supply_item_reorder_quantity")),
	    			Util.parseDouble(getString(supply_item_data, "supply_item_reorder_level")),
	    			Util.parseDateTime(getString(supply_item_data, "supply_item_date_today")),
	    			Util.parseDouble(getString(supply_item_data, "supply_item_quantity")),
	    			Util.parseDouble(getString(supply_item_data, "supply_item_price")),
	    			Supplier.Id.parse(getString(supply_item_data, "supply_item_preferred_supplier_id")),
	    			Util.parseString(getString(supply_item_data, "supply_item_brand")),
	    			Util.parseString(getString(supply_item_data, "supply_item_drug_class")),
	    			Util.parseString(getString(supply_item_data, "supply_item_barcode_details")),
	    			Facility.Id.parse(getString(supply_item_data, "supply_item_facility_id")),
	    			UnitName.Id.parse(getString(supply_item_data, "supply_item_unit_name_id")),
	    			Util.parseString(getString(supply_item_data, "supply_item_strength")),
	    			Util.parseDouble(getString(supply_item_data, "supply_item_preferred_supplier_item_cost")),
	    			Util.parseString(getString(supply_item_data, "supply_item_preferred_supplier_item_sku")),
	    			Util.parseString(getString(supply_item_data, "supply_item_miti_code")),
	    			Util.parseBoolean(getString(supply_item_data, "supply_item_deleted")),
	    			Util.parseLong(getString(supply_item_data, "supply_item_version")),
	    			null, false);
	    	// Written through the sync connection passed in, not a new one, so it takes part in
	    	// whatever the caller has open on that connection.
	    	db.addSupplyItemDuringSync(new_supply_item, sync_activity_db_ref);
	    } catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
    }
    
	/***********************************************************************
	* Push Local Supply Items Changes To Server
	*
    */
    protected void PushSupplyItemsChanges(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase sync_activity_db_ref, JSONArray sync_values_array) throws MitiServerErrorException {
    	// Lists the facility's supply items. Only those with a pending sync type are sent.
    	List<SupplyItem> old_supply_items = db.getAllSupplyItemsDuringSync(facility_id, true, true, sync_activity_db_ref);
    	
    	// Each pending item becomes one JSON object appended to the caller's array. The array may
    	// already hold entries for other tables.
    	for (SupplyItem supply_item : old_supply_items) {
    		String sync_type = supply_item.getSyncType();
			// A null sync type means the item has no local change to push.
			if (sync_type != null) {
				JSONObject sync_values_object = new JSONObject();
				try {
					// Every value is sent as a string via Util.stringValue, numbers and booleans
					// included, matching how addSupplyItemFromJson reads them back with parsers.
					sync_values_object.put("supply_item_id", Util.stringValue(supply_item.getId()));
					sync_values_object.put("supply_item_name", Util.stringValue(supply_item.getName()));
					sync_values_object.put("supply_item_description", Util.stringValue(supply_item.getDescription()));
					sync_values_object.put("supply_item_reorder_quantity", Util.stringValue(supply_item.getReorderQuantity()));
					sync_values_object.put("supply_item_reorder_level", Util.stringValue(supply_item.getReorderLevel()));
					sync_values_object.put("supply_item_date_today", Util.stringValue(supply_item.getDateToday()));
					sync_values_object.put("supply_item_quantity", Util.stringValue(supply_item.getQuantity()));
					sync_values_object.put("supply_item_price", Util.stringValue(supply_item.getPrice()));
					sync_values_object.put("supply_item_preferred_supplier_id", Util.stringValue(supply_item.getPreferredSupplierId()));
					sync_values_object.put("supply_item_brand", Util.stringValue(supply_item.getBrand()));
					sync_values_object.put("supply_item_drug_class", Util.stringValue(supply_item.getDrugClass()));
					sync_values_object.put("supply_item_barcode_details", Util.stringValue(supply_item.getBarcodeDetails()));
					sync_values_object.put("supply_item_facility_id", Util.stringValue(supply_item.getFacilityId()));
					sync_values_object.put("supply_item_unit_name_id", Util.stringValue(supply_item.getUnitNameId()));
					sync_values_object.put("supply_item_strength", Util.stringValue(supply_item.getStrength()));
					sync_values_object.put("supply_item_preferred_supplier_item_cost", Util.stringValue(supply_item.getPreferredSupplierItemCost()));
					sync_values_object.put("supply_item_preferred_supplier_item_sku", Util.stringValue(supply_item.getPreferredSupplierItemSku()));
					sync_values_object.put("supply_item_miti_code", Util.stringValue(supply_item.getMitiCode()));
					sync_values_object.put("supply_item_deleted", Util.stringValue(supply_item.getDeleted()));
					sync_values_object.put("supply_item_version", Util.stringValue(supply_item.getVersion()));
					sync_values_object.put("supply_item_sync_type", Util.stringValue(supply_item.getSyncType()));
					
					// Maps the stored sync type to the operation name sent with the row.
					if (sync_type.equals("ADD")) {
						sync_values_object.put("sync_operation", "addsupplyitem");
					} else if (sync_type.equals("EDIT")) {
						sync_values_object.put("sync_operation", "editsupplyitem");
					} else if (sync_type.equals("DELETE")) {
						sync_values_object.put("sync_operation", "deletesupplyitem");
					}
					// The object is appended only after all fields are set. A JSONException
					// part-way through skips this item, and the loop continues with the next one.
					sync_values_array.put(sync_values_object);
				} catch (JSONException e2) {
					Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e2);
				}
			}
		}    	    	
    	// Runs after the loop whatever happened to individual items. From here the local rows no
    	// longer mark these changes as pending, and sync_values_array is the only record of them.
    	db.resetSyncTypes("dravatec_supply_items", "supply_item", sync_activity_db_ref);
    }
    
	/***************************************************************************
	 * Get ETag for the Supply Items Table
	 * 
	 * @param db The database handler used to access the database.
	 * @return String of hexadecimal characters representing the SHA-1 checksum of the table.
	 */
    public String getSupplyItemsTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase sync_activity_db_ref) {
    	// The cursor columns read below by index (0 to 19) must follow this query's column order.
    	// The same rule applies as for the change-log ETag.
    	String supply_items_table_query = db.getQueryForAllSupplyItemsHelper(facility_id, true, true, true, sync_activity_db_ref);
    	// Held until the cursor is closed in finally.
    	sync_activity_db_ref.acquireReference();
    	Cursor cursor = sync_activity_db_ref.rawQuery(supply_items_table_query, null); 
    	try {
    		MessageDigest message_digest = MessageDigest.getInstance("SHA-1");
    		// With no rows, the ETag is the SHA-1 of "[]".
    		updateMessageDigest(message_digest, sBeginSquareBraceBytes);
    		if (cursor != null){
	    		if  (cursor.moveToFirst()){
	    			boolean is_first_row = true;
		    	    do {
		    	    	// The comma goes between rows only.
		    	    	if (!is_first_row) {
		    	    		updateMessageDigest(message_digest, sCommaBytes);
		    	    	}
		    	    	is_first_row = false;
		    	    	updateMessageDigest(message_digest, sBeginCurlyBraceBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	// The id is written raw, with no quotes and no Util.stringValue, so
		    	    	// {"supply_item_id":12,... for id 12.
		    	    	updateMessageDigest(message_digest, cursor.getString(0));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_name");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	// Free-text columns go through jsonEscape and get no quote bytes from this
		    	    	// method. Numeric, date, id and flag columns get explicit quote bytes
		    	    	// around Util.stringValue instead. Switching a column between the two
		    	    	// forms changes the ETag.
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(1)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_description");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(2)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_reorder_quantity");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	// Numeric columns are hashed as quoted strings, e.g.
		    	    	// "supply_item_reorder_quantity":"5". This matches the push side, which
		    	    	// sends them as strings.
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(3)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_reorder_level");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(4)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_date_today");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(5)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_quantity");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(6)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_price");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(7)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_preferred_supplier_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(8)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);
		    	    	
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_brand");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(9)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_drug_class");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(10)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_barcode_details");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(11)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_facility_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(12)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_unit_name_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(13)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_strength");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(14)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_preferred_supplier_item_cost");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(15)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_preferred_supplier_item_sku");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(16)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_miti_code");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, jsonEscape(cursor.getString(17)));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_deleted");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	// The deleted flag is included, so deleted rows that the query returns
		    	    	// still count towards the ETag.
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(18)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_version");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, Util.stringValue(cursor.getString(19)));
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	// The final field closes the object with no trailing comma.
		    	    	updateMessageDigest(message_digest, sEndCurlyBraceBytes);
		    	    } while (cursor.moveToNext());
	    		}
    		}
    	    updateMessageDigest(message_digest, sEndSquareBraceBytes);
            // This holds the 20-byte SHA-1 digest of the whole stream.
            byte[] md5sum = message_digest.digest();
            return bytesToHex(md5sum);   		
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	finally {
    		cursor.close();
    		sync_activity_db_ref.releaseReference();
		}
    	// Null only when SHA-1 is not available. After a successful digest the method has already
    	// returned.
    	return null;
    }
}
