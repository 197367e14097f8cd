package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.SettingsValue;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.XMLParser;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {
	
	// JSON punctuation fed into the table etag digests
	static byte[] sDoubleQuoteBytes = "\"".getBytes(SyncActivity.utf8Charset);
	static byte[] sColonBytes = ":".getBytes(SyncActivity.utf8Charset);
	static byte[] sCommaBytes = ",".getBytes(SyncActivity.utf8Charset);
	static byte[] sBeginCurlyBraceBytes = "{".getBytes(SyncActivity.utf8Charset);
	static byte[] sEndCurlyBraceBytes = "}".getBytes(SyncActivity.utf8Charset);
	static byte[] sBeginSquareBraceBytes = "[".getBytes(SyncActivity.utf8Charset);
	static byte[] sEndSquareBraceBytes = "]".getBytes(SyncActivity.utf8Charset);
	
	public static class MitiServerErrorException extends Exception {
		MitiServerErrorException(String error_title, String error_message, int error_code) {
			this.mErrorTitle = error_title;
			this.mErrorMessage = error_message;
			this.mErrorCode = error_code;
		}
		
		public String mErrorTitle;
		public String mErrorMessage;
		public int mErrorCode;
	}
	
	protected void PushSupplierPersonalInfosChanges(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction, JSONArray data) throws MitiServerErrorException {
		List<SupplierPersonalInfo> supplier_personal_infos = db.getAllSupplierPersonalInfosDuringSync(facility_id, transaction);
		for (SupplierPersonalInfo spi : supplier_personal_infos) {
			String spi_sync_type = spi.getSyncType();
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
				Log.e("DravaTec." + SyncActivity.class.getSimpleName(), "Error when writing changes to JSON", e);
			}
		}
		db.resetSyncTypes("dravatec_supplier_personal_infos", "supplier_personal_info", transaction);
	}
	
	public String getSupplierPersonalInfosTableEtag(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		boolean duringSync = true;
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
	
	static final String _get_app_users_URL = PublicProcs.server_address + "openmrs/getappusers";
	static final String _add_app_user_URL = PublicProcs.server_address + "openmrs/addappuser/";
	static final String _edit_app_user_URL = PublicProcs.server_address + "openmrs/editappuser/";
	static final String _delete_app_user_URL = PublicProcs.server_address + "openmrs/deleteappuser/";	
	protected void SyncAppUsersDeprecated(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) throws MitiServerErrorException {
		getOAuthConsumer(db, transaction);
		
		if (db.getCount("dravatec_app_users", transaction) > 0) {
			List<AppUser> all_app_users = db.getAllAppUsersDuringSync(facility_id, transaction);
			
			String[] pairs_name = {"app_user_id",
					"app_user_username", "app_user_passcode", "app_user_facility_id",
					"app_user_sync_type"};
			
			for (String dbSyncType : new String[]{"DELETE", "EDIT", "ADD"})
				for (AppUser app_user : all_app_users) {
					String sync_type = "";
					if (app_user.getSyncType() != null)
						sync_type = app_user.getSyncType().trim();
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
		if (number_of_facilities > 0) {
			XMLParser xmlParser = new XMLParser();
			Document doc = getXmlDocFromUrlSigned(xmlParser, _get_app_users_URL + "/" + facility_id + "/xml/");
			throwExceptionIfServerError(xmlParser, doc);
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
	
	public void addAppUserFromJson(JSONObject jsonAppUser, Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase transaction) {
		try {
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
}
