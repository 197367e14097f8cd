package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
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

@SuppressLint("NewApi")
public class SyncActivity extends Activity {

	/**
	 * Builds one SupplyItemSnapshot from a pulled JSON row and inserts it within the caller's
	 * transaction. Keys match those PushSupplyItemSnapshotsChanges writes, so a renamed key must
	 * change in both places.
	 */
	public void addSupplyItemSnapshotFromJson(JSONObject value, Facility.Id
      facilityId, DatabaseHandler db, SQLiteDatabase transaction) {
    try {
      // Constructor arguments are positional. The order here must match the SupplyItemSnapshot
      // constructor exactly, or values land in the wrong fields without any error.
      SupplyItemSnapshot supplyItemSnapshot = new SupplyItemSnapshot(
          SupplyItemSnapshot.Id.parse(getString(value, "supply_item_snapshot_id")),
          Util.parseString(getString(value, "supply_item_snapshot_name")),
          Util.parseString(getString(value, "supply_item_snapshot_description")),
          Util.parseDouble(getString(value, "supply_item_snapshot_reorder_quantity")),
          Util.parseDouble(getString(value, "supply_item_snapshot_reorder_level")),
          Util.parseDateTime(getString(value, "supply_item_snapshot_date_today")),
          Util.parseDouble(getString(value, "supply_item_snapshot_quantity")),
          Util.parseDouble(getString(value, "supply_item_snapshot_price")),
          Supplier.Id.parse(getString(value, "supply_item_snapshot_preferred_supplier_id")),
          Util.parseString(getString(value, "supply_item_snapshot_brand")),
          Util.parseString(getString(value, "supply_item_snapshot_drug_class")),
          Util.parseString(getString(value, "supply_item_snapshot_barcode_details")),
          Facility.Id.parse(getString(value, "supply_item_snapshot_facility_id")),
          UnitName.Id.parse(getString(value, "supply_item_snapshot_unit_name_id")),
          Util.parseString(getString(value, "supply_item_snapshot_strength")),
          Util.parseDouble(getString(value, "supply_item_snapshot_preferred_supplier_item_cost")),
          Util.parseString(getString(value, "supply_item_snapshot_preferred_supplier_item_sku")),
          Util.parseString(getString(value, "supply_item_snapshot_miti_code")),
          Util.parseBoolean(getString(value, "supply_item_snapshot_deleted")),
          Util.parseLong(getString(value, "supply_item_snapshot_version")),
          null,
          SupplyItem.Id.parse(getString(value, "supply_item_snapshot_supply_item_id")),
          false);

      // The insert uses the caller's transaction, so it commits or rolls back with the rest of the
      // sync.
      db.addSupplyItemSnapshotDuringSync(supplyItemSnapshot, transaction);
    } catch (JSONException e) {
      // A JSON failure is logged and swallowed. That row is not inserted and the caller is not
      // told.
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

	/**
	 * Appends one JSON object per changed snapshot to jsonSyncObjects, then clears the sync types
	 * for the whole table in the same transaction.
	 */
	protected void PushSupplyItemSnapshotsChanges(Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction,
      JSONArray jsonSyncObjects) throws MitiServerErrorException {

    List<SupplyItemSnapshot> changedSupplyItemSnapshots = db.getAllSupplyItemSnapshotsDuringSync(
        facilityId, true, transaction);

    for (SupplyItemSnapshot supplyItemSnapshot : changedSupplyItemSnapshots) {
      String syncType = supplyItemSnapshot.getSyncType();
      // Rows with no sync type have nothing to push and are skipped.
      if (syncType == null) {
        continue;
      }
      JSONObject jsonSyncObject = new JSONObject();
      try {
        jsonSyncObject.put("supply_item_snapshot_id", Util.stringValue(supplyItemSnapshot.getId()));
        jsonSyncObject.put("supply_item_snapshot_name",
            Util.stringValue(supplyItemSnapshot.getName()));
        jsonSyncObject.put("supply_item_snapshot_description",
            Util.stringValue(supplyItemSnapshot.getDescription()));
        jsonSyncObject.put("supply_item_snapshot_reorder_quantity",
            Util.stringValue(supplyItemSnapshot.getReorderQuantity()));
        jsonSyncObject.put("supply_item_snapshot_reorder_level",
            Util.stringValue(supplyItemSnapshot.getReorderLevel()));
        jsonSyncObject.put("supply_item_snapshot_date_today",
            Util.stringValue(supplyItemSnapshot.getDateToday()));
        jsonSyncObject.put("supply_item_snapshot_quantity",
            Util.stringValue(supplyItemSnapshot.getQuantity()));
        jsonSyncObject.put("supply_item_snapshot_price",
            Util.stringValue(supplyItemSnapshot.getPrice()));
        jsonSyncObject.put("supply_item_snapshot_preferred_supplier_id",
            Util.stringValue(supplyItemSnapshot.getPreferredSupplierId()));
        jsonSyncObject.put("supply_item_snapshot_brand", Util.stringValue(supplyItemSnapshot.getBrand()));
        jsonSyncObject.put("supply_item_snapshot_drug_class", Util.stringValue(supplyItemSnapshot.getDrugClass()));
        jsonSyncObject.put("supply_item_snapshot_barcode_details", Util.stringValue(supplyItemSnapshot.getBarcodeDetails()));
        jsonSyncObject.put("supply_item_snapshot_facility_id", Util.stringValue(supplyItemSnapshot.getFacilityId()));
        jsonSyncObject.put("supply_item_snapshot_unit_name_id", Util.stringValue(supplyItemSnapshot.getUnitNameId()));
        jsonSyncObject.put("supply_item_snapshot_strength", Util.stringValue(supplyItemSnapshot.getStrength()));
        jsonSyncObject.put("supply_item_snapshot_preferred_supplier_item_cost", Util.stringValue(
            supplyItemSnapshot.getPreferredSupplierItemCost()));
        jsonSyncObject.put("supply_item_snapshot_preferred_supplier_item_sku", Util.stringValue(
            supplyItemSnapshot.getPreferredSupplierItemSku()));
        jsonSyncObject.put("supply_item_snapshot_miti_code", Util.stringValue(supplyItemSnapshot.getMitiCode()));
        jsonSyncObject.put("supply_item_snapshot_deleted",
            Util.stringValue(supplyItemSnapshot.getDeleted()));
        jsonSyncObject.put("supply_item_snapshot_version",
            Util.stringValue(supplyItemSnapshot.getVersion()));
        jsonSyncObject.put("supply_item_snapshot_sync_type",
            Util.stringValue(supplyItemSnapshot.getSyncType()));
        jsonSyncObject.put("supply_item_snapshot_supply_item_id",
            Util.stringValue(supplyItemSnapshot.getSupplyItemId()));

        // Only ADD, EDIT and DELETE set sync_operation. Any other sync type is still appended, but
        // without an operation key.
        if (syncType.equals("ADD")) {
          jsonSyncObject.put("sync_operation", "addsupplyitemsnapshot");
        } else if (syncType.equals("EDIT")) {
          jsonSyncObject.put("sync_operation", "editsupplyitemsnapshot");
        } else if (syncType.equals("DELETE")) {
          jsonSyncObject.put("sync_operation", "deletesupplyitemsnapshot");
        }
        // Appended only after every put succeeds, so a row that fails part way is never sent half
        // built.
        jsonSyncObjects.put(jsonSyncObject);
      } catch (JSONException e) {
        // A failed row is logged and left out of the array, and the loop carries on.
        Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
      }
    }
    // Runs after the loop whatever happened to single rows. It relies on the same transaction as
    // the read, so a rollback restores the sync types.
    db.resetSyncTypes("dravatec_supply_item_snapshots", "supply_item_snapshot",
        transaction);
  }

  /**
   * Delimiters are encoded once and reused for every row hashed by the etag methods.
   */
  static byte[] sDoubleQuoteBytes = "\"".getBytes(utf8Charset);
  static byte[] sColonBytes = ":".getBytes(utf8Charset);
  static byte[] sCommaBytes = ",".getBytes(utf8Charset);
  static byte[] sBeginCurlyBraceBytes = "{".getBytes(utf8Charset);
  static byte[] sEndCurlyBraceBytes = "}".getBytes(utf8Charset);
  static byte[] sBeginSquareBraceBytes = "[".getBytes(utf8Charset);
  static byte[] sEndSquareBraceBytes = "]".getBytes(utf8Charset);

  /**
   * Computes an etag for the facility's snapshot table. It is a SHA-1 of a JSON-like byte stream
   * fed piece by piece, so no full string is built. Any change to key names, field order, quoting
   * or column indexes changes every etag. Returns null if SHA-1 is unavailable.
   */
  public String getSupplyItemSnapshotsTableEtag(Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    String selectQuery = db.getQueryForAllSupplyItemSnapshotsHelper(
        facilityId,
        true,
        true,
        transaction);

		// Keeps the database open while the cursor is in use. Released in the finally block.
		transaction.acquireReference();
	  
		Cursor cursor = transaction.rawQuery(selectQuery, null);
    try {
      // For an empty result the hashed bytes are just "[]", so an empty table still gives a fixed,
      // non-null etag.
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      updateMessageDigest(md, sBeginSquareBraceBytes);
      if (cursor != null && cursor.moveToFirst()) {
        boolean first = true;
        do {
          // A comma goes between row objects only, never before the first or after the last.
          if (!first) {
            updateMessageDigest(md, sCommaBytes);
          }
          first = false;
          updateMessageDigest(md, sBeginCurlyBraceBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // The id column is hashed raw, with no quote bytes and no escaping, unlike the quoted
          // columns below.
          updateMessageDigest(md, cursor.getString(0));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_name");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(1)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_description");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(2)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_reorder_quantity");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(3)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_reorder_level");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(4)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_date_today");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(5)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_quantity");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(6)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_price");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(7)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_preferred_supplier_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(8)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_brand");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(9)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_drug_class");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(10)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_barcode_details");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(11)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_facility_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(12)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_unit_name_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(13)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_strength");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(14)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_preferred_supplier_item_cost");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(15)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_preferred_supplier_item_sku");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(16)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_miti_code");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          // String arg value
          updateMessageDigest(md, jsonEscape(cursor.getString(17)));
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_deleted");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(18)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_version");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(19)));
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sCommaBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_supply_item_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
          updateMessageDigest(md, sDoubleQuoteBytes);
          // Quoted value
          updateMessageDigest(md, Util.stringValue(cursor.getString(21)));
          // No comma after the last field, so the object closes directly.
          updateMessageDigest(md, sDoubleQuoteBytes);

          updateMessageDigest(md, sEndCurlyBraceBytes);
        } while (cursor.moveToNext());
      }
      updateMessageDigest(md, sEndSquareBraceBytes);
      // The digest is taken only once all rows and the closing bracket have been fed in.
      byte[] digest = md.digest();
      return bytesToHex(digest);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } finally {
      // Runs on every exit path, including the early return of the hex digest.
      cursor.close();

		  transaction.releaseReference();
    }
    // Reached only after NoSuchAlgorithmException, so callers must handle a null etag.
    return null;
  }

  /**
   * Carries an error title, message and code as public fields. The message is not passed to
   * Exception, so getMessage() returns null; read mErrorMessage instead.
   */
  public static class MitiServerErrorException extends Exception {
    public String mErrorTitle;
    public String mErrorMessage;
    public int mErrorCode;

    /**
     * Package-private, so only code in this package can create it.
     */
    MitiServerErrorException(String errorTitle, String errorMessage, int errorCode) {
      mErrorTitle = errorTitle;
      mErrorMessage = errorMessage;
      mErrorCode = errorCode;
    }
  }

	/**
	 * Builds one Sale from a pulled JSON row and inserts it within the caller's transaction. Keys
	 * match those PushSalesChanges writes.
	 */
	public void addSaleFromJson(JSONObject value, Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    try {
      Sale sale = new Sale(
          Sale.Id.parse(getString(value, "sale_id")),
          SupplyItem.Id.parse(getString(value, "sale_supply_item_id")),
          SupplyItemSnapshot.Id.parse(getString(value, "sale_supply_item_snapshot_id")),
          Creditor.Id.parse(getString(value, "sale_creditor_id")),
          Util.parseString(getString(value, "sale_payment_type")),
          Util.parseDouble(getString(value, "sale_supply_quantity")),
          Util.parseDouble(getString(value, "sale_amount")),
          Facility.Id.parse(getString(value, "sale_facility_id")),
          SalesTxn.Id.parse(getString(value, "sale_transaction_id")),
          Util.parseDateTime(getString(value, "sale_date")),
          null);
      // A JSON failure before this line means nothing is inserted for that sale. The error is
      // logged only.
      db.addSaleDuringSync(sale, transaction);
    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

	/**
	 * Same push pattern as supply item snapshots: skip rows with no sync type, serialize the
	 * others, then clear sync types on dravatec_sales in the same transaction.
	 */
	protected void PushSalesChanges(Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction,
      JSONArray jsonSyncObjects) throws MitiServerErrorException {

    List<Sale> changedSales = db.getAllSalesDuringSync(
        facilityId, true, transaction);

    for (Sale sale : changedSales) {
      String syncType = sale.getSyncType();
      if (syncType == null) {
        continue;
      }
      JSONObject jsonSyncObject = new JSONObject();
      try {
        jsonSyncObject.put("sale_id", Util.stringValue(sale.getId()));
        jsonSyncObject.put("sale_supply_item_id", Util.stringValue(sale.getSupplyItemId()));
        jsonSyncObject.put("sale_supply_item_snapshot_id",
            Util.stringValue(sale.getSupplyItemSnapshotId()));
        jsonSyncObject.put("sale_creditor_id", Util.stringValue(sale.getCreditorId()));
        jsonSyncObject.put("sale_payment_type", Util.stringValue(sale.getPaymentType()));
        jsonSyncObject.put("sale_supply_quantity", Util.stringValue(sale.getSupplyQuantity()));
        jsonSyncObject.put("sale_amount", Util.stringValue(sale.getAmount()));
        jsonSyncObject.put("sale_facility_id", Util.stringValue(sale.getFacilityId()));
        jsonSyncObject.put("sale_transaction_id", Util.stringValue(sale.getTransactionId()));
        jsonSyncObject.put("sale_date", Util.stringValue(sale.getDate()));
        jsonSyncObject.put("sale_sync_type", Util.stringValue(sale.getSyncType()));

        // Only ADD, EDIT and DELETE map to an operation. Other non-null values are appended
        // without sync_operation.
        if (syncType.equals("ADD")) {
          jsonSyncObject.put("sync_operation", "addsale");
        } else if (syncType.equals("EDIT")) {
          jsonSyncObject.put("sync_operation", "editsale");
        } else if (syncType.equals("DELETE")) {
          jsonSyncObject.put("sync_operation", "deletesale");
        }
        // Appended only after every put succeeds. A JSONException drops just this sale.
        jsonSyncObjects.put(jsonSyncObject);
      } catch (JSONException e) {
        Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
      }
    }
    // Clears sync types for the table after all rows are handled, including any dropped by a JSON
    // error.
    db.resetSyncTypes("dravatec_sales", "sale",
        transaction);
  }
	
}
