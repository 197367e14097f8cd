package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemSnapshot;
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
 * Suppresses lint's API-level warnings for every member of this class, so a call newer than the
 * minimum SDK will not be flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class SyncActivity extends Activity
{	
	
	/**
	 * JSON punctuation pre-encoded once as UTF-8 so the etag builders can feed the same bytes into
	 * the digest for every row without re-encoding.
	 */
	static byte[] sDoubleQuoteBytes = "\"".getBytes( utf8Charset );
	static byte[] sColonBytes = ":".getBytes( utf8Charset );
	static byte[] sCommaBytes = ",".getBytes( utf8Charset );
	static byte[] sBeginCurlyBraceBytes = "{".getBytes( utf8Charset );
	static byte[] sEndCurlyBraceBytes = "}".getBytes( utf8Charset );
	static byte[] sBeginSquareBraceBytes = "[".getBytes( utf8Charset );
	static byte[] sEndSquareBraceBytes = "]".getBytes( utf8Charset );

	
	/**
	 * Recomputes the etag for the named table from local rows and asserts it equals the one given.
	 * etag must be non-null or equals() throws. If SHA-1 is unavailable the computed etag is null
	 * and every comparison fails.
	 */
	protected void VerifyTableEtag( String etag, String tableName, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction )
	{
		String calculatedEtag;

		if (tableName.equals("databaseversions")) {
			calculatedEtag = getDatabaseVersionsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("purchaseorderitems")) {
			calculatedEtag = getPurchaseOrderItemsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("purchaseorderreceiveditems")) {
			calculatedEtag = getPurchaseOrderReceivedItemsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("purchaseorders")) {
			calculatedEtag = getPurchaseOrdersTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("supplyitembatches")) {
			calculatedEtag = getSupplyItemBatchesTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("supplyinventorychangelogs")) {
			calculatedEtag = getSupplyInventoryChangeLogsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("supplyitems")) {
			calculatedEtag = getSupplyItemsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("supplyitemsnapshots")) {
			calculatedEtag = getSupplyItemSnapshotsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("sales")) {
			calculatedEtag = getSalesTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("salestxns")) {
			calculatedEtag = getSalesTxnsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("suppliers")) {
			calculatedEtag = getSuppliersTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("supplierpersonalinfos")) {
			calculatedEtag = getSupplierPersonalInfosTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("settingsvalues")) {
			calculatedEtag = getSettingsValuesTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("appusers")) {
			calculatedEtag = getAppUsersTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("unitnames")) {
			calculatedEtag = getUnitNamesTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else if (tableName.equals("creditors")) {
			calculatedEtag = getCreditorsTableEtag(facilityId, db, transaction);
			Util.assertTrue( etag.equals( calculatedEtag ) );
		}
		else {
			// Only table names listed above are checked.
			new RuntimeException("unhandled table type");
		}
	}
	

	public void addDatabaseVersionFromJson(JSONObject syncRow, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction)
	{
		// A row with a missing or malformed field is logged and skipped; nothing is written for
		// it.
		try {
			DatabaseVersion databaseVersion = new DatabaseVersion(
				DatabaseVersion.Id.parse(getString(syncRow, "database_version_id")),
				Util.parseDouble(getString(syncRow, "database_version_database_version")),
				Facility.Id.parse(getString(syncRow, "database_version_facility_id")),
				null);

			db.addDatabaseVersionDuringSync(databaseVersion, transaction);
		}
		catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
	}
	
		
	/**
	 * Appends one JSON row per local database version that has a pending sync type, then clears
	 * all pending sync types for the table.
	 */
	protected void PushDatabaseVersionsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException
	{
		List<DatabaseVersion> databaseVersions = db.getAllDatabaseVersionsDuringSync( facilityId, transaction );

		for( DatabaseVersion databaseVersion : databaseVersions )
		{
			String syncType = databaseVersion.getSyncType();
			// Rows with a null sync type are unchanged since the last sync and are not sent.
			if( syncType != null )
			{
				// we are ready to push
				JSONObject row = new JSONObject();
			
				try
				{
					row.put( "database_version_id", Util.stringValue( databaseVersion.getId() ) );
					row.put( "database_version_database_version", Util.stringValue( databaseVersion.getDatabaseVersion() ) );
					row.put( "database_version_facility_id", Util.stringValue( databaseVersion.getFacilityId() ) );
					row.put( "database_version_sync_type", Util.stringValue( databaseVersion.getSyncType() ) );

					// A sync type other than ADD, EDIT or DELETE still sends the row, but without
					// a sync_operation.
					if (syncType.equals( "ADD" ) ) {
						row.put( "sync_operation", "adddatabaseversion" );
					}
					else if (syncType.equals( "EDIT" ) ) {
						row.put( "sync_operation", "editdatabaseversion" );
					}
					else if (syncType.equals( "DELETE" ) ) {
						row.put( "sync_operation", "deletedatabaseversion" );
					}
					
					rows.put( row );
				}
				catch( JSONException e )
				{
					// A row that fails to serialize is only logged, and the reset below still
					// clears its sync type.
					Log.e( "DravaTec.SyncActivity", "Error when writing changes to JSON", e );
				}	
			}			
		}
		
		// Must run after the loop, since the loop reads each row's sync type before it is cleared.
		db.resetSyncTypes( "dravatec_database_versions", "database_version", transaction );
	}	
	

	/**
	 * Hashes a JSON-shaped text of the rows with SHA-1 without building the string. The bytes must
	 * match the other side exactly: key order, quoting and separators all change the hash. For
	 * example, one row hashes
	 * [{"database_version_id":ID,"database_version_database_version":"V","database_version_facility_id":"F"}],
	 * and an empty result hashes []. Row order comes from the query, so it must be deterministic.
	 */
	public String getDatabaseVersionsTableEtag( Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction )
	{
		String etag = null;

		String query = db.getQueryForAllDatabaseVersionsHelper( facilityId, true, transaction);
		// Keeps the database open while the cursor is used; balanced by releaseReference in the
		// finally block.
		transaction.acquireReference();

		Cursor cursor = transaction.rawQuery(query, null);
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");			

			updateMessageDigest( digest, sBeginSquareBraceBytes );
    		if (cursor != null && cursor.moveToFirst())
    		{
    			// A comma goes before every row but the first, giving valid array separators.
    			boolean first = true;
    			do
    			{
    				if (!first)
    				{
    					updateMessageDigest( digest, sCommaBytes );
    				}
    				first = false;

    				updateMessageDigest( digest, sBeginCurlyBraceBytes );
    				
    				{
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, "database_version_id" );
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, sColonBytes );
						
						// The id is written without quotes, unlike the other two values.
						updateMessageDigest( digest, cursor.getString( 0 ) );
						
						updateMessageDigest( digest, sCommaBytes );
    				}
    				

    				{
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, "database_version_database_version" );
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, sColonBytes );

						updateMessageDigest( digest, sDoubleQuoteBytes );
						// Column indexes 0, 1 and 2 depend on the select order of the helper
						// query.
						updateMessageDigest( digest, Util.stringValue(cursor.getString( 1 )));
						updateMessageDigest( digest, sDoubleQuoteBytes );
						
						updateMessageDigest( digest, sCommaBytes );
					}

    				{
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, "database_version_facility_id" );
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, sColonBytes );

						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, Util.stringValue(cursor.getString( 2 )));
						// No comma after the last field, so the object closes cleanly.
						updateMessageDigest( digest, sDoubleQuoteBytes );
					}

    				
    				updateMessageDigest( digest, sEndCurlyBraceBytes );
    			}
    			while (cursor.moveToNext());
    		}
    		
    		updateMessageDigest( digest, sEndSquareBraceBytes );
			
			// Result stays null when SHA-1 is not available, so any comparison against it fails.
			byte[] hash = digest.digest();
			String hexString = bytesToHex( hash );		
			
			etag = hexString;
		}
		catch (NoSuchAlgorithmException nsae)
		{
			// cant check for equal if we dont have digest
			nsae.printStackTrace();
		}
		finally
		{
			cursor.close();
			transaction.releaseReference();
		}

		return etag;
	}

	
	/**
	 * Builds an item from the flat column-named JSON keys and stores it during sync. Argument
	 * order must match the PurchaseOrderItem constructor. A JSONException skips the whole row.
	 */
	public void addPurchaseOrderItemFromJson(JSONObject syncRow, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction)
	{
		try {
			PurchaseOrderItem purchaseOrderItem = new PurchaseOrderItem(
				PurchaseOrderItem.Id.parse(getString(syncRow, "purchase_order_item_id")),
				PurchaseOrder.Id.parse(getString(syncRow, "purchase_order_item_purchase_order_id")),
				Util.parseDouble(getString(syncRow, "purchase_order_item_received_quantity")),
				Util.parseDouble(getString(syncRow, "purchase_order_item_reorder_quantity")),
				SupplyItem.Id.parse(getString(syncRow, "purchase_order_item_supply_item_id")),
				SupplyItemSnapshot.Id.parse(getString(syncRow, "purchase_order_item_supply_item_snapshot_id")),
				Util.parseBoolean(getString(syncRow, "purchase_order_item_is_received")),
				Util.parseDateTime(getString(syncRow, "purchase_order_item_date_received")),
				Util.parseDateTime(getString(syncRow, "purchase_order_item_expiry_date")),
				Supplier.Id.parse(getString(syncRow, "purchase_order_item_supplier_id")),
				Facility.Id.parse(getString(syncRow, "purchase_order_item_facility_id")),
				Util.parseBoolean(getString(syncRow, "purchase_order_item_vat")),
				Util.parseDouble(getString(syncRow, "purchase_order_item_reorder_cost")),
				UnitName.Id.parse(getString(syncRow, "purchase_order_item_unit_name_id")),
				Util.parseDouble(getString(syncRow, "purchase_order_item_num_selling_units_per_order_unit")),
				Util.parseString(getString(syncRow,"purchase_order_item_batch_number")),
				Util.parseDouble(getString(syncRow,"purchase_order_item_total_cost")),
				null,
				false
			);

			db.addPurchaseOrderItemDuringSync(purchaseOrderItem, transaction);
		}
		catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
	}

	
	/**
	 * Same push pattern as for database versions: only rows with a pending sync type are sent,
	 * then every sync type in the table is cleared.
	 */
	protected void PushPurchaseOrderItemsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException
	{
		
		List<PurchaseOrderItem> purchaseOrderItems = db.getAllPurchaseOrderItemsDuringSync( facilityId, transaction );

		for( PurchaseOrderItem purchaseOrderItem : purchaseOrderItems )
		{
			String syncType = purchaseOrderItem.getSyncType();
			if( syncType != null )
			{
				// we are ready to push
				JSONObject row = new JSONObject();
			
				try
				{
					row.put( "purchase_order_item_id", Util.stringValue( purchaseOrderItem.getId() ) );
					row.put( "purchase_order_item_purchase_order_id", Util.stringValue( purchaseOrderItem.getPurchaseOrderId() ) );
					row.put( "purchase_order_item_received_quantity", Util.stringValue( purchaseOrderItem.getReceivedQuantity() ) );
					row.put( "purchase_order_item_reorder_quantity", Util.stringValue( purchaseOrderItem.getReorderQuantity() ) );		
					row.put( "purchase_order_item_supply_item_id", Util.stringValue( purchaseOrderItem.getSupplyItemId() ) );
					row.put( "purchase_order_item_supply_item_snapshot_id", Util.stringValue( purchaseOrderItem.getSupplyItemSnapshotId() ) );
					row.put( "purchase_order_item_is_received", Util.stringValue( purchaseOrderItem.getIsReceived() ) );
					row.put( "purchase_order_item_date_received", Util.stringValue( purchaseOrderItem.getDateReceived() ) );
					row.put( "purchase_order_item_expiry_date", Util.stringValue( purchaseOrderItem.getExpiryDate() ) );
					row.put( "purchase_order_item_supplier_id", Util.stringValue( purchaseOrderItem.getSupplierId() ) );
					row.put( "purchase_order_item_facility_id", Util.stringValue( purchaseOrderItem.getFacilityId() ) );
					row.put( "purchase_order_item_vat", Util.stringValue( purchaseOrderItem.getVat() ) );
					row.put( "purchase_order_item_reorder_cost", Util.stringValue( purchaseOrderItem.getReorderCost() ) );
					row.put( "purchase_order_item_unit_name_id", Util.stringValue( purchaseOrderItem.getUnitNameId() ) );
					row.put( "purchase_order_item_num_selling_units_per_order_unit", Util.stringValue( purchaseOrderItem.getNumSellingUnitsPerOrderUnit() ) );
					row.put( "purchase_order_item_batch_number", Util.stringValue( purchaseOrderItem.getBatchNumber() ) );
					row.put( "purchase_order_item_total_cost", Util.stringValue( purchaseOrderItem.getTotalCost() ) );
					row.put( "purchase_order_item_sync_type", Util.stringValue( purchaseOrderItem.getSyncType() ) );
					

					// The operation name is built from the sync type; an unknown type sends no
					// sync_operation.
					if (syncType.equals( "ADD" ) ) {
						row.put( "sync_operation", "addpurchaseorderitem" );
					}
					else if (syncType.equals( "EDIT" ) ) {
						row.put( "sync_operation", "editpurchaseorderitem" );
					}
					else if (syncType.equals( "DELETE" ) ) {
						row.put( "sync_operation", "deletepurchaseorderitem" );
					}
					
					rows.put( row );
				}
				catch( JSONException e )
				{
					Log.e( "DravaTec.SyncActivity", "Error when writing changes to JSON", e );
				}	
			}			
		}
		
		// Must stay after the loop so pending rows are collected before their sync types are
		// cleared.
		db.resetSyncTypes( "dravatec_purchase_order_items", "purchase_order_item", transaction );
	}

	
	/**
	 * Carries the server's error title, message and code. The constructor is package-private, so
	 * only code in this package can create one.
	 */
	public static class MitiServerErrorException extends Exception
	{
		public String mErrorTitle;
		public String mErrorMessage;
		public int mErrorCode;
		
		MitiServerErrorException( String errorTitle, String errorMessage, int errorCode )
		{
			mErrorTitle = errorTitle;
			mErrorMessage = errorMessage;
			mErrorCode = errorCode;
		}
	}	
	
}
