/*
 * Opens the app's SQLite database through one shared SQLiteOpenHelper, builds the full schema on
 * first run, migrates older schema versions step by step, and reads every table back into model
 * objects. Each query method takes an optional already-open SQLiteDatabase as a varargs argument.
 * When one is passed it is reused, so nested child lookups and any transaction the caller began
 * all run on that connection; otherwise the helper's readable database is used, with a reference
 * held on it for the length of the query. List readers are split into a getQueryFor... method that
 * only builds the SQL text and a reader that runs it and maps each TEXT column through Util or an
 * Id parse method, while the ...DuringSync variants skip child lookups. ReadOnlyTransaction lets a
 * caller group several reads in one non-exclusive transaction and hand its connection to these
 * methods.
 */
package com.dravatec.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQuery;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dravatec.activities.PurchaseOrderListActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.ClassId;
import com.dravatec.classes.Country;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FacilityType;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderReceivedItem;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.SettingsValue;
import com.dravatec.classes.SortingSalesReport;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Because this extends SQLiteOpenHelper, the framework calls onConfigure and then onCreate for a
 * file with no schema, or onUpgrade when the stored schema version is below the one passed to the
 * constructor. That happens on the first getReadableDatabase call, not at construction.
 * getInstance hands out one shared instance and clearInstances drops it, while the protected
 * constructor leaves room for subclasses.
 */
@SuppressLint("NewApi")
public class ReadOnlyDatabaseHandler extends SQLiteOpenHelper 
{    
    /**
     * Old schema version seen by the last onUpgrade on this instance. It stays 0 until an upgrade
     * from a lower version has completed, so a nonzero value tells a caller that a migration ran
     * when this helper first opened the file.
     */
    public int mOldDbVersion;
    /**
     * Target version of that same upgrade, which is the 31 given to the superclass constructor. It
     * is written together with mOldDbVersion and is also 0 until then.
     */
    public int mNewDbVersion;
    
	/**
	 * Upper bound on report rows. It is kept as a String because getAllSalesForReportHelper
	 * appends it directly after " LIMIT ". The field is not final, so a value assigned at runtime
	 * applies to every later limited query.
	 */
	public static String MAX_RECORDS = "20000";
	
	// default values for settings that have no stored value in the database
    private static HashMap<String, String> sSettingsDefaultValues = new HashMap<String, String>();        
    
    /**
     * Filled once when the class loads, before any instance exists. getSettingsValue(Facility.Id,
     * String, ...) falls back to this map when a facility has no stored row for a setting, and
     * returns null for a name the map also lacks.
     */
    static 
    {	
		// All three defaults are the string "false". A caller that compares the result with "true"
		// therefore sees these settings as off until the facility has a row saying otherwise.
		sSettingsDefaultValues.put("only_admin_can_modify_item_quantities", "false");
		sSettingsDefaultValues.put("only_admin_can_receive_reorder_items", "false");
		sSettingsDefaultValues.put("only_admin_can_see_financial_reports", "false");
    }
    
    /**
     * The tables the handler creates. A database import (AppPreferencesActivity) takes a file only
     * if it holds every table named by a static TABLE_ field of this class.
     */
    public static final String TABLE_METADATA = "dravatec_metadata";
    /**
     * The SQL statements in this class write each table name out literally instead of using these
     * constants. Renaming a table therefore means changing its constant and every statement that
     * names it; otherwise the import check and the queries will disagree.
     */
    public static final String TABLE_OAUTH_TOKENS = "dravatec_oauth_tokens";
    public static final String TABLE_FACILITIES = "dravatec_facilities";
    public static final String TABLE_ADMIN_USERS = "dravatec_admin_users";
    public static final String TABLE_DATABASE_VERSIONS = "dravatec_database_versions";
    public static final String TABLE_PURCHASE_ORDER_ITEMS = "dravatec_purchase_order_items";
    public static final String TABLE_PURCHASE_ORDER_RECEIVED_ITEMS = "dravatec_purchase_order_received_items";
    public static final String TABLE_PURCHASE_ORDERS = "dravatec_purchase_orders";
    public static final String TABLE_SUPPLY_ITEM_BATCHES = "dravatec_supply_item_batches";
    public static final String TABLE_SUPPLY_INVENTORY_CHANGE_LOGS = "dravatec_supply_inventory_change_logs";
    public static final String TABLE_SUPPLY_ITEMS = "dravatec_supply_items";
    /**
     * Snapshot rows repeat a supply item's columns and add a link back to that item. Sales and
     * purchase order items store a snapshot id and load the snapshot as a child object.
     */
    public static final String TABLE_SUPPLY_ITEM_SNAPSHOTS = "dravatec_supply_item_snapshots";
    public static final String TABLE_SALES = "dravatec_sales";
    public static final String TABLE_SHOPPING_CART_ITEMS = "dravatec_shopping_cart_items";
    public static final String TABLE_SALES_TXNS = "dravatec_sales_txns";
    public static final String TABLE_SUPPLIERS = "dravatec_suppliers";
    public static final String TABLE_SUPPLIER_PERSONAL_INFOS = "dravatec_supplier_personal_infos";
    public static final String TABLE_SETTINGS_VALUES = "dravatec_settings_values";
    public static final String TABLE_FACILITY_TYPES = "dravatec_facility_types";
    public static final String TABLE_COUNTRIES = "dravatec_countries";
    public static final String TABLE_APP_USERS = "dravatec_app_users";
    public static final String TABLE_UNIT_NAMES = "dravatec_unit_names";
    public static final String TABLE_CREDITORS = "dravatec_creditors";

    /**
     * Shared instance handed out by getInstance. Both accessors are static synchronized, so every
     * read and write of this field happens under the class lock.
     */
    private static ReadOnlyDatabaseHandler sReadOnlyDb = null;
    
    /**
     * Creates the helper lazily on the first call and returns the same object after that. Passing
     * the application context means the helper never keeps an Activity alive. Building the helper
     * opens no file; the first getReadableDatabase call does that.
     */
    public static synchronized ReadOnlyDatabaseHandler getInstance(Context context) 
    {  	
		if (null == sReadOnlyDb) {
			sReadOnlyDb = new ReadOnlyDatabaseHandler(context.getApplicationContext());
		}
		return sReadOnlyDb;
    }
    
    /**
     * Closes the shared helper's database, forgets the helper and resets Metadata. The next
     * getInstance then builds a new helper that reopens the file and runs onCreate or onUpgrade if
     * the file on disk calls for it.
     */
    public static synchronized void clearInstances() {
    	if (null != sReadOnlyDb) {
    		// close() on the helper releases its reference to the open database. A query on
    		// another thread that took its own reference with acquireReference keeps that
    		// SQLiteDatabase usable until it releases the reference.
    		sReadOnlyDb.close();
    	}
		sReadOnlyDb = null;
		// Metadata.getInstance receives this handler (see getUser by id), so it is reset at the
		// same moment as the handler it was read through.
		Metadata.clearInstance();
    }	
    
    /**
     * Context given at construction, which is the application context when built through
     * getInstance. onUpgrade passes it to Util.backupDatabase before migrating.
     */
    protected Context mContext;
    
    /**
     * Names the database file and fixes the schema version at 31. Raising that number is what
     * makes the framework call onUpgrade on existing databases, so each new version needs a block
     * there and matching columns in onCreate and createTables. The cursor factory is built with
     * query logging off.
     */
    protected ReadOnlyDatabaseHandler(Context context) {
        super(context, "dravatec_db", new SQLiteCursorFactory(/* turn-on debug queries */ false), 31);
        mContext = context;
    }
    
    /**
     * Runs only when the file has no schema yet, inside the framework's transaction, so a failing
     * CREATE TABLE leaves no partial schema behind. The four tables created here and the nineteen
     * created in createTables are the twenty-three tables named by the TABLE_ constants.
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // The metadata table has no primary key and stores every field as TEXT, including the
        // admin flag and the ids.
        String CREATE_METADATA_TABLE = "CREATE TABLE dravatec_metadata(metadata_facility_id TEXT,metadata_user_id_is_admin TEXT,metadata_user_id TEXT,metadata_country_id TEXT,metadata_admin_user_id TEXT);";
        
        // The token table holds only a token and its secret, with no id or facility column;
        // getOAuthTokens reads just the first row it gets back.
        String CREATE_OAUTH_TOKENS_TABLE = "CREATE TABLE " + "dravatec_oauth_tokens" + "("
                + "token" 
                + " TEXT," 
                + "token_secret" 
                + " TEXT" 
                + ")";
        
        // facility_id is INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid. Every
        // other column, GPS values included, is TEXT and is turned into numbers only when read.
        String CREATE_FACILITIES_TABLE = "CREATE TABLE dravatec_facilities(facility_id INTEGER PRIMARY KEY, facility_name TEXT, facility_facility_type_id TEXT, facility_gps_longitude TEXT, facility_gps_latitude TEXT, facility_gps_accuracy TEXT, facility_gps_altitude TEXT, facility_gps_bearing TEXT, facility_phone_number TEXT, facility_postal_code TEXT, facility_address TEXT, facility_country_id TEXT, facility_local_ip_address TEXT, facility_wan_ip_address TEXT, facility_creator_admin_user_id TEXT, facility_sync_type TEXT);";

        // Admin users have no facility column, so getAllAdminUsers and the login lookup see every
        // admin whatever facility is being used.
        String CREATE_ADMIN_USERS_TABLE = "CREATE TABLE dravatec_admin_users(admin_user_id INTEGER PRIMARY KEY, admin_user_email TEXT, admin_user_phone TEXT, admin_user_username TEXT, admin_user_passcode TEXT, admin_user_sync_type TEXT);";
        
        db.execSQL(CREATE_METADATA_TABLE);
        db.execSQL(CREATE_OAUTH_TOKENS_TABLE);
        db.execSQL(CREATE_FACILITIES_TABLE);
        db.execSQL(CREATE_ADMIN_USERS_TABLE);
        
        // The remaining tables come from createTables. Its statements already contain every column
        // that onUpgrade adds to older databases, so fresh installs start at the current schema.
        createTables(db);
    }
    
    /**
     * Runs before onCreate or onUpgrade each time the file is opened. Turning on write-ahead
     * logging here lets other connections keep reading while one connection writes; this has to be
     * set before the database is first used, which is why it sits in onConfigure.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) 
    {
        setWriteAheadLoggingEnabled(true);
        super.onConfigure(db);
    }
    
    /**
     * Adds a string type column to the given table. If a default value is given (not null), this is also set 
     * on existing rows as well as on new rows.
     * 
     */
    static void addColumnToTable(SQLiteDatabase db, String tableName, String columnName, String defaultValue) {
    	// Looks for the column in the table's stored CREATE statement. SQLite rewrites that text
    	// in sqlite_master when ALTER TABLE ADD COLUMN runs, so a column added earlier is found as
    	// well. Running the same migration again therefore adds nothing, instead of failing with a
    	// duplicate column error.
    	final Cursor cursor = db.query("sqlite_master", new String[]{"sql"}, "tbl_name = ? AND sql LIKE ?", new String[]{tableName, "%" + columnName + " TEXT%"}, null, null, null);
    	if (!cursor.moveToFirst()) {
    		// The new column is always TEXT, matching every non-key column in the schema.
    		String query = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " TEXT";
        	// With a default, SQLite gives every existing row that value straight away, and new
        	// rows get it when an insert leaves the column out. With null, existing rows read back
        	// as NULL. The value is placed between double quotes in the SQL text, so it must not
        	// itself contain a double quote.
        	if (null != defaultValue) {
        		query += " DEFAULT \"" + defaultValue + "\"";
        	}
        	db.execSQL(query);
    	}
    }

    /**
     * Backs up the file, then applies every block whose threshold is above oldVersion. The blocks
     * run in the order written (24, 30, 25, 27, 28, 29), not in numeric order. For example, an
     * upgrade from 26 runs the 30, 27, 28 and 29 blocks, while an upgrade from 30 runs none of
     * them and only records the two versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {    
    	// The backup is taken before any schema change, even when no migration block applies.
    	Util.backupDatabase(mContext, false);
    	
    	if (newVersion > oldVersion) {
    		Log.d("Database Upgrade", "Database version higher than old.");
    		
    		// Databases older than 24 have no settings table. This statement must stay identical
    		// to the one in createTables so that upgraded and fresh databases have the same
    		// columns.
    		if (oldVersion < 24) {
		        String CREATE_SETTINGS_VALUES_TABLE = "CREATE TABLE dravatec_settings_values(settings_value_id INTEGER PRIMARY KEY, settings_value_facility_id TEXT, settings_value_setting_name TEXT, settings_value_setting_value TEXT, settings_value_sync_type TEXT);";
		        
		        db.execSQL(CREATE_SETTINGS_VALUES_TABLE);
    		}
    		
			// Gives purchase order items a cost column and a unit column, then fills both from the
			// snapshot each item points to, so older items hold values taken from their snapshot
			// instead of staying empty.
			if (oldVersion < 30) {
        		// Both columns are added with no default, so existing rows start as NULL; the
        		// three UPDATE statements below then fill them.
        		addColumnToTable(db, "dravatec_purchase_order_items", "purchase_order_item_reorder_cost", /* default */ null);
        		addColumnToTable(db, "dravatec_purchase_order_items", "purchase_order_item_unit_name_id", /* default */ null);
        		
        		// Correlated subquery: for each item row it finds the snapshot whose id equals the
        		// item's snapshot id and copies that snapshot's unit name id. An item with no
        		// matching snapshot gets NULL.
        		db.execSQL("UPDATE dravatec_purchase_order_items SET purchase_order_item_unit_name_id = (SELECT supply_item_snapshot_unit_name_id FROM dravatec_supply_item_snapshots WHERE supply_item_snapshot_id = purchase_order_item_supply_item_snapshot_id)");

        		// Copies the snapshot's preferred supplier cost in the same way. This must run
        		// before the next statement, which only touches rows that are still NULL or empty
        		// after this one.
        		db.execSQL("UPDATE dravatec_purchase_order_items SET purchase_order_item_reorder_cost = (SELECT supply_item_snapshot_preferred_supplier_item_cost FROM dravatec_supply_item_snapshots WHERE supply_item_snapshot_id = purchase_order_item_supply_item_snapshot_id)");
        		
        		// Replaces a missing cost with '0.0'. For example, an item whose snapshot row is
        		// gone gets NULL from the statement above and ends up as '0.0', so every row holds
        		// number text.
        		db.execSQL("UPDATE dravatec_purchase_order_items SET purchase_order_item_reorder_cost = '0.0' WHERE (purchase_order_item_reorder_cost IS NULL OR purchase_order_item_reorder_cost = '')");
    			
        		// Existing purchase orders become "OPEN". getReorderCountBySupplyItemId drops
        		// orders whose status is the CLOSED value, and because a NULL status fails the !=
        		// test in SQL it would also drop orders left without any status.
        		addColumnToTable(db, "dravatec_purchase_orders", "purchase_order_status", /* default */ "OPEN");
			}
			
			// Creates the received-items table and gives change logs and batches a column that
			// points at a received item.
			if (oldVersion < 25) {
		        // Same statement as in createTables; the two must be kept in step.
		        String CREATE_PURCHASE_ORDER_RECEIVED_ITEMS_TABLE = "CREATE TABLE dravatec_purchase_order_received_items(purchase_order_received_item_id INTEGER PRIMARY KEY, purchase_order_received_item_purchase_order_item_id TEXT, purchase_order_received_item_date_received TEXT, purchase_order_received_item_batch_number TEXT, purchase_order_received_item_expiry_date TEXT, purchase_order_received_item_is_deleted TEXT, purchase_order_received_item_is_finalized TEXT, purchase_order_received_item_facility_id TEXT, purchase_order_received_item_received_quantity TEXT, purchase_order_received_item_sync_type TEXT);";
		        
		        db.execSQL(CREATE_PURCHASE_ORDER_RECEIVED_ITEMS_TABLE);
		        
		        // Uses a default of "" rather than null, so existing change log and batch rows
		        // hold an empty string instead of NULL for the new reference.
		        addColumnToTable(db, "dravatec_supply_inventory_change_logs", "supply_inventory_change_log_purchase_order_received_item_id", /* default */ "");
		        addColumnToTable(db, "dravatec_supply_item_batches", "supply_item_batch_purchase_order_received_item_id", /* default */ "");
			}
			
			if (oldVersion < 27) {
        		// Existing purchase order items get "1.0", so old items read as one selling unit
        		// per order unit.
        		addColumnToTable(db, "dravatec_purchase_order_items", "purchase_order_item_num_selling_units_per_order_unit", /* default */ "1.0");
			}			
			if (oldVersion < 28) {
		        // Creates the table read by getDatabaseVersion and the database version list
		        // readers; same statement as in createTables.
		        String CREATE_DATABASE_VERSIONS_TABLE = "CREATE TABLE dravatec_database_versions(database_version_id INTEGER PRIMARY KEY, database_version_database_version TEXT, database_version_facility_id TEXT, database_version_sync_type TEXT);";
		        
		        db.execSQL(CREATE_DATABASE_VERSIONS_TABLE);
			}
			
    		if (oldVersion < 29) {
        		// Existing unit names start as "false". getQueryForAllUnitNamesHelper treats NULL,
        		// and any value other than "true", as not deleted in any case.
        		addColumnToTable(db, "dravatec_unit_names", "unit_name_deleted", /* default */ "false");			
			}			
			
    		// These are recorded only after every applicable block has succeeded. An exception in
    		// a block skips them, and the framework rolls back its upgrade transaction.
    		mOldDbVersion = oldVersion;
    		mNewDbVersion = newVersion;
    	}
    }
    
    /**
     * Reads all settings rows of the facility in id order and returns the value of the first row
     * whose name equals settingName exactly, case-sensitive; with duplicate rows the lowest id
     * wins. For example, a facility with no row named "only_admin_can_see_financial_reports" gets
     * the default "false", and a name missing from both the table and the map gives null.
     */
    public String getSettingsValue(Facility.Id facilityId, String settingName, SQLiteDatabase... dbIfAlreadyOpen) {
    	for (SettingsValue sv : getAllSettingsValues(facilityId, dbIfAlreadyOpen)) {
    		if (sv.getSettingName().equals(settingName)) {
    			return sv.getSettingValue();
    		}
    	}
    	// could not find setting in database, return default value
    	return sSettingsDefaultValues.get(settingName);
    }
        
    /**
     * Returns the first token row as (token, secret), or null when the table is empty. The query
     * has no filter and no ORDER BY, so with several rows the SQL does not fix which one comes
     * first.
     */
    public Pair<String, String> getOAuthTokens(SQLiteDatabase... dbIfAlreadyOpen) {

        SQLiteDatabase db;
        // Reusing the caller's database keeps this read on the caller's connection and inside any
        // transaction open there. Without one, the helper's shared readable database is used.
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        // acquireReference stops a concurrent close of the helper from closing this SQLiteDatabase
        // while the query runs. The finally block gives the reference back even when the query
        // throws.
        db.acquireReference();
        try {
			Cursor cursor = db.query("dravatec_oauth_tokens", new String[] {"token", "token_secret" }, null, null, null, null, null, null);
			// moveToFirst is false for an empty result, which falls through to the null return
			// below.
			if (cursor != null && cursor.moveToFirst())
				return new Pair<String, String>(cursor.getString(0), cursor.getString(1));
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
        return null;
    }
   
    /**
     * Report for one calendar day. The given date and each sale_date are both reduced to a day by
     * SQLite's date(), so sales made at any time of that day match.
     */
    public List<Sale> getAllSalesByDateForReport(Facility.Id facilityId, boolean limitRows, String date, SortingSalesReport sortingSalesReport, SQLiteDatabase... dbIfAlreadyOpen) 
    {    	
    	return getAllSalesForReportHelper(facilityId, false, false, limitRows, date, null, null, sortingSalesReport, /* searchData */ null, dbIfAlreadyOpen);
    }

    /**
     * Report over a range of days that includes both ends. If either bound is null, the helper
     * applies no date filter at all.
     */
    public List<Sale> getAllSalesByDateRangeForReport(Facility.Id facilityId, boolean limitRows, String startDate, String endDate, SortingSalesReport sortingSalesReport, SQLiteDatabase... dbIfAlreadyOpen) 
    {    	
    	return getAllSalesForReportHelper(facilityId, false, false, limitRows, null, startDate, endDate, sortingSalesReport, /* searchData */ null, dbIfAlreadyOpen);
    }    
       
    /**
     * Builds one aggregated row per pair of snapshot id and supply item id, not one row per sale.
     * The row holds the summed quantity, plus sales and profit computed from the current supply
     * item's price and preferred supplier cost. Date and search values are bound as ? parameters
     * in the order they are appended, while the facility id is written into the SQL text through
     * its toString.
     */
    private List<Sale> getAllSalesForReportHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, boolean limitRows, String date, String startDate, String endDate, SortingSalesReport sortingSalesReport, String searchData, SQLiteDatabase... dbIfAlreadyOpen) 
    {
    	List<Sale> objList = new ArrayList<Sale>();
    	List<String> selectionArgs = new ArrayList<String>();
    	
        // Non-aggregated columns such as sale_id, sale_amount and sale_date come from one row of
        // each group, chosen by SQLite. For example, two sales of 3 and 2 units of one snapshot,
        // with price "10" and cost "6", give quantity 5.0, sales 50 and profit 20. Quantity is
        // cast to REAL so that sorting compares numbers, not text.
        String selectQuery = "SELECT sale_id, sale_supply_item_id, sale_supply_item_snapshot_id, sale_creditor_id, sale_payment_type, SUM(sale_supply_quantity), sale_amount, sale_facility_id, sale_transaction_id, sale_date, sale_sync_type, (SUM(sale_supply_quantity)*(dravatec_supply_items.supply_item_price - dravatec_supply_items.supply_item_preferred_supplier_item_cost)) as profit, (SUM(sale_supply_quantity)*dravatec_supply_items.supply_item_price) as sales, cast(SUM(sale_supply_quantity) as real) as quantity FROM dravatec_sales LEFT JOIN dravatec_supply_items ON dravatec_supply_items.supply_item_id = dravatec_sales.sale_supply_item_id WHERE sale_facility_id = "
                + facilityId;
        if (date != null) { 
        	// Binding the date keeps its text out of the SQL. date(?) puts it in the same day form
        	// as date(sale_date) before the two are compared.
        	selectQuery += " AND date(sale_date)  =  date(?)";
        	selectionArgs.add(date);
        }
        if (startDate != null && endDate != null) {
        	// Both bounds are compared through date(), so the end day counts in full; a start
        	// equal to the end behaves like the single-day report.
        	selectQuery += " AND date(sale_date)  >=  date(?)  AND date(sale_date)  <=  date(?) ";
        	selectionArgs.add(startDate);
        	selectionArgs.add(endDate);
        }
        // TextUtils.isEmpty skips the filter for both null and "". The term matches any substring
        // of name, brand or description, and SQLite's LIKE ignores case for ASCII letters. Each of
        // the three placeholders needs its own copy of the value, and a % or _ inside the term
        // acts as a wildcard.
        if (!TextUtils.isEmpty(searchData)) {
        	selectQuery += " AND (dravatec_supply_items.supply_item_name LIKE ( '%' || ? || '%')"
        			+ " OR dravatec_supply_items.supply_item_brand LIKE ( '%' || ? || '%' )"
        			+ " OR dravatec_supply_items.supply_item_description LIKE ( '%' || ? || '%'))";
        	selectionArgs.add(searchData);
        	selectionArgs.add(searchData);
        	selectionArgs.add(searchData);
        }
        // Group by both the supply item snapshot and the supply item
        selectQuery = selectQuery + " GROUP BY dravatec_sales.sale_supply_item_snapshot_id, dravatec_sales.sale_supply_item_id";         
        
        // A sort choice overrides orderById, and a value matched by none of these branches adds no
        // ORDER BY at all. Because of the LEFT JOIN, sales whose supply item row is missing have
        // NULL sales and profit, and SQLite puts NULL before every number when sorting ascending.
        if (sortingSalesReport != null) {
        	if (sortingSalesReport == SortingSalesReport.QuantitySoldHighToLow) {
        		selectQuery = selectQuery + " ORDER BY quantity DESC";
        	} else if (sortingSalesReport == SortingSalesReport.QuantitySoldLowToHigh) {
        		selectQuery = selectQuery + " ORDER BY quantity ASC";
        	} else if (sortingSalesReport == SortingSalesReport.SalesHighToLow) {
        		selectQuery = selectQuery + " ORDER BY sales DESC";
        	} else if (sortingSalesReport == SortingSalesReport.SalesLowToHigh) {
        		selectQuery = selectQuery + " ORDER BY sales ASC";
        	} else if (sortingSalesReport == SortingSalesReport.AlphabeticalAToZ) {
        		selectQuery = selectQuery + " ORDER BY dravatec_supply_items.supply_item_name ASC";
        	} else if (sortingSalesReport == SortingSalesReport.ProfitHighToLow) {
        		selectQuery = selectQuery + " ORDER BY profit DESC";
        	} else if (sortingSalesReport == SortingSalesReport.ProfitLowToHigh) {
        		selectQuery = selectQuery + " ORDER BY profit ASC";
        	}	
        } else if (orderById) {
        	selectQuery += " ORDER BY sale_id ASC";
        } else {
        	// newest sales first
        	selectQuery += " ORDER BY sale_date DESC";
        }
        
        // The cap counts grouped rows, not individual sales, so 20000 product rows can stand for
        // many more sales than that.
        if (limitRows) {
        	selectQuery += " LIMIT " + MAX_RECORDS;
        }

        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            // toArray gives an empty array when no filter was added, which is valid for a query
            // with no placeholders.
            Cursor cursor = db.rawQuery(selectQuery, selectionArgs.toArray(new String[0]));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	// Index 5 is SUM(sale_supply_quantity), so each Sale carries the group's total
                	// quantity rather than the quantity of one sale. The profit, sales and
                	// quantity columns (indexes 11 to 13) are used only for ORDER BY and are never
                	// read into the object.
                	Sale obj = new Sale(
                			Sale.Id.parse(cursor.getString(0)),
                			SupplyItem.Id.parse(cursor.getString(1)),
                			SupplyItemSnapshot.Id.parse(cursor.getString(2)),
                			Creditor.Id.parse(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Util.parseDouble(cursor.getString(5)),
                			Util.parseDouble(cursor.getString(6)),
                			Facility.Id.parse(cursor.getString(7)),
                			SalesTxn.Id.parse(cursor.getString(8)),
                			Util.parseDateTime(cursor.getString(9)),
                			Util.parseString(cursor.getString(10)));
                	// Get the sale supply item snapshot
                	if (!ignoreChildren) {
                		// Each row costs one extra query for its snapshot, run on the same db so
                		// it shares any open transaction.
                		obj.setSupplyItemSnapshot(getSupplyItemSnapshot(obj.getSupplyItemSnapshotId(), db));
                	}
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
            // On the normal path the cursor is closed only after the last row has been mapped and
            // its snapshot loaded.
            cursor.close();
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
        return objList;
    } 
    
    /**
     * Report over all dates, with the optional search term. orderById matters only when no sort
     * choice is given.
     */
    public List<Sale> getAllSalesForReport(Facility.Id facilityId, boolean orderById, boolean limitRows, SortingSalesReport sortingSalesReport, String searchData, SQLiteDatabase... dbIfAlreadyOpen) 
    {    	
    	return getAllSalesForReportHelper(facilityId, false, orderById, false, null, null, null, sortingSalesReport, searchData, dbIfAlreadyOpen);
    }

    /**
     * Reads one facility by id, bound as a parameter, and returns null when no row matches. The
     * object is built with childrenLoaded false, so only the row's own columns are filled.
     */
    public Facility getFacility(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen) 
    {    	
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
        	Facility ret = null;
            Cursor cursor = db.query("dravatec_facilities", new String[] { "facility_id", "facility_name", "facility_facility_type_id", "facility_gps_longitude", "facility_gps_latitude", "facility_gps_accuracy", "facility_gps_altitude", "facility_gps_bearing", "facility_phone_number", "facility_postal_code", "facility_address", "facility_country_id", "facility_local_ip_address", "facility_wan_ip_address", "facility_creator_admin_user_id", "facility_sync_type" }, "facility_id=?", 
            		new String[] { facilityId.toString() }, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
            	// Columns map by position: 3 to 7 are the GPS values read as doubles, 11 is the
            	// country id and 14 is the admin who created the facility.
            	ret = new Facility( 			
            			Facility.Id.parse(cursor.getString(0)),
            			Util.parseString(cursor.getString(1)),    
            			FacilityType.Id.parse(cursor.getString(2)),
            			Util.parseDouble(cursor.getString(3)),
            			Util.parseDouble(cursor.getString(4)),
            			Util.parseDouble(cursor.getString(5)),    
            			Util.parseDouble(cursor.getString(6)),
            			Util.parseDouble(cursor.getString(7)),
            			Util.parseString(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)),    
            			Util.parseString(cursor.getString(10)),
            			Country.Id.parse(cursor.getString(11)),
            			Util.parseString(cursor.getString(12)),
            			Util.parseString(cursor.getString(13)),
            			AdminUser.Id.parse(cursor.getString(14)),
            			Util.parseString(cursor.getString(15)),
            			/* childrenLoaded */ false);
            }
            // Returning from inside try still runs the finally block, so the reference is released
            // after the object has been built.
            return ret;
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
    } 
    
    /**
     * Returns every facility in the table, with no facility filter and no ORDER BY, so the query
     * does not fix the row order.
     */
    public List<Facility> getAllFacilities(SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<Facility> objList = new ArrayList<Facility>();
    	
        String selectQuery = "SELECT facility_id, facility_name, facility_facility_type_id, facility_gps_longitude, facility_gps_latitude, facility_gps_accuracy, facility_gps_altitude, facility_gps_bearing, facility_phone_number, facility_postal_code, facility_address, facility_country_id, facility_local_ip_address, facility_wan_ip_address, facility_creator_admin_user_id, facility_sync_type FROM dravatec_facilities"; 
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.rawQuery(selectQuery, null);            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	// Same column mapping as getFacility, again with children left unloaded.
                	Facility obj = new Facility(
                			Facility.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			FacilityType.Id.parse(cursor.getString(2)),
                			Util.parseDouble(cursor.getString(3)),
                			Util.parseDouble(cursor.getString(4)),
                			Util.parseDouble(cursor.getString(5)),    
                			Util.parseDouble(cursor.getString(6)),
                			Util.parseDouble(cursor.getString(7)),
                			Util.parseString(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),    
                			Util.parseString(cursor.getString(10)),
                			Country.Id.parse(cursor.getString(11)),
                			Util.parseString(cursor.getString(12)),
                			Util.parseString(cursor.getString(13)),
                			AdminUser.Id.parse(cursor.getString(14)),
                			Util.parseString(cursor.getString(15)),
                			/* childrenLoaded */ false);
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
            // Closed once the last row has been read.
            cursor.close();
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
        return objList;
    } 
    
    /**
     * Reads one admin by id through a bound parameter and returns null when no row matches.
     */
    public AdminUser getAdminUser(AdminUser.Id adminUserId, SQLiteDatabase... dbIfAlreadyOpen) 
    {    	
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
        	AdminUser ret = null;
            Cursor cursor = db.query("dravatec_admin_users", new String[] { "admin_user_id", "admin_user_email", "admin_user_phone", "admin_user_username", "admin_user_passcode", "admin_user_sync_type" }, "admin_user_id=?", 
            		new String[] { adminUserId.toString() }, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
            	// The column order is id, email, phone, username, passcode and sync type; every
            	// column except the id is read as a string.
            	ret = new AdminUser( 			
            			AdminUser.Id.parse(cursor.getString(0)),    
            			Util.parseString(cursor.getString(1)),    
            			Util.parseString(cursor.getString(2)),   
            			Util.parseString(cursor.getString(3)),
            			Util.parseString(cursor.getString(4)),
            			Util.parseString(cursor.getString(5)));
            }
            return ret;
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
    } 
    
    /**
     * Returns how much of a supply item is still on order: for its items in orders that are not
     * closed, reorder quantity minus received quantity, each term floored at zero, summed. For
     * example, one item ordered 10 and received 4 gives 6, and another ordered 5 and received 7
     * gives 0 rather than -2, so the result is 6. No matching rows give 0.0, and an unparsable
     * total gives -1 after logging.
     */
    public double getReorderCountBySupplyItemId(SupplyItem.Id supplyItemId, SQLiteDatabase... dbIfAlreadyOpen) 
    {
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {               
        	// The two tables are joined in the WHERE clause, so items with no matching order row
        	// drop out. CAST turns the TEXT quantities into REAL, and the two-argument MAX is
        	// SQLite's scalar maximum, applied to each row before SUM adds them up.
        	String query = "SELECT SUM(MAX(0, CAST(purchase_order_item_reorder_quantity as REAL) - CAST(purchase_order_item_received_quantity as REAL))) FROM dravatec_purchase_order_items, dravatec_purchase_orders WHERE purchase_order_item_purchase_order_id = purchase_order_id AND purchase_order_item_supply_item_id =? AND purchase_order_status != ?";
        	
        	System.out.println(query);
        	
        	// Both values are bound: the supply item id and the text of the CLOSED status, which
        	// has to match how statuses are stored in the purchase order status column.
        	Cursor cursor = db.rawQuery(query, new String[] { supplyItemId.toString(), PurchaseOrderListActivity.PurchaseOrderStatus.CLOSED.toString() });
            if (cursor != null && cursor.moveToFirst()) {
            	// SUM over no rows yields NULL, which arrives here as a null string; that is why
            	// the method then falls through to 0.0.
            	if (null != cursor.getString(0)) {
            		try {
            			// A parse failure returns -1, which differs from the 0.0 returned when
            			// nothing is on order.
            			return Double.parseDouble(cursor.getString(0));
            		} catch (Exception e) {
            			Log.e("Miti Health, getReorderCountByItemId()", " ", e);
            			return -1;
            		}
            	}
            }
            return 0.0;
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
    }
    
    /**
     * Compares a sent passcode with a stored one. A stored value longer than three characters that
     * begins with "$2y" is checked as a bcrypt hash; any other stored value must equal the sent
     * one exactly, case-sensitive. For example, stored "$2y$10$..." is checked as "$2a$10$...",
     * while stored "1234" matches only sent "1234". sent must not be null when the stored value is
     * not a hash.
     */
    public boolean passwordMatches(String sent, String stored) {
    	if (!stored.startsWith("$2y") || stored.length() <= 3) {
    		// Passcodes stored in the clear are still accepted; only "$2y"-prefixed bcrypt hashes are hash-checked
    		return sent.equals(stored);
    	}
    	// checkpw throws IllegalArgumentException for a malformed hash. That exception is logged
    	// and the method answers false instead of passing it on.
    	try {
    		// jBCrypt only understands the "$2a" prefix
	    	return BCrypt.checkpw(sent, "$2a" + stored.substring(3, stored.length()));    			    		
    	} catch (IllegalArgumentException e) {
    		Log.w("Dravatec.DatabaseHandler", "Problem when verifying password", e);
    	}
		return false;
    }
    
    /**
     * Wraps an admin as an AppUser with the same numeric id, its username and passcode, and the
     * facility the caller supplies. The sync type is null and synced is true, unlike AppUsers read
     * from their table, which are built with synced false.
     */
    private static AppUser createAppUserObjectForAdminUser(Facility.Id facilityId, AdminUser admin) {
    	return new AppUser(new AppUser.Id(admin.getId().val().longValue()), admin.getUsername(), admin.getPasscode(), facilityId, /* syncType */ null, /* synced */ true);
    }
    
    /**
     * Looks up a user by name without regard to case. App users of the facility are tried first
     * and all admin users after them, each list in ascending id order. The first user whose name
     * matches and whose password matches is returned, so an app user shadows an admin with the
     * same name. With isHeaderRequest true, the name alone is enough; with no match the result is
     * null.
     */
    public AppUser returnUserDetailsIfExists(Facility.Id facilityId, String sentUserName, String sentPassword, boolean isHeaderRequest, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<AppUser> appUserList = getAllAppUsers(facilityId, dbIfAlreadyOpen);
    	for (AppUser appUser : appUserList) {
            // toLowerCase uses the default locale on both sides. With isHeaderRequest true, the ||
            // short-circuits and passwordMatches is never called, which is what lets getUser pass
            // a null password.
            if (appUser.getUsername().toLowerCase().equals(sentUserName.toLowerCase()) && (isHeaderRequest || passwordMatches(sentPassword, appUser.getPasscode()))) {
            	return appUser;
            }
    	}
    	List<AdminUser> adminUserList = getAllAdminUsers(dbIfAlreadyOpen);
    	for (AdminUser adminUser : adminUserList) {
            // Reached only when no app user of the facility matched; the admin comes back as an
            // AppUser built for the facility given here.
            if (adminUser.getUsername().toLowerCase().equals(sentUserName.toLowerCase()) && (isHeaderRequest || passwordMatches(sentPassword, adminUser.getPasscode()))) {
            	return createAppUserObjectForAdminUser(facilityId, adminUser);
            }
    	}
    	return null;
    }
    
    /**
     * Lookup by name only: the null password together with isHeaderRequest true skips every
     * password check.
     */
    public AppUser getUser(Facility.Id facilityId, String username, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return returnUserDetailsIfExists(facilityId, username, /* sentPassword */ null, /* isHeaderRequest */ true, dbIfAlreadyOpen);
    }
    
	/**
	 * Accepts an admin id or an app user id; any other ClassId fails Util.assertTrue. An admin
	 * becomes an AppUser tied to the facility stored in Metadata, while an app user is read from
	 * its own table.
	 */
	public AppUser getUser(ClassId userId, SQLiteDatabase... dbIfAlreadyOpen)
	{
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
        	Util.assertTrue(userId instanceof AdminUser.Id || userId instanceof AppUser.Id);
        	if (userId instanceof AdminUser.Id) {
        		AdminUser admin = getAdminUser((AdminUser.Id) userId, db);
                // Metadata is read through the same db, so the facility id comes from the same
                // connection and transaction as the admin row.
                Metadata metadata = Metadata.getInstance(ReadOnlyDatabaseHandler.this, db);
        		return createAppUserObjectForAdminUser(metadata.getFacilityID(), admin);
        	} else {
        		// Null when no app user has that id.
        		return getAppUser((AppUser.Id) userId, db);
        	}
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
	}

	/**
	 * Returns every admin user in id order. That order decides which admin wins in
	 * returnUserDetailsIfExists when two admins share a username.
	 */
	public List<AdminUser> getAllAdminUsers(SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<AdminUser> objList = new ArrayList<AdminUser>();
    	
        String selectQuery = "SELECT admin_user_id, admin_user_email, admin_user_phone, admin_user_username, admin_user_passcode, admin_user_sync_type FROM dravatec_admin_users"; 
        
        selectQuery = selectQuery + " ORDER BY admin_user_id ASC";

        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.rawQuery(selectQuery, null);            
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	AdminUser obj = new AdminUser(
                			AdminUser.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Util.parseString(cursor.getString(5)));
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
            // Closed after the last row has been mapped.
            cursor.close();
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) { 
            }
        }
        return objList;
    } 
    
    /**
     * Creates the nineteen tables not made in onCreate. Each has an INTEGER PRIMARY KEY id and
     * TEXT columns, with a sync type on every table and a facility id on most. The statements are
     * plain CREATE TABLE, so running this on a database that already has any of these tables
     * throws at the first one.
     */
    public void createTables(SQLiteDatabase db)
    {
        String CREATE_DATABASE_VERSIONS_TABLE = "CREATE TABLE dravatec_database_versions(database_version_id INTEGER PRIMARY KEY, database_version_database_version TEXT, database_version_facility_id TEXT, database_version_sync_type TEXT);";
        
        // Already includes the reorder cost, unit name and selling-units-per-order-unit columns
        // that onUpgrade adds to databases older than 30 and 27.
        String CREATE_PURCHASE_ORDER_ITEMS_TABLE = "CREATE TABLE dravatec_purchase_order_items(purchase_order_item_id INTEGER PRIMARY KEY, purchase_order_item_purchase_order_id TEXT, purchase_order_item_received_quantity TEXT, purchase_order_item_reorder_quantity TEXT, purchase_order_item_supply_item_id TEXT, purchase_order_item_supply_item_snapshot_id TEXT, purchase_order_item_is_received TEXT, purchase_order_item_date_received TEXT, purchase_order_item_expiry_date TEXT, purchase_order_item_supplier_id TEXT, purchase_order_item_facility_id TEXT, purchase_order_item_vat TEXT, purchase_order_item_reorder_cost TEXT, purchase_order_item_unit_name_id TEXT, purchase_order_item_num_selling_units_per_order_unit TEXT, purchase_order_item_batch_number TEXT, purchase_order_item_total_cost TEXT, purchase_order_item_sync_type TEXT);";
        
        String CREATE_PURCHASE_ORDER_RECEIVED_ITEMS_TABLE = "CREATE TABLE dravatec_purchase_order_received_items(purchase_order_received_item_id INTEGER PRIMARY KEY, purchase_order_received_item_purchase_order_item_id TEXT, purchase_order_received_item_date_received TEXT, purchase_order_received_item_batch_number TEXT, purchase_order_received_item_expiry_date TEXT, purchase_order_received_item_is_deleted TEXT, purchase_order_received_item_is_finalized TEXT, purchase_order_received_item_facility_id TEXT, purchase_order_received_item_received_quantity TEXT, purchase_order_received_item_sync_type TEXT);";        
        
        // Includes the status column that the reorder count filters on and that migration 30 adds
        // with "OPEN".
        String CREATE_PURCHASE_ORDERS_TABLE = "CREATE TABLE dravatec_purchase_orders(purchase_order_id INTEGER PRIMARY KEY, purchase_order_purchase_date TEXT, purchase_order_supplier_id TEXT, purchase_order_total_ordered TEXT, purchase_order_total_received TEXT, purchase_order_total_purchase_cost TEXT, purchase_order_etr TEXT, purchase_order_status TEXT, purchase_order_facility_id TEXT, purchase_order_sync_type TEXT);";
        
        String CREATE_SUPPLY_ITEM_BATCHES_TABLE = "CREATE TABLE dravatec_supply_item_batches(supply_item_batch_id INTEGER PRIMARY KEY, supply_item_batch_date_added TEXT, supply_item_batch_supply_item_id TEXT, supply_item_batch_expiry_date TEXT, supply_item_batch_batch_number TEXT, supply_item_batch_purchase_order_item_id TEXT, supply_item_batch_purchase_order_received_item_id TEXT, supply_item_batch_quantity_remaining TEXT, supply_item_batch_quantity_when_added TEXT, supply_item_batch_is_initial_value TEXT, supply_item_batch_facility_id TEXT, supply_item_batch_sync_type TEXT);";
        
        String CREATE_SUPPLY_INVENTORY_CHANGE_LOGS_TABLE = "CREATE TABLE dravatec_supply_inventory_change_logs(supply_inventory_change_log_id INTEGER PRIMARY KEY, supply_inventory_change_log_timestamp TEXT, supply_inventory_change_log_supply_item_id TEXT, supply_inventory_change_log_quantity_change TEXT, supply_inventory_change_log_supply_item_batch_id TEXT, supply_inventory_change_log_purchase_order_item_id TEXT, supply_inventory_change_log_purchase_order_received_item_id TEXT, supply_inventory_change_log_sale_id TEXT, supply_inventory_change_log_facility_id TEXT, supply_inventory_change_log_sync_type TEXT);";
        
        String CREATE_SUPPLY_ITEMS_TABLE = "CREATE TABLE dravatec_supply_items(supply_item_id INTEGER PRIMARY KEY, supply_item_name TEXT, supply_item_description TEXT, supply_item_reorder_quantity TEXT, supply_item_reorder_level TEXT, supply_item_date_today TEXT, supply_item_quantity TEXT, supply_item_price TEXT, supply_item_preferred_supplier_id TEXT, supply_item_brand TEXT, supply_item_drug_class TEXT, supply_item_barcode_details TEXT, supply_item_facility_id TEXT, supply_item_unit_name_id TEXT, supply_item_strength TEXT, supply_item_preferred_supplier_item_cost TEXT, supply_item_preferred_supplier_item_sku TEXT, supply_item_miti_code TEXT, supply_item_deleted TEXT, supply_item_version TEXT, supply_item_sync_type TEXT);";
        
        // Repeats every supply item column and adds, as the last column, the id of the supply item
        // the snapshot was taken from.
        String CREATE_SUPPLY_ITEM_SNAPSHOTS_TABLE = "CREATE TABLE dravatec_supply_item_snapshots(supply_item_snapshot_id INTEGER PRIMARY KEY, supply_item_snapshot_name TEXT, supply_item_snapshot_description TEXT, supply_item_snapshot_reorder_quantity TEXT, supply_item_snapshot_reorder_level TEXT, supply_item_snapshot_date_today TEXT, supply_item_snapshot_quantity TEXT, supply_item_snapshot_price TEXT, supply_item_snapshot_preferred_supplier_id TEXT, supply_item_snapshot_brand TEXT, supply_item_snapshot_drug_class TEXT, supply_item_snapshot_barcode_details TEXT, supply_item_snapshot_facility_id TEXT, supply_item_snapshot_unit_name_id TEXT, supply_item_snapshot_strength TEXT, supply_item_snapshot_preferred_supplier_item_cost TEXT, supply_item_snapshot_preferred_supplier_item_sku TEXT, supply_item_snapshot_miti_code TEXT, supply_item_snapshot_deleted TEXT, supply_item_snapshot_version TEXT, supply_item_snapshot_sync_type TEXT, supply_item_snapshot_supply_item_id TEXT);";
        
        // Each sale points at both a supply item and a snapshot; the sales report groups by that
        // pair.
        String CREATE_SALES_TABLE = "CREATE TABLE dravatec_sales(sale_id INTEGER PRIMARY KEY, sale_supply_item_id TEXT, sale_supply_item_snapshot_id TEXT, sale_creditor_id TEXT, sale_payment_type TEXT, sale_supply_quantity TEXT, sale_amount TEXT, sale_facility_id TEXT, sale_transaction_id TEXT, sale_date TEXT, sale_sync_type TEXT);"; 
        
        // The shopping cart table has no facility column, and no reader in this class selects from
        // it.
        String CREATE_SHOPPING_CART_ITEMS_TABLE = "CREATE TABLE dravatec_shopping_cart_items(shopping_cart_item_id INTEGER PRIMARY KEY, shopping_cart_item_item_id TEXT, shopping_cart_item_item_name TEXT, shopping_cart_item_quantity TEXT, shopping_cart_item_item_discount TEXT, shopping_cart_item_item_unit_price TEXT, shopping_cart_item_item_total_price TEXT, shopping_cart_item_sync_type TEXT);";
        
        String CREATE_SALES_TXNS_TABLE = "CREATE TABLE dravatec_sales_txns(sales_txn_id INTEGER PRIMARY KEY, sales_txn_date TEXT, sales_txn_facility_id TEXT, sales_txn_sync_type TEXT);";
        
        String CREATE_SUPPLIERS_TABLE = "CREATE TABLE dravatec_suppliers(supplier_id INTEGER PRIMARY KEY, supplier_name TEXT, supplier_location TEXT, supplier_phone_number TEXT, supplier_email TEXT, supplier_delivers_to_facility TEXT, supplier_gives_credit TEXT, supplier_preferred_reorder_method TEXT, supplier_facility_id TEXT, supplier_sync_type TEXT);";
               
        String CREATE_SUPPLIER_PERSONAL_INFOS_TABLE = "CREATE TABLE dravatec_supplier_personal_infos(supplier_personal_info_id INTEGER PRIMARY KEY, supplier_personal_info_email TEXT, supplier_personal_info_supplier_id TEXT, supplier_personal_info_mobile TEXT, supplier_personal_info_name TEXT, supplier_personal_info_facility_id TEXT, supplier_personal_info_sync_type TEXT);";
        
        String CREATE_SETTINGS_VALUES_TABLE = "CREATE TABLE dravatec_settings_values(settings_value_id INTEGER PRIMARY KEY, settings_value_facility_id TEXT, settings_value_setting_name TEXT, settings_value_setting_value TEXT, settings_value_sync_type TEXT);";
        
        String CREATE_FACILITY_TYPES_TABLE = "CREATE TABLE dravatec_facility_types(facility_type_id INTEGER PRIMARY KEY, facility_type_name TEXT, facility_type_description TEXT, facility_type_sync_type TEXT);";  
        
        String CREATE_COUNTRIES_TABLE = "CREATE TABLE dravatec_countries(country_id INTEGER PRIMARY KEY, country_english_name TEXT, country_french_name TEXT, country_code TEXT, country_currency_name TEXT, country_currency_code TEXT, country_sync_type TEXT);";

        String CREATE_APP_USERS_TABLE = "CREATE TABLE dravatec_app_users(app_user_id INTEGER PRIMARY KEY, app_user_username TEXT, app_user_passcode TEXT, app_user_facility_id TEXT, app_user_sync_type TEXT);";

        // Includes unit_name_deleted, which migration 29 adds to older databases.
        String CREATE_UNIT_NAMES_TABLE = "CREATE TABLE dravatec_unit_names(unit_name_id INTEGER PRIMARY KEY, unit_name_single_notation TEXT, unit_name_plural_notation TEXT, unit_name_description TEXT, unit_name_facility_id TEXT, unit_name_deleted TEXT, unit_name_sync_type TEXT);";
        
        String CREATE_CREDITORS_TABLE = "CREATE TABLE dravatec_creditors(creditor_id INTEGER PRIMARY KEY, creditor_name TEXT, creditor_phone_number TEXT, creditor_date_created TEXT, creditor_amount_owed TEXT, creditor_facility_id TEXT, creditor_sync_type TEXT);";   
        
        // No table declares a foreign key, so the order of these statements carries no dependency.
        db.execSQL(CREATE_DATABASE_VERSIONS_TABLE);
        db.execSQL(CREATE_PURCHASE_ORDER_ITEMS_TABLE);
        db.execSQL(CREATE_PURCHASE_ORDER_RECEIVED_ITEMS_TABLE);
        db.execSQL(CREATE_PURCHASE_ORDERS_TABLE);
        db.execSQL(CREATE_SUPPLY_ITEM_BATCHES_TABLE);
        db.execSQL(CREATE_SUPPLY_INVENTORY_CHANGE_LOGS_TABLE);
        db.execSQL(CREATE_SUPPLY_ITEMS_TABLE);        
        db.execSQL(CREATE_SUPPLY_ITEM_SNAPSHOTS_TABLE);        
        db.execSQL(CREATE_SALES_TABLE);
        db.execSQL(CREATE_SHOPPING_CART_ITEMS_TABLE);
        db.execSQL(CREATE_SALES_TXNS_TABLE); 
        db.execSQL(CREATE_SUPPLIERS_TABLE);
        db.execSQL(CREATE_SUPPLIER_PERSONAL_INFOS_TABLE);
        db.execSQL(CREATE_SETTINGS_VALUES_TABLE);
        db.execSQL(CREATE_FACILITY_TYPES_TABLE);
        db.execSQL(CREATE_COUNTRIES_TABLE);
		db.execSQL(CREATE_APP_USERS_TABLE);
		db.execSQL(CREATE_UNIT_NAMES_TABLE);
        db.execSQL(CREATE_CREDITORS_TABLE);
    }
    
    /**
     * Reads one database version row by id, or returns null; the stored version number is parsed
     * as a double.
     */
    public DatabaseVersion getDatabaseVersion(DatabaseVersion.Id id, SQLiteDatabase... dbIfAlreadyOpen) {
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_database_versions", new String[] { "database_version_id", "database_version_database_version", "database_version_facility_id", "database_version_sync_type" }, "database_version_id=?",
                    new String[] { id.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	DatabaseVersion obj = new DatabaseVersion(
            			DatabaseVersion.Id.parse(cursor.getString(0)),    
            			Util.parseDouble(cursor.getString(1)),
            			Facility.Id.parse(cursor.getString(2)),    
            			Util.parseString(cursor.getString(3)));
            	// Closed before returning so the cursor does not outlive the method; the finally
            	// still releases the reference.
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Sync read of all version rows of a facility. These rows have no children, so ignoreChildren
     * changes nothing here.
     */
    public List<DatabaseVersion> getAllDatabaseVersionsDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllDatabaseVersionsHelper(facilityId, true, dbIfAlreadyOpen);
    }
	 
    /**
     * Builds only the SQL text: the facility's rows in id order. ignoreChildren and the database
     * argument play no part in the string.
     */
    public String getQueryForAllDatabaseVersionsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT database_version_id, database_version_database_version, database_version_facility_id, database_version_sync_type FROM dravatec_database_versions WHERE database_version_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY database_version_id ASC";
        return selectQuery;
    } 
	 
    /**
     * The finally closes the cursor and releases the reference whether the mapping loop finishes
     * or throws.
     */
    public List<DatabaseVersion> getAllDatabaseVersionsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<DatabaseVersion> objList = new ArrayList<DatabaseVersion>();
    	String selectQuery = getQueryForAllDatabaseVersionsHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {        
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	DatabaseVersion obj = new DatabaseVersion(
                			DatabaseVersion.Id.parse(cursor.getString(0)),    
                			Util.parseDouble(cursor.getString(1)),
                			Facility.Id.parse(cursor.getString(2)),    
                			Util.parseString(cursor.getString(3)));
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one purchase order item without its received items or its snapshot.
     */
    public PurchaseOrderItem getPurchaseOrderItemWithoutChildren(PurchaseOrderItem.Id purchaseOrderItemId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getPurchaseOrderItemHelper(purchaseOrderItemId, /* ignoreChildren */ true, dbIfAlreadyOpen);
    }
    
    /**
     * Reads one purchase order item by id, or returns null. When children are wanted, it makes two
     * further queries on the same db: one for the item's received items and one for the snapshot
     * it refers to.
     */
    public PurchaseOrderItem getPurchaseOrderItemHelper(PurchaseOrderItem.Id purchaseOrderItemId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {               
            Cursor cursor = db.query("dravatec_purchase_order_items", new String[] { "purchase_order_item_id", "purchase_order_item_purchase_order_id", "purchase_order_item_received_quantity", "purchase_order_item_reorder_quantity", "purchase_order_item_supply_item_id", "purchase_order_item_supply_item_snapshot_id", "purchase_order_item_is_received", "purchase_order_item_date_received", "purchase_order_item_expiry_date", "purchase_order_item_supplier_id", "purchase_order_item_facility_id", "purchase_order_item_vat", "purchase_order_item_reorder_cost", "purchase_order_item_unit_name_id", "purchase_order_item_num_selling_units_per_order_unit", "purchase_order_item_batch_number", "purchase_order_item_total_cost", "purchase_order_item_sync_type" }, "purchase_order_item_id=?",
                    new String[] { purchaseOrderItemId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// Read in the order of the column list above: 6 (is received) and 11 (vat) are
            	// booleans, 7 and 8 are date-times, and 12 (reorder cost), 14 (selling units per
            	// order unit) and 16 (total cost) are doubles.
            	PurchaseOrderItem obj = new PurchaseOrderItem(
            			PurchaseOrderItem.Id.parse(cursor.getString(0)),
            			PurchaseOrder.Id.parse(cursor.getString(1)),
            			Util.parseDouble(cursor.getString(2)),    
            			Util.parseDouble(cursor.getString(3)),
            			SupplyItem.Id.parse(cursor.getString(4)),
            			SupplyItemSnapshot.Id.parse(cursor.getString(5)),    
            			Util.parseBoolean(cursor.getString(6)),
            			Util.parseDateTime(cursor.getString(7)),
            			Util.parseDateTime(cursor.getString(8)),
            			Supplier.Id.parse(cursor.getString(9)),    
            			Facility.Id.parse(cursor.getString(10)),
            			Util.parseBoolean(cursor.getString(11)),
            			Util.parseDouble(cursor.getString(12)),
            			UnitName.Id.parse(cursor.getString(13)),
            			Util.parseDouble(cursor.getString(14)),
            			Util.parseString(cursor.getString(15)),
            			Util.parseDouble(cursor.getString(16)),
            			Util.parseString(cursor.getString(17)),
            			/* childrenLoaded */ false);
            	// The two child loads sit under separate but identical tests, so either both
            	// happen or neither does.
            	if (!ignoreChildren) {
            		// Get the purchase order received items
            		obj.setChildren(getAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(obj.getId(), db));
            	}
            	if (!ignoreChildren) {
            		// Get the purchase order item supply item snapshot
            		obj.setSupplyItemSnapshot(getSupplyItemSnapshot(obj.getSupplyItemSnapshotId(), db));
            	}
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Every purchase order item of a facility, each with its received items and snapshot.
     */
    public List<PurchaseOrderItem> getAllPurchaseOrderItems(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllPurchaseOrderItemsHelper(facilityId, false, dbIfAlreadyOpen);
    }

    /**
     * Item rows only: a single query, however many rows come back.
     */
    public List<PurchaseOrderItem> getAllPurchaseOrderItemsDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllPurchaseOrderItemsHelper(facilityId, true, dbIfAlreadyOpen);
    }

    /**
     * Filters by facility and orders by id; the facility id is written into the text through
     * toString.
     */
    public String getQueryForAllPurchaseOrderItemsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT purchase_order_item_id, purchase_order_item_purchase_order_id, purchase_order_item_received_quantity, purchase_order_item_reorder_quantity, purchase_order_item_supply_item_id, purchase_order_item_supply_item_snapshot_id, purchase_order_item_is_received, purchase_order_item_date_received, purchase_order_item_expiry_date, purchase_order_item_supplier_id, purchase_order_item_facility_id, purchase_order_item_vat, purchase_order_item_reorder_cost, purchase_order_item_unit_name_id, purchase_order_item_num_selling_units_per_order_unit, purchase_order_item_batch_number, purchase_order_item_total_cost, purchase_order_item_sync_type FROM dravatec_purchase_order_items WHERE purchase_order_item_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY purchase_order_item_id ASC";
        return selectQuery;
    } 
    
    /**
     * With children, N rows cost 1 + 2N queries, all on one db; for example, 50 items take 101
     * queries.
     */
    public List<PurchaseOrderItem> getAllPurchaseOrderItemsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<PurchaseOrderItem> objList = new ArrayList<PurchaseOrderItem>();
    	String selectQuery = getQueryForAllPurchaseOrderItemsHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
     
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	PurchaseOrderItem obj = new PurchaseOrderItem(
                			PurchaseOrderItem.Id.parse(cursor.getString(0)),
                			PurchaseOrder.Id.parse(cursor.getString(1)),
                			Util.parseDouble(cursor.getString(2)),    
                			Util.parseDouble(cursor.getString(3)),
                			SupplyItem.Id.parse(cursor.getString(4)),
                			SupplyItemSnapshot.Id.parse(cursor.getString(5)),    
                			Util.parseBoolean(cursor.getString(6)),
                			Util.parseDateTime(cursor.getString(7)),
                			Util.parseDateTime(cursor.getString(8)),
                			Supplier.Id.parse(cursor.getString(9)),    
                			Facility.Id.parse(cursor.getString(10)),
                			Util.parseBoolean(cursor.getString(11)),
                			Util.parseDouble(cursor.getString(12)),
                			UnitName.Id.parse(cursor.getString(13)),
                			Util.parseDouble(cursor.getString(14)),
                			Util.parseString(cursor.getString(15)),
                			Util.parseDouble(cursor.getString(16)),
                			Util.parseString(cursor.getString(17)),
                			/* childrenLoaded */ false);
                	if (!ignoreChildren) {
                		// Get the purchase order received items
                		obj.setChildren(getAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(obj.getId(), db));
                	}
                	if (!ignoreChildren) {
                		// Get the purchase order item supply item snapshot
                		obj.setSupplyItemSnapshot(getSupplyItemSnapshot(obj.getSupplyItemSnapshotId(), db));
                	}
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Items of one purchase order in id order; the order id is written into the text.
     */
    public String getQueryForAllPurchaseOrderItemsWithPurchaseOrderId(PurchaseOrder.Id purchaseOrderId, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT purchase_order_item_id, purchase_order_item_purchase_order_id, purchase_order_item_received_quantity, purchase_order_item_reorder_quantity, purchase_order_item_supply_item_id, purchase_order_item_supply_item_snapshot_id, purchase_order_item_is_received, purchase_order_item_date_received, purchase_order_item_expiry_date, purchase_order_item_supplier_id, purchase_order_item_facility_id, purchase_order_item_vat, purchase_order_item_reorder_cost, purchase_order_item_unit_name_id, purchase_order_item_num_selling_units_per_order_unit, purchase_order_item_batch_number, purchase_order_item_total_cost, purchase_order_item_sync_type FROM dravatec_purchase_order_items WHERE purchase_order_item_purchase_order_id = "
                + purchaseOrderId; 
        selectQuery = selectQuery + " ORDER BY purchase_order_item_id ASC";
        return selectQuery;
    } 
    
    /**
     * Always loads both children of every item, since this method has no flag to skip them.
     */
    public List<PurchaseOrderItem> getAllPurchaseOrderItemsWithPurchaseOrderId(PurchaseOrder.Id purchaseOrderId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<PurchaseOrderItem> objList = new ArrayList<PurchaseOrderItem>();
    	String selectQuery = getQueryForAllPurchaseOrderItemsWithPurchaseOrderId(purchaseOrderId, dbIfAlreadyOpen);
    	
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {                	
                	// Same column mapping as getPurchaseOrderItemHelper.
                	PurchaseOrderItem obj = new PurchaseOrderItem(
                			PurchaseOrderItem.Id.parse(cursor.getString(0)),
                			PurchaseOrder.Id.parse(cursor.getString(1)),
                			Util.parseDouble(cursor.getString(2)),    
                			Util.parseDouble(cursor.getString(3)),
                			SupplyItem.Id.parse(cursor.getString(4)),
                			SupplyItemSnapshot.Id.parse(cursor.getString(5)),    
                			Util.parseBoolean(cursor.getString(6)),
                			Util.parseDateTime(cursor.getString(7)),
                			Util.parseDateTime(cursor.getString(8)),
                			Supplier.Id.parse(cursor.getString(9)),    
                			Facility.Id.parse(cursor.getString(10)),
                			Util.parseBoolean(cursor.getString(11)),
                			Util.parseDouble(cursor.getString(12)),
                			UnitName.Id.parse(cursor.getString(13)),
                			Util.parseDouble(cursor.getString(14)),
                			Util.parseString(cursor.getString(15)),
                			Util.parseDouble(cursor.getString(16)),
                			Util.parseString(cursor.getString(17)),
                			/* childrenLoaded */ false);
                	// Get the purchase order received items
                	obj.setChildren(getAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(obj.getId(), db));
                	// Get the purchase order item supply item snapshot
                	obj.setSupplyItemSnapshot(getSupplyItemSnapshot(obj.getSupplyItemSnapshotId(), db));
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one received item by id, or returns null.
     */
    public PurchaseOrderReceivedItem getPurchaseOrderReceivedItem(PurchaseOrderReceivedItem.Id purchaseOrderReceivedItemId, SQLiteDatabase... dbIfAlreadyOpen) 
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {               
            Cursor cursor = db.query("dravatec_purchase_order_received_items", new String[] { "purchase_order_received_item_id", "purchase_order_received_item_purchase_order_item_id", "purchase_order_received_item_date_received", "purchase_order_received_item_batch_number", "purchase_order_received_item_expiry_date", "purchase_order_received_item_is_deleted", "purchase_order_received_item_is_finalized", "purchase_order_received_item_facility_id", "purchase_order_received_item_received_quantity", "purchase_order_received_item_sync_type" }, "purchase_order_received_item_id=?",
                    new String[] { purchaseOrderReceivedItemId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// 2 (date received) and 4 (expiry date) are date-times, 5 (is deleted) and 6 (is
            	// finalized) are booleans, and 8 (received quantity) is a double.
            	PurchaseOrderReceivedItem obj = new PurchaseOrderReceivedItem(
            			PurchaseOrderReceivedItem.Id.parse(cursor.getString(0)),
            			PurchaseOrderItem.Id.parse(cursor.getString(1)),
            			Util.parseDateTime(cursor.getString(2)),    
            			Util.parseString(cursor.getString(3)),
            			Util.parseDateTime(cursor.getString(4)),
            			Util.parseBoolean(cursor.getString(5)),    
            			Util.parseBoolean(cursor.getString(6)),            			
            			Facility.Id.parse(cursor.getString(7)),
            			Util.parseDouble(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)),            			
            			/* childrenLoaded */ false);
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }

    /**
     * Sync read of every received item of a facility.
     */
    public List<PurchaseOrderReceivedItem> getAllPurchaseOrderReceivedItemsDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllPurchaseOrderReceivedItemsHelper(facilityId, true, dbIfAlreadyOpen);
    }
    
    /**
     * Filters by facility and orders by id.
     */
    public String getQueryForAllPurchaseOrderReceivedItemsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT purchase_order_received_item_id, purchase_order_received_item_purchase_order_item_id, purchase_order_received_item_date_received, purchase_order_received_item_batch_number, purchase_order_received_item_expiry_date, purchase_order_received_item_is_deleted, purchase_order_received_item_is_finalized, purchase_order_received_item_facility_id, purchase_order_received_item_received_quantity, purchase_order_received_item_sync_type FROM dravatec_purchase_order_received_items WHERE purchase_order_received_item_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY purchase_order_received_item_id ASC";
        return selectQuery;
    } 
    
    /**
     * Received items have no child objects, so ignoreChildren gives the same rows either way.
     */
    public List<PurchaseOrderReceivedItem> getAllPurchaseOrderReceivedItemsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<PurchaseOrderReceivedItem> objList = new ArrayList<PurchaseOrderReceivedItem>();
    	String selectQuery = getQueryForAllPurchaseOrderReceivedItemsHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {            	
                	PurchaseOrderReceivedItem obj = new PurchaseOrderReceivedItem(
                			PurchaseOrderReceivedItem.Id.parse(cursor.getString(0)),
                			PurchaseOrderItem.Id.parse(cursor.getString(1)),
                			Util.parseDateTime(cursor.getString(2)),    
                			Util.parseString(cursor.getString(3)),
                			Util.parseDateTime(cursor.getString(4)),
                			Util.parseBoolean(cursor.getString(5)),    
                			Util.parseBoolean(cursor.getString(6)),            			
                			Facility.Id.parse(cursor.getString(7)),
                			Util.parseDouble(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),                			
                			/* childrenLoaded */ false);
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Received items of one purchase order item in id order; the item id is written into the text.
     */
    public String getQueryForAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(PurchaseOrderItem.Id purchaseOrderItemId, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT purchase_order_received_item_id, purchase_order_received_item_purchase_order_item_id, purchase_order_received_item_date_received, purchase_order_received_item_batch_number, purchase_order_received_item_expiry_date, purchase_order_received_item_is_deleted, purchase_order_received_item_is_finalized, purchase_order_received_item_facility_id, purchase_order_received_item_received_quantity, purchase_order_received_item_sync_type FROM dravatec_purchase_order_received_items WHERE purchase_order_received_item_purchase_order_item_id = "
                + purchaseOrderItemId; 
        selectQuery = selectQuery + " ORDER BY purchase_order_received_item_id ASC";
        return selectQuery;
    } 
    
    /**
     * Used as the first child load of a purchase order item; it loads nothing further.
     */
    public List<PurchaseOrderReceivedItem> getAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(PurchaseOrderItem.Id purchaseOrderItemId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<PurchaseOrderReceivedItem> objList = new ArrayList<PurchaseOrderReceivedItem>();
    	String selectQuery = getQueryForAllPurchaseOrderReceivedItemsWithPurchaseOrderItemId(purchaseOrderItemId, dbIfAlreadyOpen);        
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	PurchaseOrderReceivedItem obj = new PurchaseOrderReceivedItem(
                			PurchaseOrderReceivedItem.Id.parse(cursor.getString(0)),
                			PurchaseOrderItem.Id.parse(cursor.getString(1)),
                			Util.parseDateTime(cursor.getString(2)),    
                			Util.parseString(cursor.getString(3)),
                			Util.parseDateTime(cursor.getString(4)),
                			Util.parseBoolean(cursor.getString(5)),    
                			Util.parseBoolean(cursor.getString(6)),            			
                			Facility.Id.parse(cursor.getString(7)),
                			Util.parseDouble(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),                			
                			/* childrenLoaded */ false);
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Purchase order with its items; through getAllPurchaseOrderItemsWithPurchaseOrderId, each
     * item also gets its received items and snapshot.
     */
    public PurchaseOrder getPurchaseOrder(PurchaseOrder.Id purchaseOrderId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getPurchaseOrderHelper(purchaseOrderId, false, dbIfAlreadyOpen);
    }
    
    /**
     * Only the order row, with no item query.
     */
    public PurchaseOrder getPurchaseOrderWithoutChildren(PurchaseOrder.Id purchaseOrderId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getPurchaseOrderHelper(purchaseOrderId, true, dbIfAlreadyOpen);
    }
    
    /**
     * Reads one order by id, or returns null. With children, an order of 3 items costs 1 + 1 + 3 +
     * 3 = 8 queries: the order, its items, and a received-items query and a snapshot query for
     * each item.
     */
    public PurchaseOrder getPurchaseOrderHelper(PurchaseOrder.Id purchaseOrderId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_purchase_orders", new String[] { "purchase_order_id", "purchase_order_purchase_date", "purchase_order_supplier_id", "purchase_order_total_ordered", "purchase_order_total_received", "purchase_order_total_purchase_cost", "purchase_order_etr", "purchase_order_status", "purchase_order_facility_id", "purchase_order_sync_type" }, "purchase_order_id=?",
                    new String[] { purchaseOrderId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// 1 (purchase date) is a date-time, 3 to 5 are the ordered, received and purchase
            	// cost totals as doubles, and 6 and 7 are kept as strings.
            	PurchaseOrder obj = new PurchaseOrder(
            			PurchaseOrder.Id.parse(cursor.getString(0)),
            			Util.parseDateTime(cursor.getString(1)),    
            			Supplier.Id.parse(cursor.getString(2)),
            			Util.parseDouble(cursor.getString(3)),
            			Util.parseDouble(cursor.getString(4)),
            			Util.parseDouble(cursor.getString(5)),    
            			Util.parseString(cursor.getString(6)),
            			Util.parseString(cursor.getString(7)),
            			Facility.Id.parse(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)));
            	if (!ignoreChildren) {
            		// Get the purchase order items
            		obj.setChildren(getAllPurchaseOrderItemsWithPurchaseOrderId(obj.getId(), db));
            	}
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close();
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }

    /**
     * All orders of a facility, each with its full child tree.
     */
    public List<PurchaseOrder> getAllPurchaseOrders(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllPurchaseOrdersHelper(facilityId, false, dbIfAlreadyOpen);
    }

    /**
     * Order rows only, in a single query.
     */
    public List<PurchaseOrder> getAllPurchaseOrdersDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllPurchaseOrdersHelper(facilityId, true, dbIfAlreadyOpen);
    }

    /**
     * Filters by facility and orders by id.
     */
    public String getQueryForAllPurchaseOrdersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT purchase_order_id, purchase_order_purchase_date, purchase_order_supplier_id, purchase_order_total_ordered, purchase_order_total_received, purchase_order_total_purchase_cost, purchase_order_etr, purchase_order_status, purchase_order_facility_id, purchase_order_sync_type FROM dravatec_purchase_orders WHERE purchase_order_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY purchase_order_id ASC";
        return selectQuery;
    } 
    
    /**
     * With children, each order loads its items, and each item loads its received items and
     * snapshot, all on the same db.
     */
    public List<PurchaseOrder> getAllPurchaseOrdersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<PurchaseOrder> objList = new ArrayList<PurchaseOrder>();
    	String selectQuery = getQueryForAllPurchaseOrdersHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);            

        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {            	
                	PurchaseOrder obj = new PurchaseOrder(
                			PurchaseOrder.Id.parse(cursor.getString(0)),
                			Util.parseDateTime(cursor.getString(1)),    
                			Supplier.Id.parse(cursor.getString(2)),
                			Util.parseDouble(cursor.getString(3)),
                			Util.parseDouble(cursor.getString(4)),
                			Util.parseDouble(cursor.getString(5)),    
                			Util.parseString(cursor.getString(6)),
                			Util.parseString(cursor.getString(7)),
                			Facility.Id.parse(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)));
                	if (!ignoreChildren) {
                		// Get the purchase order items
                		obj.setChildren(getAllPurchaseOrderItemsWithPurchaseOrderId(obj.getId(), db));
                	}
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one batch by id, or returns null.
     */
    public SupplyItemBatch getSupplyItemBatch(SupplyItemBatch.Id supplyItemBatchId, SQLiteDatabase... dbIfAlreadyOpen) 
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_supply_item_batches", new String[] { "supply_item_batch_id", "supply_item_batch_date_added", "supply_item_batch_supply_item_id", "supply_item_batch_expiry_date", "supply_item_batch_batch_number", "supply_item_batch_purchase_order_item_id", "supply_item_batch_purchase_order_received_item_id", "supply_item_batch_quantity_remaining", "supply_item_batch_quantity_when_added", "supply_item_batch_is_initial_value", "supply_item_batch_facility_id", "supply_item_batch_sync_type" }, "supply_item_batch_id=?",
                    new String[] { supplyItemBatchId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// 1 (date added) and 3 (expiry) are date-times, 5 and 6 link to the purchase order
            	// item and the received item, 7 and 8 are the remaining and original quantities as
            	// doubles, and 9 is a boolean.
            	SupplyItemBatch obj = new SupplyItemBatch(
            			SupplyItemBatch.Id.parse(cursor.getString(0)),
            			Util.parseDateTime(cursor.getString(1)),    
            			SupplyItem.Id.parse(cursor.getString(2)),
            			Util.parseDateTime(cursor.getString(3)),            			
            			Util.parseString(cursor.getString(4)),
            			PurchaseOrderItem.Id.parse(cursor.getString(5)),    
            			PurchaseOrderReceivedItem.Id.parse(cursor.getString(6)),            			
            			Util.parseDouble(cursor.getString(7)),
            			Util.parseDouble(cursor.getString(8)),
            			Util.parseBoolean(cursor.getString(9)),    
            			Facility.Id.parse(cursor.getString(10)),
            			Util.parseString(cursor.getString(11)));
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Sync read of batches; orderById picks id order over date-added order.
     */
    public List<SupplyItemBatch> getAllSupplyItemBatchesDuringSync(Facility.Id facilityId, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSupplyItemBatchesHelper(facilityId, true, orderById, dbIfAlreadyOpen);
    }

    /**
     * Date-added order compares the stored text, so it follows time order only when every date is
     * written in one sortable format.
     */
    public String getQueryForAllSupplyItemBatchesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supply_item_batch_id, supply_item_batch_date_added, supply_item_batch_supply_item_id, supply_item_batch_expiry_date, supply_item_batch_batch_number, supply_item_batch_purchase_order_item_id, supply_item_batch_purchase_order_received_item_id, supply_item_batch_quantity_remaining, supply_item_batch_quantity_when_added, supply_item_batch_is_initial_value, supply_item_batch_facility_id, supply_item_batch_sync_type FROM dravatec_supply_item_batches WHERE supply_item_batch_facility_id = "
                + facilityId; 
        if (orderById) {
            selectQuery = selectQuery + " ORDER BY supply_item_batch_id ASC";
        } else {
            selectQuery = selectQuery + " ORDER BY supply_item_batch_date_added ASC";
        }    
        return selectQuery;
    } 
    
    /**
     * Batches have no children; one query in total.
     */
    public List<SupplyItemBatch> getAllSupplyItemBatchesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplyItemBatch> objList = new ArrayList<SupplyItemBatch>();
    	String selectQuery = getQueryForAllSupplyItemBatchesHelper(facilityId, ignoreChildren, orderById, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {          	
                	SupplyItemBatch obj = new SupplyItemBatch(
                			SupplyItemBatch.Id.parse(cursor.getString(0)),
                			Util.parseDateTime(cursor.getString(1)),    
                			SupplyItem.Id.parse(cursor.getString(2)),
                			Util.parseDateTime(cursor.getString(3)),            			
                			Util.parseString(cursor.getString(4)),
                			PurchaseOrderItem.Id.parse(cursor.getString(5)),    
                			PurchaseOrderReceivedItem.Id.parse(cursor.getString(6)),            			
                			Util.parseDouble(cursor.getString(7)),
                			Util.parseDouble(cursor.getString(8)),
                			Util.parseBoolean(cursor.getString(9)),    
                			Facility.Id.parse(cursor.getString(10)),
                			Util.parseString(cursor.getString(11)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Batches of one supply item, whatever facility they belong to; the supply item id is written
     * into the text.
     */
    public String getQueryForAllSupplyItemBatchesWithSupplyItemId(SupplyItem.Id supplyItemId, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supply_item_batch_id, supply_item_batch_date_added, supply_item_batch_supply_item_id, supply_item_batch_expiry_date, supply_item_batch_batch_number, supply_item_batch_purchase_order_item_id, supply_item_batch_purchase_order_received_item_id, supply_item_batch_quantity_remaining, supply_item_batch_quantity_when_added, supply_item_batch_is_initial_value, supply_item_batch_facility_id, supply_item_batch_sync_type FROM dravatec_supply_item_batches WHERE supply_item_batch_supply_item_id = "
                + supplyItemId; 
        if (orderById) {
            selectQuery = selectQuery + " ORDER BY supply_item_batch_id ASC";
        } else {
            selectQuery = selectQuery + " ORDER BY supply_item_batch_date_added ASC";
        }    
        return selectQuery;
    } 
    
    /**
     * Uses the same ordering choice as the facility-wide batch query.
     */
    public List<SupplyItemBatch> getAllSupplyItemBatchesWithSupplyItemId(SupplyItem.Id supplyItemId, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplyItemBatch> objList = new ArrayList<SupplyItemBatch>();
    	String selectQuery = getQueryForAllSupplyItemBatchesWithSupplyItemId(supplyItemId, orderById, dbIfAlreadyOpen);        
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {   
                	SupplyItemBatch obj = new SupplyItemBatch(
                			SupplyItemBatch.Id.parse(cursor.getString(0)),
                			Util.parseDateTime(cursor.getString(1)),    
                			SupplyItem.Id.parse(cursor.getString(2)),
                			Util.parseDateTime(cursor.getString(3)),            			
                			Util.parseString(cursor.getString(4)),
                			PurchaseOrderItem.Id.parse(cursor.getString(5)),    
                			PurchaseOrderReceivedItem.Id.parse(cursor.getString(6)),            			
                			Util.parseDouble(cursor.getString(7)),
                			Util.parseDouble(cursor.getString(8)),
                			Util.parseBoolean(cursor.getString(9)),    
                			Facility.Id.parse(cursor.getString(10)),
                			Util.parseString(cursor.getString(11)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Builds the SQL for a facility's inventory change logs in id order, selecting ten columns
     * from timestamp to sync type.
     */
    public String getQueryForAllSupplyInventoryChangeLogsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supply_inventory_change_log_id, supply_inventory_change_log_timestamp, supply_inventory_change_log_supply_item_id, supply_inventory_change_log_quantity_change, supply_inventory_change_log_supply_item_batch_id, supply_inventory_change_log_purchase_order_item_id, supply_inventory_change_log_purchase_order_received_item_id, supply_inventory_change_log_sale_id, supply_inventory_change_log_facility_id, supply_inventory_change_log_sync_type FROM dravatec_supply_inventory_change_logs WHERE supply_inventory_change_log_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY supply_inventory_change_log_id ASC";
        return selectQuery;
    }
    
    /**
     * Reads one supply item by id, or returns null.
     */
    public SupplyItem getSupplyItem(SupplyItem.Id supplyItemId, SQLiteDatabase... dbIfAlreadyOpen) 
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_supply_items", new String[] { "supply_item_id", "supply_item_name", "supply_item_description", "supply_item_reorder_quantity", "supply_item_reorder_level", "supply_item_date_today", "supply_item_quantity", "supply_item_price", "supply_item_preferred_supplier_id", "supply_item_brand", "supply_item_drug_class", "supply_item_barcode_details", "supply_item_facility_id", "supply_item_unit_name_id", "supply_item_strength", "supply_item_preferred_supplier_item_cost", "supply_item_preferred_supplier_item_sku", "supply_item_miti_code", "supply_item_deleted", "supply_item_version", "supply_item_sync_type" }, "supply_item_id=?",
                    new String[] { supplyItemId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// 5 (date today) is a date-time; 3, 4, 6, 7 and 15 are doubles; 18 (deleted) is a
            	// boolean; and 19 (version) is a long.
            	SupplyItem obj = new SupplyItem(
            			SupplyItem.Id.parse(cursor.getString(0)),
            			Util.parseString(cursor.getString(1)),    
            			Util.parseString(cursor.getString(2)),
            			Util.parseDouble(cursor.getString(3)),
            			Util.parseDouble(cursor.getString(4)),    
            			Util.parseDateTime(cursor.getString(5)),
            			Util.parseDouble(cursor.getString(6)),
            			Util.parseDouble(cursor.getString(7)),
            			Supplier.Id.parse(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)),
            			Util.parseString(cursor.getString(10)),
            			Util.parseString(cursor.getString(11)),
            			Facility.Id.parse(cursor.getString(12)),
            			UnitName.Id.parse(cursor.getString(13)),
            			Util.parseString(cursor.getString(14)),
            			Util.parseDouble(cursor.getString(15)),
            			Util.parseString(cursor.getString(16)),
            			Util.parseString(cursor.getString(17)),
            			Util.parseBoolean(cursor.getString(18)),
            			Util.parseLong(cursor.getString(19)),
            			Util.parseString(cursor.getString(20)),
                		/* childrenLoaded */ false);
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Supply items for display: deleted items only when getDeleted is true, ordered by id or by
     * name.
     */
    public List<SupplyItem> getAllSupplyItems(Facility.Id facilityId, boolean orderById, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSupplyItemsHelper(facilityId, false, orderById, getDeleted, dbIfAlreadyOpen);
    }

    /**
     * Sync variant. Neither path loads supply item children, so it returns the same rows as
     * getAllSupplyItems.
     */
    public List<SupplyItem> getAllSupplyItemsDuringSync(Facility.Id facilityId, boolean orderById, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSupplyItemsHelper(facilityId, true, orderById, getDeleted, dbIfAlreadyOpen);
    }

    /**
     * When deleted items are left out, rows whose flag is NULL or anything other than the text
     * "true" still appear. Name order uses NOCASE, which folds only ASCII letters.
     */
    public String getQueryForAllSupplyItemsHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supply_item_id, supply_item_name, supply_item_description, supply_item_reorder_quantity, supply_item_reorder_level, supply_item_date_today, supply_item_quantity, supply_item_price, supply_item_preferred_supplier_id, supply_item_brand, supply_item_drug_class, supply_item_barcode_details, supply_item_facility_id, supply_item_unit_name_id, supply_item_strength, supply_item_preferred_supplier_item_cost, supply_item_preferred_supplier_item_sku, supply_item_miti_code, supply_item_deleted, supply_item_version, supply_item_sync_type FROM dravatec_supply_items WHERE supply_item_facility_id = "
                + facilityId; 
        if (!getDeleted) {
        	// Supply items without a deleted flag are treated as not deleted
        	selectQuery += " AND (supply_item_deleted IS NULL OR supply_item_deleted != \"true\")";
        }
        if (orderById) {
            selectQuery = selectQuery + " ORDER BY supply_item_id ASC";
        } else {
            selectQuery = selectQuery + " ORDER BY supply_item_name COLLATE NOCASE ASC";
        }
        return selectQuery;
    }
    
    /**
     * One query, with each row mapped exactly as in getSupplyItem.
     */
    public List<SupplyItem> getAllSupplyItemsHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplyItem> objList = new ArrayList<SupplyItem>();
    	String selectQuery = getQueryForAllSupplyItemsHelper(facilityId, ignoreChildren, orderById, getDeleted, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {       
                	SupplyItem obj = new SupplyItem(
                			SupplyItem.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseDouble(cursor.getString(3)),
                			Util.parseDouble(cursor.getString(4)),    
                			Util.parseDateTime(cursor.getString(5)),
                			Util.parseDouble(cursor.getString(6)),
                			Util.parseDouble(cursor.getString(7)),
                			Supplier.Id.parse(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),
                			Util.parseString(cursor.getString(10)),
                			Util.parseString(cursor.getString(11)),
                			Facility.Id.parse(cursor.getString(12)),
                			UnitName.Id.parse(cursor.getString(13)),
                			Util.parseString(cursor.getString(14)),
                			Util.parseDouble(cursor.getString(15)),
                			Util.parseString(cursor.getString(16)),
                			Util.parseString(cursor.getString(17)),
                			Util.parseBoolean(cursor.getString(18)),
                			Util.parseLong(cursor.getString(19)),
                			Util.parseString(cursor.getString(20)),
                			/* childrenLoaded */ false);
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one snapshot by id, or returns null; sales and purchase order items use it to load
     * their snapshot child.
     */
    public SupplyItemSnapshot getSupplyItemSnapshot(SupplyItemSnapshot.Id supplyItemSnapshotId, SQLiteDatabase... dbIfAlreadyOpen) 
    {
    	SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_supply_item_snapshots", new String[] { 	
				"supply_item_snapshot_id", 
				"supply_item_snapshot_name", 
				"supply_item_snapshot_description",
				"supply_item_snapshot_reorder_quantity", 
				"supply_item_snapshot_reorder_level", 
				"supply_item_snapshot_date_today",
				"supply_item_snapshot_quantity",
				"supply_item_snapshot_price",
				"supply_item_snapshot_preferred_supplier_id",
				"supply_item_snapshot_brand",
				"supply_item_snapshot_drug_class",
				"supply_item_snapshot_barcode_details",
				"supply_item_snapshot_facility_id",
				"supply_item_snapshot_unit_name_id",
				"supply_item_snapshot_strength",
				"supply_item_snapshot_preferred_supplier_item_cost",
				"supply_item_snapshot_preferred_supplier_item_sku",
				"supply_item_snapshot_miti_code",
				"supply_item_snapshot_deleted",
				"supply_item_snapshot_version",
				"supply_item_snapshot_sync_type",
				"supply_item_snapshot_supply_item_id" }, "supply_item_snapshot_id=?",
                    new String[] { supplyItemSnapshotId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// Same mapping as a supply item, plus index 21: the id of the supply item the
            	// snapshot came from.
            	SupplyItemSnapshot obj = new SupplyItemSnapshot(
            			SupplyItemSnapshot.Id.parse(cursor.getString(0)),
            			Util.parseString(cursor.getString(1)),    
            			Util.parseString(cursor.getString(2)),
            			Util.parseDouble(cursor.getString(3)),
            			Util.parseDouble(cursor.getString(4)),    
            			Util.parseDateTime(cursor.getString(5)),
            			Util.parseDouble(cursor.getString(6)),
            			Util.parseDouble(cursor.getString(7)),
            			Supplier.Id.parse(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)),
            			Util.parseString(cursor.getString(10)),
            			Util.parseString(cursor.getString(11)),
            			Facility.Id.parse(cursor.getString(12)),
            			UnitName.Id.parse(cursor.getString(13)),
            			Util.parseString(cursor.getString(14)),
            			Util.parseDouble(cursor.getString(15)),
            			Util.parseString(cursor.getString(16)),
            			Util.parseString(cursor.getString(17)),
            			Util.parseBoolean(cursor.getString(18)),
            			Util.parseLong(cursor.getString(19)),
            			Util.parseString(cursor.getString(20)),
            			SupplyItem.Id.parse(cursor.getString(21)),
                		/* childrenLoaded */ false);
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Sync read of every snapshot of a facility.
     */
    public List<SupplyItemSnapshot> getAllSupplyItemSnapshotsDuringSync(Facility.Id facilityId, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSupplyItemSnapshotsHelper(facilityId, true, orderById, dbIfAlreadyOpen);
    }

    /**
     * This query has no deleted filter, so deleted snapshots are always included.
     */
    public String getQueryForAllSupplyItemSnapshotsHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supply_item_snapshot_id, supply_item_snapshot_name, supply_item_snapshot_description, supply_item_snapshot_reorder_quantity, supply_item_snapshot_reorder_level, supply_item_snapshot_date_today, supply_item_snapshot_quantity, supply_item_snapshot_price, supply_item_snapshot_preferred_supplier_id, supply_item_snapshot_brand, supply_item_snapshot_drug_class, supply_item_snapshot_barcode_details, supply_item_snapshot_facility_id, supply_item_snapshot_unit_name_id, supply_item_snapshot_strength, supply_item_snapshot_preferred_supplier_item_cost, supply_item_snapshot_preferred_supplier_item_sku, supply_item_snapshot_miti_code, supply_item_snapshot_deleted, supply_item_snapshot_version, supply_item_snapshot_sync_type, supply_item_snapshot_supply_item_id FROM dravatec_supply_item_snapshots WHERE supply_item_snapshot_facility_id = "
                + facilityId; 
        if (orderById) {
            selectQuery = selectQuery + " ORDER BY supply_item_snapshot_id ASC";
        } else {
            selectQuery = selectQuery + " ORDER BY supply_item_snapshot_name COLLATE NOCASE ASC";
        }
        return selectQuery;
    } 
    
    /**
     * One query; snapshots have no child objects.
     */
    public List<SupplyItemSnapshot> getAllSupplyItemSnapshotsHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplyItemSnapshot> objList = new ArrayList<SupplyItemSnapshot>();
    	String selectQuery = getQueryForAllSupplyItemSnapshotsHelper(facilityId, ignoreChildren, orderById, dbIfAlreadyOpen);        

        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {                 	
                	SupplyItemSnapshot obj = new SupplyItemSnapshot(
                			SupplyItemSnapshot.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseDouble(cursor.getString(3)),
                			Util.parseDouble(cursor.getString(4)),    
                			Util.parseDateTime(cursor.getString(5)),
                			Util.parseDouble(cursor.getString(6)),
                			Util.parseDouble(cursor.getString(7)),
                			Supplier.Id.parse(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),
                			Util.parseString(cursor.getString(10)),
                			Util.parseString(cursor.getString(11)),
                			Facility.Id.parse(cursor.getString(12)),
                			UnitName.Id.parse(cursor.getString(13)),
                			Util.parseString(cursor.getString(14)),
                			Util.parseDouble(cursor.getString(15)),
                			Util.parseString(cursor.getString(16)),
                			Util.parseString(cursor.getString(17)),
                			Util.parseBoolean(cursor.getString(18)),
                			Util.parseLong(cursor.getString(19)),
                			Util.parseString(cursor.getString(20)),
                			SupplyItem.Id.parse(cursor.getString(21)),
                			/* childrenLoaded */ false);
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Sync read of raw sale rows, one object per sale, with no snapshot loaded.
     */
    public List<Sale> getAllSalesDuringSync(Facility.Id facilityId, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSalesHelper(facilityId, true, orderById, dbIfAlreadyOpen);
    }

    /**
     * Unlike the report query, nothing is grouped or joined, so each sale keeps its own quantity
     * and amount.
     */
    public String getQueryForAllSalesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT sale_id, sale_supply_item_id, sale_supply_item_snapshot_id, sale_creditor_id, sale_payment_type, sale_supply_quantity, sale_amount, sale_facility_id, sale_transaction_id, sale_date, sale_sync_type FROM dravatec_sales WHERE sale_facility_id = "
                + facilityId; 
        if (orderById) {
            selectQuery = selectQuery + " ORDER BY sale_id ASC";
        } else {
            selectQuery = selectQuery + " ORDER BY sale_date DESC";
        }           
        return selectQuery;
    } 
    
    /**
     * With children, each sale costs one more query for its snapshot on the same db.
     */
    public List<Sale> getAllSalesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean orderById, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<Sale> objList = new ArrayList<Sale>();
    	String selectQuery = getQueryForAllSalesHelper(facilityId, ignoreChildren, orderById, dbIfAlreadyOpen);
 
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do { 
                	Sale obj = new Sale(
                			Sale.Id.parse(cursor.getString(0)),
                			SupplyItem.Id.parse(cursor.getString(1)),
                			SupplyItemSnapshot.Id.parse(cursor.getString(2)),
                			Creditor.Id.parse(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Util.parseDouble(cursor.getString(5)),
                			Util.parseDouble(cursor.getString(6)),
                			Facility.Id.parse(cursor.getString(7)),
                			SalesTxn.Id.parse(cursor.getString(8)),
                			Util.parseDateTime(cursor.getString(9)),
                			Util.parseString(cursor.getString(10)));
                	if (!ignoreChildren) {
                		// Get the sale supply item snapshot
                		obj.setSupplyItemSnapshot(getSupplyItemSnapshot(obj.getSupplyItemSnapshotId(), db));
                	}
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Sync read of every sales transaction of a facility.
     */
    public List<SalesTxn> getAllSalesTxnsDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSalesTxnsHelper(facilityId, true, dbIfAlreadyOpen);
    }
    
    /**
     * Filters by facility and orders by id.
     */
    public String getQueryForAllSalesTxnsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT sales_txn_id, sales_txn_date, sales_txn_facility_id, sales_txn_sync_type FROM dravatec_sales_txns WHERE sales_txn_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY sales_txn_id ASC";
        return selectQuery;
    } 
    
    public List<SalesTxn> getAllSalesTxnsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SalesTxn> objList = new ArrayList<SalesTxn>();
    	String selectQuery = getQueryForAllSalesTxnsHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {   
                	// Only index 1, the transaction date, is parsed as a date-time.
                	SalesTxn obj = new SalesTxn(
                			SalesTxn.Id.parse(cursor.getString(0)),
                			Util.parseDateTime(cursor.getString(1)),    
                			Facility.Id.parse(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one supplier by id, or returns null.
     */
    public Supplier getSupplier(Supplier.Id supplierId, SQLiteDatabase... dbIfAlreadyOpen) 
    {
    	SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_suppliers", new String[] { "supplier_id", "supplier_name", "supplier_location", "supplier_phone_number", "supplier_email", "supplier_delivers_to_facility", "supplier_gives_credit", "supplier_preferred_reorder_method", "supplier_facility_id", "supplier_sync_type" }, "supplier_id=?",
                    new String[] { supplierId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	// 5 (delivers to facility) and 6 (gives credit) are booleans; the other columns
            	// stay strings.
            	Supplier obj = new Supplier(
            			Supplier.Id.parse(cursor.getString(0)),
            			Util.parseString(cursor.getString(1)),    
            			Util.parseString(cursor.getString(2)),
            			Util.parseString(cursor.getString(3)),
            			Util.parseString(cursor.getString(4)),    
            			Util.parseBoolean(cursor.getString(5)),
            			Util.parseBoolean(cursor.getString(6)),
            			Util.parseString(cursor.getString(7)),
            			Facility.Id.parse(cursor.getString(8)),
            			Util.parseString(cursor.getString(9)),
                		/* childrenLoaded */ false);
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * All suppliers of a facility. The reader loads no children, so this returns the same rows as
     * the sync variant.
     */
    public List<Supplier> getAllSuppliers(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSuppliersHelper(facilityId, false, dbIfAlreadyOpen);
    }
    
    public List<Supplier> getAllSuppliersDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSuppliersHelper(facilityId, true, dbIfAlreadyOpen);
    }
    
    /**
     * Filters by facility and orders by id.
     */
    public String getQueryForAllSuppliersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supplier_id, supplier_name, supplier_location, supplier_phone_number, supplier_email, supplier_delivers_to_facility, supplier_gives_credit, supplier_preferred_reorder_method, supplier_facility_id, supplier_sync_type FROM dravatec_suppliers WHERE supplier_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY supplier_id ASC";
        return selectQuery;
    } 
    
    public List<Supplier> getAllSuppliersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<Supplier> objList = new ArrayList<Supplier>();
    	String selectQuery = getQueryForAllSuppliersHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {          
                	Supplier obj = new Supplier(
                			Supplier.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Util.parseBoolean(cursor.getString(5)),
                			Util.parseBoolean(cursor.getString(6)),
                			Util.parseString(cursor.getString(7)),
                			Facility.Id.parse(cursor.getString(8)),
                			Util.parseString(cursor.getString(9)),
                			/* childrenLoaded */ false);
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one supplier contact row by id, or returns null.
     */
    public SupplierPersonalInfo getSupplierPersonalInfo(SupplierPersonalInfo.Id supplierPersonalInfoId, SQLiteDatabase... dbIfAlreadyOpen) 
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_supplier_personal_infos", new String[] { "supplier_personal_info_id", "supplier_personal_info_email", "supplier_personal_info_supplier_id", "supplier_personal_info_mobile", "supplier_personal_info_name", "supplier_personal_info_facility_id", "supplier_personal_info_sync_type" }, "supplier_personal_info_id=?",
                    new String[] { supplierPersonalInfoId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	SupplierPersonalInfo obj = new SupplierPersonalInfo(
            			SupplierPersonalInfo.Id.parse(cursor.getString(0)),
            			Util.parseString(cursor.getString(1)),    
            			Supplier.Id.parse(cursor.getString(2)),
            			Util.parseString(cursor.getString(3)),
            			Util.parseString(cursor.getString(4)),    
            			Facility.Id.parse(cursor.getString(5)),
            			Util.parseString(cursor.getString(6)));
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Sync read of every contact row of a facility.
     */
    public List<SupplierPersonalInfo> getAllSupplierPersonalInfosDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSupplierPersonalInfosHelper(facilityId, true, dbIfAlreadyOpen);
    }

    public String getQueryForAllSupplierPersonalInfosHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supplier_personal_info_id, supplier_personal_info_email, supplier_personal_info_supplier_id, supplier_personal_info_mobile, supplier_personal_info_name, supplier_personal_info_facility_id, supplier_personal_info_sync_type FROM dravatec_supplier_personal_infos WHERE supplier_personal_info_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY supplier_personal_info_id ASC";
        return selectQuery;
    } 
    
    /**
     * One query; contact rows have no children.
     */
    public List<SupplierPersonalInfo> getAllSupplierPersonalInfosHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplierPersonalInfo> objList = new ArrayList<SupplierPersonalInfo>();
    	String selectQuery = getQueryForAllSupplierPersonalInfosHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {       
                	SupplierPersonalInfo obj = new SupplierPersonalInfo(
                			SupplierPersonalInfo.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Supplier.Id.parse(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Facility.Id.parse(cursor.getString(5)),
                			Util.parseString(cursor.getString(6)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Contacts of one supplier in id order; the supplier id is written into the text.
     */
    public String getQueryForAllSupplierPersonalInfosWithSupplierId(Supplier.Id supplierId, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT supplier_personal_info_id, supplier_personal_info_email, supplier_personal_info_supplier_id, supplier_personal_info_mobile, supplier_personal_info_name, supplier_personal_info_facility_id, supplier_personal_info_sync_type FROM dravatec_supplier_personal_infos WHERE supplier_personal_info_supplier_id = "
                + supplierId; 
        selectQuery = selectQuery + " ORDER BY supplier_personal_info_id ASC";
        return selectQuery;
    } 
    
    public List<SupplierPersonalInfo> getAllSupplierPersonalInfosWithSupplierId(Supplier.Id supplierId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SupplierPersonalInfo> objList = new ArrayList<SupplierPersonalInfo>();
    	String selectQuery = getQueryForAllSupplierPersonalInfosWithSupplierId(supplierId, dbIfAlreadyOpen);        
    
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {    
                	SupplierPersonalInfo obj = new SupplierPersonalInfo(
                			SupplierPersonalInfo.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Supplier.Id.parse(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),    
                			Facility.Id.parse(cursor.getString(5)),
                			Util.parseString(cursor.getString(6)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close();
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Overload chosen when the first argument is a SettingsValue.Id. It returns the whole row
     * object or null, with no fallback to the defaults map.
     */
    public SettingsValue getSettingsValue(SettingsValue.Id id, SQLiteDatabase... dbIfAlreadyOpen) {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_settings_values", new String[] { "settings_value_id", "settings_value_facility_id", "settings_value_setting_name", "settings_value_setting_value", "settings_value_sync_type" }, "settings_value_id=?",
                    new String[] { id.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	SettingsValue obj = new SettingsValue(
            			SettingsValue.Id.parse(cursor.getString(0)),    
            			Facility.Id.parse(cursor.getString(1)),
            			Util.parseString(cursor.getString(2)),    
            			Util.parseString(cursor.getString(3)),    
            			Util.parseString(cursor.getString(4)));
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Used by the name lookup above; settings have no children, so ignoreChildren changes nothing.
     */
    public List<SettingsValue> getAllSettingsValues(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSettingsValuesHelper(facilityId, false, dbIfAlreadyOpen);
    }

    public List<SettingsValue> getAllSettingsValuesDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllSettingsValuesHelper(facilityId, true, dbIfAlreadyOpen);
    }

    /**
     * Facility filter and id order; that order decides which row wins when a setting name appears
     * twice.
     */
    public String getQueryForAllSettingsValuesHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT settings_value_id, settings_value_facility_id, settings_value_setting_name, settings_value_setting_value, settings_value_sync_type FROM dravatec_settings_values WHERE settings_value_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY settings_value_id ASC";
        return selectQuery;
    } 

    public List<SettingsValue> getAllSettingsValuesHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<SettingsValue> objList = new ArrayList<SettingsValue>();
    	String selectQuery = getQueryForAllSettingsValuesHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);

        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {   
                	SettingsValue obj = new SettingsValue(
                			SettingsValue.Id.parse(cursor.getString(0)),    
                			Facility.Id.parse(cursor.getString(1)),
                			Util.parseString(cursor.getString(2)),    
                			Util.parseString(cursor.getString(3)),    
                			Util.parseString(cursor.getString(4)));
                	objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
   /**
    * Facility types are not tied to a facility, so the query has no filter.
    */
   public String getQueryForAllFacilityTypes(SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT facility_type_id, facility_type_name, facility_type_description, facility_type_sync_type FROM dravatec_facility_types"; 
        selectQuery = selectQuery + " ORDER BY facility_type_id ASC";
        return selectQuery;
    }
   
   /**
    * One query; each type keeps its id, name, description and sync type.
    */
   public List<FacilityType> getAllFacilityTypes(SQLiteDatabase... dbIfAlreadyOpen)
   {
   	List<FacilityType> objList = new ArrayList<FacilityType>();
   	String selectQuery = getQueryForAllFacilityTypes(dbIfAlreadyOpen);
       
       SQLiteDatabase db;
       if (dbIfAlreadyOpen.length > 0) {
       	db = dbIfAlreadyOpen[0];
       } else {
       	db = getReadableDatabase();
       }
       db.acquireReference();
       Cursor cursor = db.rawQuery(selectQuery, null);
       try {
           if (cursor != null && cursor.moveToFirst()) {
               do {   
               	FacilityType obj = new FacilityType(
               			FacilityType.Id.parse(cursor.getString(0)),    
               			Util.parseString(cursor.getString(1)),    
               			Util.parseString(cursor.getString(2)),    
               			Util.parseString(cursor.getString(3)));
					objList.add(obj);
               } while (cursor.moveToNext());
           }            
       }
       finally { 
       	cursor.close();
       	db.releaseReference();
	    }
       return objList;
   } 
   
   /**
    * Reads one country by id, or returns null; every column except the id is read as a string.
    */
   public Country getCountry(Country.Id countryId, SQLiteDatabase... dbIfAlreadyOpen) 
   {        
	   SQLiteDatabase db;
	   if (dbIfAlreadyOpen.length > 0) {
		   db = dbIfAlreadyOpen[0];
	   } else {
		   db = getReadableDatabase();
	   }
	   db.acquireReference();
	   try {              
		   Cursor cursor = db.query("dravatec_countries", new String[] { "country_id", "country_english_name", "country_french_name", "country_code", "country_currency_name", "country_currency_code", "country_sync_type" }, "country_id=?",
				   new String[] { countryId.toString() }, null, null, null, null);            
		   if (cursor != null && cursor.moveToFirst()) {
			   Country obj = new Country(
					   Country.Id.parse(cursor.getString(0)),    
	               	   Util.parseString(cursor.getString(1)),    
	               	   Util.parseString(cursor.getString(2)),    
	               	   Util.parseString(cursor.getString(3)),
	               	   Util.parseString(cursor.getString(4)),
	               	   Util.parseString(cursor.getString(5)),
	               	   Util.parseString(cursor.getString(6)));
			   cursor.close();
			   return obj;
		   }            
		   if (cursor != null) { 
			   cursor.close(); 
		   }
		   return null;
	   }
	   finally {
		   db.releaseReference();
	   }
   }
   
   /**
    * Every country in id order, with no facility filter.
    */
   public String getQueryForAllCountries(SQLiteDatabase... dbIfAlreadyOpen)
   {
       String selectQuery = "SELECT country_id, country_english_name, country_french_name, country_code, country_currency_name, country_currency_code, country_sync_type FROM dravatec_countries"; 
       selectQuery = selectQuery + " ORDER BY country_id ASC";
       return selectQuery;
   }
   
   public List<Country> getAllCountries(SQLiteDatabase... dbIfAlreadyOpen)
   {
	   List<Country> objList = new ArrayList<Country>();
	   String selectQuery = getQueryForAllCountries(dbIfAlreadyOpen);

	   SQLiteDatabase db;
	   if (dbIfAlreadyOpen.length > 0) {
		   db = dbIfAlreadyOpen[0];
	   } else {
		   db = getReadableDatabase();
	   }
	   db.acquireReference();
	   Cursor cursor = db.rawQuery(selectQuery, null);
	   try {
		   if (cursor != null && cursor.moveToFirst()) {
			   do {   
				   Country obj = new Country(
						   Country.Id.parse(cursor.getString(0)),    
	               		   Util.parseString(cursor.getString(1)),    
	               		   Util.parseString(cursor.getString(2)),    
	               		   Util.parseString(cursor.getString(3)),
	               		   Util.parseString(cursor.getString(4)),
	               		   Util.parseString(cursor.getString(5)),
	               		   Util.parseString(cursor.getString(6)));
				   objList.add(obj);
			   } while (cursor.moveToNext());
		   }            
	   }
	   finally { 
		   cursor.close();
		   db.releaseReference();
	   }
	   return objList;
   } 

	/**
	 * returns an AppUser object given the appuser id or null
	 */
	public AppUser getAppUser(AppUser.Id id, SQLiteDatabase... dbIfAlreadyOpen) {
		// Returns null when no row matches; rows read here get synced false, while admins wrapped
		// as AppUsers get true.
		SQLiteDatabase db;
		if (dbIfAlreadyOpen.length > 0) {
			db = dbIfAlreadyOpen[0];
		} else {
			db = getReadableDatabase();
		}
		db.acquireReference();
		try {
			Cursor cursor = db.query("dravatec_app_users",
					new String[] { "app_user_id",
							"app_user_username",
							"app_user_passcode",
							"app_user_facility_id",
							"app_user_sync_type" },
					"app_user_id=?",
					new String[] { id.toString() }, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				AppUser obj = new AppUser(AppUser.Id.parse(cursor
						.getString(0)), Util.parseString(cursor
						.getString(1)), Util.parseString(cursor
						.getString(2)), Facility.Id.parse(cursor
						.getString(3)), Util.parseString(cursor.getString(4)),
						/* synced */ false);
				cursor.close();
				return obj;
			}
			if (cursor != null) {
				cursor.close();
			}
			return null;
		} finally {
			db.releaseReference();
		}
	}
    
    /**
     * App users of one facility; the login lookup scans this list before the admins.
     */
    public List<AppUser> getAllAppUsers(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllAppUsersHelper(facilityId, false, dbIfAlreadyOpen);
    }
    
    public List<AppUser> getAllAppUsersDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllAppUsersHelper(facilityId, true, dbIfAlreadyOpen);
    }
    
    public String getQueryForAllAppUsersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        // Id order decides which app user wins when two share a username.
        String selectQuery = "SELECT app_user_id, app_user_username, app_user_passcode, app_user_facility_id, app_user_sync_type FROM dravatec_app_users WHERE app_user_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY app_user_id ASC";
        return selectQuery;
    }
    
    public List<AppUser> getAllAppUsersHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<AppUser> objList = new ArrayList<AppUser>();
    	String selectQuery = getQueryForAllAppUsersHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                	AppUser obj = new AppUser(
                			AppUser.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Facility.Id.parse(cursor.getString(3)),
                			Util.parseString(cursor.getString(4)),
                			/* synced */ false);
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Reads one unit name by id, or returns null; index 5 (deleted) is a boolean.
     */
    public UnitName getUnitName(UnitName.Id unitNameId, SQLiteDatabase... dbIfAlreadyOpen) 
    {        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {              
            Cursor cursor = db.query("dravatec_unit_names", new String[] { "unit_name_id", "unit_name_single_notation", "unit_name_plural_notation", "unit_name_description", "unit_name_facility_id", "unit_name_deleted", "unit_name_sync_type" }, "unit_name_id=?",
                    new String[] { unitNameId.toString() }, null, null, null, null);            
            if (cursor != null && cursor.moveToFirst()) {
            	UnitName obj = new UnitName(
            			UnitName.Id.parse(cursor.getString(0)),    
            			Util.parseString(cursor.getString(1)),    
            			Util.parseString(cursor.getString(2)),
            			Util.parseString(cursor.getString(3)),
            			Facility.Id.parse(cursor.getString(4)),
            			Util.parseBoolean(cursor.getString(5)),
            			Util.parseString(cursor.getString(6)),
            			/* childrenLoaded */ false);
            	cursor.close();
            	return obj;
            }            
            if (cursor != null) { 
            	cursor.close(); 
            }
            return null;
        }
        finally {
            db.releaseReference();
        }
    }
    
    /**
     * Unit names of a facility; deleted ones are included only when getDeleted is true.
     */
    public List<UnitName> getAllUnitNames(Facility.Id facilityId, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllUnitNamesHelper(facilityId, false, getDeleted, dbIfAlreadyOpen);
    }
    
    public List<UnitName> getAllUnitNamesDuringSync(Facility.Id facilityId, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllUnitNamesHelper(facilityId, true, getDeleted, dbIfAlreadyOpen);
    }
    
    public String getQueryForAllUnitNamesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
        // Unit names keep id order whether or not deleted rows are included.
        String selectQuery = "SELECT unit_name_id, unit_name_single_notation, unit_name_plural_notation, unit_name_description, unit_name_facility_id, unit_name_deleted, unit_name_sync_type FROM dravatec_unit_names WHERE unit_name_facility_id = "
                + facilityId;
		if (!getDeleted) {
        	// Unit names without a deleted flag are treated as not deleted
        	selectQuery += " AND (unit_name_deleted IS NULL OR unit_name_deleted != \"true\")";
		}
        selectQuery = selectQuery + " ORDER BY unit_name_id ASC";
        return selectQuery;
    } 
    
    public List<UnitName> getAllUnitNamesHelper(Facility.Id facilityId, boolean ignoreChildren, boolean getDeleted, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<UnitName> objList = new ArrayList<UnitName>();
    	
    	String selectQuery = getQueryForAllUnitNamesHelper(facilityId, ignoreChildren, getDeleted, dbIfAlreadyOpen);         
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {          	
                	UnitName obj = new UnitName(
                			UnitName.Id.parse(cursor.getString(0)),    
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseString(cursor.getString(3)),
                			Facility.Id.parse(cursor.getString(4)),
							Util.parseBoolean(cursor.getString(5)),
                			Util.parseString(cursor.getString(6)),
                			/* childrenLoaded */ false);
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    } 
    
    /**
     * Sync read of every creditor of a facility.
     */
    public List<Creditor> getAllCreditorsDuringSync(Facility.Id facilityId, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	return getAllCreditorsHelper(facilityId, true, dbIfAlreadyOpen);
    }
    
    public String getQueryForAllCreditorsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
        String selectQuery = "SELECT creditor_id, creditor_name, creditor_phone_number, creditor_date_created, creditor_amount_owed, creditor_facility_id, creditor_sync_type FROM dravatec_creditors WHERE creditor_facility_id = "
                + facilityId; 
        selectQuery = selectQuery + " ORDER BY creditor_id ASC";
        return selectQuery;
    } 
    
    public List<Creditor> getAllCreditorsHelper(Facility.Id facilityId, boolean ignoreChildren, SQLiteDatabase... dbIfAlreadyOpen)
    {
    	List<Creditor> objList = new ArrayList<Creditor>();
    	String selectQuery = getQueryForAllCreditorsHelper(facilityId, ignoreChildren, dbIfAlreadyOpen);
        
        SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {          
                	// 3 (date created) is a date-time and 4 (amount owed) is a double.
                	Creditor obj = new Creditor(
                			Creditor.Id.parse(cursor.getString(0)),
                			Util.parseString(cursor.getString(1)),    
                			Util.parseString(cursor.getString(2)),
                			Util.parseDateTime(cursor.getString(3)),
                			Util.parseDouble(cursor.getString(4)),    
                			Facility.Id.parse(cursor.getString(5)),
                			Util.parseString(cursor.getString(6)));
					objList.add(obj);
                } while (cursor.moveToNext());
            }            
        }
        finally { 
        	cursor.close(); 
        	db.releaseReference();
	    }
        return objList;
    }
    
    /**
     * Counts a table's rows by running SELECT * and asking the cursor for its row count, so the
     * whole table is read to count it. tblName goes straight into the SQL, so it must be an actual
     * table name, such as one of the TABLE_ constants.
     */
    public int getCount(String tblName, SQLiteDatabase... dbIfAlreadyOpen)
    {
   	SQLiteDatabase db;
        if (dbIfAlreadyOpen.length > 0) {
        	db = dbIfAlreadyOpen[0];
        } else {
        	db = getReadableDatabase();
        }
        db.acquireReference();
        try {
	        String countQuery = "SELECT  * FROM " + tblName;
	        Cursor cursor = db.rawQuery(countQuery, null);
	        int tblCount = cursor.getCount();
	        cursor.close();
	        return tblCount;
        }
        finally {
            db.releaseReference();
            if (dbIfAlreadyOpen.length == 0) {
            }
        }
    }

    /**
     * Inner class tied to this handler. It holds one connection from the moment it is created;
     * _startTransaction begins a non-exclusive transaction on it, end commits, and rollback
     * discards. Both end and rollback drop the connection, so a later dbConn() fetches the
     * readable database again. Passing dbConn() to the query methods as their optional argument
     * keeps those reads inside the transaction.
     */
    public class ReadOnlyTransaction {
    	/**
    	 * Set only by _startTransaction and cleared by end or rollback. Both do nothing while it
    	 * is false, so calling either one twice does no harm.
    	 */
    	boolean transactionActive = false;
    	/**
    	 * This initializer runs at construction while dbConn is still null, so getDb fetches the
    	 * helper's readable database at once.
    	 */
    	SQLiteDatabase dbConn = getDb();
    	
    	/**
    	 * Fetches the connection again first, because end or rollback may have cleared it.
    	 * beginTransactionNonExclusive starts an IMMEDIATE transaction, which with write-ahead
    	 * logging still lets other connections read.
    	 */
    	protected void _startTransaction() {
    		transactionActive = true;
    		dbConn = getDb();
    		dbConn.beginTransactionNonExclusive();
    	}
    	
    	/**
    	 * Returns the held connection, or asks the helper for its readable database when none is
    	 * held.
    	 */
    	protected SQLiteDatabase getDb() {
    		if (null == dbConn) {
    			dbConn = getReadableDatabase();
    		}
    		return dbConn;
    	}
    	
    	/**
    	 * Public access to the same connection, for passing to the query methods as
    	 * dbIfAlreadyOpen.
    	 */
    	public SQLiteDatabase dbConn() {
    		return getDb();
    	}
    	
    	/**
    	 * Marks the transaction successful before ending it, so its work is committed.
    	 */
    	public void end() {
    		if (transactionActive) {
    			dbConn.setTransactionSuccessful();
    			dbConn.endTransaction();
    			dbConn = null;
    			transactionActive = false;
    		}
    	}
    	
    	/**
    	 * Ends the transaction without marking it successful, so SQLite rolls it back.
    	 */
    	public void rollback() {
    		if (transactionActive) {
    			dbConn.endTransaction();
    			dbConn = null;
    			transactionActive = false;
    		}
    	}
    }
    
    /**
     * Handed to the helper's constructor, so every cursor the database creates comes from
     * newCursor. With debugging on, each query's SQL is logged before its cursor is built.
     */
    public static class SQLiteCursorFactory implements SQLiteDatabase.CursorFactory {
    	
    	private boolean debugQueries = false;

    	/**
    	 * The no-argument form leaves logging off, the same as passing false.
    	 */
    	public SQLiteCursorFactory() {
    		debugQueries = false;
    	}
        public SQLiteCursorFactory(boolean debugQueries) {
            this.debugQueries = debugQueries;
        }

        /**
         * Returns a plain SQLiteCursor, so logging is the only difference from the default cursor.
         */
        @Override
        public Cursor newCursor(SQLiteDatabase db,SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
            if (debugQueries)
                Log.d("Miti.SQL",query.toString());
            return new SQLiteCursor(masterQuery, editTable, query);
        }
    }
}
