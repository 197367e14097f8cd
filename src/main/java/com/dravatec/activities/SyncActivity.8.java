package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.Facility;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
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
     * These separators are encoded once and reused for every field of every row. Hashing them as
     * bytes keeps the digest input equal to the UTF-8 form of the JSON text.
     */
    static byte[] sDoubleQuoteBytes = "\"".getBytes(utf8Charset);
    static byte[] sColonBytes = ":".getBytes(utf8Charset);
    static byte[] sCommaBytes = ",".getBytes(utf8Charset);
    static byte[] sBeginCurlyBraceBytes = "{".getBytes(utf8Charset);
    static byte[] sEndCurlyBraceBytes = "}".getBytes(utf8Charset);
    static byte[] sBeginSquareBraceBytes = "[".getBytes(utf8Charset);
    static byte[] sEndSquareBraceBytes = "]".getBytes(utf8Charset);
    
    public static class MitiServerErrorException extends Exception {
        public String mErrorTitle;
        public String mErrorMessage;
        public int mErrorCode;
        /**
         * Nothing is passed to the Exception constructor, so getMessage() returns null. The
         * details live only in the three public fields.
         */
        MitiServerErrorException(String title, String message, int code) {
            mErrorTitle = title;
            mErrorMessage = message;
            mErrorCode = code;
        }
    }
    
    // The etag is a SHA-1 hash of the table rows written out as JSON text.
    public String getSalesTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        String selectQuery = db.getQueryForAllSalesHelper(facilityId, true, true, rDb);
        // The reference taken here is released in the finally block, after the cursor is closed.
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            // Indexes 0 to 9 below follow the column order of the query from
            // getQueryForAllSalesHelper. Reordering that query's columns hashes values under the
            // wrong keys.
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    // The comma is written before every row but the first, so there is no trailing
                    // comma. With no rows the hashed text is just "[]".
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
                    // Changing any key name, quote byte, separator or field order changes the
                    // etag. The first column is hashed with no quote bytes around it, while the
                    // later columns here are wrapped in quote bytes around Util.stringValue.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,cursor.getString(0));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_item_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(1)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_item_snapshot_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(2)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_creditor_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(3)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    // The payment type goes through jsonEscape, and no quote bytes are written
                    // around it here, unlike the neighbouring fields.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_payment_type");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(4)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_quantity");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(5)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_amount");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(6)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_facility_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(7)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_transaction_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(8)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    // The last field has no comma after it, since the closing brace follows
                    // directly.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_date");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(9)));updateMessageDigest(digest,sDoubleQuoteBytes);
                    updateMessageDigest(digest,sEndCurlyBraceBytes);
                } while (cursor.moveToNext());
            }
            updateMessageDigest(digest,sEndSquareBraceBytes);
            byte[] result = digest.digest();
            return bytesToHex(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            cursor.close();
            rDb.releaseReference();
        }
        return null;
    }
    public void addSalesTxnFromJson(JSONObject object, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb) {
        try {
            // A JSONException from any field drops the whole record. It is logged and nothing is
            // added.
            SalesTxn obj = new SalesTxn(SalesTxn.Id.parse(getString(object,"sales_txn_id")), Util.parseDateTime(getString(object,"sales_txn_date")), Facility.Id.parse(getString(object,"sales_txn_facility_id")), null);
            db.addSalesTxnDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }
    /**
     * Appends one object per changed row to the caller's json array; nothing is sent from here.
     */
    protected void PushSalesTxnsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb, JSONArray json) throws MitiServerErrorException {
        List<SalesTxn> salesTxns = db.getAllSalesTxnsDuringSync(facilityId, wDb);
        for (SalesTxn salesTxn : salesTxns) {
            String type = salesTxn.getSyncType();
            // Rows whose sync type is null are left out of the push.
            if (type != null) {
                JSONObject obj= new JSONObject();
                try {
                    obj.put("sales_txn_id",Util.stringValue(salesTxn.getId()));
                    obj.put("sales_txn_date",Util.stringValue(salesTxn.getDate()));
                    obj.put("sales_txn_facility_id",Util.stringValue(salesTxn.getFacilityId()));
                    obj.put("sales_txn_sync_type",Util.stringValue(salesTxn.getSyncType()));
                    // Only ADD, EDIT and DELETE set sync_operation. Any other non-null type is
                    // still appended, without that key.
                    if (type.equals("ADD")) {
                        obj.put("sync_operation", "addsalestxn");
                    } else if (type.equals("EDIT")) {
                        obj.put("sync_operation", "editsalestxn");
                    } else if (type.equals("DELETE")) {
                        obj.put("sync_operation", "deletesalestxn");
                    }
                    
                    // A JSONException skips only this row; the loop goes on with the next one.
                    json.put(obj);
                } catch (JSONException e) {
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON",e);
                }
            }
        }
        // Runs once after the loop, whether or not every row was written to json.
        db.resetSyncTypes("dravatec_sales_txns", "sales_txn", wDb);
    }
    /**
     * Same scheme as getSalesTableEtag, over the three sales transaction columns.
     */
    public String getSalesTxnsTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        String selectQuery = db.getQueryForAllSalesTxnsHelper(facilityId, true, rDb);
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            // Indexes 0 to 2 follow the column order of the query from
            // getQueryForAllSalesTxnsHelper.
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
                    // For one row the hashed text has the form
                    // {"sales_txn_id":<id>,"sales_txn_date":"<date>","sales_txn_facility_id":"<facility>"},
                    // with the id unquoted.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sales_txn_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,cursor.getString(0));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sales_txn_date");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(1)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sales_txn_facility_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(2)));updateMessageDigest(digest,sDoubleQuoteBytes);
                    updateMessageDigest(digest,sEndCurlyBraceBytes);
                } while (cursor.moveToNext());
            }
            updateMessageDigest(digest,sEndSquareBraceBytes);
            byte[] result = digest.digest();
            return bytesToHex(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor before the reference taken above is released.
            cursor.close();
            rDb.releaseReference();
        }
        return null;
    }
    public void addSupplierFromJson(JSONObject object, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb) {
        try {
            // A JSONException from any field drops the whole supplier. It is logged and nothing is
            // added.
            Supplier obj = new Supplier(Supplier.Id.parse(getString(object,"supplier_id")), Util.parseString(getString(object,"supplier_name")), Util.parseString(getString(object,"supplier_location")), Util.parseString(getString(object,"supplier_phone_number")), Util.parseString(getString(object,"supplier_email")), Util.parseBoolean(getString(object,"supplier_delivers_to_facility")), Util.parseBoolean(getString(object,"supplier_gives_credit")), Util.parseString(getString(object,"supplier_preferred_reorder_method")), Facility.Id.parse(getString(object,"supplier_facility_id")), null, false);
            db.addSupplierDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }
    /**
     * Appends one object per changed supplier to the caller's json array; nothing is sent from
     * here.
     */
    protected void PushSuppliersChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb, JSONArray json) throws MitiServerErrorException {
        List<Supplier> suppliers = db.getAllSuppliersDuringSync(facilityId, wDb);
        for (Supplier supplier : suppliers) {
            String type = supplier.getSyncType();
            // Suppliers whose sync type is null are left out of the push.
            if (type != null) {
                JSONObject obj= new JSONObject();
                try {
                    obj.put("supplier_id",Util.stringValue(supplier.getId()));
                    obj.put("supplier_name",Util.stringValue(supplier.getName()));
                    obj.put("supplier_location",Util.stringValue(supplier.getLocation()));
                    obj.put("supplier_phone_number",Util.stringValue(supplier.getPhoneNumber()));
                    obj.put("supplier_email",Util.stringValue(supplier.getEmail()));
                    // The boolean flags are sent as strings from Util.stringValue, and
                    // addSupplierFromJson reads them back with Util.parseBoolean.
                    obj.put("supplier_delivers_to_facility",Util.stringValue(supplier.getDeliversToFacility()));
                    obj.put("supplier_gives_credit",Util.stringValue(supplier.getGivesCredit()));
                    obj.put("supplier_preferred_reorder_method",Util.stringValue(supplier.getPreferredReorderMethod()));
                    obj.put("supplier_facility_id",Util.stringValue(supplier.getFacilityId()));
                    obj.put("supplier_sync_type",Util.stringValue(supplier.getSyncType()));
                    // Only ADD, EDIT and DELETE set sync_operation. Any other non-null type is
                    // still appended, without that key.
                    if (type.equals("ADD")) {
                        obj.put("sync_operation", "addsupplier");
                    } else if (type.equals("EDIT")) {
                        obj.put("sync_operation", "editsupplier");
                    } else if (type.equals("DELETE")) {
                        obj.put("sync_operation", "deletesupplier");
                    }
                    
                    json.put(obj);
                } catch (JSONException e) {
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON",e);
                }
            }
        }
        // Runs once after the loop, whether or not every supplier was written to json.
        db.resetSyncTypes("dravatec_suppliers", "supplier", wDb);
    }
    /**
     * Same scheme as getSalesTableEtag, over the nine supplier columns.
     */
    public String getSuppliersTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        String selectQuery = db.getQueryForAllSuppliersHelper(facilityId, true, rDb);
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            // Indexes 0 to 8 follow the column order of the query from
            // getQueryForAllSuppliersHelper.
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,cursor.getString(0));updateMessageDigest(digest,sCommaBytes);
                    // Name, location, phone, email and reorder method go through jsonEscape
                    // without quote bytes here. The two flags and the facility id are quoted
                    // around Util.stringValue.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_name");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(1)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_location");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(2)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_phone_number");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(3)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_email");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(4)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_delivers_to_facility");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(5)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_gives_credit");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(6)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_preferred_reorder_method");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(7)));updateMessageDigest(digest,sCommaBytes);
                    // The last field has no comma after it, since the closing brace follows
                    // directly.
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_facility_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(8)));updateMessageDigest(digest,sDoubleQuoteBytes);
                    updateMessageDigest(digest,sEndCurlyBraceBytes);
                } while (cursor.moveToNext());
            }
            updateMessageDigest(digest,sEndSquareBraceBytes);
            byte[] result = digest.digest();
            return bytesToHex(result);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor before the reference taken above is released.
            cursor.close();
            rDb.releaseReference();
        }
        return null;
    }
    public void addSupplierPersonalInfoFromJson(JSONObject object, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb) {
        try {
            // A JSONException from any field drops the whole record. It is logged and nothing is
            // added.
            SupplierPersonalInfo obj = new SupplierPersonalInfo(SupplierPersonalInfo.Id.parse(getString(object,"supplier_personal_info_id")), Util.parseString(getString(object,"supplier_personal_info_email")), Supplier.Id.parse(getString(object,"supplier_personal_info_supplier_id")), Util.parseString(getString(object,"supplier_personal_info_mobile")), Util.parseString(getString(object,"supplier_personal_info_name")), Facility.Id.parse(getString(object,"supplier_personal_info_facility_id")), null);
            db.addSupplierPersonalInfoDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }
}
