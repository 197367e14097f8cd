package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.Facility;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.XMLParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {

	/**
	 * UTF-8 bytes of the JSON punctuation used to rebuild each table's rows as JSON text for the
	 * etag digest. Any change alters every digest.
	 */
	static byte[] sDoubleQuoteBytes = "\"".getBytes(SyncActivity.utf8Charset);
	static byte[] sColonBytes = ":".getBytes(SyncActivity.utf8Charset);
	static byte[] sCommaBytes = ",".getBytes(SyncActivity.utf8Charset);
	static byte[] sBeginCurlyBraceBytes = "{".getBytes(SyncActivity.utf8Charset);
	static byte[] sEndCurlyBraceBytes = "}".getBytes(SyncActivity.utf8Charset);
	static byte[] sBeginSquareBraceBytes = "[".getBytes(SyncActivity.utf8Charset);
	static byte[] sEndSquareBraceBytes = "]".getBytes(SyncActivity.utf8Charset);

	/**
	 * Carries the server's error title, message and numeric code so callers can report or branch
	 * on them.
	 */
	public static class MitiServerErrorException extends Exception {

		public String mErrorTitle;
		public String mErrorMessage;
		public int mErrorCode;

		MitiServerErrorException(String title, String message, int code) {
			this.mErrorTitle = title;
			this.mErrorMessage = message;
			this.mErrorCode = code;
		}
	}

	/**
	 * Callback that receives the raw response body. It lets large responses be parsed as a stream
	 * instead of being held as one string.
	 */
	static interface StreamProcessor {
		public void processStream(InputStream inputStream);
	}


	/**
	 * Queues one JSON object per locally changed unit name into rows, then clears the sync markers
	 * in the same transaction.
	 */
	protected void PushUnitNamesChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException {
		
		List<UnitName> unitnames = db.getAllUnitNamesDuringSync(facilityId, true, transaction);
		for (UnitName unitname : unitnames) {
			
			String syncType = unitname.getSyncType();
			// Rows with a null sync type have no pending change and are not sent.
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

					// Only ADD, EDIT and DELETE set sync_operation. Any other non-null sync type
					// still adds the row, without an operation.
					if (syncType.equals("ADD")) {
						r.put("sync_operation", "addunitname");
					} else if (syncType.equals("EDIT")) {
						r.put("sync_operation", "editunitname");
					} else if (syncType.equals("DELETE")) {
						r.put("sync_operation", "deleteunitname");
					}

					rows.put(r);

				} catch (JSONException e) {
					// A row that fails to serialise is logged and left out of rows.
					Log.e("DravaTec.SyncActivity", "Error when writing changes to JSON", e);
				}
			}
		}

		// Runs after every row is collected, so markers are cleared whether or not each row made
		// it into rows.
		db.resetSyncTypes("dravatec_unit_names", "unit_name", transaction);
	}

	/**
	 * Hashes the local unit-name rows, laid out as JSON, with SHA-1 and returns the hex digest for
	 * comparison with the server's etag. Field order, quoting and escaping must match byte for
	 * byte, or every compare fails. An empty result still hashes "[]". The return is null if SHA-1
	 * is unavailable.
	 */
	public String getUnitNamesTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		String etagStr = null;
		boolean duringSync = true;
		
		String selectQuery = db.getQueryForAllUnitNamesHelper(facilityId, duringSync, true, transaction);

		// Balanced by releaseReference in finally, so the database stays open while the cursor is
		// read.
		transaction.acquireReference();
		Cursor cursor = transaction.rawQuery(selectQuery, null);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			boolean first = true;
			updateMessageDigest(md, sBeginSquareBraceBytes);
			// The comma goes before every row except the first, giving "[{...},{...}]".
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
					// The id column is written bare, without quotes.
					updateMessageDigest(md, cursor.getString(0));
		
					updateMessageDigest(md, sCommaBytes);
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, "unit_name_single_notation");
					updateMessageDigest(md, sDoubleQuoteBytes);
					updateMessageDigest(md, sColonBytes);
					// Text columns go through jsonEscape so quotes or backslashes inside a value
					// hash the same as the server's JSON.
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
					// Facility id and deleted are wrapped in quotes here rather than escaped.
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
	
	/**
	 * A mutable box, so the anonymous StreamProcessor can hand a value back through a final local.
	 */
	static class ObjectHolder{
		public Object value;
	}
	
	/**
	 * Builds a Creditor from string fields of a server row and inserts it in the sync transaction.
	 * On a JSONException the row is logged and skipped.
	 */
	public void addCreditorFromJson(JSONObject arg_json, Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		try {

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

	/**
	 * Same scheme as PushUnitNamesChanges, for creditors.
	 */
	protected void PushCreditorsChanges(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction, JSONArray rows) throws MitiServerErrorException {
		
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

	/**
	 * Same digest layout as getUnitNamesTableEtag. Only the id column is bare, and date, amount
	 * and facility id are quoted.
	 */
	public String getCreditorsTableEtag(Facility.Id facilityId, DatabaseHandler db, SQLiteDatabase transaction) {

		String etagStr = null;
		boolean duringSync = true;
		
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
	 * Asks the server for the number of rows whose column equals the value. The result is 0 if no
	 * table_row_count element comes back. With several elements, the last one wins.
	 */
	private int getServerTableRowCount(String tableName, String columnName, String columnValue) throws MitiServerErrorException {

		int rowCount = 0;

		String shareServerUrl = PublicProcs.server_address + "count/gettablerowcountbyparam/" + tableName + "/" + columnName + "/" + columnValue + "/xml/";
		XMLParser parser = new XMLParser();
		Document doc = getXmlDocFromUrlSigned(parser, shareServerUrl);
		throwExceptionIfServerError(parser, doc);

		NodeList nl = doc.getElementsByTagName("table_row_count");

		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			Log.d("value of url + count ", shareServerUrl + "  " + parser.getValue(e,"cnt"));
			String cnt_string = parser.getValue(e, "cnt");
			// A non-numeric cnt throws NumberFormatException, which is not caught here.
			rowCount = Integer.parseInt(cnt_string);
		}

		return rowCount;
	}

	private Document getXmlDocFromUrlSigned(XMLParser parser, String url) {
		// Passes the cached field as is. That field is set only by getOAuthConsumer.
		return parser.getXmlDocFromUrlSigned(url, mOAuthConsumer);
	}

	private OAuthConsumer mOAuthConsumer = null;

	/**
	 * Created once on first use and reused for later signed requests.
	 */
	private OAuthConsumer getOAuthConsumer(DatabaseHandler dbh, SQLiteDatabase transaction) {
		if (mOAuthConsumer == null) {
			mOAuthConsumer = PublicProcs.getOAuthConsumer(dbh, transaction);
		}
		return mOAuthConsumer;
	}

	/**
	 * The returned array is one longer than the input, with the new last slot null for the caller
	 * to fill.
	 */
	private static String[] expandByOne( String[] prevArray){
		String[] newArray = new String[prevArray.length+1];
		System.arraycopy(prevArray, 0, newArray, 0, prevArray.length);
		return newArray;
	}

	public static class Result{
		public boolean success;
		public String message;
		public String result;
		public int messageId;
	}

	/**
	 * Sends the pairs with api_level appended as the final pair. Success requires status to equal
	 * exactly "Post Success". Any other status, or no response at all, throws
	 * MitiServerErrorException. A malformed field returns null instead.
	 */
	protected Result postDataAndCheckResponse(String[] namePair, String[] valuePair, String _post_url) throws MitiServerErrorException {

		// Sent to the server on every pair-based post from this method.
		int api_level = 15;

		namePair = expandByOne(namePair);
		namePair[namePair.length - 1] = "api_level";

		valuePair = expandByOne(valuePair);
		valuePair[valuePair.length - 1] = String.valueOf(api_level);

		JSONObject json ;
		json = postDataAndGetJsonResponse(namePair, valuePair, _post_url);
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
				// A missing msgId defaults to 0, and a missing result or msg to null.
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
	 * Same response rules as the pair-based overload, but posts a file and adds no api_level.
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
	 * Returns null when the body is not a JSON object. The log shows at most the first 10000
	 * characters of the body.
	 */
	protected JSONObject postDataAndGetJsonResponse(String[] namePair, String[] valuePair, String _post_url) throws MitiServerErrorException {

		JSONObject json = null;

		String dataReceived = postData(namePair, valuePair, null, null, null, _post_url);
		
		try {
			json = new JSONObject(dataReceived);
		} catch (JSONException e) {
			
			String acceptablePrefix = dataReceived.length() == 0 ? "" : dataReceived.substring(0, Math.min(10000, dataReceived.length() - 1));
			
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
			
			String acceptablePrefix =
				dataReceived.length() <= 2 ? "" : dataReceived.length() == 0 ? "" : dataReceived.substring(0, Math.min(10000, dataReceived.length() - 1));
			
			Log.e("DravaTec.SyncActivity", "Failed parsing result as JSON, server response was: \""  + acceptablePrefix + "\"", e);
		}
		
		return jsonResponse;
	}

	/**
	 * Reads a streamed response shaped {"tables":{name:{"response":..,"etag":..,"rows":[{..}]}}}
	 * and applies each table's rows inside the transaction. Returns true once a "tables" object
	 * was reached, unless an IOException or JSONException occurs.
	 */
	protected boolean postDataAndGetTablesWithJsonStreamResponse(JSONObject json, String _post_url, final Facility.Id facilityId, final DatabaseHandler db, final SQLiteDatabase transaction) throws MitiServerErrorException {

		final ObjectHolder containsValidJson = new ObjectHolder();
		containsValidJson.value = false;

		postDataGetStream(null, null, null, null, json, _post_url, new StreamProcessor() {
			@Override
			public void processStream(InputStream inputStream) {
				
				try {
					
					JsonFactory jsonFactory = new JsonFactory();
					
					JsonParser jp = jsonFactory.createParser(inputStream);
					
					JsonToken rootToken = jp.nextToken();
					
					if (rootToken == JsonToken.START_OBJECT) {
						
						while (jp.nextToken() != JsonToken.END_OBJECT) {

							String rootfieldname = jp.getCurrentName();
							JsonToken rootValueToken = jp.nextToken();
							// Any top-level value that is not an object stops parsing. The flag
							// keeps whatever it held at that point.
							if (rootValueToken != JsonToken.START_OBJECT) {
								return;
							}

							if ("tables".equals(rootfieldname)) {
								
								containsValidJson.value = true; // there was something

								while (jp.nextToken() != JsonToken.END_OBJECT) {
									
									String tableName = jp.getCurrentName();
									
									JsonToken tableStartToken = jp.nextToken();
									Util.assertTrue(tableStartToken == JsonToken.START_OBJECT);
									
									boolean verifiedTable = false;
									String serverEtag = "";
									
									while (jp.nextToken() != JsonToken.END_OBJECT) {
										
										String fieldname = jp.getCurrentName();
										
										if ("response".equals(fieldname)) {
											JsonToken token = jp.nextToken();
											Util.assertTrue(token == JsonToken.VALUE_STRING);
											// A "304" response means the server saw no change, so
											// this table skips the etag check.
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
											
											// Called once per rows array, before any of its rows
											// are added.
											BeginAddRowsToTable(tableName, facilityId, db, transaction);
											
											JsonToken nextToken;
											while ((nextToken = jp.nextToken()) != JsonToken.END_ARRAY) {
												Util.assertTrue(nextToken == JsonToken.START_OBJECT);
												
												JSONObject obj = new JSONObject();
												while (jp.nextToken() != JsonToken.END_OBJECT) {
													
													String objectFieldName = jp.getCurrentName();
													
													JsonToken valueToken = jp.nextToken();
													// Row values must be strings or integers. Other JSON
													// types fail the assertion.
													Util.assertTrue(valueToken == JsonToken.VALUE_STRING || valueToken == JsonToken.VALUE_NUMBER_INT);
													if (valueToken == JsonToken.VALUE_STRING) {
														obj.put(objectFieldName, jp.getText());
													} else if (valueToken == JsonToken.VALUE_NUMBER_INT) {
														obj.put(objectFieldName, jp.getIntValue());
													}
												}

												AddRowToTable(obj, tableName, facilityId, db, transaction);
											}
										}
									}

									// Tables without a 304 are checked after their rows are
									// applied, so the local digest reflects the new rows. A table
									// with no etag field is checked against "".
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
					containsValidJson.value = false;
				}
			}
		} );

		return (boolean)containsValidJson.value;
	}

}
