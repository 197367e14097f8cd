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
import com.dravatec.classes.Supplier;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.Util;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every etag method below digests the text of a JSON array, built piece by piece, without ever
 * building the string. The hash depends on every byte, so a change in key order, quoting or
 * spacing changes every etag.
 */
@SuppressLint("NewApi")
public class SyncActivity extends Activity {
  /**
   * Carries a title, a message and a numeric code from a failed exchange. The fields are public
   * and are set only by this constructor.
   */
  public static class MitiServerErrorException extends Exception {
    MitiServerErrorException(String errorTitle, String errorMessage, int errorCode) {
      mErrorTitle = errorTitle;
      mErrorMessage = errorMessage;
      mErrorCode = errorCode;
    }

    public String mErrorTitle;
    public String mErrorMessage;
    public int mErrorCode;
  }

  /**
   * JSON punctuation is encoded once with the class charset. This lets the digest loops feed the
   * same bytes for every row without re-encoding.
   */
  static byte[] sDoubleQuoteBytes = "\"".getBytes(SyncActivity.utf8Charset);
  static byte[] sColonBytes = ":".getBytes(SyncActivity.utf8Charset);
  static byte[] sCommaBytes = ",".getBytes(SyncActivity.utf8Charset);
  static byte[] sBeginCurlyBraceBytes = "{".getBytes(SyncActivity.utf8Charset);
  static byte[] sEndCurlyBraceBytes = "}".getBytes(SyncActivity.utf8Charset);
  static byte[] sBeginSquareBraceBytes = "[".getBytes(SyncActivity.utf8Charset);
  static byte[] sEndSquareBraceBytes = "]".getBytes(SyncActivity.utf8Charset);

  // PURCHASE ORDER ITEM

  public String getPurchaseOrderItemsTableEtag(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction) {
    String etag = null;
    // Passed to the helper so it builds the query used during sync.
    boolean isDuringSync = true;

    String selectQuery = db.getQueryForAllPurchaseOrderItemsHelper(facilityId, isDuringSync,
        transaction);

    // Keeps the database open while the cursor is read. It is balanced by releaseReference in the
    // finally block.
    transaction.acquireReference();

    // Column indices 0 to 16 below must follow the column order of the helper's query. Reordering
    // the query without reordering the keys hashes values under the wrong names.
    Cursor c = transaction.rawQuery(selectQuery, null);
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");

      updateMessageDigest(digest, sBeginSquareBraceBytes);

      if (c != null && c.moveToFirst()) {
        // A comma goes only between objects. Two rows hash as "[{...},{...}]" with exactly one
        // comma between them.
        boolean isFirst = true;

        do {
          if (!isFirst) {
            updateMessageDigest(digest, sCommaBytes);
          }
          isFirst = false;

          updateMessageDigest(digest, sBeginCurlyBraceBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          // The id is hashed bare, without quotes, unlike every other value in the row. Adding
          // quotes here changes the hash.
          updateMessageDigest(digest, c.getString(0)); // Id primary key

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_purchase_order_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          // Each value is passed through Util.stringValue and then wrapped in quote bytes. A null
          // column is hashed as whatever stringValue returns for it, between quotes.
          updateMessageDigest(digest, Util.stringValue(c.getString(1)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_received_quantity");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(2)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_reorder_quantity");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(3)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_supply_item_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(4)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_supply_item_snapshot_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(5)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_is_received");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(6)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_date_received");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(7)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_expiry_date");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(8)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_supplier_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(9)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_facility_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(10)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_vat");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(11)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_reorder_cost");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(12)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_unit_name_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(13)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_num_selling_units_per_order_unit");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(14)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_batch_number");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          // No quote bytes are added around the batch number here, so the output of jsonEscape is
          // hashed as is.
          updateMessageDigest(digest, jsonEscape(c.getString(15)));

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_total_cost");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(16)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          // One object is closed per row. The next row, if any, begins with the comma above.
          updateMessageDigest(digest, sEndCurlyBraceBytes);

        } while (c.moveToNext());
      }

      updateMessageDigest(digest, sEndSquareBraceBytes);

      // SHA-1 yields 20 bytes. These are turned into the etag string by bytesToHex.
      byte[] digestBytes = digest.digest();
      etag = bytesToHex(digestBytes);
    } catch (NoSuchAlgorithmException e) {
      // On this path etag stays null and is returned as null. The cursor and reference are still
      // released.
      e.printStackTrace();
    } finally {
      c.close();
      transaction.releaseReference();
    }

    return etag;
  }

  // PURCHASE ORDER RECEIVED ITEM

  public void addPurchaseOrderReceivedItemFromJson(JSONObject obj, Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    try {
      PurchaseOrderReceivedItem purchaseOrderReceivedItem = new PurchaseOrderReceivedItem(
          PurchaseOrderReceivedItem.Id.parse(getString(obj,
              "purchase_order_received_item_id")), PurchaseOrderItem.Id.parse(getString(obj,
              "purchase_order_received_item_purchase_order_item_id")),
          Util.parseDateTime(getString(obj, "purchase_order_received_item_date_received")),
          Util.parseString(getString(obj, "purchase_order_received_item_batch_number")),
          Util.parseDateTime(getString(obj, "purchase_order_received_item_expiry_date")),
          Util.parseBoolean(getString(obj, "purchase_order_received_item_is_deleted")),
          Util.parseBoolean(getString(obj, "purchase_order_received_item_is_finalized")),
          Facility.Id.parse(getString(obj, "purchase_order_received_item_facility_id")),
          Util.parseDouble(getString(obj, "purchase_order_received_item_received_quantity")), null, false);

      // The insert uses the caller's transaction, so it commits or rolls back together with the
      // rest of the sync.
      db.addPurchaseOrderReceivedItemDuringSync(purchaseOrderReceivedItem, transaction);

    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

  protected void PushPurchaseOrderReceivedItemsChanges(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction, JSONArray array) throws MitiServerErrorException {
    List<PurchaseOrderReceivedItem> modifiedPurchaseOrderReceivedItemsList = db
        .getAllPurchaseOrderReceivedItemsDuringSync(facilityId, transaction);

    for (PurchaseOrderReceivedItem purchaseOrderReceivedItem : modifiedPurchaseOrderReceivedItemsList) {
      // Rows with a null sync type are left out of the array entirely.
      String syncType = purchaseOrderReceivedItem.getSyncType();

      // A failed put for one row is logged, and that row's object is not appended, but the loop
      // goes on to the next row.
      if (syncType != null) {
        JSONObject purchaseOrderReceivedItemObj = new JSONObject();
        try {
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_id",
              Util.stringValue(purchaseOrderReceivedItem.getId()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_purchase_order_item_id",
              Util.stringValue(purchaseOrderReceivedItem.getPurchaseOrderItemId()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_date_received",
              Util.stringValue(purchaseOrderReceivedItem.getDateReceived()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_batch_number",
              Util.stringValue(purchaseOrderReceivedItem.getBatchNumber()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_expiry_date",
              Util.stringValue(purchaseOrderReceivedItem.getExpiryDate()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_is_deleted",
              Util.stringValue(purchaseOrderReceivedItem.getIsDeleted()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_is_finalized",
              Util.stringValue(purchaseOrderReceivedItem.getIsFinalized()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_facility_id",
              Util.stringValue(purchaseOrderReceivedItem.getFacilityId()));
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_received_quantity",
              Util.stringValue(purchaseOrderReceivedItem.getReceivedQuantity()));
          // The raw sync type is sent as a field as well as being mapped to an operation name
          // below.
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_sync_type",
              Util.stringValue(purchaseOrderReceivedItem.getSyncType()));

          // Only ADD, EDIT and DELETE map to an operation name. Any other value is still appended,
          // with no sync_operation key.
          if (syncType.equals("ADD")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "addpurchaseorderreceiveditem");
          } else if (syncType.equals("EDIT")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "editpurchaseorderreceiveditem");
          } else if (syncType.equals("DELETE")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "deletepurchaseorderreceiveditem");
          }

          // The array is shared with the caller. Objects are appended in the order the database
          // call returned them.
          array.put(purchaseOrderReceivedItemObj);
        } catch (JSONException j) {
          Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", j);
        }
      }
    }
    // Finally reset the sync types for purchase order received items
    db.resetSyncTypes("dravatec_purchase_order_received_items", "purchase_order_received_item",
        transaction);
  }

  public String getPurchaseOrderReceivedItemsTableEtag(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction) {
    String etag = null;
    boolean isDuringSync = true;

    // Column indices 0 to 8 below must match the column order of this helper's query.
    String selectQuery = db.getQueryForAllPurchaseOrderReceivedItemsHelper(facilityId,
        isDuringSync, transaction);

    transaction.acquireReference();

    Cursor c = transaction.rawQuery(selectQuery, null);
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");

      updateMessageDigest(digest, sBeginSquareBraceBytes);

      if (c != null && c.moveToFirst()) {
        boolean isFirst = true;

        do {
          if (!isFirst) {
            updateMessageDigest(digest, sCommaBytes);
          }
          isFirst = false;

          updateMessageDigest(digest, sBeginCurlyBraceBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          // The id is hashed unquoted here as well. The other values are hashed quoted.
          updateMessageDigest(digest, c.getString(0)); // Id primary key

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_purchase_order_item_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(1)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_date_received");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(2)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_batch_number");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          // The batch number gets no quote bytes around it here. Only the output of jsonEscape is
          // hashed.
          updateMessageDigest(digest, jsonEscape(c.getString(3)));

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_expiry_date");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(4)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_is_deleted");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(5)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_is_finalized");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(6)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_facility_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(7)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_received_item_received_quantity");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(8)));
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sEndCurlyBraceBytes);

        } while (c.moveToNext());
      }

      updateMessageDigest(digest, sEndSquareBraceBytes);

      byte[] digestBytes = digest.digest();
      etag = bytesToHex(digestBytes);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } finally {
      c.close();
      transaction.releaseReference();
    }

    return etag;
  }

  // PURCHASE ORDER

  public void addPurchaseOrderFromJson(JSONObject obj, Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction) {
    try {
      PurchaseOrder purchaseOrder = new PurchaseOrder(
          PurchaseOrder.Id.parse(getString(obj, "purchase_order_id")),
          Util.parseDateTime(getString(obj, "purchase_order_purchase_date")),
          Supplier.Id.parse(getString(obj, "purchase_order_supplier_id")),
          Util.parseDouble(getString(obj, "purchase_order_total_ordered")),
          Util.parseDouble(getString(obj, "purchase_order_total_received")),
          Util.parseDouble(getString(obj, "purchase_order_total_purchase_cost")),
          Util.parseString(getString(obj, "purchase_order_etr")),
          Util.parseString(getString(obj, "purchase_order_status")),
          Facility.Id.parse(getString(obj, "purchase_order_facility_id")), null);

      // This insert runs inside the caller's transaction. Nothing is committed here.
      db.addPurchaseOrderDuringSync(purchaseOrder, transaction);

    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }
}
