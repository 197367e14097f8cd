/*
 * Keeps the local SQLite tables of one facility in step with a remote server. SyncApp drives a
 * round: it backs up the database, then each Push*Changes method turns rows with a pending sync
 * type into JSON change records and clears the flags, and the records are posted together. It then
 * sends one SHA-1 etag per table, so the server streams back only tables that differ; those are
 * wiped, refilled through AddRowToTable and rechecked by VerifyTableEtag. Every request passes
 * through postDataGetStream, which gzips the body and signs it with the cached mOAuthConsumer, so
 * getOAuthConsumer must run first for a request to be signed.
 */
package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.util.Log;
import com.dravatec.R;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FacilityType;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderReceivedItem;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.SettingsValue;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.classes.SupplyInventoryChangeLog;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.XMLParser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import org.apache.commons.lang3.CharUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sync helpers for this activity: they push locally changed rows as JSON change records, rebuild
 * rows received as JSON, and hash whole tables into etags. The annotation turns off Lint's
 * API-level warnings for the entire class, not just one call.
 *
 * Every etag method below digests the text of a JSON array, built piece by piece, without ever
 * building the string. The hash depends on every byte, so a change in key order, quoting or
 * spacing changes every etag.
 *
 * Suppresses lint's API-level warnings for every member of this class, so a call newer than the
 * minimum SDK will not be flagged anywhere in it.
 *
 * Silences lint's API-level check for the whole class, so calls newer than the minimum SDK are not
 * flagged anywhere in it.
 */
@SuppressLint("NewApi")
public class SyncActivity extends Activity {

    //URLs:
    static final String _add_pending_admin_user_URL = PublicProcs.server_address + "openmrs/addpendingadminuser/";
    /**
     * Each endpoint is concatenated once, when the class is initialized, from
     * PublicProcs.server_address, and is fixed from then on. PushChanges, GetAllTables,
     * PushExportedDbs and getServerTableRowCount instead build their URLs at call time from the
     * current server address. Constants ending in a slash are posted to as they are. The get
     * constants have no trailing slash because callers extend them, as in _get_facilities_URL plus
     * a slash, the id and /xml/.
     */
    static final String _check_if_admin_user_exists_URL = PublicProcs.server_address
            + "openmrs/checkifadminuserexists/";
    static final String _add_admin_user_URL = PublicProcs.server_address + "openmrs/addadminuser/";
    static final String _add_device_detail_URL = PublicProcs.server_address + "openmrs/adddevicedetail/";
    static final String _change_admin_user_password_URL = PublicProcs.server_address
            + "openmrs/changeadminuserpassword/";
    static final String _change_app_user_password_URL = PublicProcs.server_address + "openmrs/changeappuserpassword/";
    /**
     * Every string fed to a digest is encoded with this charset. The punctuation arrays below are
     * encoded once here, so the etag loops do not encode bracket, comma and quote again for every
     * field of every row. An etag is compared byte for byte, so these byte forms are part of the
     * value the server must reproduce.
     */
    static Charset utf8Charset = Charset.forName("UTF-8");
    static byte[] sDoubleQuoteBytes = "\"".getBytes(utf8Charset);
    static byte[] sColonBytes = ":".getBytes(utf8Charset);
    static byte[] sCommaBytes = ",".getBytes(utf8Charset);
    static byte[] sBeginCurlyBraceBytes = "{".getBytes(utf8Charset);
    static byte[] sEndCurlyBraceBytes = "}".getBytes(utf8Charset);
    static byte[] sBeginSquareBraceBytes = "[".getBytes(utf8Charset);
    static byte[] sEndSquareBraceBytes = "]".getBytes(utf8Charset);
    /**
     * Lowercase hex digits used by bytesToHex. VerifyTableEtag compares etags with String.equals,
     * so the case of these digits is part of every etag value sent and checked.
     */
    protected static final char[] hexArray = "0123456789abcdef".toCharArray();
    /**
     * The get endpoints are followed by a slash, an id and /xml/ at their call sites, so they
     * carry no trailing slash of their own.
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
     * Context passed to the constructor, not the Activity's own base context. PushExportedDbs uses
     * it to list and locate database files, and SyncApp hands it to Util.backupDatabase.
     */
    private Context context = null;
    /**
     * Filled lazily by getOAuthConsumer and then kept for the life of this object.
     * postDataGetStream signs a request only when this is non-null, so methods that never call
     * getOAuthConsumer send unsigned requests unless an earlier call on the same instance has
     * already set it.
     */
    private OAuthConsumer mOAuthConsumer = null;

    /**
     * Outcome of a form or file post as read by postDataAndCheckResponse. result and message come
     * from the reply's result and msg keys, messageId from msgId (0 when absent), and success is
     * true only when status is exactly Post Success.
     */
    public static class Result {
        public boolean success;
        public String result;
        public String message;
        public int messageId;
    }

    /**
     * Checked error that the sync calls raise for server and transport failures. The code is -1
     * for an empty XML reply or a failed admin login. It is 0 for connection, protocol and OAuth
     * failures. Otherwise it is whatever the server sent as error_code or msgId.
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
	 * Mutable box that lets an anonymous StreamProcessor hand a value back to the method that
	 * created it. A captured local must be effectively final, so it cannot be reassigned from
	 * inside the callback, but this box's field can.
	 */
	static class ObjectHolder{
		public Object value;
	}

	/**
	 * Callback that postDataGetStream calls with the response body, already unwrapped from gzip
	 * when the server marked it so. The stream is valid only during this call: the HTTP client is
	 * closed in postDataGetStream's finally block right after processStream returns, so all
	 * reading must finish inside it.
	 */
	static interface StreamProcessor {
		public void processStream(InputStream inputStream);
	}

    /**
     * Stores the caller's context. The object is built with new and used as a helper, and
     * getContext returns this stored value for listing database files, resolving their paths and
     * taking backups.
     */
    public SyncActivity(Context context) {
        setContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns null both when the key is absent and when it maps to JSON null, because isNull
     * covers both cases. The Id.parse and Util.parse helpers in the add*FromJson methods therefore
     * receive a real null instead of the text null.
     */
    static String getString(JSONObject obj, String name) throws JSONException {
        return obj.isNull(name) ? null : obj.getString(name);
    }

    /**
     * Writes two lowercase hex characters per byte, high nibble first, so a 20-byte SHA-1 digest
     * becomes a 40-character etag. Masking with 0xFF turns a negative byte into a value from 0 to
     * 255 before indexing. For example the byte -85 becomes 171; 171 >>> 4 is 10, giving a, and
     * 171 & 0x0F is 11, giving b, so that byte prints as ab.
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

    /**
     * Replaces each char outside the ASCII printable range, space through tilde, with a
     * backslash-u escape of four hex digits and leaves printable chars as they are. The first loop
     * only checks, so a fully printable string is returned as the same object without copying.
     * Work is done per UTF-16 char, so a character outside the basic plane becomes two escapes,
     * one for each surrogate. The char U+0100 becomes a backslash, a u and the digits 0100.
     */
    public static String unicodeEscape(String s) {
        boolean needsEscaping = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // isAsciiPrintable is true only for codes 32 to 126, so tab, newline and every
            // non-ASCII letter trigger the copying pass below.
            if (!CharUtils.isAsciiPrintable(c)) {
                needsEscaping = true;
                break;
            }
        }
        if (needsEscaping) {
            System.out.println("needs escaping " + needsEscaping);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (CharUtils.isAsciiPrintable(c)) {
                    sb.append(c);
                } else {
                    sb.append(CharUtils.unicodeEscaped(c));
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Produces a complete JSON string literal. JSONObject.quote adds the surrounding double quotes
     * and escapes quotes, backslashes and control characters, then unicodeEscape turns any
     * remaining non-ASCII characters into backslash-u escapes. Because the quotes come with the
     * result, the etag methods write no sDoubleQuoteBytes around a jsonEscape value. The three
     * characters A, quote, 1 become the six characters quote, A, backslash, quote, 1, quote.
     */
    public static String jsonEscape(String s) {
        return unicodeEscape(JSONObject.quote(s));
    }

	/**
	 * Returns a copy one slot longer whose new last slot is null; postDataAndCheckResponse fills
	 * that slot with the api_level name or value. The input array itself is not modified.
	 */
	private static String[] expandByOne( String[] prevArray){
		String[] newArray = new String[prevArray.length+1];
		System.arraycopy(prevArray, 0, newArray, 0, prevArray.length);
		return newArray;
	}

  /**
   * Feeds the UTF-8 bytes of s to the digest. s must not be null, because calling getBytes on null
   * throws NullPointerException.
   */
  public void updateMessageDigest(MessageDigest digest, String s) {
    digest.update(s.getBytes(utf8Charset));
  }

  /**
   * Used for the pre-encoded punctuation arrays. A digest depends only on the sequence of bytes it
   * receives, so feeding the JSON text in many small update calls gives the same hash as one call
   * on the whole text.
   */
  public void updateMessageDigest(MessageDigest digest, byte[] b) {
    digest.update(b);
  }

    /**
     * Seeds the facility types table from the bundled facilitytypes XML resource only when its
     * count is zero or less, so a table that already has rows is left alone. Each facility_type
     * element becomes one row, and all writes go through the caller's transaction handle.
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

                // Each row is built with FacilityType.Id.UNASSIGNED; name, description and sync
                // type come from the element's children through Util.parseString.
                FacilityType f = new FacilityType(FacilityType.Id.UNASSIGNED, name, description, sync_type);
                db.addFacilityTypeDuringSync(f, transaction);
            }
        }
    }

    /**
     * Same seeding rule as SyncFacilityTypes, reading country elements from the countries
     * resource. Each element gives English and French names, a country code, a currency name and
     * code, and a sync type, all read as strings.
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

    /**
     * Posts the email to the existence check. getOAuthConsumer is not called here, so the post is
     * signed only if this instance has already cached a consumer. postDataAndCheckResponse throws
     * unless the status is Post Success, so any non-null Result returned here has success true.
     */
    public Result CheckIfAdminUserExists(String email) throws MitiServerErrorException {
        String[] namePair = {"admin_user_email"};
        String[] valuePair = {email};
        return postDataAndCheckResponse(namePair, valuePair, _check_if_admin_user_exists_URL);
    }

    /**
     * Registers a pending admin user with email and phone. Like CheckIfAdminUserExists, it relies
     * on whatever consumer is already cached for signing, and any reply other than Post Success
     * arrives as MitiServerErrorException.
     */
    public Result RegisterPendingAdminUser(String email, String phone) throws MitiServerErrorException {
        String[] namePair = {"admin_user_email", "admin_user_phone"};
        String[] valuePair = {email, phone};
        return postDataAndCheckResponse(namePair, valuePair, _add_pending_admin_user_URL);
    }

    /**
     * Completes registration of a pending admin user. Names and values are paired by index when
     * the form is built, so the five entries of each array must stay in the same order. The
     * password travels under the name admin_user_passcode.
     */
    public Result RegisterAdminUser(String pendingId, String email, String phone, String username, String password)
            throws MitiServerErrorException {
        String[] namePair =
                {"admin_user_pending_user_id", "admin_user_email", "admin_user_phone", "admin_user_username",
                        "admin_user_passcode"};
        String[] valuePair = {pendingId, email, phone, username, password};
        return postDataAndCheckResponse(namePair, valuePair, _add_admin_user_URL);
    }

    /**
     * Sends email and password as query parameters of an XML request and stores the admin user
     * that the server returns. The local admin users table is emptied before the reply's elements
     * are read, and only the first admin_user element is stored and returned. If the reply holds
     * none, the method throws Authentication failed with code -1, after the delete has already run
     * through the given handle.
     */
    protected AdminUser AuthenticateAndSyncAdminUser(String admin_user_email, String admin_user_password, DatabaseHandler db, SQLiteDatabase dbHandler) throws MitiServerErrorException{
    	XMLParser parser=new XMLParser();
		// Uri.encode escapes characters such as at-signs and ampersands, so an email or password
		// containing them cannot split the query or add parameters to it.
		Document doc = getXmlDocFromUrlSigned(parser, _authenticate_and_get_admin_user_URL + "?" + "admin_user_email=" + Uri.encode(admin_user_email) + "&admin_user_passcode=" + Uri.encode(admin_user_password));
		// A null document, or a server_response whose status is GET Failure, throws here, before
		// any local row is deleted.
		throwExceptionIfServerError(parser, doc);
	    db.deleteFromTable("dravatec_admin_users", dbHandler);//delete all existing admin users
	    NodeList nl = doc.getElementsByTagName("admin_user");
	    for (int i = 0; i < nl.getLength(); i++) {
	    	Element e = (Element) nl.item(i);
	    	AdminUser adminUser=new AdminUser(
	    		AdminUser.Id.parse(parser.getValue(e, "admin_user_id")),
	    		Util.parseString(parser.getValue(e, "admin_user_email")),
	    		Util.parseString(parser.getValue(e, "admin_user_phone")),
	    		Util.parseString(parser.getValue(e, "admin_user_username")),
	    		Util.parseString(parser.getValue(e, "admin_user_passcode")),
	    		Util.parseString(parser.getValue(e, "admin_user_sync_type")));
	    	db.addAdminUser(adminUser, dbHandler);
	    	// Returning inside the loop means any later admin_user elements in the same reply are
	    	// never stored.
	    	return adminUser;
	    }
	    throw new MitiServerErrorException("Authentication failed", "Wrong password for admin user", -1);
    }

	/**
	 * Older per-row push and full XML pull for facilities. Every flagged facility is posted to the
	 * add, edit or delete endpoint that matches its sync type, then the whole local table is
	 * replaced with the server's XML list for the admin user. getOAuthConsumer is called first, so
	 * both the posts and the XML request are signed.
	 */
	protected void SyncFacilitiesDeprecated(AdminUser.Id admin_user_id, DatabaseHandler db, SQLiteDatabase dbHandler) throws MitiServerErrorException{
		getOAuthConsumer(db, dbHandler);
		//push data to server
		if(db.getCount("dravatec_facilities", dbHandler)>0){//facilities table has data which needs to be synced
    		//Get all facilities
    		List<Facility>  facilities_list=db.getAllFacilities(dbHandler);
    		String names[]={//we will reuse this structure for all
	    			"facility_id",
	    			"facility_name",
	    			"facility_facility_type_id",
	    			"facility_gps_longitude",
	    			"facility_gps_latitude",
	    			"facility_gps_accuracy",
	    			"facility_gps_altitude",
	    			"facility_gps_bearing",
	    			"facility_phone_number",
	    			"facility_postal_code",
	    			"facility_address",
	    			"facility_country_id",
	    			"facility_local_ip_address",
	    			"facility_wan_ip_address",
	    			"facility_creator_admin_user_id",
	    			"facility_sync_type"
    				};
    		// The outer loop makes three passes over the same list, so every delete is posted
    		// before any edit and every edit before any add. For a list of A with ADD, B with
    		// DELETE and C with EDIT, the posts go B, then C, then A.
    		String syncOperationTypes[] = new String[]{"DELETE", "EDIT", "ADD"};
    		for(String syncOperationType : syncOperationTypes) {
    			for(Facility facility : facilities_list){
    				// Trims the stored type and maps null to an empty string, which matches none
    				// of the three types, so such rows are skipped in every pass.
    				String sync_up_type=facility.getSyncType() != null ? facility.getSyncType().trim(): "";
    				if("ADD".equals(sync_up_type) || "EDIT".equals(sync_up_type) || "DELETE".equals(sync_up_type)){//needs sync
    	    			// The values must line up index by index with names. toString is called on
    	    			// the ids and on the five GPS values, so each of those must be non-null
    	    			// for a flagged facility or the call throws NullPointerException.
    	    			String[] values={
    	    					facility.getId().toString(),
    	    					facility.getName(),
    	    					facility.getFacilityTypeId().toString(),
    	    					facility.getGpsLongitude().toString(),
    	    					facility.getGpsLatitude().toString(),
    	    					facility.getGpsAccuracy().toString(),
    	    					facility.getGpsAltitude().toString(),
    	    					facility.getGpsBearing().toString(),
    	    					facility.getPhoneNumber(),
    	    					facility.getPostalCode(),
    	    					facility.getAddress(),
    	    					facility.getCountryId().toString(),
    	    					facility.getLocalIpAddress(),
    	    					facility.getWanIpAddress(),
    	    					facility.getCreatorAdminUserId().toString(),
    	    					facility.getSyncType()};
    	    				// Only the pass whose type equals the row's type posts it.
    	    				// postDataAndCheckResponse throws on any reply other than Post
    	    				// Success, so one rejected row stops the push, and the XML pull below
    	    				// is not reached.
    	    				if(syncOperationType.equals(sync_up_type)) {
	        	    			if("ADD".equals(sync_up_type)) {
	        	    				postDataAndCheckResponse(names, values,_add_facility_URL);
	        	    				Log.d("Posting to server: ", "adding new facility");
	        	    			}
	        	    			else if("EDIT".equals(sync_up_type)) {
	        	    				postDataAndCheckResponse(names, values,_edit_facility_URL);
	        	    				Log.d("Posting to server: ", "editing facility");
	        	    			}
	        	    			else if("DELETE".equals(sync_up_type)) {
	        	    				postDataAndCheckResponse(names, values,_delete_facility_URL);
	        	    				Log.d("Posting to server: ", "deleting facility");
	        	    			}
    	    				}
    				}
    			}
    		}
    		
		}

		//get data from server
		XMLParser parser=new XMLParser();
		// The id is placed between slashes and followed by /xml/, giving the facilities endpoint,
		// a slash, the admin user id and /xml/.
		Document doc = getXmlDocFromUrlSigned(parser, _get_facilities_URL + "/" + admin_user_id + "/xml/");
		throwExceptionIfServerError(parser, doc);
	    // Deleting before parsing means that a reply with no facility elements leaves the local
	    // facilities table empty.
	    db.deleteFromTable("dravatec_facilities", dbHandler);//delete all existing facilities
	    NodeList nl = doc.getElementsByTagName("facility");
	    for (int i = 0; i < nl.getLength(); i++) {
	    	Element e = (Element) nl.item(i);
	    	Facility facility=new Facility(
    			Facility.Id.parse(parser.getValue(e, "facility_id")),
    			Util.parseString(parser.getValue(e, "facility_name")),
    			FacilityType.Id.parse(parser.getValue(e, "facility_facility_type_id")),
    			Util.parseDouble(parser.getValue(e, "facility_gps_longitude")),
    			Util.parseDouble(parser.getValue(e, "facility_gps_latitude")),
    			Util.parseDouble(parser.getValue(e, "facility_gps_accuracy")),
    			Util.parseDouble(parser.getValue(e, "facility_gps_altitude")),
    			Util.parseDouble(parser.getValue(e, "facility_gps_bearing")),
    			Util.parseString(parser.getValue(e, "facility_phone_number")),
    			Util.parseString(parser.getValue(e, "facility_postal_code")),
    			Util.parseString(parser.getValue(e, "facility_address")),
    			Country.Id.parse(parser.getValue(e, "facility_country_id")),
    			Util.parseString(parser.getValue(e, "facility_local_ip_address")),
    			Util.parseString(parser.getValue(e, "facility_wan_ip_address")),
    			AdminUser.Id.parse(parser.getValue(e, "facility_creator_admin_user_id")),
    			Util.parseString(parser.getValue(e, "facility_sync_type")),
    			false);
      	    db.addFacility(facility, dbHandler);
	    }
    }

    /**
     * Posts one facility to the add endpoint, whatever its stored sync type, after fetching the
     * OAuth consumer so the request is signed. The sixteen names and values are paired by index in
     * the same layout that SyncFacilitiesDeprecated uses.
     */
    protected Result RegisterFacility(Facility facility, DatabaseHandler db, SQLiteDatabase transaction)
            throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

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
	 * Older per-row push and XML pull for the app users of one facility. Pushing follows the same
	 * delete, edit, add ordering as SyncFacilitiesDeprecated. Pulling first asks the server how
	 * many app user rows it holds for this facility, and only then replaces the local table.
	 */
	protected void SyncAppUsersDeprecated(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) throws MitiServerErrorException {
		getOAuthConsumer(db, transaction);
		
		if (db.getCount("dravatec_app_users", transaction) > 0) {
			// The push list is limited to this facility, while the guard above counts every row of
			// the local app users table.
			List<AppUser> all_app_users = db.getAllAppUsersDuringSync(facility_id, transaction);
			
			String[] pairs_name = {"app_user_id",
					"app_user_username", "app_user_passcode", "app_user_facility_id",
					"app_user_sync_type"};
			
			// Three passes keep every DELETE ahead of every EDIT, and every EDIT ahead of every
			// ADD, across the whole list.
			for (String dbSyncType : new String[]{"DELETE", "EDIT", "ADD"})
				for (AppUser app_user : all_app_users) {
					String sync_type = "";
					if (app_user.getSyncType() != null)
						sync_type = app_user.getSyncType().trim();
					// Rows whose trimmed type is none of the three are skipped before the value
					// array is built, so they are never posted.
					if (!sync_type.equals("ADD")
							&& !sync_type.equals("EDIT")
							&& !sync_type.equals("DELETE"))
						continue;

					String[] pairs_value = {app_user.getId().toString(),
							app_user.getUsername(), app_user.getPasscode(), app_user.getFacilityId().toString(),
							app_user.getSyncType()};
					
					if (dbSyncType.equals(sync_type)) {
						if ("ADD".equals(sync_type)) {
							postDataAndCheckResponse(pairs_name, pairs_value, _add_app_user_URL);
							Log.d("Posting to server: ", "adding new app_user");
						} else if ("EDIT".equals(sync_type)) {
							postDataAndCheckResponse(pairs_name, pairs_value, _edit_app_user_URL);
							Log.d("Posting to server: ", "editing app_user");
						} else if ("DELETE".equals(sync_type)) {
							postDataAndCheckResponse(pairs_name, pairs_value, _delete_app_user_URL);
							Log.d("Posting to server: ", "deleting app_user");
						}
					}
				}			
		} // of posting
		
		// retrieve only if server has data
		int number_of_facilities = getServerTableRowCount("dravatec_app_users",
				"app_user_facility_id", facility_id.toString());
		// number_of_facilities holds the server's count of app user rows for this facility id.
		// When it is zero, both the download and the local delete are skipped, so the local app
		// users stay as they were.
		if (number_of_facilities > 0) {
			XMLParser xmlParser = new XMLParser();
			Document doc = getXmlDocFromUrlSigned(xmlParser, _get_app_users_URL + "/" + facility_id + "/xml/");
			throwExceptionIfServerError(xmlParser, doc);
			// The table is cleared only after the reply has passed the server-error check. It is
			// then refilled from the app_user elements, each carrying the sync type given in the
			// XML.
			db.deleteFromTable("dravatec_app_users", transaction);
			
			NodeList nl = doc.getElementsByTagName("app_user");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				AppUser au = new AppUser(
					AppUser.Id.parse(xmlParser.getValue(e, "app_user_id")),
					Util.parseString(xmlParser.getValue(e, "app_user_username")),
					Util.parseString(xmlParser.getValue(e, "app_user_passcode")),
					Facility.Id.parse(xmlParser.getValue(e, "app_user_facility_id")),
					Util.parseString(xmlParser.getValue(e, "app_user_sync_type")),
					false);

				db.addAppUserDuringSync(au, transaction);
			}
		}
	}

    /**
     * Fetches the consumer first so the password change is signed. The current and new passcodes
     * are sent as form fields alongside the admin user id.
     */
    public Result ChangeAdminUserPassword(DatabaseHandler db, SQLiteDatabase transaction, AdminUser.Id adminUserId,
            String passcode, String newPasscode) throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

        String[] namePair = {"admin_user_id", "admin_user_passcode", "new_passcode"};
        String[] valuePair = {adminUserId.toString(), passcode, newPasscode};
        return postDataAndCheckResponse(namePair, valuePair, _change_admin_user_password_URL);
    }

    /**
     * Signed in the same way as ChangeAdminUserPassword. The current passcode is sent under the
     * field name admin_user_passcode even though the target is an app user; that name is part of
     * the request format as it stands.
     */
    public Result ChangeAppUserPassword(DatabaseHandler db, SQLiteDatabase transaction, Facility.Id facilityId,
            AppUser.Id appUserId, String passcode, String newPasscode) throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);

        String[] namePair = {"facility_id", "app_user_id", "admin_user_passcode", "new_passcode"};
        String[] valuePair = {facilityId.toString(), appUserId.toString(), passcode, newPasscode};
        return postDataAndCheckResponse(namePair, valuePair, _change_app_user_password_URL);
    }

    /**
     * Runs one full sync round and returns true only when both the push and the pull report
     * success. Push and pull use separate transactions: the push transaction is ended before the
     * pull starts, so its reset sync flags stand even if the pull fails later. PushExportedDbs
     * runs after the finally block, and its failure is only logged; an exception from the push or
     * the pull skips it.
     */
    public boolean SyncApp(DatabaseHandler db, AdminUser.Id admin_user_id, Facility.Id facility_id) throws MitiServerErrorException{
    	boolean success = false;
    	DatabaseHandler.Transaction transaction = db.new Transaction();
    	// A backup is taken only when the facility already exists locally, and before any push or
    	// pull writes happen.
    	if (db.getFacility(facility_id, transaction.dbConn()) != null) Util.backupDatabase(getContext(), true);
    	try{
    		// Only a true result from PushChanges reaches end(). On false, the sync flags that the
    		// push methods cleared stay in an unended transaction, which the finally block rolls
    		// back.
    		if(PushChanges(facility_id, db, transaction.dbConn())){
        		transaction.end();
    			// A fresh transaction for the pull, so wiping and refilling tables forms a
    			// separate unit from the push.
    			transaction = db.new Transaction();
    			if(GetAllTables(facility_id, db, transaction.dbConn())){
		    		transaction.end();
		    		success=true;
    			}
    		}   	
    	}
    	finally{
    		// Runs on every path against whichever transaction object is current; after a
    		// successful pull, that is the one that has just been ended.
    		transaction.rollback();
    	}
    	try{
    		// Backup files are uploaded outside both transactions. A MitiServerErrorException here
    		// is logged as a warning and does not change the returned result.
    		PushExportedDbs();
    	}
    	catch(MitiServerErrorException e){
    		Log.w("DravaTec.SyncActivity", "Database backup upload failed", e);
    	}
    	return(success);
    }

    /**
     * Collects every pending change from all tables into one array and posts it with api_level, as
     * gzipped JSON, to sync_changes. Returns true only when the reply's status is Post Success. A
     * reply that is not JSON, a reply without a status, or a JSON error gives false, while
     * transport failures propagate as MitiServerErrorException.
     */
    protected boolean PushChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction)
            throws MitiServerErrorException {
        getOAuthConsumer(db, transaction);
        try {
            JSONArray rows = new JSONArray();
            // Each Push*Changes call also resets its table's sync types in this same transaction,
            // before the server has answered, which is why SyncApp ends the transaction only on
            // true.
            PushAllTables(facilityId, db, transaction, rows);

            JSONObject j = new JSONObject();
            j.put("rows", rows);
            // Here api_level travels as the string 15 inside the JSON body, while
            // postDataAndCheckResponse appends it as a form field built from the int 15.
            j.put("api_level", "15");
            JSONObject response = postDataAndGetJsonResponse(j, PublicProcs.server_address
                    + "openmrs/sync_changes/");
            String status = "";
            // A null response means the body did not parse as JSON. status then stays empty and
            // the method returns false.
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
     * Appends the change records of each table to one shared array in this fixed order, so the
     * server receives records grouped by table in the sequence below. Every call also resets that
     * table's sync types, so this method must run inside the transaction that decides whether
     * those resets are kept.
     */
    protected void PushAllTables(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase dbHandler, JSONArray tablesJsonArray) throws MitiServerErrorException{
    	PushDatabaseVersionsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushPurchaseOrderItemsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushPurchaseOrderReceivedItemsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushPurchaseOrdersChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSupplyItemBatchesChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSupplyItemsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSupplyItemSnapshotsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSalesChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSalesTxnsChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSuppliersChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSupplierPersonalInfosChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushSettingsValuesChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushAppUsersChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushUnitNamesChanges(facility_id, db, dbHandler, tablesJsonArray);
    	PushCreditorsChanges(facility_id, db, dbHandler, tablesJsonArray);
    }

    /**
     * Asks the server for every table whose content differs from the local copy. It sends the
     * facility id, api_level and, under tables, one object per table holding the local etag. The
     * reply is streamed straight into the local tables by
     * postDataAndGetTablesWithJsonStreamResponse. The table keys used here must match the names
     * handled by BeginAddRowsToTable, AddRowToTable and VerifyTableEtag.
     */
    protected boolean GetAllTables(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase dbHandler) throws MitiServerErrorException{
    	boolean success=false;
		getOAuthConsumer(db, dbHandler);
    	try {
			JSONObject PostDataJSONObj=new JSONObject();
	    	PostDataJSONObj.put("facility_id", facility_id.toString());
	    	PostDataJSONObj.put("api_level", "15");
	    	
	    	JSONObject tablesJSONObj=new JSONObject();
	    	// The tables object is attached before it is filled. Later puts still reach the
	    	// request, because put stores the object itself, not a snapshot of it.
	    	PostDataJSONObj.put("tables", tablesJSONObj);
	    	//Get databaseversions etag and append it to request
			JSONObject DatabaseVersionsTableJSONObj=new JSONObject();
			// Etags are computed inside the pull transaction, after the push has ended, with the
			// same methods that VerifyTableEtag calls later, so request and check hash the same
			// query.
			String etag = getDatabaseVersionsTableEtag(facility_id, db, dbHandler);
			// An etag method returns null when SHA-1 is unavailable. put with a null value removes
			// the key, so that table would be sent as an empty object with no etag.
			DatabaseVersionsTableJSONObj.put("etag", etag);
			tablesJSONObj.put("databaseversions", DatabaseVersionsTableJSONObj);
	    	//Get purchaseorderitems etag and append it to request
			JSONObject PurchaseOrderItemsJSONObj=new JSONObject();
			etag = getPurchaseOrderItemsTableEtag(facility_id, db, dbHandler);
			PurchaseOrderItemsJSONObj.put("etag", etag);
			tablesJSONObj.put("purchaseorderitems", PurchaseOrderItemsJSONObj);
	    	//Get purchaseorderreceiveditems etag and append it to request
			JSONObject PurchaseOrderReceivedItemsJSONObj=new JSONObject();
			etag = getPurchaseOrderReceivedItemsTableEtag(facility_id, db, dbHandler);
			PurchaseOrderReceivedItemsJSONObj.put("etag", etag);
			tablesJSONObj.put("purchaseorderreceiveditems", PurchaseOrderReceivedItemsJSONObj);
	    	//Get purchaseorders etag and append it to request
			JSONObject PurchaseOrdersJSONObj=new JSONObject();
			etag = getPurchaseOrdersTableEtag(facility_id, db, dbHandler);
			PurchaseOrdersJSONObj.put("etag", etag);
			tablesJSONObj.put("purchaseorders", PurchaseOrdersJSONObj);
	    	//Get supplyitembatches etag and append it to request
			JSONObject SupplyItemBatchesJSONObj=new JSONObject();
			etag = getSupplyItemBatchesTableEtag(facility_id, db, dbHandler);
			SupplyItemBatchesJSONObj.put("etag", etag);
			tablesJSONObj.put("supplyitembatches", SupplyItemBatchesJSONObj);
	    	//Get supplyinventorychangelogs etag and append it to request
			JSONObject SupplyInventoryChangeLogsJSONObj=new JSONObject();
			etag = getSupplyInventoryChangeLogsTableEtag(facility_id, db, dbHandler);
			SupplyInventoryChangeLogsJSONObj.put("etag", etag);
			tablesJSONObj.put("supplyinventorychangelogs", SupplyInventoryChangeLogsJSONObj);
	    	//Get supplyitems etag and append it to request
			JSONObject SupplyItemsJSONObj=new JSONObject();
			etag = getSupplyItemsTableEtag(facility_id, db, dbHandler);
			SupplyItemsJSONObj.put("etag", etag);
			tablesJSONObj.put("supplyitems", SupplyItemsJSONObj);
	    	//Get supplyitemsnapshots etag and append it to request
			JSONObject SupplyItemSnapshotsJSONObj=new JSONObject();
			etag = getSupplyItemSnapshotsTableEtag(facility_id, db, dbHandler);
			SupplyItemSnapshotsJSONObj.put("etag", etag);
			tablesJSONObj.put("supplyitemsnapshots", SupplyItemSnapshotsJSONObj);
	    	//Get sales etag and append it to request
			JSONObject SalesJSONObj=new JSONObject();
			etag = getSalesTableEtag(facility_id, db, dbHandler);
			SalesJSONObj.put("etag", etag);
			tablesJSONObj.put("sales", SalesJSONObj);
	    	//Get salestxns etag and append it to request
			JSONObject SalesTxnsJSONObj=new JSONObject();
			etag = getSalesTxnsTableEtag(facility_id, db, dbHandler);
			SalesTxnsJSONObj.put("etag", etag);
			tablesJSONObj.put("salestxns", SalesTxnsJSONObj);
	    	//Get suppliers etag and append it to request
			JSONObject SuppliersJSONObj=new JSONObject();
			etag = getSuppliersTableEtag(facility_id, db, dbHandler);
			SuppliersJSONObj.put("etag", etag);
			tablesJSONObj.put("suppliers", SuppliersJSONObj);
	    	//Get supplierpersonalinfos etag and append it to request
			JSONObject SupplierPersonalInfosJSONObj=new JSONObject();
			etag = getSupplierPersonalInfosTableEtag(facility_id, db, dbHandler);
			SupplierPersonalInfosJSONObj.put("etag", etag);
			tablesJSONObj.put("supplierpersonalinfos", SupplierPersonalInfosJSONObj);
	    	//Get settingsvalues etag and append it to request
			JSONObject SettingsValuesJSONObj=new JSONObject();
			etag = getSettingsValuesTableEtag(facility_id, db, dbHandler);
			SettingsValuesJSONObj.put("etag", etag);
			tablesJSONObj.put("settingsvalues", SettingsValuesJSONObj);
	    	//Get appusers etag and append it to request
			JSONObject AppUsersJSONObj=new JSONObject();
			etag = getAppUsersTableEtag(facility_id, db, dbHandler);
			AppUsersJSONObj.put("etag", etag);
			tablesJSONObj.put("appusers", AppUsersJSONObj);
	    	//Get unitnames etag and append it to request
			JSONObject UnitNamesJSONObj=new JSONObject();
			etag = getUnitNamesTableEtag(facility_id, db, dbHandler);
			UnitNamesJSONObj.put("etag", etag);
			tablesJSONObj.put("unitnames", UnitNamesJSONObj);
	    	//Get creditors etag and append it to request
			JSONObject CreditorsJSONObj=new JSONObject();
			etag = getCreditorsTableEtag(facility_id, db, dbHandler);
			CreditorsJSONObj.put("etag", etag);
			tablesJSONObj.put("creditors", CreditorsJSONObj);
	    	
			// Built at call time from the current server address, unlike the static endpoint
			// constants.
			String _post_url = PublicProcs.server_address + "openmrs/get_all_tables/";
			// Returns false unless the streamed reply contained a tables object. A JSONException
			// while building the request is logged and also leaves the result false.
			success=postDataAndGetTablesWithJsonStreamResponse(PostDataJSONObj, _post_url, facility_id, db, dbHandler);
		} catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list" ,e);
		}
		return success;
    }

    /**
     * Empties the local table that a response table name maps to, just before that table's rows
     * are inserted. It runs only for tables whose reply carries rows, so tables answered with 304
     * keep their local data. A name that is not listed here deletes nothing.
     */
    protected void BeginAddRowsToTable(String name, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase dbHandler){
    	if(name.equals("databaseversions"))
    		db.deleteFromTable("dravatec_database_versions", dbHandler);
    	else if(name.equals("purchaseorderitems"))
    		db.deleteFromTable("dravatec_purchase_order_items", dbHandler);
    	else if(name.equals("purchaseorderreceiveditems"))
    		db.deleteFromTable("dravatec_purchase_order_received_items", dbHandler);
    	else if(name.equals("purchaseorders"))
    		db.deleteFromTable("dravatec_purchase_orders", dbHandler);
    	else if(name.equals("supplyitembatches"))
    		db.deleteFromTable("dravatec_supply_item_batches", dbHandler);
    	else if(name.equals("supplyinventorychangelogs"))
    		db.deleteFromTable("dravatec_supply_inventory_change_logs", dbHandler);
    	else if(name.equals("supplyitems"))
    		db.deleteFromTable("dravatec_supply_items", dbHandler);
    	else if(name.equals("supplyitemsnapshots"))
    		db.deleteFromTable("dravatec_supply_item_snapshots", dbHandler);
    	else if(name.equals("sales"))
    		db.deleteFromTable("dravatec_sales", dbHandler);
    	else if(name.equals("salestxns"))
    		db.deleteFromTable("dravatec_sales_txns", dbHandler);
    	else if(name.equals("suppliers"))
    		db.deleteFromTable("dravatec_suppliers", dbHandler);
    	else if(name.equals("supplierpersonalinfos"))
    		db.deleteFromTable("dravatec_supplier_personal_infos", dbHandler);
    	else if(name.equals("settingsvalues"))
    		db.deleteFromTable("dravatec_settings_values", dbHandler);
    	else if(name.equals("appusers"))
    		db.deleteFromTable("dravatec_app_users", dbHandler);
    	else if(name.equals("unitnames"))
    		db.deleteFromTable("dravatec_unit_names", dbHandler);
    	else if(name.equals("creditors"))
    		db.deleteFromTable("dravatec_creditors", dbHandler);
    	else new RuntimeException("unhandled table type");
    }

    /**
     * Routes one parsed row to the add*FromJson method for its table; each of those builds a model
     * object from the row's fields and inserts it through the given handle. A name that is not
     * listed here adds nothing.
     */
    protected void AddRowToTable(JSONObject jsonObj, String name, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase dbHandler){
    	if(name.equals("databaseversions")) addDatabaseVersionFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("purchaseorderitems")) addPurchaseOrderItemFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("purchaseorderreceiveditems")) addPurchaseOrderReceivedItemFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("purchaseorders")) addPurchaseOrderFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("supplyitembatches")) addSupplyItemBatchFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("supplyinventorychangelogs")) addSupplyInventoryChangeLogFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("supplyitems")) addSupplyItemFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("supplyitemsnapshots")) addSupplyItemSnapshotFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("sales")) addSaleFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("salestxns")) addSalesTxnFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("suppliers")) addSupplierFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("supplierpersonalinfos")) addSupplierPersonalInfoFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("settingsvalues")) addSettingsValueFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("appusers")) addAppUserFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("unitnames")) addUnitNameFromJson(jsonObj, facility_id, db, dbHandler);
    	else if(name.equals("creditors")) addCreditorFromJson(jsonObj, facility_id, db, dbHandler);
    	else new RuntimeException("unhandled table type");
    }

	/**
	 * Recomputes a table's etag once the stream has finished with that table and asserts that it
	 * equals the etag the server sent. A row that failed to insert, or any difference in how
	 * fields are written into the digest, shows up here. A name that is not listed here is not
	 * checked.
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
			new RuntimeException("unhandled table type");
		}
	}

    /**
     * Uploads exported database copies. A name must start with "dravatec_db", must not be the
     * live database or its journal, and must end in 'm' or 's'. A file is deleted only after its
     * upload succeeds, so failed uploads stay on disk and are tried again on the next call.
     * Returns false in every case, so the return value says nothing about the uploads.
     */
    public boolean PushExportedDbs() throws MitiServerErrorException {
        // databaseList returns bare file names from this context's database directory, so the
        // tests below are plain string checks on those names.
        String[] databases = getContext().databaseList();
        for (String fileName : databases) {
            // The four tests work together. For instance dravatec_db-journal passes the first test
            // but fails the third, and dravatec_db itself fails the second. Only names that also
            // end in m or s reach the upload.
            if (fileName.startsWith("dravatec_db") &&
                    !fileName.endsWith("dravatec_db") &&
                    !fileName.endsWith("dravatec_db-journal") &&
                    (fileName.endsWith("m") || fileName.endsWith("s"))) {
                // getDatabasePath turns the bare name back into the file. A rejected upload throws
                // out of the loop, so files after it in the list also wait for a later call.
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
	 * Builds a database version from one streamed row and inserts it through the given handle. The
	 * JSON keys must match the field names used in the push records, and getString turns an absent
	 * or null key into null before parsing. A JSONException drops only this row, which then shows
	 * up as an etag mismatch in VerifyTableEtag.
	 */
	public void addDatabaseVersionFromJson(JSONObject syncRow, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction)
	{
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
	 * Turns every local database version row with a non-null sync type into a change record: each
	 * field as a string, the sync type, and a sync_operation naming the server action. Records
	 * enter the shared array in list order; no delete-before-add ordering is applied here, unlike
	 * the older per-row facility and app user pushes.
	 */
	protected void PushDatabaseVersionsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException
	{
		List<DatabaseVersion> databaseVersions = db.getAllDatabaseVersionsDuringSync( facilityId, transaction );

		for( DatabaseVersion databaseVersion : databaseVersions )
		{
			String syncType = databaseVersion.getSyncType();
			// A null sync type means the row has no pending change, so nothing is sent for it.
			if( syncType != null )
			{
				// we are ready to push
				JSONObject row = new JSONObject();
			
				try
				{
					// Every field, including numbers and ids, is sent as a string produced by
					// Util.stringValue.
					row.put( "database_version_id", Util.stringValue( databaseVersion.getId() ) );
					row.put( "database_version_database_version", Util.stringValue( databaseVersion.getDatabaseVersion() ) );
					row.put( "database_version_facility_id", Util.stringValue( databaseVersion.getFacilityId() ) );
					row.put( "database_version_sync_type", Util.stringValue( databaseVersion.getSyncType() ) );

					// sync_operation joins the action with the table name. A sync type outside
					// ADD, EDIT and DELETE leaves it out, but the record is still appended.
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
					// A JSON error drops only this record; the loop moves on to the next row.
					Log.e( "DravaTec.SyncActivity", "Error when writing changes to JSON", e );
				}	
			}			
		}
		
		// Clears sync types for the whole table in the caller's transaction right after the
		// records are built, well before the server answers. SyncApp keeps this reset only when
		// the push succeeds.
		db.resetSyncTypes( "dravatec_database_versions", "database_version", transaction );
	}	

	/**
	 * Hashes the table as the JSON text of an array holding one object per row from the
	 * during-sync query, in cursor order, with fixed field order and no spaces. One row with id 7
	 * hashes as
	 * [{"database_version_id":7,"database_version_database_version":"v","database_version_facility_id":"f"}],
	 * where v and f are Util.stringValue of columns 1 and 2. With no rows, the digest covers just
	 * [].
	 */
	public String getDatabaseVersionsTableEtag( Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction )
	{
		String etag = null;

		String query = db.getQueryForAllDatabaseVersionsHelper( facilityId, true, transaction);
		// Holds a reference on the database while the cursor is read; releaseReference in the
		// finally block balances it once the query has returned.
		transaction.acquireReference();

		// rawQuery runs before the try, so the finally block covers only the hashing that follows
		// it.
		Cursor cursor = transaction.rawQuery(query, null);
		try
		{
			// If SHA-1 is unavailable, the catch below only prints the stack trace, and the method
			// returns null.
			MessageDigest digest = MessageDigest.getInstance("SHA-1");			

			updateMessageDigest( digest, sBeginSquareBraceBytes );
    		// An empty result skips the loop, so an empty table hashes only the two bytes [ and ].
    		if (cursor != null && cursor.moveToFirst())
    		{
    			boolean first = true;
    			do
    			{
    				// A comma goes before every row except the first, matching JSON array syntax
    				// with no trailing comma.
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
						
						// The id column is hashed raw, with no quotes, while the other columns are
						// hashed as quoted strings. VerifyTableEtag can only match if the server's
						// etag was taken over text in this same form.
						updateMessageDigest( digest, cursor.getString( 0 ) );
						
						updateMessageDigest( digest, sCommaBytes );
    				}
    				

    				{
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, "database_version_database_version" );
						updateMessageDigest( digest, sDoubleQuoteBytes );
						updateMessageDigest( digest, sColonBytes );

						updateMessageDigest( digest, sDoubleQuoteBytes );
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
						updateMessageDigest( digest, sDoubleQuoteBytes );
					}

    				
    				// The last field has no trailing comma before the closing brace, as in JSON.
    				updateMessageDigest( digest, sEndCurlyBraceBytes );
    			}
    			while (cursor.moveToNext());
    		}
    		
    		updateMessageDigest( digest, sEndSquareBraceBytes );
			
			// SHA-1 yields 20 bytes, so bytesToHex produces a 40-character etag.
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
	 * Builds a purchase order item from one streamed row. The arguments are positional, so each
	 * JSON key sits at the constructor position of its field. Quantities and costs go through
	 * parseDouble, flags through parseBoolean and dates through parseDateTime, each receiving null
	 * for an absent or JSON-null key.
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
	 * Same push pattern as database versions. Each row with a non-null sync type becomes a record
	 * holding all seventeen fields as strings, plus sync_type and sync_operation, and afterwards
	 * the whole table's sync types are reset in this transaction.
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
		
		db.resetSyncTypes( "dravatec_purchase_order_items", "purchase_order_item", transaction );
	}

  // PURCHASE ORDER ITEM

  public String getPurchaseOrderItemsTableEtag(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction) {
    // Hashes columns 0 to 16 of the during-sync query in this order, so the select list of
    // getQueryForAllPurchaseOrderItemsHelper and the key order here must stay in step. Only the
    // batch number, column 15, goes through jsonEscape. Every other value except the id is wrapped
    // in quotes around Util.stringValue.
    String etag = null;
    boolean isDuringSync = true;

    String selectQuery = db.getQueryForAllPurchaseOrderItemsHelper(facilityId, isDuringSync,
        transaction);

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
          updateMessageDigest(digest, "purchase_order_item_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, c.getString(0)); // Id primary key

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_purchase_order_id");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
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

          // jsonEscape supplies its own quotes and escapes, so a batch number made of A, quote, 1
          // enters the digest as quote, A, backslash, quote, 1, quote.
          updateMessageDigest(digest, jsonEscape(c.getString(15)));

          updateMessageDigest(digest, sCommaBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, "purchase_order_item_total_cost");
          updateMessageDigest(digest, sDoubleQuoteBytes);

          updateMessageDigest(digest, sColonBytes);

          updateMessageDigest(digest, sDoubleQuoteBytes);
          updateMessageDigest(digest, Util.stringValue(c.getString(16)));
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

  // PURCHASE ORDER RECEIVED ITEM

  public void addPurchaseOrderReceivedItemFromJson(JSONObject obj, Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    // Reads the ten fields of a received purchase order item positionally. The batch number stays
    // a string, is_deleted and is_finalized are parsed as booleans, and the received quantity
    // comes last, after the facility id.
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

      db.addPurchaseOrderReceivedItemDuringSync(purchaseOrderReceivedItem, transaction);

    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

  /**
   * Builds one record for each received item with a non-null sync type, holding all nine fields
   * plus sync_type and sync_operation, and appends it to the shared array before the table's sync
   * types are reset.
   */
  protected void PushPurchaseOrderReceivedItemsChanges(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction, JSONArray array) throws MitiServerErrorException {
    List<PurchaseOrderReceivedItem> modifiedPurchaseOrderReceivedItemsList = db
        .getAllPurchaseOrderReceivedItemsDuringSync(facilityId, transaction);

    for (PurchaseOrderReceivedItem purchaseOrderReceivedItem : modifiedPurchaseOrderReceivedItemsList) {
      String syncType = purchaseOrderReceivedItem.getSyncType();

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
          purchaseOrderReceivedItemObj.put("purchase_order_received_item_sync_type",
              Util.stringValue(purchaseOrderReceivedItem.getSyncType()));

          if (syncType.equals("ADD")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "addpurchaseorderreceiveditem");
          } else if (syncType.equals("EDIT")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "editpurchaseorderreceiveditem");
          } else if (syncType.equals("DELETE")) {
            purchaseOrderReceivedItemObj.put("sync_operation", "deletepurchaseorderreceiveditem");
          }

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

  /**
   * Hashes nine columns per row. Only the batch number, column 3, is escaped with its own quotes,
   * and the id at column 0 is written unquoted. Column positions follow
   * getQueryForAllPurchaseOrderReceivedItemsHelper, so a change to that query's select list
   * changes this etag.
   */
  public String getPurchaseOrderReceivedItemsTableEtag(Facility.Id facilityId, DatabaseHandler db,
      SQLiteDatabase transaction) {
    String etag = null;
    boolean isDuringSync = true;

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
    // Reads a purchase order from one row. etr and status stay plain strings, the three totals are
    // doubles, and purchase_date is parsed as a date-time.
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

      db.addPurchaseOrderDuringSync(purchaseOrder, transaction);

    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

    /**
     * Purchase Orders
     */
    protected void PushPurchaseOrdersChanges(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database,
            JSONArray allChanges) throws MitiServerErrorException
    {
        // Reads the during-sync list for the facility and emits a record for each order with a
        // non-null sync type. The reset below then runs on the same handle that the list was read
        // from.
        List <PurchaseOrder> changes = db.getAllPurchaseOrdersDuringSync(facilityId, database);
        for (PurchaseOrder change : changes) {
            String operation = change.getSyncType();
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
                    if (operation.equals("ADD")) {
                        thisChange.put("sync_operation", "addpurchaseorder");
                    } else if (operation.equals("EDIT")) {
                        thisChange.put("sync_operation", "editpurchaseorder");
                    } else if (operation.equals("DELETE")) {
                        thisChange.put("sync_operation", "deletepurchaseorder");
                    }
                    allChanges.put(thisChange);
                } catch (JSONException jsonException) {
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", jsonException);
                }
            }
        }
        db.resetSyncTypes("dravatec_purchase_orders", "purchase_order", database);
    }

    public String getPurchaseOrdersTableEtag(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        String result = null;
        // GetAllTables and VerifyTableEtag both reach this query through this method, so the
        // request etag and the check cover the same selection.
        String query = db.getQueryForAllPurchaseOrdersHelper(facilityId, true, database);
        database.acquireReference();
        Cursor cursor = database.rawQuery(query, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            updateMessageDigest(digest, sBeginSquareBraceBytes);
            boolean isFirstTime = true;
            // The null test and the moveToFirst test are nested here rather than combined, with
            // the same effect: for an empty result, nothing is hashed between the brackets.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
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
                            updateMessageDigest(digest, cursor.getString(0));
                        }
                        updateMessageDigest(digest, sCommaBytes);
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, "purchase_order_purchase_date");
                        updateMessageDigest(digest, sDoubleQuoteBytes);
                        updateMessageDigest(digest, sColonBytes);
                        {
                            updateMessageDigest(digest, sDoubleQuoteBytes);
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
                            // etr and status, columns 6 and 7, are this table's escaped strings;
                            // the totals and the other ids are quoted stringValue text.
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

            byte[] digestBytes = digest.digest();
            // The hex string becomes the etag; result stays null only if the digest could not be
            // created.
            result = bytesToHex(digestBytes);

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } finally {
            cursor.close();
            database.releaseReference();
        }

        return result;
    }

    public void addSupplyItemBatchFromJson(
            JSONObject obj,
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        try {
            // Positional build of a supply item batch from one row: ids for the supply item,
            // purchase order item and received item, two quantities as doubles, and
            // is_initial_value as a boolean.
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
        // Emits a record for each batch with a non-null sync type, with twelve fields including
        // sync type plus sync_operation, then resets sync types for the batches table in this
        // transaction.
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
        db.resetSyncTypes("dravatec_supply_item_batches", "supply_item_batch", database);
    }

    public String getSupplyItemBatchesTableEtag(
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        String result = null;
        // Hashes eleven columns per batch; the batch number at column 4 is the only escaped value.
        // The two true flags are passed unchanged to the query helper, which is called the same
        // way whenever this etag is computed.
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

    public void addSupplyInventoryChangeLogFromJson(
            JSONObject obj,
            Facility.Id facilityId,
            DatabaseHandler db,
            SQLiteDatabase database)
    {
        try {
            // Nine-field change log row. It may refer to a batch, a purchase order item, a
            // received item or a sale, and each id is parsed through its own Id type, so an absent
            // key gives that type's parse of null.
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
            db.addSupplyInventoryChangeLogDuringSync(changeLog, database);
        }
        catch (JSONException jsonException) {
            Log.e("SyncActivity", "Error building JSON arg list", jsonException);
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
    	// Hashes nine columns per change log row; all non-id values are quoted through
    	// Util.stringValue and none is escaped. The successful path returns from inside the try,
    	// after the finally block has closed the cursor and released the reference, so the final
    	// return null is reached only after a NoSuchAlgorithmException.
    	String supply_inventory_change_logs_table_query = db.getQueryForAllSupplyInventoryChangeLogsHelper(facility_id, true, sync_activity_db_ref);
    	sync_activity_db_ref.acquireReference();
    	Cursor cursor = sync_activity_db_ref.rawQuery(supply_inventory_change_logs_table_query, null); 
    	try {
    		MessageDigest message_digest = MessageDigest.getInstance("SHA-1");
    		updateMessageDigest(message_digest, sBeginSquareBraceBytes);
    		if (cursor != null) {
    			if  (cursor.moveToFirst()){
    				boolean is_first_row = true;
		    	    do {
		    	    	if (!is_first_row) {
		    	    		updateMessageDigest(message_digest, sCommaBytes);
		    	    	}
		    	    	is_first_row = false;
		    	    	updateMessageDigest(message_digest, sBeginCurlyBraceBytes);
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_inventory_change_log_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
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
		    	    	updateMessageDigest(message_digest, sEndCurlyBraceBytes);
		    	    } while (cursor.moveToNext());
		    	}
    		}
    	    updateMessageDigest(message_digest, sEndSquareBraceBytes);
            byte[] md5sum = message_digest.digest();
            // Returning from the try still runs the finally block, so the cursor is closed and the
            // reference released before the caller sees the etag.
            return bytesToHex(md5sum);   		
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} finally {
    		cursor.close();
    		sync_activity_db_ref.releaseReference();
		}
    	return null;
    }

	/***************************************************************************
	 * Add a new supply item to local DB from JSON Data
	 * 
	 * @param supply_item_data JSON data.
    */
    public void addSupplyItemFromJson(JSONObject supply_item_data, 
    		Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase sync_activity_db_ref) {
    	// Builds a supply item from twenty keyed fields plus the trailing null and false. The
    	// version is parsed as a long and the deleted flag as a boolean, while name, description,
    	// brand, drug class, barcode details, strength, SKU and code stay strings.
    	try {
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
    	// Collects the facility's supply items, with two extra true flags passed to the helper,
    	// emits one record per item whose sync type is set, then resets the supply items table's
    	// sync types in this transaction.
    	List<SupplyItem> old_supply_items = db.getAllSupplyItemsDuringSync(facility_id, true, true, sync_activity_db_ref);
    	
    	for (SupplyItem supply_item : old_supply_items) {
    		String sync_type = supply_item.getSyncType();
			if (sync_type != null) {
				JSONObject sync_values_object = new JSONObject();
				try {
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
					
					if (sync_type.equals("ADD")) {
						sync_values_object.put("sync_operation", "addsupplyitem");
					} else if (sync_type.equals("EDIT")) {
						sync_values_object.put("sync_operation", "editsupplyitem");
					} else if (sync_type.equals("DELETE")) {
						sync_values_object.put("sync_operation", "deletesupplyitem");
					}
					sync_values_array.put(sync_values_object);
				} catch (JSONException e2) {
					Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e2);
				}
			}
		}    	    	
    	db.resetSyncTypes("dravatec_supply_items", "supply_item", sync_activity_db_ref);
    }

	/***************************************************************************
	 * Get ETag for the Supply Items Table
	 * 
	 * @param db The database handler used to access the database.
	 * @return String of hexadecimal characters representing the SHA-1 checksum of the table.
	 */
    public String getSupplyItemsTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase sync_activity_db_ref) {
    	// Hashes twenty columns, 0 to 19, per supply item. The text columns (name, description,
    	// brand, drug class, barcode details, strength, SKU and code) go through jsonEscape, so
    	// non-ASCII text is hashed as backslash-u escapes. Numbers, dates, ids, deleted and
    	// version are quoted stringValue text.
    	String supply_items_table_query = db.getQueryForAllSupplyItemsHelper(facility_id, true, true, true, sync_activity_db_ref);
    	sync_activity_db_ref.acquireReference();
    	Cursor cursor = sync_activity_db_ref.rawQuery(supply_items_table_query, null); 
    	try {
    		MessageDigest message_digest = MessageDigest.getInstance("SHA-1");
    		updateMessageDigest(message_digest, sBeginSquareBraceBytes);
    		if (cursor != null){
	    		if  (cursor.moveToFirst()){
	    			boolean is_first_row = true;
		    	    do {
		    	    	if (!is_first_row) {
		    	    		updateMessageDigest(message_digest, sCommaBytes);
		    	    	}
		    	    	is_first_row = false;
		    	    	updateMessageDigest(message_digest, sBeginCurlyBraceBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_id");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	updateMessageDigest(message_digest, cursor.getString(0));
		    	    	updateMessageDigest(message_digest,sCommaBytes);

		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, "supply_item_name");
		    	    	updateMessageDigest(message_digest, sDoubleQuoteBytes);
		    	    	updateMessageDigest(message_digest, sColonBytes);
		    	    	// From here on, jsonEscape values carry their own quotes, so the text
		    	    	// fields have no sDoubleQuoteBytes around them.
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
		    	    	updateMessageDigest(message_digest, sEndCurlyBraceBytes);
		    	    } while (cursor.moveToNext());
	    		}
    		}
    	    updateMessageDigest(message_digest, sEndSquareBraceBytes);
            byte[] md5sum = message_digest.digest();
            return bytesToHex(md5sum);   		
    	} catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	}
    	finally {
    		cursor.close();
    		sync_activity_db_ref.releaseReference();
		}
    	return null;
    }

	/**
	 * Builds a snapshot with the same twenty fields as a supply item, followed by the trailing
	 * null, the id of the supply item the snapshot belongs to, and false. That id's key is read by
	 * name, so its position in the JSON row does not matter.
	 */
	public void addSupplyItemSnapshotFromJson(JSONObject value, Facility.Id
      facilityId, DatabaseHandler db, SQLiteDatabase transaction) {
    try {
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

      db.addSupplyItemSnapshotDuringSync(supplyItemSnapshot, transaction);
    } catch (JSONException e) {
      Log.e("SyncActivity", "Error building JSON arg list", e);
    }
  }

	protected void PushSupplyItemSnapshotsChanges(Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction,
      JSONArray jsonSyncObjects) throws MitiServerErrorException {

    // Same record layout as PushSupplyItemsChanges with the snapshot prefix, plus
    // supply_item_snapshot_supply_item_id. The continue below skips unflagged snapshots before any
    // JSON is built.
    List<SupplyItemSnapshot> changedSupplyItemSnapshots = db.getAllSupplyItemSnapshotsDuringSync(
        facilityId, true, transaction);

    for (SupplyItemSnapshot supplyItemSnapshot : changedSupplyItemSnapshots) {
      String syncType = supplyItemSnapshot.getSyncType();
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

        if (syncType.equals("ADD")) {
          jsonSyncObject.put("sync_operation", "addsupplyitemsnapshot");
        } else if (syncType.equals("EDIT")) {
          jsonSyncObject.put("sync_operation", "editsupplyitemsnapshot");
        } else if (syncType.equals("DELETE")) {
          jsonSyncObject.put("sync_operation", "deletesupplyitemsnapshot");
        }
        jsonSyncObjects.put(jsonSyncObject);
      } catch (JSONException e) {
        Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
      }
    }
    db.resetSyncTypes("dravatec_supply_item_snapshots", "supply_item_snapshot",
        transaction);
  }

  public String getSupplyItemSnapshotsTableEtag(Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    // Hashes columns 0 to 19 as the supply item etag does, then the supply item id from column 21;
    // column 20 is not read. These indexes refer to the select list of
    // getQueryForAllSupplyItemSnapshotsHelper, so any change to its column order must be mirrored
    // here.
    String selectQuery = db.getQueryForAllSupplyItemSnapshotsHelper(
        facilityId,
        true,
        true,
        transaction);

		transaction.acquireReference();
	  
		Cursor cursor = transaction.rawQuery(selectQuery, null);
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      updateMessageDigest(md, sBeginSquareBraceBytes);
      if (cursor != null && cursor.moveToFirst()) {
        boolean first = true;
        do {
          if (!first) {
            updateMessageDigest(md, sCommaBytes);
          }
          first = false;
          updateMessageDigest(md, sBeginCurlyBraceBytes);

          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, "supply_item_snapshot_id");
          updateMessageDigest(md, sDoubleQuoteBytes);
          updateMessageDigest(md, sColonBytes);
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
          updateMessageDigest(md, sDoubleQuoteBytes);

          updateMessageDigest(md, sEndCurlyBraceBytes);
        } while (cursor.moveToNext());
      }
      updateMessageDigest(md, sEndSquareBraceBytes);
      byte[] digest = md.digest();
      return bytesToHex(digest);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } finally {
      cursor.close();

		  transaction.releaseReference();
    }
    return null;
  }

	public void addSaleFromJson(JSONObject value, Facility.Id facilityId,
      DatabaseHandler db, SQLiteDatabase transaction) {
    try {
      // Positional sale from one row. It links a supply item, a snapshot, a creditor and a sales
      // transaction, with quantity and amount as doubles and the sale date as a date-time.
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

    // The true flag is passed unchanged to getAllSalesDuringSync; only sales whose sync type is
    // set are turned into records.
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

        if (syncType.equals("ADD")) {
          jsonSyncObject.put("sync_operation", "addsale");
        } else if (syncType.equals("EDIT")) {
          jsonSyncObject.put("sync_operation", "editsale");
        } else if (syncType.equals("DELETE")) {
          jsonSyncObject.put("sync_operation", "deletesale");
        }
        jsonSyncObjects.put(jsonSyncObject);
      } catch (JSONException e) {
        Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
      }
    }
    db.resetSyncTypes("dravatec_sales", "sale",
        transaction);
  }

    // The etag is a SHA-1 hash of the table rows written out as JSON text.
    public String getSalesTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        // Hashes ten columns per sale. Each long line below writes one whole field: opening quote,
        // key, closing quote, colon, value and, except on the last line, a comma. Only
        // payment_type at column 4 is escaped, and the id at column 0 is unquoted.
        String selectQuery = db.getQueryForAllSalesHelper(facilityId, true, true, rDb);
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,cursor.getString(0));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_item_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(1)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_item_snapshot_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(2)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_creditor_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(3)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_payment_type");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(4)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_supply_quantity");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(5)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_amount");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(6)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_facility_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(7)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"sale_transaction_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(8)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    // sale_date is the last field, so its line ends with the closing quote and no
                    // comma.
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
            // A sales transaction has only an id, a date and a facility id, read here in
            // constructor order and followed by the trailing null.
            SalesTxn obj = new SalesTxn(SalesTxn.Id.parse(getString(object,"sales_txn_id")), Util.parseDateTime(getString(object,"sales_txn_date")), Facility.Id.parse(getString(object,"sales_txn_facility_id")), null);
            db.addSalesTxnDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }

    protected void PushSalesTxnsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb, JSONArray json) throws MitiServerErrorException {
        // Emits the id, date, facility id and sync type of each flagged transaction, then resets
        // the sales txns table's sync types in this transaction.
        List<SalesTxn> salesTxns = db.getAllSalesTxnsDuringSync(facilityId, wDb);
        for (SalesTxn salesTxn : salesTxns) {
            String type = salesTxn.getSyncType();
            if (type != null) {
                JSONObject obj= new JSONObject();
                try {
                    obj.put("sales_txn_id",Util.stringValue(salesTxn.getId()));
                    obj.put("sales_txn_date",Util.stringValue(salesTxn.getDate()));
                    obj.put("sales_txn_facility_id",Util.stringValue(salesTxn.getFacilityId()));
                    obj.put("sales_txn_sync_type",Util.stringValue(salesTxn.getSyncType()));
                    if (type.equals("ADD")) {
                        obj.put("sync_operation", "addsalestxn");
                    } else if (type.equals("EDIT")) {
                        obj.put("sync_operation", "editsalestxn");
                    } else if (type.equals("DELETE")) {
                        obj.put("sync_operation", "deletesalestxn");
                    }
                    
                    json.put(obj);
                } catch (JSONException e) {
                    Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON",e);
                }
            }
        }
        db.resetSyncTypes("dravatec_sales_txns", "sales_txn", wDb);
    }

    public String getSalesTxnsTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        // Three fields per row: the unquoted id, then date and facility id as quoted stringValue
        // text. One row hashes as
        // {"sales_txn_id":5,"sales_txn_date":"d","sales_txn_facility_id":"f"}, where d and f are
        // the stringValue of columns 1 and 2.
        String selectQuery = db.getQueryForAllSalesTxnsHelper(facilityId, true, rDb);
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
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
            cursor.close();
            rDb.releaseReference();
        }
        return null;
    }

    public void addSupplierFromJson(JSONObject object, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb) {
        try {
            // Builds a supplier from nine keyed fields plus the trailing null and false.
            // delivers_to_facility and gives_credit are parsed as booleans, and the rest are
            // strings or ids.
            Supplier obj = new Supplier(Supplier.Id.parse(getString(object,"supplier_id")), Util.parseString(getString(object,"supplier_name")), Util.parseString(getString(object,"supplier_location")), Util.parseString(getString(object,"supplier_phone_number")), Util.parseString(getString(object,"supplier_email")), Util.parseBoolean(getString(object,"supplier_delivers_to_facility")), Util.parseBoolean(getString(object,"supplier_gives_credit")), Util.parseString(getString(object,"supplier_preferred_reorder_method")), Facility.Id.parse(getString(object,"supplier_facility_id")), null, false);
            db.addSupplierDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }

    protected void PushSuppliersChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb, JSONArray json) throws MitiServerErrorException {
        // Emits each flagged supplier's nine fields and sync type, then resets the suppliers
        // table's sync types in this transaction.
        List<Supplier> suppliers = db.getAllSuppliersDuringSync(facilityId, wDb);
        for (Supplier supplier : suppliers) {
            String type = supplier.getSyncType();
            if (type != null) {
                JSONObject obj= new JSONObject();
                try {
                    obj.put("supplier_id",Util.stringValue(supplier.getId()));
                    obj.put("supplier_name",Util.stringValue(supplier.getName()));
                    obj.put("supplier_location",Util.stringValue(supplier.getLocation()));
                    obj.put("supplier_phone_number",Util.stringValue(supplier.getPhoneNumber()));
                    obj.put("supplier_email",Util.stringValue(supplier.getEmail()));
                    obj.put("supplier_delivers_to_facility",Util.stringValue(supplier.getDeliversToFacility()));
                    obj.put("supplier_gives_credit",Util.stringValue(supplier.getGivesCredit()));
                    obj.put("supplier_preferred_reorder_method",Util.stringValue(supplier.getPreferredReorderMethod()));
                    obj.put("supplier_facility_id",Util.stringValue(supplier.getFacilityId()));
                    obj.put("supplier_sync_type",Util.stringValue(supplier.getSyncType()));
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
        db.resetSyncTypes("dravatec_suppliers", "supplier", wDb);
    }

    public String getSuppliersTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase rDb) {
        // Hashes nine columns per supplier. Name, location, phone, email and preferred reorder
        // method are escaped strings; the two boolean columns and the facility id are quoted
        // stringValue text.
        String selectQuery = db.getQueryForAllSuppliersHelper(facilityId, true, rDb);
        rDb.acquireReference();
        Cursor cursor = rDb.rawQuery(selectQuery, null);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            updateMessageDigest(digest,sBeginSquareBraceBytes);
            if (cursor != null && cursor.moveToFirst()) {
                boolean first = true;
                do {
                    if (!first) {updateMessageDigest(digest,sCommaBytes);}
                    first = false;
                    updateMessageDigest(digest,sBeginCurlyBraceBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_id");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,cursor.getString(0));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_name");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(1)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_location");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(2)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_phone_number");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(3)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_email");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(4)));updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_delivers_to_facility");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(5)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_gives_credit");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,Util.stringValue(cursor.getString(6)));updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sCommaBytes);
                    updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,"supplier_preferred_reorder_method");updateMessageDigest(digest,sDoubleQuoteBytes);updateMessageDigest(digest,sColonBytes);updateMessageDigest(digest,jsonEscape(cursor.getString(7)));updateMessageDigest(digest,sCommaBytes);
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
            cursor.close();
            rDb.releaseReference();
        }
        return null;
    }

    public void addSupplierPersonalInfoFromJson(JSONObject object, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase wDb) {
        try {
            // Builds a supplier contact record from email, owning supplier id, mobile, name and
            // facility id, in constructor order.
            SupplierPersonalInfo obj = new SupplierPersonalInfo(SupplierPersonalInfo.Id.parse(getString(object,"supplier_personal_info_id")), Util.parseString(getString(object,"supplier_personal_info_email")), Supplier.Id.parse(getString(object,"supplier_personal_info_supplier_id")), Util.parseString(getString(object,"supplier_personal_info_mobile")), Util.parseString(getString(object,"supplier_personal_info_name")), Facility.Id.parse(getString(object,"supplier_personal_info_facility_id")), null);
            db.addSupplierPersonalInfoDuringSync(obj, wDb);
        } catch (org.json.JSONException e) {
            Log.e("SyncActivity", "Error building JSON arg list", e);
        }
    }

	protected void PushSupplierPersonalInfosChanges(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction, JSONArray data) throws MitiServerErrorException {
		// Records carry six fields plus sync type and sync_operation; the reset afterwards clears
		// sync types for the whole supplier personal infos table.
		List<SupplierPersonalInfo> supplier_personal_infos = db.getAllSupplierPersonalInfosDuringSync(facility_id, transaction);
		for (SupplierPersonalInfo spi : supplier_personal_infos) {
			String spi_sync_type = spi.getSyncType();
			// continue skips rows with no pending change before any JSON is built.
			if (spi_sync_type == null) continue;
			
			JSONObject jsonSPI = new JSONObject();
			try {
				jsonSPI.put("supplier_personal_info_id", Util.stringValue(spi.getId()));
				jsonSPI.put("supplier_personal_info_email", Util.stringValue(spi.getEmail()));
				jsonSPI.put("supplier_personal_info_supplier_id", Util.stringValue(spi.getSupplierId()));
				jsonSPI.put("supplier_personal_info_mobile", Util.stringValue(spi.getMobile()));
				jsonSPI.put("supplier_personal_info_name", Util.stringValue(spi.getName()));
				jsonSPI.put("supplier_personal_info_facility_id", Util.stringValue(spi.getFacilityId()));
				jsonSPI.put("supplier_personal_info_sync_type", Util.stringValue(spi.getSyncType()));
				if (spi_sync_type.equals("ADD")) {
					jsonSPI.put("sync_operation", "addsupplierpersonalinfo");
				} else if (spi_sync_type.equals("EDIT")) {
					jsonSPI.put("sync_operation", "editsupplierpersonalinfo");
				} else if (spi_sync_type.equals("DELETE")) {
					jsonSPI.put("sync_operation", "deletesupplierpersonalinfo");
				}
				data.put(jsonSPI);
			} catch (JSONException e) {
				// The log tag is built from the class's simple name, which gives the same
				// DravaTec.SyncActivity tag used elsewhere.
				Log.e("DravaTec." + SyncActivity.class.getSimpleName(), "Error when writing changes to JSON", e);
			}
		}
		db.resetSyncTypes("dravatec_supplier_personal_infos", "supplier_personal_info", transaction);
	}

	public String getSupplierPersonalInfosTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		boolean duringSync = true;
		// Hashes six columns. Email, mobile and name are escaped; supplier id and facility id are
		// quoted stringValue text.
		String sql = db.getQueryForAllSupplierPersonalInfosHelper(facility_id, duringSync, transaction);
		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(sql, null);
		
		try {			
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			updateMessageDigest(md, sBeginSquareBraceBytes);
			if (cursor != null && cursor.moveToFirst()) {
				boolean first = true;
				do {
					if (!first) {
						updateMessageDigest(md, sCommaBytes);
					}
					first = false;
					updateMessageDigest(md, sBeginCurlyBraceBytes);
					// id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, cursor.getString(0));
					updateMessageDigest(md, sCommaBytes);
					// email
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_email");
					updateMessageDigest(md, sDoubleQuoteBytes);					
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(1)));
					updateMessageDigest(md, sCommaBytes);
					// supplier id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_supplier_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(2)));
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sCommaBytes);
					// mobile
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_mobile");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(3)));
					updateMessageDigest(md, sCommaBytes);
					// name
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_name");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(4)));
					updateMessageDigest(md, sCommaBytes);
					// facility id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "supplier_personal_info_facility_id");
					updateMessageDigest(md, sDoubleQuoteBytes);					
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(5)));
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sEndCurlyBraceBytes);
				} while(cursor.moveToNext());
			}
			updateMessageDigest(md, sEndSquareBraceBytes);
			byte[] digest = md.digest();
			return bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			transaction.releaseReference();
		}
		return null;
	}

	public void addSettingsValueFromJson(JSONObject jsonSettingsValue, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		try {
			// A settings value has a facility id, a setting name and a setting value; the trailing
			// null fills the last constructor slot.
			SettingsValue setting_value = new SettingsValue(
					SettingsValue.Id.parse(getString(jsonSettingsValue, "settings_value_id")),
					Facility.Id.parse(getString(jsonSettingsValue, "settings_value_facility_id")),
					Util.parseString(getString(jsonSettingsValue, "settings_value_setting_name")),
					Util.parseString(getString(jsonSettingsValue, "settings_value_setting_value")),
					null);			
			db.addSettingsValueDuringSync(setting_value, transaction);
		} catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
	}

	protected void PushSettingsValuesChanges(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction, JSONArray data) throws MitiServerErrorException {
		// Emits each flagged settings value as id, facility id, name, value and sync type, then
		// resets that table's sync types.
		List<SettingsValue> settings_values = db.getAllSettingsValuesDuringSync(facility_id, transaction);
		for (SettingsValue sv : settings_values) {
			String sv_sync_type = sv.getSyncType();
			if (sv_sync_type == null) continue;
			
			JSONObject jsonSV = new JSONObject();
			try {
				jsonSV.put("settings_value_id", Util.stringValue(sv.getId()));
				jsonSV.put("settings_value_facility_id", Util.stringValue(sv.getFacilityId()));
				jsonSV.put("settings_value_setting_name", Util.stringValue(sv.getSettingName()));
				jsonSV.put("settings_value_setting_value", Util.stringValue(sv.getSettingValue()));
				jsonSV.put("settings_value_sync_type", Util.stringValue(sv.getSyncType()));
				if (sv_sync_type.equals("ADD")) {
					jsonSV.put("sync_operation", "addsettingsvalue");
				} else if (sv_sync_type.equals("EDIT")) {
					jsonSV.put("sync_operation", "editsettingsvalue");
				} else if (sv_sync_type.equals("DELETE")) {
					jsonSV.put("sync_operation", "deletesettingsvalue");
				}
				data.put(jsonSV);
			} catch (JSONException e) {
				Log.e("DravaTec." + SyncActivity.class.getSimpleName(), "Error when writing changes to JSON", e);
			}
		}
		db.resetSyncTypes("dravatec_settings_values", "settings_value", transaction);
	}

	public String getSettingsValuesTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		boolean duringSync = true;
		// Four columns per row. The setting value at column 3 is the last field, so it is escaped
		// and followed directly by the closing brace, with no comma.
		String sql = db.getQueryForAllSettingsValuesHelper(facility_id, duringSync, transaction);
		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(sql, null);
		
		try {			
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			updateMessageDigest(md, sBeginSquareBraceBytes);
			if (cursor != null && cursor.moveToFirst()) {
				boolean first = true;
				do {
					if (!first) {
						updateMessageDigest(md, sCommaBytes);
					}
					first = false;
					updateMessageDigest(md, sBeginCurlyBraceBytes);
					// id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "settings_value_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, cursor.getString(0));
					updateMessageDigest(md, sCommaBytes);
					// facility id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "settings_value_facility_id");
					updateMessageDigest(md, sDoubleQuoteBytes);					
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(1)));
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sCommaBytes);
					// setting name
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "settings_value_setting_name");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(2)));
					updateMessageDigest(md, sCommaBytes);
					// setting value
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "settings_value_setting_value");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(3)));
					// The closing brace follows the setting value directly, since it is the last
					// field of the row.
					updateMessageDigest(md, sEndCurlyBraceBytes);
				} while(cursor.moveToNext());
			}
			updateMessageDigest(md, sEndSquareBraceBytes);
			byte[] digest = md.digest();
			return bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			transaction.releaseReference();
		}
		return null;
	}

	public void addAppUserFromJson(JSONObject jsonAppUser, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		try {
			// Inserts the app user with null in the fifth constructor position, the place where
			// the older XML path passes the app_user_sync_type read from the reply.
			AppUser au = new AppUser(
				AppUser.Id.parse(getString(jsonAppUser, "app_user_id")),
				Util.parseString(getString(jsonAppUser, "app_user_username")),
				Util.parseString(getString(jsonAppUser, "app_user_passcode")),
				Facility.Id.parse(getString(jsonAppUser, "app_user_facility_id")),
				null,
				false);

			db.addAppUserDuringSync(au, transaction);
		} catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
	}

	protected void PushAppUsersChanges(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction, JSONArray data) throws MitiServerErrorException {
		// Each record includes the passcode as stored locally. Only flagged rows are sent, then
		// the app users table's sync types are reset.
		List<AppUser> all_app_users = db.getAllAppUsersDuringSync(facility_id, transaction);
		for (AppUser au : all_app_users) {
			String au_sync_type = au.getSyncType();
			if (au_sync_type == null) continue;
			
			JSONObject jsonAU = new JSONObject();
			try {
				jsonAU.put("app_user_id", Util.stringValue(au.getId()));
				jsonAU.put("app_user_username", Util.stringValue(au.getUsername()));
				jsonAU.put("app_user_passcode", Util.stringValue(au.getPasscode()));
				jsonAU.put("app_user_facility_id", Util.stringValue(au.getFacilityId()));
				jsonAU.put("app_user_sync_type", Util.stringValue(au.getSyncType()));
				if (au_sync_type.equals("ADD")) {
					jsonAU.put("sync_operation", "addappuser");
				} else if (au_sync_type.equals("EDIT")) {
					jsonAU.put("sync_operation", "editappuser");
				} else if (au_sync_type.equals("DELETE")) {
					jsonAU.put("sync_operation", "deleteappuser");
				}
				data.put(jsonAU);
			} catch (JSONException e) {
				Log.e("DravaTec." + SyncActivity.class.getSimpleName(), "Error when writing changes to JSON", e);
			}
		}
		db.resetSyncTypes("dravatec_app_users", "app_user", transaction);
	}

	public String getAppUsersTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		boolean duringSync = true;
		// Four columns: unquoted id, escaped username and passcode, quoted facility id. The
		// passcode text is part of the hash, so a local passcode change alters this etag.
		String sql = db.getQueryForAllAppUsersHelper(facility_id, duringSync, transaction);
		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(sql, null);
		
		try {			
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			updateMessageDigest(md, sBeginSquareBraceBytes);
			if (cursor != null && cursor.moveToFirst()) {
				boolean first = true;
				do {
					if (!first) {
						updateMessageDigest(md, sCommaBytes);
					}
					first = false;
					updateMessageDigest(md, sBeginCurlyBraceBytes);
					// id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "app_user_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, cursor.getString(0));
					updateMessageDigest(md, sCommaBytes);
					// username
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "app_user_username");
					updateMessageDigest(md, sDoubleQuoteBytes);					
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(1)));
					updateMessageDigest(md, sCommaBytes);
					// passcode
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "app_user_passcode");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(2)));
					updateMessageDigest(md, sCommaBytes);
					// facility id
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "app_user_facility_id");
					updateMessageDigest(md, sDoubleQuoteBytes);					
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(3)));
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sEndCurlyBraceBytes);
				} while(cursor.moveToNext());
			}
			updateMessageDigest(md, sEndSquareBraceBytes);
			byte[] digest = md.digest();
			return bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			transaction.releaseReference();
		}
		return null;
	}

	public void addUnitNameFromJson(JSONObject jsonUnitName, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		try {
			// Builds a unit name with single and plural notation, a description, a facility id and
			// a deleted flag, followed by the trailing null and false.
			UnitName un = new UnitName(
					UnitName.Id.parse(getString(jsonUnitName, "unit_name_id")),
					Util.parseString(getString(jsonUnitName, "unit_name_single_notation")),
					Util.parseString(getString(jsonUnitName, "unit_name_plural_notation")),
					Util.parseString(getString(jsonUnitName, "unit_name_description")),
					Facility.Id.parse(getString(jsonUnitName, "unit_name_facility_id")),
					Util.parseBoolean(getString(jsonUnitName, "unit_name_deleted")),
					null,
					false);

			db.addUnitNameDuringSync(un, transaction);
		} catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list", e);
		}
	}

	protected void PushUnitNamesChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException {
		
		// The true flag is passed unchanged to the helper. Each flagged unit name becomes a record
		// with six fields plus sync type and sync_operation.
		List<UnitName> unitnames = db.getAllUnitNamesDuringSync(facilityId, true, transaction);
		for (UnitName unitname : unitnames) {
			
			String syncType = unitname.getSyncType();
			if (syncType != null) {

				JSONObject r = new JSONObject();
				try {

					r.put("unit_name_id", Util.stringValue(unitname.getId()));
					r.put("unit_name_single_notation", Util.stringValue(unitname.getSingleNotation()));
					r.put("unit_name_plural_notation", Util.stringValue(unitname.getPluralNotation()));
					r.put("unit_name_description", Util.stringValue(unitname.getDescription()));
					r.put("unit_name_facility_id", Util.stringValue(unitname.getFacilityId()));
					r.put("unit_name_deleted", Util.stringValue(unitname.getDeleted()));
					r.put("unit_name_sync_type", Util.stringValue(unitname.getSyncType()));

					if (syncType.equals("ADD")) {
						r.put("sync_operation", "addunitname");
					} else if (syncType.equals("EDIT")) {
						r.put("sync_operation", "editunitname");
					} else if (syncType.equals("DELETE")) {
						r.put("sync_operation", "deleteunitname");
					}

					rows.put(r);

				} catch (JSONException e) {
					Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
				}
			}
		}

		db.resetSyncTypes("dravatec_unit_names", "unit_name", transaction);
	}

	public String getUnitNamesTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		String etagStr = null;
		boolean duringSync = true;
		
		// Six columns per row. This method writes the comma before each field after the id rather
		// than after the previous one, which yields the same bytes as the other etag methods.
		String selectQuery = db.getQueryForAllUnitNamesHelper(facilityId, duringSync, true, transaction);

		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(selectQuery, null);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			boolean first = true;
			updateMessageDigest(md, sBeginSquareBraceBytes);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (!first) {
						updateMessageDigest(md, sCommaBytes);
					}
					first = false;
					updateMessageDigest(md, sBeginCurlyBraceBytes);
					
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, cursor.getString(0));
		
					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_single_notation");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(1)));

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_plural_notation");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(2)));

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_description");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(3)));

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_facility_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(4)));
					updateMessageDigest(md, sDoubleQuoteBytes);

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_deleted");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(5)));
					updateMessageDigest(md, sDoubleQuoteBytes);

					updateMessageDigest(md, sEndCurlyBraceBytes);
					
				} while (cursor.moveToNext());
			}
			updateMessageDigest(md, sEndSquareBraceBytes);
			byte[] digest = md.digest();
			etagStr = bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			transaction.releaseReference();
		}
		
		return etagStr;
	}

	public void addCreditorFromJson(JSONObject arg_json, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		try {

			// Builds a creditor from name, phone, creation date, amount owed and facility id,
			// followed by the trailing null.
			Creditor cre = new Creditor(
					Creditor.Id.parse(getString(arg_json, "creditor_id")),
					Util.parseString(getString(arg_json, "creditor_name")),
					Util.parseString(getString(arg_json, "creditor_phone_number")),
					Util.parseDateTime(getString(arg_json, "creditor_date_created")),
					Util.parseDouble(getString(arg_json, "creditor_amount_owed")),
					Facility.Id.parse(getString(arg_json, "creditor_facility_id")),
					null);
			db.addCreditorDuringSync(cre, transaction);
		} catch (JSONException e1) {
			Log.e("SyncActivity", "Error building JSON arg list", e1);
		}
	}

	protected void PushCreditorsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException {
		
		// Emits each flagged creditor's six fields and sync type, then resets the creditors
		// table's sync types in this transaction.
		List<Creditor> creditors = db.getAllCreditorsDuringSync(facilityId, transaction);
		for (Creditor creditor : creditors) {
			
			String syncType = creditor.getSyncType();
			if (syncType != null) {

				JSONObject r = new JSONObject();
				try {
					
					r.put("creditor_id", Util.stringValue(creditor.getId()));
					r.put("creditor_name", Util.stringValue(creditor.getName()));
					r.put("creditor_phone_number", Util.stringValue(creditor.getPhoneNumber()));
					r.put("creditor_date_created", Util.stringValue(creditor.getDateCreated()));
					r.put("creditor_amount_owed", Util.stringValue(creditor.getAmountOwed()));
					r.put("creditor_facility_id", Util.stringValue(creditor.getFacilityId()));
					r.put("creditor_sync_type", Util.stringValue(creditor.getSyncType()));

					if (syncType.equals("ADD")) {
						r.put("sync_operation", "addcreditor");
					} else if (syncType.equals("EDIT")) {
						r.put("sync_operation", "editcreditor");
					} else if (syncType.equals("DELETE")) {
						r.put("sync_operation", "deletecreditor");
					}

					rows.put(r);

				} catch (JSONException e) {
					Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
				}
			}
		}

		db.resetSyncTypes("dravatec_creditors", "creditor", transaction);
	}

	public String getCreditorsTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		String etagStr = null;
		boolean duringSync = true;
		
		// Six columns: unquoted id, escaped name and phone, then date created, amount owed and
		// facility id as quoted stringValue text.
		String selectQuery = db.getQueryForAllCreditorsHelper(facilityId, duringSync, transaction);

		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(selectQuery, null);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			boolean first = true;
			updateMessageDigest(md, sBeginSquareBraceBytes);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					if (!first) {
						updateMessageDigest(md, sCommaBytes);
					}
					first = false;
					updateMessageDigest(md, sBeginCurlyBraceBytes);

					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, cursor.getString(0));
		
					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_name");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(1)));

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_phone_number");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, jsonEscape(cursor.getString(2)));

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_date_created");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(3)));
					updateMessageDigest(md, sDoubleQuoteBytes);

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_amount_owed");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(4)));
					updateMessageDigest(md, sDoubleQuoteBytes);

					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "creditor_facility_id");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, Util.stringValue(cursor.getString(5)));
					updateMessageDigest(md, sDoubleQuoteBytes);
					
					updateMessageDigest(md, sEndCurlyBraceBytes);
				} while (cursor.moveToNext());
			}
			updateMessageDigest(md, sEndSquareBraceBytes);
			byte[] digest = md.digest();
			etagStr = bytesToHex(digest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
			transaction.releaseReference();
		}
		
		return etagStr;
	}

    /**
     * Checks an XML reply for a server-side failure. A null document throws with code -1.
     * Otherwise the reply is inspected only when the document's first child is named
     * server_response. A status of GET Failure throws with error_code as the code, or 0 when it is
     * absent, and anything else returns normally.
     */
    public void throwExceptionIfServerError(XMLParser parser, Document doc) throws MitiServerErrorException {
        if (doc == null) {
            throw new MitiServerErrorException("Error", "Empty response from server", -1);
        }

        // For a parsed document the first child is normally the root element, so this checks
        // whether the root is server_response.
        Node n = doc.getFirstChild();
        if ((n != null) && n.getNodeName().equals("server_response")) {
            String status = null;
            String msg = null;
            String errorCode = null;

            // If several server_response elements exist, each loop pass overwrites status, msg and
            // error_code, so the last element decides.
            NodeList children = doc.getElementsByTagName("server_response");
            Element child;
            for (int i=0; i<children.getLength(); i++) {
                child = (Element) children.item(i);
                status = parser.getValue(child, "status");
                msg = parser.getValue(child, "msg");
                errorCode = parser.getValue(child, "error_code");
            }
            if (status != null && status.equals("GET Failure")) {
                // Integer.parseInt throws NumberFormatException, which is unchecked, when
                // error_code is present but not a whole number.
                int errorCodeValue = (errorCode == null)? 0: Integer.parseInt(errorCode);
                throw new MitiServerErrorException("Error", msg, errorCodeValue);
            }
        }
    }

	/**
	 * Fetches a row count for one table, filtered on one column value. The count from the last
	 * table_row_count element wins, and a reply without one yields 0.
	 */
	private int getServerTableRowCount(String tableName, String columnName, String columnValue) throws MitiServerErrorException {

		int rowCount = 0;

		// The table name, column name and value are placed in the URL path exactly as given,
		// without encoding.
		String rowCountUrl = PublicProcs.server_address + "count/gettablerowcountbyparam/" + tableName + "/" + columnName + "/" + columnValue + "/xml/";
		XMLParser parser = new XMLParser();
		Document doc = getXmlDocFromUrlSigned(parser, rowCountUrl);
		throwExceptionIfServerError(parser, doc);

		NodeList nl = doc.getElementsByTagName("table_row_count");

		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			// Logs the URL and the raw cnt text of each element at debug level.
			Log.d("value of url + count ", rowCountUrl + "  " + parser.getValue(e,"cnt"));
			String cnt_string = parser.getValue(e, "cnt");
			rowCount = Integer.parseInt(cnt_string);
		}

		return rowCount;
	}

	/**
	 * Passes the current mOAuthConsumer, which stays null until getOAuthConsumer has run on this
	 * instance.
	 */
	private Document getXmlDocFromUrlSigned(XMLParser parser, String url) {
		return parser.getXmlDocFromUrlSigned(url, mOAuthConsumer);
	}

	/**
	 * Creates the consumer on first use from the given database handle and keeps it; later calls
	 * ignore their arguments and return the cached one. Callers invoke it for this side effect and
	 * discard the return value.
	 */
	private OAuthConsumer getOAuthConsumer(DatabaseHandler dbh, SQLiteDatabase transaction) {
		if (mOAuthConsumer == null) {
			mOAuthConsumer = PublicProcs.getOAuthConsumer(dbh, transaction);
		}
		return mOAuthConsumer;
	}

	/**
	 * Posts a URL-encoded form and turns the JSON reply into a Result. api_level 15 is appended as
	 * the last pair, so the name admin_user_email with the value a is sent as admin_user_email=a
	 * and api_level=15. A reply that is not JSON, or whose status is not Post Success, throws
	 * MitiServerErrorException. Only a JSONException while reading fields returns null, so every
	 * non-null Result has success true.
	 */
	protected Result postDataAndCheckResponse(String[] namePair, String[] valuePair, String _post_url) throws MitiServerErrorException {

		int api_level = 15;

		// The caller's arrays are left alone; new arrays with the extra slot replace the local
		// references.
		namePair = expandByOne(namePair);
		namePair[namePair.length - 1] = "api_level";

		valuePair = expandByOne(valuePair);
		valuePair[valuePair.length - 1] = String.valueOf(api_level);

		JSONObject json ;
		json = postDataAndGetJsonResponse(namePair, valuePair, _post_url);
		Result result = null;
		try {

			result = new Result();

			// postDataAndGetJsonResponse returns null when the body did not parse as JSON. That
			// case is reported as a connection error with messageId 0 and thrown below.
			if (json == null) {
				result.success = false;
				result.message = "Error when connecting to server";
			} else {

				result.result = (json.has("result") ? json.getString("result") : null);
				// A reply without status counts as an empty string, which is not Post Success.
				result.success = (json.has("status") ? json.getString("status") : "").equals("Post Success");
				result.message = (json.has("msg") ? json.getString("msg") : null);
				result.messageId = (json.has("msgId") ? json.getInt("msgId") : 0);
			}

			// The throw sits inside the try but is not a JSONException, so it leaves the method.
			// Only a field-reading error is caught, and it turns the result into null.
			if (!result.success) {
				Log.d("Miti.SyncActivity", "Server error: " + result.message);
				throw new MitiServerErrorException("Server error", result.message, result.messageId);
			}
		} catch (JSONException e) {
			
			result = null;
			
			Log.w("DravaTec:SyncActivity", "Server exception", e);
		}

		return result;
	}

	/**
	 * File variant. The reply is read the same way, but the request is a multipart upload carrying
	 * only title and fileToUpload, with no api_level field.
	 */
	protected Result postDataAndCheckResponse(String fileName, File file, String _post_url) throws MitiServerErrorException {

		JSONObject json = postDataAndGetJsonResponse(fileName, file, _post_url);
		Result result = null;
		try {

			result = new Result();

			if (json == null) {
				result.success = false;
				result.message = "Error when connecting to server";
			} else {

				result.result = (json.has("result") ? json.getString("result") : null);
				result.success = (json.has("status") ? json.getString("status") : "").equals("Post Success");
				result.message = (json.has("msg") ? json.getString("msg") : null);
				result.messageId = (json.has("msgId") ? json.getInt("msgId") : 0);
			}

			if (!result.success) {
				Log.d("Miti.SyncActivity", "Server error: " + result.message);
				throw new MitiServerErrorException("Server error", result.message, result.messageId);
			}
		} catch (JSONException e) {
			
			result = null;
			
			Log.w("DravaTec:SyncActivity", "Server exception", e);
		}

		return result;
	}

	/**
	 * Sends the form through postData and parses the whole body as one JSON object. A body that
	 * does not parse is logged and null is returned.
	 */
	protected JSONObject postDataAndGetJsonResponse(String[] namePair, String[] valuePair, String _post_url) throws MitiServerErrorException {

		JSONObject json = null;

		String dataReceived = postData(namePair, valuePair, null, null, null, _post_url);
		
		try {
			json = new JSONObject(dataReceived);
		} catch (JSONException e) {
			
			// An empty body logs as an empty pair of quotes; any other body is cut to its first
			// 10000 characters for the log.
			String acceptablePrefix = dataReceived.length() == 0 ? "" : dataReceived.substring(0, Math.min(10000, dataReceived.length()));
			
			Log.e("DravaTec.SyncActivity", "Failed parsing result as JSON, server response was: \""  + acceptablePrefix + "\"", e);
		}
		
		return json;
	}

	protected JSONObject postDataAndGetJsonResponse(JSONObject json, String _post_url) throws MitiServerErrorException {

		JSONObject jsonResponse = null;

		String dataReceived = postData(null, null, null, null, json, _post_url);
		
		try {
			jsonResponse = new JSONObject(dataReceived);
		} catch (JSONException e) {
			
			// Bodies of two characters or fewer are logged as an empty pair of quotes, and longer
			// ones are cut to at most 10000 characters.
			String acceptablePrefix =
				dataReceived.length() <= 2 ? "" : dataReceived.length() == 0 ? "" : dataReceived.substring(0, Math.min(10000, dataReceived.length()));
			
			Log.e("DravaTec.SyncActivity", "Failed parsing result as JSON, server response was: \""  + acceptablePrefix + "\"", e);
		}
		
		return jsonResponse;
	}

  /**
   * Uploads a file and parses the server response as JSON.
   * @param fileName title of the file
   * @param file file to upload
   * @param _post_url url to post to
   * @return the parsed response, or null if it could not be parsed
   * @throws MitiServerErrorException
   */
  protected JSONObject postDataAndGetJsonResponse(String fileName, File file, String _post_url) throws MitiServerErrorException {
    JSONObject object = null;
    
    String response = postData(null,null,fileName, file, null, _post_url);
    
    try {
      object = new JSONObject(response);
    } catch (JSONException e) {
      // On a parse failure, bodies of up to two characters are logged whole and longer ones are
      // cut to 10000 characters; the full length follows in the message either way.
      String logMessageParam = response;
      if (logMessageParam.length() > 2 && logMessageParam.length() != 0)
        logMessageParam = logMessageParam.substring(0, Math.min(10000, logMessageParam.length()));
      Log.e("DravaTec.SyncActivity", "Failed parsing result as JSON, server response was: \"" + logMessageParam + "\" (length: " + response.length() + ")", e);
    }
    
    return object;
  }

	/**
	 * Posts the etag request and reads the reply as a stream with Jackson, writing tables into the
	 * database while reading. The expected shape is an object whose tables member maps each table
	 * name to an object with optional response, etag and rows fields. Returns true once a tables
	 * object has been entered, provided no IOException or JSONException occurred.
	 */
	protected boolean postDataAndGetTablesWithJsonStreamResponse(JSONObject json, String _post_url, final Facility.Id facilityId, final DatabaseHandler db, final SQLiteDatabase transaction) throws MitiServerErrorException {

		final ObjectHolder containsValidJson = new ObjectHolder();
		// Boxed so the callback can set it. It stays false if the root is not an object or if no
		// tables member arrives.
		containsValidJson.value = false;

		postDataGetStream(null, null, null, null, json, _post_url, new StreamProcessor() {
			@Override
			public void processStream(InputStream inputStream) {
				
				try {
					
					JsonFactory jsonFactory = new JsonFactory();
					
					// The parser reads the live HTTP stream, so tables are processed while the
					// body is still arriving, not after it has been stored.
					JsonParser jp = jsonFactory.createParser(inputStream);
					
					JsonToken rootToken = jp.nextToken();
					
					if (rootToken == JsonToken.START_OBJECT) {
						
						while (jp.nextToken() != JsonToken.END_OBJECT) {

							String rootfieldname = jp.getCurrentName();
							JsonToken rootValueToken = jp.nextToken();
							// A root member whose value is not an object ends processing at once,
							// keeping whatever the flag holds at that point.
							if (rootValueToken != JsonToken.START_OBJECT) {
								return;
							}

							// Root members other than tables have their object entered but not
							// consumed here; only tables sets the flag and drives the rows.
							if ("tables".equals(rootfieldname)) {
								
								containsValidJson.value = true; // there was something

								// Each pass handles one table: its name, then its object of
								// fields. The fields may come in any order, because verification
								// waits until the object is closed.
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									
									String tableName = jp.getCurrentName();
									
									JsonToken tableStartToken = jp.nextToken();
									Util.assertTrue(tableStartToken == JsonToken.START_OBJECT);
									
									boolean verifiedTable = false;
									String serverEtag = "";
									
									// Fields are matched by their current name, so response, etag
									// and rows can each appear anywhere inside the table's object.
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										
										String fieldname = jp.getCurrentName();
										
										if ("response".equals(fieldname)) {
											JsonToken token = jp.nextToken();
											Util.assertTrue(token == JsonToken.VALUE_STRING);
											// A response of 304 marks the table as unchanged: it
											// is not wiped and its etag is not rechecked.
											if ("304".equals(jp.getText())) {
												verifiedTable = true; // there was no change, so no rows to process
											}
											
										} else if ("etag".equals(fieldname)) {
											JsonToken token = jp.nextToken();
											Util.assertTrue(token == JsonToken.VALUE_STRING);
											serverEtag = jp.getText();
										} else if ("rows".equals(fieldname)) {
											JsonToken rowArrayStartToken = jp.nextToken();
											Util.assertTrue(rowArrayStartToken == JsonToken.START_ARRAY);
											
											// The local table is wiped only when a rows array
											// arrives, just before its first row. A table sent
											// without rows keeps its local data and is still
											// etag-checked.
											BeginAddRowsToTable(tableName, facilityId, db, transaction);
											
											JsonToken nextToken;
											while ((nextToken = jp.nextToken()) != JsonToken.END_ARRAY) {
												Util.assertTrue(nextToken == JsonToken.START_OBJECT);
												
												JSONObject obj = new JSONObject();
												// Collects one row into a JSONObject. Only string
												// and integer values are expected, and a key
												// repeated within a row keeps its last value.
												while (jp.nextToken() != JsonToken.END_OBJECT) {
													
													String objectFieldName = jp.getCurrentName();
													
													JsonToken valueToken = jp.nextToken();
													Util.assertTrue(valueToken == JsonToken.VALUE_STRING || valueToken == JsonToken.VALUE_NUMBER_INT);
													if (valueToken == JsonToken.VALUE_STRING) {
														obj.put(objectFieldName, jp.getText());
													} else if (valueToken == JsonToken.VALUE_NUMBER_INT) {
														// getIntValue throws when the number does not fit in
														// an int. That JsonParseException is an IOException,
														// so it lands in the catch below and the method
														// returns false.
														obj.put(objectFieldName, jp.getIntValue());
													}
												}

												// Each row is inserted as soon as it is complete, so
												// only one row at a time is held as a JSONObject
												// rather than the whole table.
												AddRowToTable(obj, tableName, facilityId, db, transaction);
											}
										}
									}

									// After the table object closes, any table not answered with
									// 304 has its rebuilt or existing content hashed and compared
									// with serverEtag, which stays empty if the server sent none.
									if (!verifiedTable) {
										VerifyTableEtag(serverEtag, tableName, facilityId, db, transaction);
										verifiedTable = true;
									}

									Util.assertTrue(verifiedTable);
									
								}
							}
						}
					}
					
				}  catch(IOException | JSONException e){
					// A parse or JSON error makes the whole call report false. Rows already
					// inserted remain in the pull transaction, which SyncApp then does not end.
					containsValidJson.value = false;
				}
			}
		} );

		// The box holds a Boolean, which the cast unboxes.
		return (boolean)containsValidJson.value;
	}

  /**
   * Reads the whole input through a GZIPOutputStream into an in-memory array and returns the
   * array's bytes; the request bodies built from them are marked with gzip content encoding.
   */
  protected byte[] gzipCompress(InputStream in) throws IOException {
    ByteArrayOutputStream arr = new ByteArrayOutputStream();
    GZIPOutputStream zipper = new GZIPOutputStream(arr);
    
    Util.writeStreamToStream(in, zipper);
    
    return arr.toByteArray();
  }

  /**
   * Reads the complete response body into a string with Util.slurp inside the callback, while the
   * stream is still open.
   */
  protected String postData(String[] namePair, String[] valuePair,
      String fileName, File file, JSONObject json, String _post_url)
      throws MitiServerErrorException {
    final ObjectHolder slurpedData = new ObjectHolder();
    postDataGetStream(namePair, valuePair, fileName, file, json, _post_url, new StreamProcessor() {
      @Override
      public void processStream(InputStream inputStream) {
        slurpedData.value = Util.slurp(inputStream);
      }
    });
    // Returns null if the callback produced no value.
    return slurpedData.value != null ? (String) slurpedData.value : null;
  }

  /**
   * Make an HTTP(s) Post request. Exactly one of the name/value pairs, the file or the json must be given.
   * @param namePair names of the form fields to include in the request
   * @param valuePair values of the form fields to include in the request
   * @param fileName title of file
   * @param file file to include as multipart data
   * @param json json to send as the request body
   * @param _post_url url to post to
   * @param processor function that receives the response input stream
   * @throws MitiServerErrorException
   */
  protected void postDataGetStream(
      String[] namePair, String[] valuePair, String fileName,
      File file, JSONObject json, String _post_url, StreamProcessor processor
      ) throws MitiServerErrorException {
    // Counts which payloads were given and asserts exactly one. Names with values count once, a
    // file name with a file once, and json once; a form post with namePair and valuePair set and
    // everything else null gives c = 1.
    int c = 0;
    if (namePair != null && valuePair != null) c++;
    if (fileName != null && file != null) c++;
    if (json != null) c++;
    Util.assertTrue(c == 1);
    
    // A new client for every request, with DravaTec.Android as its user agent, closed in the
    // finally block.
    AndroidHttpClient httpclient = AndroidHttpClient.newInstance("DravaTec.Android");
    try {
      HttpEntity entity;
      
      // Form fields are paired by index up to valuePair.length, so namePair must be at least that
      // long. The URL-encoded body is gzipped and sent as bytes with gzip content encoding.
      if (namePair != null && valuePair != null) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(valuePair.length);
        for (int i=0;i<valuePair.length;i++)
          nameValuePairs.add(new BasicNameValuePair(namePair[i], valuePair[i]));
        
        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
        
        InputStream in = formEntity.getContent();
        byte[] gzippedContent = gzipCompress(in);
        ByteArrayEntity gzippedEntity = new ByteArrayEntity(gzippedContent);
        gzippedEntity.setContentEncoding("gzip");
        gzippedEntity.setContentType("application/octet-stream; " + formEntity.getContentType());
        entity = gzippedEntity;
      } else if (fileName != null && file != null) {
        // The whole file is compressed in memory first, then sent as a multipart part named
        // fileToUpload, whose file name is the given name plus .gz, next to a UTF-8 title part.
        byte[] gzippedContent = gzipCompress(new FileInputStream(file));
        InputStreamBody body = new InputStreamBody(new ByteArrayInputStream(gzippedContent), fileName + ".gz");
        
        MultipartEntity multipartEntity = new MultipartEntity();
        multipartEntity.addPart("title", new StringBody(fileName, Charset.forName("UTF-8")));
        multipartEntity.addPart("fileToUpload", body);
        entity = multipartEntity;
      } else {
        // Closing zipper flushes the remaining compressed data and the gzip trailer into arr
        // before toByteArray reads it.
        String content = json.toString();
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(arr);
        zipper.write(content.getBytes());
        zipper.close();
        byte[] gzippedContent = arr.toByteArray();
        ByteArrayEntity jsonEntity = new ByteArrayEntity(gzippedContent);
        jsonEntity.setContentEncoding("gzip");
        jsonEntity.setContentType("application/octet-stream; " + "application/json");
        entity = jsonEntity;
      }
      
      HttpPost httppost = new HttpPost(_post_url);
      // Asks the server for a gzipped reply; the Content-Encoding check below undoes the
      // compression when the server complies.
      httppost.addHeader("Accept-Encoding", "gzip");
      httppost.setEntity(entity);
      
      // Signing happens only when a consumer is cached; otherwise the request goes out unsigned,
      // and only the log line differs.
      if (mOAuthConsumer != null) {
        mOAuthConsumer.sign(httppost);
        
        Log.d("DravaTec.SyncActivity", "Sending signed POST request to " + _post_url);
      } else {
        Log.d("DravaTec.SyncActivity", "Sending unsigned POST request " + _post_url);        
      }
      // The HTTP status code is not examined. The body goes to the processor whatever the status,
      // and callers judge the outcome from fields inside the body.
      HttpResponse response = httpclient.execute(httppost);
      Header[] hd = response.getAllHeaders();
      if (hd.length > 0) {
        for (int i=0;i<hd.length;i++) {
          Log.d("DravaTec.SyncActivity", hd[i].getName() + ": " + hd[i].getValue());
        }
      }
      HttpEntity responseEntity = response.getEntity();

      InputStream inputStream = responseEntity.getContent();
      Header contentHeader = response.getFirstHeader("Content-Encoding");
      
      // The gzip wrapper is added only when Content-Encoding is gzip, compared without regard to
      // case, so processors always read plain bytes.
      if (contentHeader != null && contentHeader.getValue().equalsIgnoreCase("gzip"))
          inputStream = new GZIPInputStream(inputStream);

      // The processor must finish reading here, because the finally block closes the client, and
      // with it the connection, once this call returns or throws.
      processor.processStream(inputStream);
    } catch (ClientProtocolException e) {
      // Protocol, I/O and signing failures all become MitiServerErrorException with code 0 and a
      // message naming the exception type.
      Log.d("DravaTec.SyncActivity", "Caught exception, generating MitiServerErrorException");
      e.printStackTrace();
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (ClientProtocolException)", 0);
    } catch (IOException e) {
      Log.d("DravaTec.SyncActivity", "Caught exception, generating MitiServerErrorException");
      e.printStackTrace();
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (IOException)", 0);
    } catch (OAuthException e) {
      e.printStackTrace();
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (OAuthException)", 0);
    } finally {
      httpclient.close();
    }
  }

}
