package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import com.dravatec.R;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FacilityType;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.ApacheStringUtil;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.XMLParser;
import java.io.File;
import java.nio.charset.Charset;

import oauth.signpost.OAuthConsumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {

    //URLs:
    static final String _add_pending_admin_user_URL = PublicProcs.server_address + "openmrs/addpendingadminuser/";
    static final String _check_if_admin_user_exists_URL = PublicProcs.server_address
            + "openmrs/checkifadminuserexists/";
    static final String _add_admin_user_URL = PublicProcs.server_address + "openmrs/addadminuser/";
    static final String _add_device_detail_URL = PublicProcs.server_address + "openmrs/adddevicedetail/";
    static final String _change_admin_user_password_URL = PublicProcs.server_address
            + "openmrs/changeadminuserpassword/";
    static final String _change_app_user_password_URL = PublicProcs.server_address + "openmrs/changeappuserpassword/";
    /**
     * Each constant encodes a single ASCII character, so each array is exactly one byte long.
     */
    static Charset utf8Charset = Charset.forName("UTF-8");
    static byte[] sDoubleQuoteBytes = "\"".getBytes(utf8Charset);
    static byte[] sColonBytes = ":".getBytes(utf8Charset);
    static byte[] sCommaBytes = ",".getBytes(utf8Charset);
    static byte[] sBeginCurlyBraceBytes = "{".getBytes(utf8Charset);
    static byte[] sEndCurlyBraceBytes = "}".getBytes(utf8Charset);
    static byte[] sBeginSquareBraceBytes = "[".getBytes(utf8Charset);
    static byte[] sEndSquareBraceBytes = "]".getBytes(utf8Charset);
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();
    private Context context = null;
    private OAuthConsumer mOAuthConsumer = null;

    /**
     * Yields null both for an absent key and for JSON null. getString alone would throw on an
     * absent key and return the text "null" for a JSON null.
     */
    static String getString(JSONObject obj, String name) throws JSONException {
        return obj.isNull(name) ? null : obj.getString(name);
    }

    /**
     * Lower-case hex, two chars per byte: {0x0A, (byte) 0xFF} gives "0aff", and an empty array
     * gives "". The & 0xFF stops sign extension; without it a negative byte would index hexArray
     * with a negative value.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static class Result {
        public boolean success;
        public String result;
        public String message;
        public int messageId;
    }

    /**
     * Carries the title, message and code of a failed server response; the code is -1 for an empty
     * response and 0 when the server sent none.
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
     * Built directly with a Context rather than launched by the system. PushExportedDbs uses
     * getContext() to list and locate database files, so the context must be set before that call.
     */
    public SyncActivity(Context context) {
        setContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Seeds facility types from the bundled XML only when the table has no rows, so existing rows
     * are never overwritten. All writes go through the caller's transaction, and committing or
     * rolling back is left to the caller.
     */
    public void SyncFacilityTypes(Resources r, DatabaseHandler db, SQLiteDatabase transaction) {
        if (db.getCount("dravatec_facility_types", transaction) <= 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getXmlDocFromResources(r, R.raw.facilitytypes);
            String name;
            String description;
            String sync_type;
            db.deleteFromTable("dravatec_facility_types", transaction);
            NodeList nl = doc.getElementsByTagName("facility_type");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                name = Util.parseString(parser.getValue(e, "facility_type_name"));
                description = Util.parseString(parser.getValue(e, "facility_type_description"));
                sync_type = Util.parseString(parser.getValue(e, "facility_type_sync_type"));

                // Every row is created with an UNASSIGNED id; no id is read from the XML.
                FacilityType f = new FacilityType(FacilityType.Id.UNASSIGNED, name, description, sync_type);
                db.addFacilityTypeDuringSync(f, transaction);
            }
        }
    }

    /**
     * Same seeding rule as SyncFacilityTypes, applied to countries: nothing is written unless the
     * table is empty.
     */
    public void SyncCountries(Resources r, DatabaseHandler db, SQLiteDatabase transaction) {
        if (db.getCount("dravatec_countries", transaction) <= 0) {
            XMLParser parser = new XMLParser();
            Document doc = parser.getXmlDocFromResources(r, R.raw.countries);
            String name, french_name, code, currency_name, currency_code, sync_type;
            db.deleteFromTable("dravatec_countries", transaction);
            NodeList nl = doc.getElementsByTagName("country");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                name = Util.parseString(parser.getValue(e, "country_english_name"));
                french_name = Util.parseString(parser.getValue(e, "country_french_name"));
                code = Util.parseString(parser.getValue(e, "country_code"));
                currency_name = Util.parseString(parser.getValue(e, "country_currency_name"));
                currency_code = Util.parseString(parser.getValue(e, "country_currency_code"));
                sync_type = Util.parseString(parser.getValue(e, "country_sync_type"));
                Country c = new Country(Country.Id.UNASSIGNED, name, french_name, code, currency_name, currency_code,
                        sync_type);
                db.addCountryDuringSync(c, transaction);
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Result ChangeAdminUserPassword(DatabaseHandler db, SQLiteDatabase transaction, AdminUser.Id adminUserId,
            String passcode, String newPasscode) throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

        // Names and values are parallel arrays: the value at each index is posted under the name
        // at the same index, so both must change together.
        String[] namePair = {"admin_user_id", "admin_user_passcode", "new_passcode"};
        String[] valuePair = {adminUserId.toString(), passcode, newPasscode};
        return postDataAndCheckResponse(namePair, valuePair, _change_admin_user_password_URL);
    }

    public Result ChangeAppUserPassword(DatabaseHandler db, SQLiteDatabase transaction, Facility.Id facilityId,
            AppUser.Id appUserId, String passcode, String newPasscode) throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

        String[] namePair = {"facility_id", "app_user_id", "admin_user_passcode", "new_passcode"};
        String[] valuePair = {facilityId.toString(), appUserId.toString(), passcode, newPasscode};
        return postDataAndCheckResponse(namePair, valuePair, _change_app_user_password_URL);
    }

    protected Result RegisterFacility(Facility facility, DatabaseHandler db, SQLiteDatabase transaction)
            throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

        // Every Id and GPS getter is converted with toString(), so a null in any of them throws
        // NullPointerException before anything is posted. The plain string fields are passed as
        // they are.
        String[] namePair = {"facility_id", "facility_name", "facility_facility_type_id", "facility_gps_longitude",
                "facility_gps_latitude", "facility_gps_accuracy", "facility_gps_altitude", "facility_gps_bearing",
                "facility_phone_number", "facility_postal_code", "facility_address", "facility_country_id",
                "facility_local_ip_address", "facility_wan_ip_address", "facility_creator_admin_user_id",
                "facility_sync_type"};
        String[] valuePair =
                {facility.getId().toString(), facility.getName(), facility.getFacilityTypeId().toString(),
                        facility.getGpsLongitude().toString(), facility.getGpsLatitude().toString(),
                        facility.getGpsAccuracy().toString(), facility.getGpsAltitude().toString(),
                        facility.getGpsBearing().toString(), facility.getPhoneNumber(), facility.getPostalCode(),
                        facility.getAddress(), facility.getCountryId().toString(), facility.getLocalIpAddress(),
                        facility.getWanIpAddress(), facility.getCreatorAdminUserId().toString(),
                        facility.getSyncType()};
        return postDataAndCheckResponse(namePair, valuePair, _add_facility_URL);
    }

    /**
     * Unlike the facility and password calls, the admin-user registration and lookup calls post
     * without calling getOAuthConsumer and take no database.
     */
    public Result RegisterPendingAdminUser(String email, String phone) throws MitiServerErrorException {
        String[] namePair = {"admin_user_email", "admin_user_phone"};
        String[] valuePair = {email, phone};
        return postDataAndCheckResponse(namePair, valuePair, _add_pending_admin_user_URL);
    }

    public Result RegisterAdminUser(String pendingId, String email, String phone, String username, String password)
            throws MitiServerErrorException {
        String[] namePair =
                {"admin_user_pending_user_id", "admin_user_email", "admin_user_phone", "admin_user_username",
                        "admin_user_passcode"};
        String[] valuePair = {pendingId, email, phone, username, password};
        return postDataAndCheckResponse(namePair, valuePair, _add_admin_user_URL);
    }

    public Result CheckIfAdminUserExists(String email) throws MitiServerErrorException {
        String[] namePair = {"admin_user_email"};
        String[] valuePair = {email};
        return postDataAndCheckResponse(namePair, valuePair, _check_if_admin_user_exists_URL);
    }

    /**
     * Treats the response as an error only when the document's first child is named
     * "server_response" and its status is "GET Failure"; any other document returns normally. If
     * several server_response elements exist, the values from the last one win.
     */
    public void throwExceptionIfServerError(XMLParser parser, Document doc) throws MitiServerErrorException {
        if (doc == null) {
            // -1 marks an empty response, kept apart from the 0 used when the server sends no
            // error_code.
            throw new MitiServerErrorException("Error", "Empty response from server", -1);
        }

        Node n = doc.getFirstChild();
        if ((n != null) && n.getNodeName().equals("server_response")) {
            String status = null;
            String msg = null;
            String errorCode = null;

            NodeList children = doc.getElementsByTagName("server_response");
            Element child;
            for (int i=0; i<children.getLength(); i++) {
                child = (Element) children.item(i);
                status = parser.getValue(child, "status");
                msg = parser.getValue(child, "msg");
                errorCode = parser.getValue(child, "error_code");
            }
            if (status != null && status.equals("GET Failure")) {
                // A missing error_code gives 0. A non-numeric one makes parseInt throw
                // NumberFormatException instead of MitiServerErrorException.
                int errorCodeValue = (errorCode == null)? 0: Integer.parseInt(errorCode);
                throw new MitiServerErrorException("Error", msg, errorCodeValue);
            }
        }
    }
    /**
     * Fetch endpoints end without a slash, while add, edit and delete endpoints end with one; new
     * entries should keep the same pattern.
     */
    static final String _get_facilities_URL = PublicProcs.server_address + "openmrs/getfacilities";
    static final String _add_facility_URL = PublicProcs.server_address + "openmrs/addfacility/";
    static final String _edit_facility_URL = PublicProcs.server_address + "openmrs/editfacility/";
    static final String _delete_facility_URL = PublicProcs.server_address + "openmrs/deletefacility/";
    static final String _authenticate_and_get_admin_user_URL = PublicProcs.server_address
            + "openmrs/getadminuserandauthenticate/xml/";
    static final String _get_database_versions_URL = PublicProcs.server_address + "openmrs/getdatabaseversions";
    static final String _add_database_version_URL = PublicProcs.server_address + "openmrs/adddatabaseversion/";
    static final String _edit_database_version_URL = PublicProcs.server_address + "openmrs/editdatabaseversion/";
    static final String _delete_database_version_URL = PublicProcs.server_address + "openmrs/deletedatabaseversion/";
    static final String _get_purchase_order_items_URL = PublicProcs.server_address + "openmrs/getpurchaseorderitems";
    static final String _add_purchase_order_item_URL = PublicProcs.server_address + "openmrs/addpurchaseorderitem/";
    static final String _edit_purchase_order_item_URL = PublicProcs.server_address + "openmrs/editpurchaseorderitem/";
    static final String _delete_purchase_order_item_URL = PublicProcs.server_address
            + "openmrs/deletepurchaseorderitem/";
    static final String _get_purchase_order_received_items_URL = PublicProcs.server_address
            + "openmrs/getpurchaseorderreceiveditems";
    static final String _add_purchase_order_received_item_URL = PublicProcs.server_address
            + "openmrs/addpurchaseorderreceiveditem/";
    static final String _edit_purchase_order_received_item_URL = PublicProcs.server_address
            + "openmrs/editpurchaseorderreceiveditem/";
    static final String _delete_purchase_order_received_item_URL = PublicProcs.server_address
            + "openmrs/deletepurchaseorderreceiveditem/";
    static final String _get_purchase_orders_URL = PublicProcs.server_address + "openmrs/getpurchaseorders";
    static final String _add_purchase_order_URL = PublicProcs.server_address + "openmrs/addpurchaseorder/";
    static final String _edit_purchase_order_URL = PublicProcs.server_address + "openmrs/editpurchaseorder/";
    static final String _delete_purchase_order_URL = PublicProcs.server_address + "openmrs/deletepurchaseorder/";
    static final String _get_supply_item_batches_URL = PublicProcs.server_address + "openmrs/getsupplyitembatches";
    static final String _add_supply_item_batch_URL = PublicProcs.server_address + "openmrs/addsupplyitembatch/";
    static final String _edit_supply_item_batch_URL = PublicProcs.server_address + "openmrs/editsupplyitembatch/";
    static final String _delete_supply_item_batch_URL = PublicProcs.server_address + "openmrs/deletesupplyitembatch/";
    static final String _get_supply_inventory_change_logs_URL = PublicProcs.server_address
            + "openmrs/getsupplyinventorychangelogs";
    static final String _add_supply_inventory_change_log_URL = PublicProcs.server_address
            + "openmrs/addsupplyinventorychangelog/";
    static final String _edit_supply_inventory_change_log_URL = PublicProcs.server_address
            + "openmrs/editsupplyinventorychangelog/";
    static final String _delete_supply_inventory_change_log_URL = PublicProcs.server_address
            + "openmrs/deletesupplyinventorychangelog/";
    static final String _get_supply_items_URL = PublicProcs.server_address + "openmrs/getsupplyitems";
    static final String _add_supply_item_URL = PublicProcs.server_address + "openmrs/addsupplyitem/";
    static final String _edit_supply_item_URL = PublicProcs.server_address + "openmrs/editsupplyitem/";
    static final String _get_supply_item_snapshots_URL = PublicProcs.server_address + "openmrs/getsupplyitemsnapshots";
    static final String _add_supply_item_snapshot_URL = PublicProcs.server_address + "openmrs/addsupplyitemsnapshot/";
    static final String _edit_supply_item_snapshot_URL = PublicProcs.server_address + "openmrs/editsupplyitemsnapshot/";
    static final String _delete_supply_item_snapshot_URL = PublicProcs.server_address
            + "openmrs/deletesupplyitemsnapshot/";
    static final String _get_sales_URL = PublicProcs.server_address + "openmrs/getsales";
    static final String _add_sale_URL = PublicProcs.server_address + "openmrs/addsale/";
    static final String _edit_sale_URL = PublicProcs.server_address + "openmrs/editsale/";
    static final String _delete_sale_URL = PublicProcs.server_address + "openmrs/deletesale/";
    static final String _get_sales_txns_URL = PublicProcs.server_address + "openmrs/getsalestxns";
    static final String _add_sales_txn_URL = PublicProcs.server_address + "openmrs/addsalestxn/";
    static final String _edit_sales_txn_URL = PublicProcs.server_address + "openmrs/editsalestxn/";
    static final String _delete_sales_txn_URL = PublicProcs.server_address + "openmrs/deletesalestxn/";
    static final String _get_suppliers_URL = PublicProcs.server_address + "openmrs/getsuppliers";
    static final String _add_supplier_URL = PublicProcs.server_address + "openmrs/addsupplier/";
    static final String _edit_supplier_URL = PublicProcs.server_address + "openmrs/editsupplier/";
    static final String _delete_supplier_URL = PublicProcs.server_address + "openmrs/deletesupplier/";
    static final String _get_supplier_personal_infos_URL = PublicProcs.server_address
            + "openmrs/getsupplierpersonalinfos";
    static final String _add_supplier_personal_info_URL = PublicProcs.server_address
            + "openmrs/addsupplierpersonalinfo/";
    static final String _edit_supplier_personal_info_URL = PublicProcs.server_address
            + "openmrs/editsupplierpersonalinfo/";
    static final String _delete_supplier_personal_info_URL = PublicProcs.server_address
            + "openmrs/deletesupplierpersonalinfo/";
    static final String _get_settings_values_URL = PublicProcs.server_address + "openmrs/getsettingsvalues";
    static final String _add_settings_value_URL = PublicProcs.server_address + "openmrs/addsettingsvalue/";
    static final String _edit_settings_value_URL = PublicProcs.server_address + "openmrs/editsettingsvalue/";
    static final String _delete_settings_value_URL = PublicProcs.server_address + "openmrs/deletesettingsvalue/";
    static final String _get_app_users_URL = PublicProcs.server_address + "openmrs/getappusers";
    static final String _add_app_user_URL = PublicProcs.server_address + "openmrs/addappuser/";
    static final String _edit_app_user_URL = PublicProcs.server_address + "openmrs/editappuser/";
    static final String _delete_app_user_URL = PublicProcs.server_address + "openmrs/deleteappuser/";
    static final String _get_unit_names_URL = PublicProcs.server_address + "openmrs/getunitnames";
    static final String _add_unit_name_URL = PublicProcs.server_address + "openmrs/addunitname/";
    static final String _edit_unit_name_URL = PublicProcs.server_address + "openmrs/editunitname/";
    static final String _get_creditors_URL = PublicProcs.server_address + "openmrs/getcreditors";
    static final String _add_creditor_URL = PublicProcs.server_address + "openmrs/addcreditor/";
    static final String _edit_creditor_URL = PublicProcs.server_address + "openmrs/editcreditor/";
    static final String _delete_creditor_URL = PublicProcs.server_address + "openmrs/deletecreditor/";
    /**
     * Sends all local changes in a single post. Returns true only when the response's "status" is
     * exactly "Post Success". A null response, a missing status or a JSONException all give false,
     * while MitiServerErrorException propagates to the caller.
     */
    protected boolean PushChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction)
            throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);
        try {
            JSONArray rows = new JSONArray();
            PushAllTables(facilityId, db, transaction, rows);

            JSONObject j = new JSONObject();
            j.put("rows", rows);
            j.put("api_level", "15");
            JSONObject response = postDataAndGetJsonResponse(j, PublicProcs.server_address
                    + "openmrs/sync_changes/");
            String status = "";
            if ((response != null) && response.has("status")) {
                status = response.getString("status");
            }
            if (status.equals("Post Success")) {
                return true;
            } else {
                return false;
            }
        } catch (JSONException e) {
            Log.e("DravaTec.SyncActivity", "Error in push changes" + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Uploads exported database copies. A name must start with "dravatec_db", must not be the
     * live database or its journal, and must end in 'm' or 's'. A file is deleted only after its
     * upload succeeds, so failed uploads stay on disk and are tried again on the next call.
     * Returns false in every case, so the return value says nothing about the uploads.
     */
    public boolean PushExportedDbs() throws MitiServerErrorException {
        String[] databases = getContext().databaseList();
        for (String fileName : databases) {
            if (fileName.startsWith("dravatec_db") &&
                    !fileName.endsWith("dravatec_db") &&
                    !fileName.endsWith("dravatec_db-journal") &&
                    (fileName.endsWith("m") || fileName.endsWith("s"))) {
                File file = getContext().getDatabasePath(fileName);
                Result r = postDataAndCheckResponse(fileName, file, PublicProcs.server_address
                        + "openmrs/upload_file");
                if (r.success) {
                    Log.i("Miti", "Uploaded database backup " + fileName + "; deleting");
                    file.delete();
                }
            }
        }
        return false;
    }

    /**
     * Works on UTF-16 chars, so a character outside the Basic Multilingual Plane is escaped as two
     * separate surrogate units. When every char passes isAsciiPrintable, the same string is
     * returned without being rebuilt. A null argument throws NullPointerException.
     */
    public static String unicodeEscape(String s) {
        boolean needsEscaping = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!ApacheStringUtil.isAsciiPrintable(c)) {
                needsEscaping = true;
                break;
            }
        }
        if (needsEscaping) {
            System.out.println("needs escaping " + needsEscaping);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (ApacheStringUtil.isAsciiPrintable(c)) {
                    sb.append(c);
                } else {
                    sb.append(ApacheStringUtil.unicodeEscaped(c));
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Quotes first, then escapes. The result keeps the surrounding quotes and JSON escapes, and
     * only after that are non-ASCII chars rewritten. Reversing the order would make quote() double
     * the backslash of every escape sequence that unicodeEscape adds.
     */
    public static String jsonEscape(String s) {
        return unicodeEscape(JSONObject.quote(s));
    }

}
