package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FacilityType;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.XMLParser;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {
	static final String _get_facilities_URL = PublicProcs.server_address + "openmrs/getfacilities";
	static final String _add_facility_URL = PublicProcs.server_address + "openmrs/addfacility/";
	static final String _edit_facility_URL = PublicProcs.server_address + "openmrs/editfacility/";
	static final String _delete_facility_URL = PublicProcs.server_address + "openmrs/deletefacility/";
	static final String _authenticate_and_get_admin_user_URL = PublicProcs.server_address + "openmrs/getadminuserandauthenticate/xml/";

	public static class MitiServerErrorException extends Exception {
		public String mErrorTitle;
		public String mErrorMessage;
		public int mErrorCode;

		MitiServerErrorException(String errorTitle, String errorMessage, int errorCode) {
			mErrorTitle = errorTitle;
			mErrorMessage = errorMessage;
			mErrorCode = errorCode;
		}
	}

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
    		String syncOperationTypes[] = new String[]{"DELETE", "EDIT", "ADD"};
    		for(String syncOperationType : syncOperationTypes) {
    			for(Facility facility : facilities_list){
    				String sync_up_type=facility.getSyncType() != null ? facility.getSyncType().trim(): "";
    				if("ADD".equals(sync_up_type) || "EDIT".equals(sync_up_type) || "DELETE".equals(sync_up_type)){//needs sync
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
		Document doc = getXmlDocFromUrlSigned(parser, _get_facilities_URL + "/" + admin_user_id + "/xml/");
		throwExceptionIfServerError(parser, doc);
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
    
    public boolean SyncApp(DatabaseHandler db, AdminUser.Id admin_user_id, Facility.Id facility_id) throws MitiServerErrorException{
    	boolean success = false;
    	DatabaseHandler.Transaction transaction = db.new Transaction();
    	if (db.getFacility(facility_id, transaction.dbConn()) != null) Util.backupDatabase(getContext(), true);
    	try{
    		if(PushChanges(facility_id, db, transaction.dbConn())){
        		transaction.end();
    			transaction = db.new Transaction();
    			if(GetAllTables(facility_id, db, transaction.dbConn())){
		    		transaction.end();
		    		success=true;
    			}
    		}   	
    	}
    	finally{
    		transaction.rollback();
    	}
    	PushExportedDbs();
    	return(success);
    }
    
    protected AdminUser AuthenticateAndSyncAdminUser(String admin_user_email, String admin_user_password, DatabaseHandler db, SQLiteDatabase dbHandler) throws MitiServerErrorException{
    	XMLParser parser=new XMLParser();
		Document doc = getXmlDocFromUrlSigned(parser, _authenticate_and_get_admin_user_URL + "?" + "admin_user_email=" + Uri.encode(admin_user_email) + "&admin_user_passcode=" + Uri.encode(admin_user_password));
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
	    	return adminUser;
	    }
	    throw new MitiServerErrorException("Authentication failed", "Wrong password for admin user", -1);
    }
    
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
    
    protected boolean GetAllTables(Facility.Id facility_id, DatabaseHandler db, SQLiteDatabase dbHandler) throws MitiServerErrorException{
    	boolean success=false;
		getOAuthConsumer(db, dbHandler);
    	try {
			JSONObject PostDataJSONObj=new JSONObject();
	    	PostDataJSONObj.put("facility_id", facility_id.toString());
	    	PostDataJSONObj.put("api_level", "15");
	    	
	    	JSONObject tablesJSONObj=new JSONObject();
	    	PostDataJSONObj.put("tables", tablesJSONObj);
	    	//Get databaseversions etag and append it to request
			JSONObject DatabaseVersionsTableJSONObj=new JSONObject();
			String etag = getDatabaseVersionsTableEtag(facility_id, db, dbHandler);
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
	    	
			String _post_url = PublicProcs.server_address + "openmrs/get_all_tables/";
			success=postDataAndGetTablesWithJsonStreamResponse(PostDataJSONObj, _post_url, facility_id, db, dbHandler);
		} catch (JSONException e) {
			Log.e("SyncActivity", "Error building JSON arg list" ,e);
		}
		return success;
    }
 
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

}
