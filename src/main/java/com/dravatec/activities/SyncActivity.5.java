package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.Facility;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderReceivedItem;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SupplyInventoryChangeLog;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.Util;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync helpers for this activity: they push locally changed rows as JSON change records, rebuild
 * rows received as JSON, and hash whole tables into etags. The annotation turns off Lint's
 * API-level warnings for the entire class, not just one call.
 */
@SuppressLint("NewApi")
public class SyncActivity extends Activity {

    /**
     * Server-side failures travel in the three public fields, not in the exception message.
     */
    public static class MitiServerErrorException extends Exception {
        /**
         * No message is passed to Exception, so getMessage() returns null; read mErrorTitle,
         * mErrorMessage and mErrorCode instead.
         */
        MitiServerErrorException(String errorTitle, String errorMessage, int errorCode) {
            mErrorTitle = errorTitle;
            mErrorMessage = errorMessage;
            mErrorCode = errorCode;
        }

        public String mErrorTitle;
        public String mErrorMessage;
        public int mErrorCode;
    }

    // Byte forms of the JSON punctuation fed into the etag digests
    static byte[] sDoubleQuoteBytes = "\"".getBytes(utf8Charset);
    static byte[] sColonBytes = ":".getBytes(utf8Charset);
    static byte[] sCommaBytes = ",".getBytes(utf8Charset);
    static byte[] sBeginCurlyBraceBytes = "{".getBytes(utf8Charset);
    static byte[] sEndCurlyBraceBytes = "}".getBytes(utf8Charset);
    static byte[] sBeginSquareBraceBytes = "[".getBytes(utf8Charset);
    static byte[] sEndSquareBraceBytes = "]".getBytes(utf8Charset);

    /**
     * Purchase Orders
     */
    protected void PushPurchaseOrdersChanges(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database,
            JSONArray allChanges) throws MitiServerErrorException
    {
        // Loads this facility's purchase orders as the sync view sees them; each sync type says
        // how the row changed locally.
        List <PurchaseOrder> changes = db.getAllPurchaseOrdersDuringSync(facilityId, database);
        for (PurchaseOrder change : changes) {
            String operation = change.getSyncType();
            // A row whose sync type is null has no pending local change and adds nothing to
            // allChanges.
            if (null != operation) {
                JSONObject thisChange = new JSONObject();
                try {
                    thisChange.put("purchase_order_id", Util.stringValue(change.getId()));
                    thisChange.put("purchase_order_purchase_date", Util.stringValue(change.getPurchaseDate()));
                    thisChange.put("purchase_order_supplier_id", Util.stringValue(change.getSupplierId()));
                    thisChange.put("purchase_order_total_ordered", Util.stringValue(change.getTotalOrdered()));
                    thisChange.put("purchase_order_total_received", Util.stringValue(change.getTotalReceived()));
                    thisChange.put("purchase_order_total_purchase_cost", Util.stringValue(change.getTotalPurchaseCost()));
                    thisChange.put("purchase_order_etr", Util.stringValue(change.getEtr()));
                    thisChange.put("purchase_order_status", Util.stringValue(change.getStatus()));
                    thisChange.put("purchase_order_facility_id", Util.stringValue(change.getFacilityId()));
                    thisChange.put("purchase_order_sync_type", Util.stringValue(change.getSyncType()));
                    // Only ADD, EDIT and DELETE map to a sync_operation. A row with any other sync
                    // type is still appended, but its record has no sync_operation key.
                    if (operation.equals("ADD")) {
                        thisChange.put("sync_operation", "addpurchaseorder");
                    } else if (operation.equals("EDIT")) {
                        thisChange.put("sync_operation", "editpurchaseorder");
                    } else if (operation.equals("DELETE")) {
                        thisChange.put("sync_operation", "deletepurchaseorder");
                    }
                    allChanges.put(thisChange);
                } catch (JSONException jsonException) {
                    // A record that fails to build is dropped and logged, and the loop goes on
                    // with the next row.
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", jsonException);
                }
            }
        }
        // This runs after the loop for every call, so pending marks are also cleared for rows
        // skipped by a JSON error. From here on those changes exist only in allChanges.
        db.resetSyncTypes("dravatec_purchase_orders", "purchase_order", database);
    }

    /**
     * Returns a hex SHA-1 over the facility's purchase orders, serialised as a JSON array of
     * objects and fed straight into the digest without building a string. The same rows in the
     * same order give the same etag. Changing the row order, a key name, the field order, the
     * quoting or a separator changes every etag even when the data is unchanged. Returns null if
     * SHA-1 is unavailable.
     */
    public String getPurchaseOrdersTableEtag(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        String result = null;
        // Cursor columns 0 to 8 are read by position below, so they must stay in the order this
        // query selects them.
        String query = db.getQueryForAllPurchaseOrdersHelper(facilityId, true, database);
        // Keeps the database open while the cursor is read; the matching release is in the finally
        // block.
        database.acquireReference();
        Cursor cursor = database.rawQuery(query, null);
        try {
            // If SHA-1 is missing, the catch only prints the trace and the method returns null,
            // not an etag.
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            // With no rows the digest covers exactly the two bytes "[]".
            updateMessageDigest(digest, sBeginSquareBraceBytes);
            boolean isFirstTime = true;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // The comma goes only between objects, never before the first one, so N
                        // rows yield N-1 separators.
                        if (!isFirstTime) {
                            updateMessageDigest(digest, sCommaBytes);
                        }
                        isFirstTime = false;
                        updateMessageDigest(digest, sBeginCurlyBraceBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            // The id is hashed bare, with no quotes. A row whose id column reads
                            // "5" contributes "purchase_order_id":5 to the digest.
                            updateMessageDigest(digest, cursor.getString(0));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_purchase_date");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            // Most values are wrapped in double quotes after Util.stringValue. An
                            // id of 5 and a supplier id of 5 therefore hash differently: 5 against
                            // "5".
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(1)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_supplier_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(2)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_total_ordered");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(3)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_total_received");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(4)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_total_purchase_cost");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(5)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_etr");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            // Unlike the neighbouring fields, etr and status get no
                            // sDoubleQuoteBytes here, so any quoting comes only from what
                            // jsonEscape returns.
                            updateMessageDigest(digest, jsonEscape(cursor.getString(6)));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_status");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, jsonEscape(cursor.getString(7)));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_facility_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(8)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sEndCurlyBraceBytes);
                    } while (cursor.moveToNext());
                }
            }
            updateMessageDigest(digest, sEndSquareBraceBytes);

            // SHA-1 always yields 20 bytes, whatever number of rows went in.
            byte[] digestBytes = digest.digest();
            result = bytesToHex(digestBytes);

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } finally {
            // The cursor is closed and the database reference released on both the success path
            // and the SHA-1 failure path.
            cursor.close();
            database.releaseReference();
        }

        return result;
    }

    /**
     * Builds one supply item batch from a JSON record received during sync and stores it through
     * the sync-time insert. If reading any key throws JSONException, the whole record is logged
     * and skipped, and nothing is written. facilityId is not read; the facility comes from the
     * record itself.
     */
    public void addSupplyItemBatchFromJson(
            JSONObject obj,
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        try {
            // The JSON keys match the ones PushSupplyItemBatchesChanges writes, so a record
            // produced by that method can be read back here field for field.
            SupplyItemBatch item = new SupplyItemBatch(SupplyItemBatch.Id.parse(getString(obj, "supply_item_batch_id")),
                    Util.parseDateTime(getString(obj, "supply_item_batch_date_added")),
                    SupplyItem.Id.parse(getString(obj, "supply_item_batch_supply_item_id")),
                    Util.parseDateTime(getString(obj, "supply_item_batch_expiry_date")),
                    Util.parseString(getString(obj, "supply_item_batch_batch_number")),
                    PurchaseOrderItem.Id.parse(getString(obj, "supply_item_batch_purchase_order_item_id")),
                    PurchaseOrderReceivedItem.Id.parse(getString(obj, "supply_item_batch_purchase_order_received_item_id")),
                    Util.parseDouble(getString(obj, "supply_item_batch_quantity_remaining")),
                    Util.parseDouble(getString(obj, "supply_item_batch_quantity_when_added")),
                    Util.parseBoolean(getString(obj, "supply_item_batch_is_initial_value")),
                    Facility.Id.parse(getString(obj, "supply_item_batch_facility_id")),
                    null);
            // The row is written only after every field has parsed.
            db.addSupplyItemBatchDuringSync(item, database);
        }
        catch (JSONException jsonException) {
            Log.e("SyncActivity", "Error building JSON arg list", jsonException);
        }
    }

    /**
     * Supply Item Batches
     */
    protected void PushSupplyItemBatchesChanges(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database,
            JSONArray allChanges) throws MitiServerErrorException
    {
        // Same flow as PushPurchaseOrdersChanges: rows with a null sync type are skipped, ADD,
        // EDIT and DELETE map to a sync_operation, a record that fails to build is dropped, and
        // all values go out as strings through Util.stringValue.
        List <SupplyItemBatch> changes = db.getAllSupplyItemBatchesDuringSync(facilityId, true, database);
        for (SupplyItemBatch change : changes) {
            String operation = change.getSyncType();
            if (null != operation) {
                JSONObject thisChange = new JSONObject();
                try {
                    thisChange.put("supply_item_batch_id", Util.stringValue(change.getId()));
                    thisChange.put("supply_item_batch_date_added", Util.stringValue(change.getDateAdded()));
                    thisChange.put("supply_item_batch_supply_item_id", Util.stringValue(change.getSupplyItemId()));
                    thisChange.put("supply_item_batch_expiry_date", Util.stringValue(change.getExpiryDate()));
                    thisChange.put("supply_item_batch_batch_number", Util.stringValue(change.getBatchNumber()));
                    thisChange.put("supply_item_batch_purchase_order_item_id", Util.stringValue(change.getPurchaseOrderItemId()));
                    thisChange.put("supply_item_batch_purchase_order_received_item_id", Util.stringValue(change.getPurchaseOrderReceivedItemId()));
                    thisChange.put("supply_item_batch_quantity_remaining", Util.stringValue(change.getQuantityRemaining()));
                    thisChange.put("supply_item_batch_quantity_when_added", Util.stringValue(change.getQuantityWhenAdded()));
                    thisChange.put("supply_item_batch_is_initial_value", Util.stringValue(change.getIsInitialValue()));
                    thisChange.put("supply_item_batch_facility_id", Util.stringValue(change.getFacilityId()));
                    thisChange.put("supply_item_batch_sync_type", Util.stringValue(change.getSyncType()));
                    if (operation.equals("ADD")) {
                        thisChange.put("sync_operation", "addsupplyitembatch");
                    } else if (operation.equals("EDIT")) {
                        thisChange.put("sync_operation", "editsupplyitembatch");
                    } else if (operation.equals("DELETE")) {
                        thisChange.put("sync_operation", "deletesupplyitembatch");
                    }
                    allChanges.put(thisChange);
                } catch (JSONException jsonException) {
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", jsonException);
                }
            }
        }
        // Clears pending marks for every batch row after the loop, including rows whose JSON
        // failed to build.
        db.resetSyncTypes("dravatec_supply_item_batches", "supply_item_batch", database);
    }

    /**
     * Hex SHA-1 over the facility's supply item batches, serialised the same way as
     * getPurchaseOrdersTableEtag. An empty result hashes "[]", and null is returned if SHA-1 is
     * unavailable.
     */
    public String getSupplyItemBatchesTableEtag(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        String result = null;
        // Columns 0 to 10 are read by position below and must stay in the order this query selects
        // them.
        String query = db.getQueryForAllSupplyItemBatchesHelper(facilityId, true, true, database);
        database.acquireReference();
        Cursor cursor = database.rawQuery(query, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            updateMessageDigest(digest, sBeginSquareBraceBytes);
            boolean isFirstTime = true;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        if (!isFirstTime) {
                            updateMessageDigest(digest, sCommaBytes);
                        }
                        isFirstTime = false;
                        updateMessageDigest(digest, sBeginCurlyBraceBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            // As with purchase orders, the id is hashed bare and every later field
                            // except batch number is quoted.
                            updateMessageDigest(digest, cursor.getString(0));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_date_added");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(1)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_supply_item_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(2)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_expiry_date");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(3)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_batch_number");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            // The batch number goes through jsonEscape with no surrounding
                            // sDoubleQuoteBytes, so its quoting comes only from jsonEscape's
                            // result.
                            updateMessageDigest(digest, jsonEscape(cursor.getString(4)));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_purchase_order_item_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(5)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_purchase_order_received_item_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(6)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_quantity_remaining");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(7)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_quantity_when_added");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(8)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_is_initial_value");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(9)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "supply_item_batch_facility_id");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                            updateMessageDigest(digest, Util.stringValue(cursor.getString(10)));
                            updateMessageDigest(digest, sDoubleQuoteBytes);
                        }
                        updateMessageDigest(digest, sEndCurlyBraceBytes);
                    } while (cursor.moveToNext());
                }
            }
            updateMessageDigest(digest, sEndSquareBraceBytes);

            byte[] digestBytes = digest.digest();
            result = bytesToHex(digestBytes);

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } finally {
            cursor.close();
            database.releaseReference();
        }

        return result;
    }

    /**
     * Builds one inventory change log entry from a received JSON record and stores it. A
     * JSONException from any key skips the whole entry after logging it. facilityId is not read;
     * the facility comes from the record.
     */
    public void addSupplyInventoryChangeLogFromJson(
            JSONObject obj,
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        try {
            // Each referenced id (batch, purchase order item, received item, sale) is parsed from
            // its own key. Reading or parsing all of them has to succeed before anything is
            // stored.
            SupplyInventoryChangeLog changeLog = new SupplyInventoryChangeLog(
                    SupplyInventoryChangeLog.Id.parse(getString(obj, "supply_inventory_change_log_id")),
                    Util.parseDateTime(getString(obj, "supply_inventory_change_log_timestamp")),
                    SupplyItem.Id.parse(getString(obj, "supply_inventory_change_log_supply_item_id")),
                    Util.parseDouble(getString(obj, "supply_inventory_change_log_quantity_change")),
                    SupplyItemBatch.Id.parse(getString(obj, "supply_inventory_change_log_supply_item_batch_id")),
                    PurchaseOrderItem.Id.parse(getString(obj, "supply_inventory_change_log_purchase_order_item_id")),
                    PurchaseOrderReceivedItem.Id.parse(getString(obj, "supply_inventory_change_log_purchase_order_received_item_id")),
                    Sale.Id.parse(getString(obj, "supply_inventory_change_log_sale_id")),
                    Facility.Id.parse(getString(obj, "supply_inventory_change_log_facility_id")),
                    null);
            // Reached only when every field read without a JSONException.
            db.addSupplyInventoryChangeLogDuringSync(changeLog, database);
        }
        catch (JSONException jsonException) {
            Log.e("SyncActivity", "Error building JSON arg list", jsonException);
        }
    }
}
