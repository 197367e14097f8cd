/*
 * Provides the write side of the local SQLite store on top of ReadOnlyDatabaseHandler: one shared
 * handler instance, insert and update methods for each record type, and stock keeping that spreads
 * a quantity change over batches and change-log rows. Nearly every method takes an optional open
 * SQLiteDatabase as a trailing vararg. When one is given, the work runs on that connection, so
 * nested calls share the caller's transaction; otherwise the handler opens its own writable or
 * readable database. Each body brackets its work with acquireReference and releaseReference.
 * Inserts copy the generated row id back into the passed object, and updates accept a sync type of
 * ADD, EDIT or DELETE, keeping ADD when an unsynced new row is edited. modifySupplyInventory calls
 * the batch, change-log and supply-item writers in a fixed order on the connection it is given.
 */
package com.dravatec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dravatec.activities.ReceivePurchaseOrderActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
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
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.classes.SupplyInventoryChangeLog;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.utilities.Util;

import java.util.List;

import org.joda.time.DateTime;
import org.raltalor.clinic.android.utilities.App;

/**
 * Singleton writer for the store. Reads such as getSupplyItem or getAllSettingsValues come from
 * the read-only parent, and the methods here combine them with inserts and updates on the same
 * connection.
 */
public class DatabaseHandler  extends ReadOnlyDatabaseHandler {

	/**
	 * Transaction variant that hands out a writable connection: it begins the transaction when
	 * constructed and opens the database lazily on the first getDb call.
	 */
	public class Transaction extends ReadOnlyDatabaseHandler.ReadOnlyTransaction {
		public Transaction() {
			// Starting here means the transaction is open as soon as the object exists, before any
			// getDb call.
			_startTransaction();
		}
		
		@Override
		protected SQLiteDatabase getDb() {
			// Once the transaction is no longer active this returns null instead of a connection,
			// so work cannot reach the database outside it.
			if(!transactionActive) {
				return null;
			} else {
				// Opened on first use and cached in dbConn, so every later getDb call in the same
				// transaction gets the same writable connection.
				if(dbConn == null) {
					dbConn = DatabaseHandler.this.getWritableDatabase();
				}
				return dbConn;
			}
		}
	}

	
	
	
	/**
	 * Private so that instances come only from getInstance.
	 */
	private DatabaseHandler(Context context) {
		super(context);
	}
	
	
	
	/**
	 * Process-wide handler shared by all callers; null until the first getInstance and again after
	 * clearInstances.
	 */
	private static DatabaseHandler sDb = null;
	/**
	 * Synchronized so that two threads calling at once cannot each build a handler. Later calls
	 * return the cached one, whatever context they pass.
	 */
	public static synchronized DatabaseHandler getInstance(Context context) {
		if(sDb == null) {
			// Stores the application context rather than the caller's, so the long-lived singleton
			// does not keep an activity or other short-lived context alive.
			sDb = new DatabaseHandler(context.getApplicationContext());
		}
		return sDb;
	}
	
	/**
	 * Closes and forgets the shared handler so the next getInstance builds a new one. It is
	 * synchronized with getInstance, so a caller cannot get the instance while it is being
	 * dropped.
	 */
	public static synchronized void clearInstances() {
		if(sDb != null)
			sDb.close();
		sDb = null;
		// Metadata keeps its own instance, which saveMetadata obtains through this handler, so it
		// is cleared together with the handler.
		Metadata.clearInstance();
	}
	
	/**
	 * Sets the sync-type column of every row in tblName to NULL. The column name is tblFieldPrefix
	 * plus "_sync_type", so a prefix of supply_item targets supply_item_sync_type. Both names are
	 * concatenated into the SQL text rather than bound as arguments, so they must be exact table
	 * and column-prefix names.
	 */
	public void resetSyncTypes(String tblName, String tblFieldPrefix, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		// Common opening used throughout the class: a connection passed in openDb is used as is,
		// so the statement joins the caller's transaction. With no argument, the handler's
		// writable database is opened.
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		// acquireReference and the releaseReference in finally keep the SQLiteDatabase reference
		// count balanced, so the connection is not closed underneath this method even if execSQL
		// throws.
		db.acquireReference();
		try {
			// The statement has no WHERE clause, so every row of the table is touched; an empty
			// table simply updates nothing.
			String updateQuery = "UPDATE " + tblName + " SET " + tblFieldPrefix + "_sync_type = NULL";
			db.execSQL(updateQuery);

			Log.d("Remove sync type data from table: ", tblName);
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	/**
	 * Replaces the stored metadata with the given one: the table is emptied, one new row is
	 * written, and the Metadata instance is then obtained again. The admin user, facility, user
	 * and country ids must all be non-null, because toString or val is called on each.
	 */
	public void saveMetadata(Metadata metadata, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			// the metadata table only ever holds the current row
			deleteFromTable("dravatec_metadata", openDb);
			
			ContentValues values = new ContentValues();
			// Ids are stored in their string form.
			values.put(
					"metadata_admin_user_id",
					metadata.getAdminUserID().toString());
			values.put(
					"metadata_facility_id",
					metadata.getFacilityID().toString());
			// metadata_user_id keeps only the raw val of the user id, so this flag records whether
			// that id was an AdminUser.Id. Without it, the kind of user could not be told from the
			// number alone.
			values.put(
					"metadata_user_id_is_admin",
					metadata.getUserID() instanceof AdminUser.Id);
			values.put(
					"metadata_user_id",
					metadata.getUserID().val());
			values.put(
					"metadata_country_id",
					metadata.getCountryID().toString());


			// Inserting Row
			db.insert("dravatec_metadata", null, values);

			// Runs after the insert and passes the same openDb, so any read it makes through this
			// handler sees the row just written, even before an enclosing transaction commits.
			Metadata.getInstance(this, true, openDb);
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}

	// Store the OAuth token pair
	public void setOAuthTokens(String token, String tokenSecret, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			// Each call adds one more token row; unlike saveMetadata, this method deletes nothing
			// beforehand.
			ContentValues values = new ContentValues();
			values.put("token", token);
			values.put("token_secret", tokenSecret);

			db.insert("dravatec_oauth_tokens", null, values);
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}

    /**
     * Insert-or-update of a named setting for one facility. It scans getAllSettingsValues for the
     * facility and, on the first entry whose name matches, stores the new value as an EDIT; if
     * none matches, it adds a new row marked ADD. For example, setting "theme" twice writes an ADD
     * first and an EDIT second, and updateSettingsValue turns that EDIT back into ADD if the first
     * row is still stored as ADD.
     */
    public void setSettingsValue(
            final Facility.Id facilityId,
            final String settingName,
            final String settingValue,
            final SQLiteDatabase... openDb) {
        // Matching is by exact, case-sensitive name. If several rows share the name, only the
        // first one returned is updated, and the method returns at once.
        for (SettingsValue value : getAllSettingsValues(facilityId, openDb)) {
            if (value.getSettingName().equals(settingName)) {
                value.setSyncType("EDIT");
                value.setSettingValue(settingValue);
                // Passes openDb through, so the lookup, the update and any add all run on the
                // caller's connection when one is given.
                updateSettingsValue(value, openDb);
                return;
            }
        }
        // No existing row has this name. UNASSIGNED lets the insert generate the id, which
        // addSettingsValue then copies into value.
        SettingsValue value = new SettingsValue(
                SettingsValue.Id.UNASSIGNED, facilityId, settingName, settingValue,
                "ADD");
        addSettingsValue(value, openDb);
    }

	/**
	 * Inserts a facility and sets obj's id to the row id returned by insert. Unlike the *Helper
	 * methods, it does not check the sync type and writes it as given. The type, GPS, country and
	 * creator fields must be non-null because toString is called on each. SQLiteDatabase.insert
	 * returns -1 on failure, and that value then becomes the id.
	 */
	public void addFacility(Facility obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!"ADD".equals(obj.getSyncType())) {
			}
			// An UNASSIGNED id is left out of the row so the database chooses one; any other id is
			// written as given.
			if (!obj.getId().equals(Facility.Id.UNASSIGNED))
				values.put("facility_id", obj.getId().toString());
			values.put("facility_name", obj.getName());
			values.put("facility_facility_type_id", obj.getFacilityTypeId()
					.toString());
			values.put("facility_gps_longitude", obj.getGpsLongitude().toString());
			values.put("facility_gps_latitude", obj.getGpsLatitude().toString());
			values.put("facility_gps_accuracy", obj.getGpsAccuracy().toString());
			values.put("facility_gps_altitude", obj.getGpsAltitude().toString());
			values.put("facility_gps_bearing", obj.getGpsBearing().toString());
			values.put("facility_phone_number", obj.getPhoneNumber());
			values.put("facility_postal_code", obj.getPostalCode());
			values.put("facility_address", obj.getAddress());
			values.put("facility_country_id", obj.getCountryId().toString());
			values.put("facility_local_ip_address", obj.getLocalIpAddress());
			values.put("facility_wan_ip_address", obj.getWanIpAddress());
			values.put("facility_creator_admin_user_id", obj
					.getCreatorAdminUserId().toString());
			// Stored with the row; resetSyncTypes later sets this column back to NULL.
			values.put("facility_sync_type", obj.getSyncType());

			// Inserting Row
			obj.setId(new Facility.Id(db.insert("dravatec_facilities", // Table
																// Name
					null, // nullColumnHack
					values))); // Content Values
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}

	
	/**
	 * Inserts an admin user the same way as addFacility. The id goes in only when assigned, the
	 * sync type is written unchecked, and obj receives the generated row id, or -1 if the insert
	 * fails.
	 */
	public void addAdminUser(AdminUser obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!"ADD".equals(obj.getSyncType())) {
			}
			if (!obj.getId().equals(AdminUser.Id.UNASSIGNED))
				values.put("admin_user_id", obj.getId().toString());
			values.put("admin_user_email", obj.getEmail());
			values.put("admin_user_phone", obj.getPhone());
			values.put("admin_user_username", obj.getUsername());
			values.put("admin_user_passcode", obj.getPasscode());
			values.put("admin_user_sync_type", obj.getSyncType());

			// Inserting Row
			obj.setId(new AdminUser.Id(db.insert("dravatec_admin_users", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	
	
	// returns: number of rows affected (should be 1)
	public int updateAdminUser(AdminUser obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			// Only ADD, EDIT and DELETE are accepted. Anything else, including null, throws before
			// the database is touched.
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				throw new RuntimeException(
						"Updating an object but sync type isn't set properly");
			}

			// Reads the stored row on the same connection to learn its current sync type. For an
			// EDIT the row must exist, since original is then dereferenced; for ADD or DELETE the
			// && stops before original is used.
			AdminUser original = getAdminUser(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT".equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				// Example: a row stored as ADD is edited and passed in as EDIT; it is written back
				// as ADD, so it is still reported as a new row.
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("admin_user_id", obj.getId()
					.toString());
			values.put("admin_user_email", obj.getEmail());
			values.put("admin_user_phone", obj.getPhone());
			values.put("admin_user_username", obj.getUsername());
			values.put("admin_user_passcode", obj.getPasscode());
			values.put("admin_user_sync_type", obj.getSyncType());

			// Matches by id alone. The result is 0 if no row has that id, so callers can compare
			// it with the expected 1.
			int rowUpdated = db.update("dravatec_admin_users", values,
					"admin_user_id"
							+ " = ?",
					new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}

	/**
	 * Loads one admin user by id, opening the readable database when no connection is passed, and
	 * returns null when no row matches. The six columns are read by position, so the projection
	 * order must match the AdminUser constructor arguments. Each string goes through
	 * Util.parseString.
	 */
	@Override
	public AdminUser getAdminUser(AdminUser.Id id, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getReadableDatabase();
		
		db.acquireReference();
		try {
		
		Cursor cursor = db.query(
				"dravatec_admin_users",
				new String[] { "admin_user_id", "admin_user_email", "admin_user_phone",
						"admin_user_username", "admin_user_passcode", "admin_user_sync_type" },
				"admin_user_id" + "=?", new String[] { id.toString() },
				null, null, null, null);

		try {
		// moveToFirst returns false for an empty result, which is the no-match case. If several
		// rows share the id, only the first one is used.
		if (cursor != null && cursor.moveToFirst())
			return new AdminUser(
					AdminUser.Id.parse(cursor.getString(0)),
					Util.parseString(cursor.getString(1)),
					Util.parseString(cursor.getString(2)),
					Util.parseString(cursor.getString(3)),
					Util.parseString(cursor.getString(4)),
					Util.parseString(cursor.getString(5)));
		else {
			return null;
		}
		} finally {
			// The inner finally closes the cursor on both the return path and the null path, and
			// the outer finally then releases the database reference.
			if (cursor != null)
				cursor.close();
		}
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	

	
	/**
	 * Applies a signed quantity change to one supply item on the caller's dbConn, so every write
	 * joins one transaction. A positive change becomes one new batch and one change-log row. A
	 * negative change is drawn from existing batches with one log row per batch touched, and any
	 * shortfall is recorded as a new negative batch. Unless isInitialAdjustment is set, the supply
	 * item's own quantity then moves by the same amount. sale, poItem and pori only supply links
	 * and checks, and each may be null.
	 */
	public void modifySupplyInventory(
			final Facility.Id facilityId,
			final Double quantityChange,
			final SupplyItem.Id supplyItemId,
			final Sale sale,
			final PurchaseOrderItem poItem,
		    final PurchaseOrderReceivedItem pori,
			DateTime expiryDate,
			String batchNumber,
			final boolean isInitialAdjustment,
			final SQLiteDatabase dbConn) {

		PurchaseOrderItem.Id poiId = poItem != null ? 
				poItem.getId() : null;
		
		// The received-item id is taken only from pori and is never derived from anything else.
		final PurchaseOrderReceivedItem.Id poriId = pori != null ?
				pori.getId() : null;
		
		// fall back to the purchase order item of the received item
		if (poiId == null) {
			poiId = pori != null ?
					pori.getPurchaseOrderItemId() : null;
		}
		
		// A zero change is rejected outright; the comparison uses Util.doubleEquals rather than
		// ==.
		if(Util.doubleEquals(quantityChange, 0.)) {
			throw new RuntimeException(
					"quantity change cannot be 0");
		}
		// A sale can only remove stock.
		if(quantityChange > 0. && sale != null) {
			throw new RuntimeException(
					"quantity change cannot be >0 for a sale");
		}
		// Example: a PO item with a received quantity of 10 must be applied as +10, and any other
		// change throws.
		if(poItem != null && !Util.doubleEquals(quantityChange, poItem.getReceivedQuantity())) {
			throw new RuntimeException(
					"quantity change must match po item's quantity");
		}
		// The change must be the sale quantity negated; for example, a sale of 3 units must come
		// with -3.
		if(sale != null && !Util.doubleEquals(quantityChange, -sale.getSupplyQuantity())) {
			throw new RuntimeException(
					"quantity change must match sale's quantity");
		}
		
		SupplyItem supplyItem = getSupplyItem(
				supplyItemId,
				dbConn);
		
		// check that the supply item is consistent
		if(!isInitialAdjustment) {
			List<SupplyItemBatch>                      sibatches = 
					getAllSupplyItemBatchesWithSupplyItemId(
							supplyItemId, true, dbConn);
			
			Double sumOfBatches = 0d;
			for(SupplyItemBatch sib : sibatches) {
				sumOfBatches += sib.getQuantityRemaining();
			}
			if(!Util.doubleEquals(sumOfBatches, supplyItem.getQuantity())) {
			}
		}
		
		// this date should be the same for every record of this change
		DateTime now = DateTime.now();
		
		// Starts at the full change. In the negative branch, each amount taken from a batch is
		// added back until it reaches zero; for example, -7 becomes -2 after 5 is taken.
		Double quantityRemainingToAccountFor = quantityChange;
		// Incoming stock: the whole amount becomes one new batch, and no existing batch is
		// touched.
		if (quantityRemainingToAccountFor > 0.) {			
			// A missing expiry date or batch number is taken from the PO item, so received stock
			// carries the order's details. With no poItem they stay as passed, possibly null.
			if(expiryDate == null && poItem != null) {
				expiryDate = poItem.getExpiryDate();
			}
			if(batchNumber == null && poItem != null) {
				batchNumber = poItem.getBatchNumber();
			}
			// Both quantityRemaining and quantityWhenAdded start at the change, so +20 gives a
			// batch holding 20 of 20, stamped with the shared timestamp now.
			SupplyItemBatch sib = new SupplyItemBatch(
					SupplyItemBatch.Id.UNASSIGNED,
					now,
					supplyItemId,
					expiryDate,
    				batchNumber,
					poiId,
					poriId,
					quantityChange,
					quantityChange,
					isInitialAdjustment,
					facilityId,
					"ADD");
			
			// The batch is inserted before the log so that sib has its generated id for the log's
			// batch link.
			addSupplyItemBatch(sib, dbConn);
			
			// create a record for the initial change
			SupplyInventoryChangeLog sicl = new SupplyInventoryChangeLog(
					SupplyInventoryChangeLog.Id.UNASSIGNED,
					now,
					supplyItemId,
					quantityChange,
					sib.getId(),
					poiId,
					poriId,
					null,
					facilityId,
					"ADD");
			
			// The log row carries the same timestamp, item, amount and order links as the batch.
			// Its sale link is null, because a sale with a positive change was rejected above.
			addSupplyInventoryChangeLog(sicl, dbConn);
			
		} else if (quantityRemainingToAccountFor < 0.) {
			// Only batches with stock left are loaded. The order in which
			// getAllSupplyItemBatchesWithSupplyItemId returns them decides which batches are drawn
			// first within each pass.
			List<SupplyItemBatch> sibatches = 
				getAllSupplyItemBatchesWithSupplyItemId(supplyItemId, false /* don't include empty */, dbConn);
			// Pass 0 draws only from batches that match the requested batch number and expiry
			// date, plus any batch missing either of those. Pass 1 draws from whatever is still
			// left in any batch. Example: removing 7 with batch A (5, matching) and batch B (10,
			// other) takes 5 from A in pass 0 and 2 from B in pass 1.
			for(int pass = 0; pass < 2; pass++) {
				for(SupplyItemBatch sib : sibatches) {
					// for the fist pass, only from the
					// specific batch and expiry date
					if(pass == 0 &&
							sib.getBatchNumber() != null &&
							sib.getExpiryDate() != null &&
							(!sib.getBatchNumber().equals(batchNumber) ||
							!sib.getExpiryDate().equals(expiryDate))) {
						// In pass 0, a batch with both a number and an expiry is skipped unless
						// both equal the requested ones. If batchNumber or expiryDate is null,
						// every batch that has both set is skipped in that pass.
						continue;
					}
					// Leaves this pass's loop once the change is covered. Pass 1 then stops at
					// this check on its very first batch.
					if(Util.doubleEquals(quantityRemainingToAccountFor, 0.)) {
						break;
					}
					// make sure there is enough quantity left in this particular
					// supply item batch before beginning deeper logic
					if(Util.doubleEquals(sib.getQuantityRemaining(), 0.)) {
						// Batch objects are updated in memory, so a batch emptied during pass 0
						// stays in the list for pass 1 with 0 remaining and is skipped here.
						continue;
					}
					// Takes the smaller of what the batch holds and what is still owed. Owing 7
					// from a batch of 5 takes 5, and owing 2 from a batch of 10 takes 2, so no
					// batch goes below zero.
					final Double quantityMovedBatchToBatch = Math.min(
							sib.getQuantityRemaining(),
							-quantityRemainingToAccountFor);
					
					// update the sibatch record
					sib.setQuantityRemaining(
							sib.getQuantityRemaining() - 
							quantityMovedBatchToBatch);
					// Marked EDIT; updateSupplyItemBatch keeps it as ADD if the batch is still
					// stored as ADD.
					sib.setSyncType("EDIT");
					updateSupplyItemBatch(sib, dbConn);
					
					// create a record for the inventory change
					SupplyInventoryChangeLog sicl = new SupplyInventoryChangeLog(
							SupplyInventoryChangeLog.Id.UNASSIGNED,
							now,
							supplyItemId,
							-quantityMovedBatchToBatch,
							sib.getId(),
							poiId,
							poriId,
							sale != null ? sale.getId() : null,
							facilityId,
							"ADD");
					
					// One log row per batch drawn from, with the negative amount taken and the
					// sale link when there is a sale, so the logged amounts for this call add up
					// to what the batches gave.
					addSupplyInventoryChangeLog(sicl, dbConn);
					
					// increment the quantity remaining
					quantityRemainingToAccountFor += quantityMovedBatchToBatch;
				}
			}
			// Stock ran out before the change was covered, so the remainder becomes a new batch
			// with a negative quantity. For example, removing 7 when the batches hold 5 in all
			// leaves a batch of -2, so the batch and log changes still add up to the full -7.
			if(!Util.doubleEquals(quantityRemainingToAccountFor, 0.)) {
				// the batches could not cover the change, so record the rest as its own batch
				SupplyItemBatch sib = new SupplyItemBatch(
						SupplyItemBatch.Id.UNASSIGNED,
						now,
						supplyItemId,
						expiryDate,
	    				batchNumber,
						poiId,
						poriId,
						quantityRemainingToAccountFor,
						quantityRemainingToAccountFor,
						isInitialAdjustment,
						facilityId,
						"ADD");
				
				addSupplyItemBatch(sib, dbConn);
				
				// create a record for the initial change
				SupplyInventoryChangeLog sicl = new SupplyInventoryChangeLog(
						SupplyInventoryChangeLog.Id.UNASSIGNED,
						now,
						supplyItemId,
						quantityRemainingToAccountFor,
						sib.getId(),
						poiId,
						poriId,
						sale != null ? sale.getId() : null,
						facilityId,
						"ADD");

				// Its log row mirrors the new negative batch, including the sale link if there is
				// one.
				addSupplyInventoryChangeLog(sicl, dbConn);
			}
		}

		// update the supply item itself
		if(!isInitialAdjustment) {
			// actually make the adjustment
			supplyItem = getSupplyItem(
					supplyItemId, dbConn);
			// The item is read again just before this, so the adjustment starts from the stored
			// row; a quantity of 12 with a change of -7 becomes 5. With isInitialAdjustment the
			// item is left untouched, and only batches and logs are written.
			supplyItem.setQuantity(
					supplyItem.getQuantity() + quantityChange);
			// EDIT lets updateSupplyItem keep an unsynced ADD and raise the item's version, which
			// also makes getSnapshotForSupplyItem create a new snapshot on its next call.
			supplyItem.setSyncType("EDIT");
			updateSupplyItem(supplyItem, dbConn);
		}

		// check that the supply item is consistent
		{
			List<SupplyItemBatch>                      sibatches = 
					getAllSupplyItemBatchesWithSupplyItemId(
							supplyItemId, false, dbConn);
			Double sumOfBatches = 0d;
			for(SupplyItemBatch sib : sibatches) {
				sumOfBatches += sib.getQuantityRemaining();
			}
			if(!Util.doubleEquals(sumOfBatches, supplyItem.getQuantity())) {
			}
		}
	}

	/**
	 * Get-or-create for the single database-version row, always under id 1. If the row is missing,
	 * it is created with version 0.0 and the given facility and marked ADD. Both inner calls
	 * receive openDb rather than db, so with no connection passed they each open their own
	 * database.
	 */
	public DatabaseVersion getDatabaseVersion(
			Facility.Id facilityId,
			SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getReadableDatabase();

		db.acquireReference();
		try {
			DatabaseVersion dv = getDatabaseVersion(new DatabaseVersion.Id(1l), openDb);
			if(dv == null) {
				// The id is fixed at 1 rather than UNASSIGNED, so the helper writes it explicitly
				// and later lookups by id 1 find this row.
				dv = new DatabaseVersion(
						new DatabaseVersion.Id(1l),
						0.,
						facilityId,
						"ADD");
				addDatabaseVersion(dv, openDb);
			}
			return dv;
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	/**
	 * Recomputes one item's reorder quantity from getReorderCountBySupplyItemId and saves it only
	 * when it has changed. A count of -1 is treated as a failure and leaves the item as it is.
	 */
	public void updateSupplyItemReorderQuantity(
			final SupplyItem.Id itemId, SQLiteDatabase... openDb) {
		
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		
		Log.e("updateSupplyItemReorderQuantityById itemId", itemId.toString());
		double reorderCount = getReorderCountBySupplyItemId(itemId, db);
		Log.e("updateSupplyItemReorderQuantityById reorderCount", " " + reorderCount);
		
		try {
			// don't update reorder quantity if it's
			// the default error value
			if(!Util.doubleEquals(reorderCount, -1.)) {
				SupplyItem si =
						getSupplyItem(itemId, openDb);
				
				// Skipping equal values avoids marking the item EDIT and raising its version when
				// nothing changed, which would also lead getSnapshotForSupplyItem to create a new
				// snapshot.
				if(!Util.doubleEquals(
						si.getReorderQuantity(), reorderCount)) {
					si.setReorderQuantity(reorderCount);
					si.setSyncType("EDIT");
					updateSupplyItem(si, openDb);
				}
			}
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	/**
	 * Recalculates the received quantity of every purchase order item in the facility, one item at
	 * a time, by handing each to
	 * ReceivePurchaseOrderActivity.updatePurchaseOrderItemReceivedQuantity together with this
	 * handler and openDb. An empty list does nothing.
	 */
	public void updatePurchaseOrderItemsReceivedCount(
			final Facility.Id facilityId,
			SQLiteDatabase... openDb) {
		
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getReadableDatabase();

		db.acquireReference();
		
		try {

			List<PurchaseOrderItem> poItems = getAllPurchaseOrderItems(
					facilityId, openDb);
			for (PurchaseOrderItem poi : poItems) {
				// recalculate the received quantity for each item
				ReceivePurchaseOrderActivity
						.updatePurchaseOrderItemReceivedQuantity(this, poi,
								openDb);
			}
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}
	
	/**
	 * Walks every supply item of the facility and calls updateSupplyItemReorderQuantity on each,
	 * so what it refreshes is reorder quantities. Each item is read and, if changed, written
	 * separately on the shared openDb.
	 */
	public void updateSupplyItemsReceivedCount(
			final Facility.Id facilityId,
			SQLiteDatabase... openDb) {
		
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getReadableDatabase();

		db.acquireReference();
		
		try {
			List<SupplyItem> items = getAllSupplyItems(
					facilityId, false, false, openDb);
			for (SupplyItem item : items) {
				// recalculate the reorder quantity for each item
				updateSupplyItemReorderQuantity(item.getId(), openDb);
			}
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}

    /**
     * Adds each built-in unit name the facility lacks, comparing by single notation with exact,
     * case-sensitive equality. New units take the name plus "s" as their plural, for example
     * "vial" and "vials", and are marked ADD. The list is read once before the loop; the defaults
     * are all distinct, so one call never adds the same name twice.
     */
    public void populateUnitNames(Facility.Id facilityId, SQLiteDatabase transaction) {
        // add each built-in unit name that isn't there yet
        List<UnitName> unitNames = getAllUnitNames(facilityId, false, transaction);
        String[] defaultNames = { "tablet", "tube", "bottle", "dose", "set", "piece", "jug", "vial",
                "injection"};
        for (String name : defaultNames) {
            // When getAllUnitNames returns null, nothing is added at all, not even the defaults.
            if (unitNames != null) {
                boolean exists = false;
                for (UnitName unit : unitNames) {
                    // A unit that already exists with this notation, for example one named
                    // "tablet", is left as it is.
                    if (unit.getSingleNotation().equals(name)) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    UnitName defaultUnit = new UnitName(
                            UnitName.Id.UNASSIGNED, name, name + "s", "",
                            facilityId, false, "ADD", false);

                    addUnitName(defaultUnit, transaction);
                }
            }
        }
    }

	/**
	 * Local creation path; the object must be marked ADD or the helper throws.
	 */
	public void addDatabaseVersion(DatabaseVersion obj, SQLiteDatabase... openDb){
		addDatabaseVersionHelper(obj, false, openDb);
	}
	
	/**
	 * Path for rows that arrive through sync, which may carry any sync type.
	 */
	public void addDatabaseVersionDuringSync(DatabaseVersion obj, SQLiteDatabase... openDb){
		addDatabaseVersionHelper(obj, true, openDb);
	}
	
	/**
	 * Shared insert path for database versions. Outside sync the object must be marked ADD or this
	 * throws; during sync any sync type is accepted and written. An UNASSIGNED id is left for the
	 * database to generate, any other id is written as given, and obj then takes the row id that
	 * insert returns, or -1 on failure. Every *Helper insert below follows this same shape.
	 */
	public void addDatabaseVersionHelper(DatabaseVersion obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(DatabaseVersion.Id.UNASSIGNED)) {
				values.put("database_version_id", obj.getId().toString());
			}
			values.put("database_version_database_version", Util.stringValue(obj.getDatabaseVersion()));
			values.put("database_version_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("database_version_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new DatabaseVersion.Id(db.insert("dravatec_database_versions", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Same update rules as updateAdminUser: the sync type must be ADD, EDIT or DELETE, an EDIT of
	 * a row still stored as ADD is kept as ADD, and the row is matched by id with the affected-row
	 * count returned.
	 */
	public int updateDatabaseVersion(DatabaseVersion obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// For an EDIT the stored row must exist, because original is dereferenced only in that
			// case.
			DatabaseVersion original = getDatabaseVersion(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("database_version_id", Util.stringValue(obj.getId()));
			values.put("database_version_database_version", Util.stringValue(obj.getDatabaseVersion()));
			values.put("database_version_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("database_version_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_database_versions", values, "database_version_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addPurchaseOrderItem(PurchaseOrderItem obj, SQLiteDatabase... openDb){
		addPurchaseOrderItemHelper(obj, false, openDb);
	}
	
	public void addPurchaseOrderItemDuringSync(PurchaseOrderItem obj, SQLiteDatabase... openDb){
		addPurchaseOrderItemHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a purchase order item and then its received-item children. The children are added
	 * after the parent so that they can point at its new id.
	 */
	public void addPurchaseOrderItemHelper(PurchaseOrderItem obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(PurchaseOrderItem.Id.UNASSIGNED)) {
				values.put("purchase_order_item_id", obj.getId().toString());
			}
			values.put("purchase_order_item_purchase_order_id", Util.stringValue(obj.getPurchaseOrderId()));
			values.put("purchase_order_item_received_quantity", Util.stringValue(obj.getReceivedQuantity()));
			values.put("purchase_order_item_reorder_quantity", Util.stringValue(obj.getReorderQuantity()));
			values.put("purchase_order_item_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("purchase_order_item_supply_item_snapshot_id", Util.stringValue(obj.getSupplyItemSnapshotId()));
			values.put("purchase_order_item_is_received", Util.stringValue(obj.getIsReceived()));
			values.put("purchase_order_item_date_received", Util.stringValue(obj.getDateReceived()));
			values.put("purchase_order_item_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("purchase_order_item_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("purchase_order_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_item_vat", Util.stringValue(obj.getVat()));
			values.put("purchase_order_item_reorder_cost", Util.stringValue(obj.getReorderCost()));
			values.put("purchase_order_item_unit_name_id", Util.stringValue(obj.getUnitNameId()));
			values.put("purchase_order_item_num_selling_units_per_order_unit", Util.stringValue(obj.getNumSellingUnitsPerOrderUnit()));
			values.put("purchase_order_item_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("purchase_order_item_total_cost", Util.stringValue(obj.getTotalCost()));
			values.put("purchase_order_item_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new PurchaseOrderItem.Id(db.insert("dravatec_purchase_order_items", // Table Name
					null, // nullColumnHack
					values)));
			// Each child gets the parent's new id before insert and goes through the non-sync
			// addPurchaseOrderReceivedItem on the same db. Every child must therefore be marked
			// ADD, even when the parent is added during sync.
			if (obj.getChildren() != null)
				for (PurchaseOrderReceivedItem child : obj.getChildren()) {
					child.setPurchaseOrderItemId(obj.getId());
					addPurchaseOrderReceivedItem(child, db);
				}
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Updates the purchase order item row only; its received items are not written here.
	 */
	public int updatePurchaseOrderItem(PurchaseOrderItem obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// Reads the stored item without its children, since only its sync type is needed.
			PurchaseOrderItem original = getPurchaseOrderItemWithoutChildren(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("purchase_order_item_id", Util.stringValue(obj.getId()));
			values.put("purchase_order_item_purchase_order_id", Util.stringValue(obj.getPurchaseOrderId()));
			values.put("purchase_order_item_received_quantity", Util.stringValue(obj.getReceivedQuantity()));
			values.put("purchase_order_item_reorder_quantity", Util.stringValue(obj.getReorderQuantity()));
			values.put("purchase_order_item_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("purchase_order_item_supply_item_snapshot_id", Util.stringValue(obj.getSupplyItemSnapshotId()));
			values.put("purchase_order_item_is_received", Util.stringValue(obj.getIsReceived()));
			values.put("purchase_order_item_date_received", Util.stringValue(obj.getDateReceived()));
			values.put("purchase_order_item_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("purchase_order_item_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("purchase_order_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_item_vat", Util.stringValue(obj.getVat()));
			values.put("purchase_order_item_reorder_cost", Util.stringValue(obj.getReorderCost()));
			values.put("purchase_order_item_unit_name_id", Util.stringValue(obj.getUnitNameId()));
			values.put("purchase_order_item_num_selling_units_per_order_unit", Util.stringValue(obj.getNumSellingUnitsPerOrderUnit()));
			values.put("purchase_order_item_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("purchase_order_item_total_cost", Util.stringValue(obj.getTotalCost()));
			values.put("purchase_order_item_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_purchase_order_items", values, "purchase_order_item_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addPurchaseOrderReceivedItem(PurchaseOrderReceivedItem obj, SQLiteDatabase... openDb){
		addPurchaseOrderReceivedItemHelper(obj, false, openDb);
	}
	
	public void addPurchaseOrderReceivedItemDuringSync(PurchaseOrderReceivedItem obj, SQLiteDatabase... openDb){
		addPurchaseOrderReceivedItemHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts one received item, linked to its order item through
	 * purchase_order_received_item_purchase_order_item_id; addPurchaseOrderItemHelper sets that
	 * link before calling here.
	 */
	public void addPurchaseOrderReceivedItemHelper(PurchaseOrderReceivedItem obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(PurchaseOrderReceivedItem.Id.UNASSIGNED)) {
				values.put("purchase_order_received_item_id", obj.getId().toString());
			}
			values.put("purchase_order_received_item_purchase_order_item_id", Util.stringValue(obj.getPurchaseOrderItemId()));
			values.put("purchase_order_received_item_date_received", Util.stringValue(obj.getDateReceived()));
			values.put("purchase_order_received_item_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("purchase_order_received_item_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("purchase_order_received_item_is_deleted", Util.stringValue(obj.getIsDeleted()));
			values.put("purchase_order_received_item_is_finalized", Util.stringValue(obj.getIsFinalized()));
			values.put("purchase_order_received_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_received_item_received_quantity", Util.stringValue(obj.getReceivedQuantity()));
			values.put("purchase_order_received_item_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new PurchaseOrderReceivedItem.Id(db.insert("dravatec_purchase_order_received_items", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Same update rules as the other update methods, matching the row by received-item id.
	 */
	public int updatePurchaseOrderReceivedItem(PurchaseOrderReceivedItem obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			PurchaseOrderReceivedItem original = getPurchaseOrderReceivedItem(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("purchase_order_received_item_id", Util.stringValue(obj.getId()));
			values.put("purchase_order_received_item_purchase_order_item_id", Util.stringValue(obj.getPurchaseOrderItemId()));
			values.put("purchase_order_received_item_date_received", Util.stringValue(obj.getDateReceived()));
			values.put("purchase_order_received_item_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("purchase_order_received_item_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("purchase_order_received_item_is_deleted", Util.stringValue(obj.getIsDeleted()));
			values.put("purchase_order_received_item_is_finalized", Util.stringValue(obj.getIsFinalized()));
			values.put("purchase_order_received_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_received_item_received_quantity", Util.stringValue(obj.getReceivedQuantity()));
			values.put("purchase_order_received_item_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_purchase_order_received_items", values, "purchase_order_received_item_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addPurchaseOrder(PurchaseOrder obj, SQLiteDatabase... openDb){
		addPurchaseOrderHelper(obj, false, openDb);
	}

	public void addPurchaseOrderDuringSync(PurchaseOrder obj, SQLiteDatabase... openDb){
		addPurchaseOrderHelper(obj, true, openDb);
	}

	/**
	 * Inserts a purchase order, then its items, each of which inserts its own received items, so a
	 * whole order tree goes in top-down on one connection.
	 */
	public void addPurchaseOrderHelper(PurchaseOrder obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			// Once this check passes, the App purchase-order dirty flag is set before any row is
			// written.
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}
			((App)App.getApp()).setPurchaseOrdersAreDirty(true);
			if (!obj.getId().equals(PurchaseOrder.Id.UNASSIGNED)) {
				values.put("purchase_order_id", obj.getId().toString());
			}
			values.put("purchase_order_purchase_date", Util.stringValue(obj.getPurchaseDate()));
			values.put("purchase_order_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("purchase_order_total_ordered", Util.stringValue(obj.getTotalOrdered()));
			values.put("purchase_order_total_received", Util.stringValue(obj.getTotalReceived()));
			values.put("purchase_order_total_purchase_cost", Util.stringValue(obj.getTotalPurchaseCost()));
			values.put("purchase_order_etr", Util.stringValue(obj.getEtr()));
			values.put("purchase_order_status", Util.stringValue(obj.getStatus()));
			values.put("purchase_order_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_sync_type", Util.stringValue(obj.getSyncType()));

			obj.setId(new PurchaseOrder.Id(db.insert("dravatec_purchase_orders", // Table Name
					null, // nullColumnHack
					values)));
			if (obj.getChildren() != null)
				for (PurchaseOrderItem child : obj.getChildren()) {
					// Items get the order's new id first and go through the non-sync
					// addPurchaseOrderItem, so each must be marked ADD.
					child.setPurchaseOrderId(obj.getId());
					addPurchaseOrderItem(child, db);
				}
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Updates only the order row, and sets the App purchase-order dirty flag once the sync type
	 * passes the check.
	 */
	public int updatePurchaseOrder(PurchaseOrder obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}
			((App)App.getApp()).setPurchaseOrdersAreDirty(true);
			// For an EDIT the stored order must exist, because original is dereferenced in that
			// case.
			PurchaseOrder original = getPurchaseOrderWithoutChildren(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("purchase_order_id", Util.stringValue(obj.getId()));
			values.put("purchase_order_purchase_date", Util.stringValue(obj.getPurchaseDate()));
			values.put("purchase_order_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("purchase_order_total_ordered", Util.stringValue(obj.getTotalOrdered()));
			values.put("purchase_order_total_received", Util.stringValue(obj.getTotalReceived()));
			values.put("purchase_order_total_purchase_cost", Util.stringValue(obj.getTotalPurchaseCost()));
			values.put("purchase_order_etr", Util.stringValue(obj.getEtr()));
			values.put("purchase_order_status", Util.stringValue(obj.getStatus()));
			values.put("purchase_order_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("purchase_order_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_purchase_orders", values, "purchase_order_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}

	public void addSupplyItemBatch(SupplyItemBatch obj, SQLiteDatabase... openDb){
		addSupplyItemBatchHelper(obj, false, openDb);
	}

	public void addSupplyItemBatchDuringSync(SupplyItemBatch obj, SQLiteDatabase... openDb){
		addSupplyItemBatchHelper(obj, true, openDb);
	}

	/**
	 * Inserts a supply item batch; outside sync it must be ADD. It also sets the App supply-items
	 * dirty flag, as the batch and supply item add and update methods in this class all do.
	 */
	public void addSupplyItemBatchHelper(SupplyItemBatch obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}
			((App)App.getApp()).setSupplyItemsAreDirty(true);
			if (!obj.getId().equals(SupplyItemBatch.Id.UNASSIGNED)) {
				values.put("supply_item_batch_id", obj.getId().toString());
			}
			values.put("supply_item_batch_date_added", Util.stringValue(obj.getDateAdded()));
			values.put("supply_item_batch_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("supply_item_batch_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("supply_item_batch_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("supply_item_batch_purchase_order_item_id", Util.stringValue(obj.getPurchaseOrderItemId()));
			values.put("supply_item_batch_purchase_order_received_item_id", Util.stringValue(obj.getPurchaseOrderReceivedItemId()));
			values.put("supply_item_batch_quantity_remaining", Util.stringValue(obj.getQuantityRemaining()));
			values.put("supply_item_batch_quantity_when_added", Util.stringValue(obj.getQuantityWhenAdded()));
			values.put("supply_item_batch_is_initial_value", Util.stringValue(obj.getIsInitialValue()));
			values.put("supply_item_batch_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_item_batch_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new SupplyItemBatch.Id(db.insert("dravatec_supply_item_batches", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Batch update used by modifySupplyInventory when stock is drawn. An EDIT of a batch still
	 * stored as ADD stays ADD.
	 */
	public int updateSupplyItemBatch(SupplyItemBatch obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}
			((App)App.getApp()).setSupplyItemsAreDirty(true);
			// For an EDIT the batch row must already exist.
			SupplyItemBatch original = getSupplyItemBatch(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("supply_item_batch_id", Util.stringValue(obj.getId()));
			values.put("supply_item_batch_date_added", Util.stringValue(obj.getDateAdded()));
			values.put("supply_item_batch_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("supply_item_batch_expiry_date", Util.stringValue(obj.getExpiryDate()));
			values.put("supply_item_batch_batch_number", Util.stringValue(obj.getBatchNumber()));
			values.put("supply_item_batch_purchase_order_item_id", Util.stringValue(obj.getPurchaseOrderItemId()));
			values.put("supply_item_batch_purchase_order_received_item_id", Util.stringValue(obj.getPurchaseOrderReceivedItemId()));
			values.put("supply_item_batch_quantity_remaining", Util.stringValue(obj.getQuantityRemaining()));
			values.put("supply_item_batch_quantity_when_added", Util.stringValue(obj.getQuantityWhenAdded()));
			values.put("supply_item_batch_is_initial_value", Util.stringValue(obj.getIsInitialValue()));
			values.put("supply_item_batch_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_item_batch_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_supply_item_batches", values, "supply_item_batch_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addSupplyInventoryChangeLog(SupplyInventoryChangeLog obj, SQLiteDatabase... openDb){
		addSupplyInventoryChangeLogHelper(obj, false, openDb);
	}
	
	public void addSupplyInventoryChangeLogDuringSync(SupplyInventoryChangeLog obj, SQLiteDatabase... openDb){
		addSupplyInventoryChangeLogHelper(obj, true, openDb);
	}

	/**
	 * Inserts one inventory change-log row; modifySupplyInventory writes one for each batch it
	 * adds or draws from. Outside sync the row must be ADD.
	 */
	public void addSupplyInventoryChangeLogHelper(SupplyInventoryChangeLog obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(SupplyInventoryChangeLog.Id.UNASSIGNED)) {
				values.put("supply_inventory_change_log_id", obj.getId().toString());
			}
			values.put("supply_inventory_change_log_timestamp", Util.stringValue(obj.getTimestamp()));
			values.put("supply_inventory_change_log_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("supply_inventory_change_log_quantity_change", Util.stringValue(obj.getQuantityChange()));
			values.put("supply_inventory_change_log_supply_item_batch_id", Util.stringValue(obj.getSupplyItemBatchId()));
			values.put("supply_inventory_change_log_purchase_order_item_id", Util.stringValue(obj.getPurchaseOrderItemId()));
			values.put("supply_inventory_change_log_purchase_order_received_item_id", Util.stringValue(obj.getPurchaseOrderReceivedItemId()));
			values.put("supply_inventory_change_log_sale_id", Util.stringValue(obj.getSaleId()));
			values.put("supply_inventory_change_log_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_inventory_change_log_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new SupplyInventoryChangeLog.Id(db.insert("dravatec_supply_inventory_change_logs", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	public void addSupplyItem(SupplyItem obj, SQLiteDatabase... openDb){
		addSupplyItemHelper(obj, false, openDb);
	}
	
	public void addSupplyItemDuringSync(SupplyItem obj, SQLiteDatabase... openDb){
		addSupplyItemHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a supply item. Outside sync it must be ADD, and an ADD item must carry version 0,
	 * which is checked with Util.assertTrue after the values are built and before the insert.
	 */
	public void addSupplyItemHelper(SupplyItem obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}
			((App)App.getApp()).setSupplyItemsAreDirty(true);
			if (!obj.getId().equals(SupplyItem.Id.UNASSIGNED)) {
				values.put("supply_item_id", obj.getId().toString());
			}
			values.put("supply_item_name", Util.stringValue(obj.getName()));
			values.put("supply_item_description", Util.stringValue(obj.getDescription()));
			values.put("supply_item_reorder_quantity", Util.stringValue(obj.getReorderQuantity()));
			values.put("supply_item_reorder_level", Util.stringValue(obj.getReorderLevel()));
			values.put("supply_item_date_today", Util.stringValue(obj.getDateToday()));
			values.put("supply_item_quantity", Util.stringValue(obj.getQuantity()));
			values.put("supply_item_price", Util.stringValue(obj.getPrice()));
			values.put("supply_item_preferred_supplier_id", Util.stringValue(obj.getPreferredSupplierId()));
			values.put("supply_item_brand", Util.stringValue(obj.getBrand()));
			values.put("supply_item_drug_class", Util.stringValue(obj.getDrugClass()));
			values.put("supply_item_barcode_details", Util.stringValue(obj.getBarcodeDetails()));
			values.put("supply_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_item_unit_name_id", Util.stringValue(obj.getUnitNameId()));
			values.put("supply_item_strength", Util.stringValue(obj.getStrength()));
			values.put("supply_item_preferred_supplier_item_cost", Util.stringValue(obj.getPreferredSupplierItemCost()));
			values.put("supply_item_preferred_supplier_item_sku", Util.stringValue(obj.getPreferredSupplierItemSku()));
			values.put("supply_item_miti_code", Util.stringValue(obj.getMitiCode()));
			values.put("supply_item_deleted", Util.stringValue(obj.getDeleted()));
			values.put("supply_item_version", Util.stringValue(obj.getVersion()));
			values.put("supply_item_sync_type", Util.stringValue(obj.getSyncType()));

			// a newly added item must start at version 0
			if("ADD".equals(obj.getSyncType())) {
				Util.assertTrue(obj.getVersion().equals(0L));
			}
			
			// Inserting Row
			obj.setId(new SupplyItem.Id(db.insert("dravatec_supply_items", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Updates a supply item and raises its stored version by one on every call. Order matters: an
	 * EDIT of an unsynced ADD stays ADD, the version is then set from the stored row, and a DELETE
	 * is finally rewritten as EDIT with deleted set, so the row remains and is marked deleted.
	 */
	public int updateSupplyItem(SupplyItem obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// The stored row must exist for every update, because its version is always read
			// below.
			SupplyItem original = getSupplyItem(obj.getId(), db);
			((App)App.getApp()).setSupplyItemsAreDirty(true);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}
			
			// Taken from the stored row rather than obj, so a stale object still moves forward:
			// stored version 3 becomes 4 even if obj held 1.
			obj.setVersion(original.getVersion() + 1L);
			
			// deletes are stored as an edit that marks the item deleted
			if("DELETE".equals(obj.getSyncType())) {
				// This runs after the ADD check, which reacts only to EDIT, so deleting an item
				// still stored as ADD is written as EDIT.
				obj.setDeleted(true);
				obj.setSyncType("EDIT");
			}
			
			ContentValues values = new ContentValues();
			values.put("supply_item_id", Util.stringValue(obj.getId()));
			values.put("supply_item_name", Util.stringValue(obj.getName()));
			values.put("supply_item_description", Util.stringValue(obj.getDescription()));
			values.put("supply_item_reorder_quantity", Util.stringValue(obj.getReorderQuantity()));
			values.put("supply_item_reorder_level", Util.stringValue(obj.getReorderLevel()));
			values.put("supply_item_date_today", Util.stringValue(obj.getDateToday()));
			values.put("supply_item_quantity", Util.stringValue(obj.getQuantity()));
			values.put("supply_item_price", Util.stringValue(obj.getPrice()));
			values.put("supply_item_preferred_supplier_id", Util.stringValue(obj.getPreferredSupplierId()));
			values.put("supply_item_brand", Util.stringValue(obj.getBrand()));
			values.put("supply_item_drug_class", Util.stringValue(obj.getDrugClass()));
			values.put("supply_item_barcode_details", Util.stringValue(obj.getBarcodeDetails()));
			values.put("supply_item_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_item_unit_name_id", Util.stringValue(obj.getUnitNameId()));
			values.put("supply_item_strength", Util.stringValue(obj.getStrength()));
			values.put("supply_item_preferred_supplier_item_cost", Util.stringValue(obj.getPreferredSupplierItemCost()));
			values.put("supply_item_preferred_supplier_item_sku", Util.stringValue(obj.getPreferredSupplierItemSku()));
			values.put("supply_item_miti_code", Util.stringValue(obj.getMitiCode()));
			values.put("supply_item_deleted", Util.stringValue(obj.getDeleted()));
			values.put("supply_item_version", Util.stringValue(obj.getVersion()));
			values.put("supply_item_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_supply_items", values, "supply_item_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}

    /**
     * Returns the snapshot matching the item's current version, creating and storing one when none
     * exists. Because updateSupplyItem raises the version on each update, the first call after any
     * update adds a new snapshot, while repeated calls without updates return the same one. It
     * opens the writable database when no connection is given, since it may insert.
     */
    public SupplyItemSnapshot getSnapshotForSupplyItem(
            final SupplyItem.Id supplyItemId, SQLiteDatabase... openDb) {
        SQLiteDatabase db;
        if (openDb.length > 0)
            db = openDb[0];
        else
            db = this.getWritableDatabase();

        db.acquireReference();
        // The item must exist, because its version and id are used in the query.
        SupplyItem supplyItem = getSupplyItem(supplyItemId, db);
        try {
            Cursor cursor = db.query(
                    "dravatec_supply_item_snapshots",
                    new String[]{"supply_item_snapshot_id",},
                    "supply_item_snapshot_version" + "= ? AND " +
                            "supply_item_snapshot_supply_item_id" + " = ?",
                    new String[]{supplyItem.getVersion().toString(),
                            supplyItem.getId().toString()},
                            null,
                            null,
                            null,
                            null);
            // Only the id is selected here; the full snapshot is then loaded by id on the same
            // connection, and the cursor is closed before returning.
            if (cursor != null && cursor.moveToFirst()) {
                SupplyItemSnapshot snapshot =
                        getSupplyItemSnapshot(SupplyItemSnapshot.Id.parse(cursor.getString(0)),
                                db);
                cursor.close();
                return snapshot;
            } else {
                if(cursor != null) {
                    cursor.close();
                }
                // no snapshot for this version yet, so add one

                SupplyItemSnapshot snapshot = new SupplyItemSnapshot(SupplyItemSnapshot.Id.UNASSIGNED, supplyItem);
                // Marked ADD so that the non-sync add accepts it. A later lookup finds this row
                // only if it carries the item's version and id, which the helper writes from
                // getVersion and getSupplyItemId.
                snapshot.setSyncType("ADD");
                addSupplyItemSnapshot(snapshot, db);
                return snapshot;
            }
        } finally {
            db.releaseReference();
        }
    }
	
	public void addSupplyItemSnapshot(SupplyItemSnapshot obj, SQLiteDatabase... openDb){
		addSupplyItemSnapshotHelper(obj, false, openDb);
	}
	
	public void addSupplyItemSnapshotDuringSync(SupplyItemSnapshot obj, SQLiteDatabase... openDb){
		addSupplyItemSnapshotHelper(obj, true, openDb);
	}

	
	/**
	 * Inserts a snapshot. Unlike the supply item writers, it sets no App dirty flag and checks no
	 * version.
	 */
	public void addSupplyItemSnapshotHelper(SupplyItemSnapshot obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(SupplyItemSnapshot.Id.UNASSIGNED)) {
				values.put("supply_item_snapshot_id", obj.getId().toString());
			}
			values.put("supply_item_snapshot_name", Util.stringValue(obj.getName()));
			values.put("supply_item_snapshot_description", Util.stringValue(obj.getDescription()));
			values.put("supply_item_snapshot_reorder_quantity", Util.stringValue(obj.getReorderQuantity()));
			values.put("supply_item_snapshot_reorder_level", Util.stringValue(obj.getReorderLevel()));
			values.put("supply_item_snapshot_date_today", Util.stringValue(obj.getDateToday()));
			values.put("supply_item_snapshot_quantity", Util.stringValue(obj.getQuantity()));
			values.put("supply_item_snapshot_price", Util.stringValue(obj.getPrice()));
			values.put("supply_item_snapshot_preferred_supplier_id", Util.stringValue(obj.getPreferredSupplierId()));
			values.put("supply_item_snapshot_brand", Util.stringValue(obj.getBrand()));
			values.put("supply_item_snapshot_drug_class", Util.stringValue(obj.getDrugClass()));
			values.put("supply_item_snapshot_barcode_details", Util.stringValue(obj.getBarcodeDetails()));
			values.put("supply_item_snapshot_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supply_item_snapshot_unit_name_id", Util.stringValue(obj.getUnitNameId()));
			values.put("supply_item_snapshot_strength", Util.stringValue(obj.getStrength()));
			values.put("supply_item_snapshot_preferred_supplier_item_cost", Util.stringValue(obj.getPreferredSupplierItemCost()));
			values.put("supply_item_snapshot_preferred_supplier_item_sku", Util.stringValue(obj.getPreferredSupplierItemSku()));
			values.put("supply_item_snapshot_miti_code", Util.stringValue(obj.getMitiCode()));
			values.put("supply_item_snapshot_deleted", Util.stringValue(obj.getDeleted()));
			values.put("supply_item_snapshot_version", Util.stringValue(obj.getVersion()));
			values.put("supply_item_snapshot_sync_type", Util.stringValue(obj.getSyncType()));
			values.put("supply_item_snapshot_supply_item_id", Util.stringValue(obj.getSupplyItemId()));

			// Inserting Row
			obj.setId(new SupplyItemSnapshot.Id(db.insert("dravatec_supply_item_snapshots", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	public void addSale(Sale obj, SQLiteDatabase... openDb){
		addSaleHelper(obj, false, openDb);
	}
	
	public void addSaleDuringSync(Sale obj, SQLiteDatabase... openDb){
		addSaleHelper(obj, true, openDb);
	}
	
	/**
	 * Writes only the sale row; no batch, log or supply item is touched here. When
	 * modifySupplyInventory is given this sale, it requires a change of minus the sale's quantity.
	 */
	public void addSaleHelper(Sale obj, boolean duringSync, SQLiteDatabase... openDb) {
		final SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(Sale.Id.UNASSIGNED)) {
				values.put("sale_id", obj.getId().toString());
			}
			values.put("sale_supply_item_id", Util.stringValue(obj.getSupplyItemId()));
			values.put("sale_supply_item_snapshot_id", Util.stringValue(obj.getSupplyItemSnapshotId()));
			values.put("sale_creditor_id", Util.stringValue(obj.getCreditorId()));
			values.put("sale_payment_type", Util.stringValue(obj.getPaymentType()));
			values.put("sale_supply_quantity", Util.stringValue(obj.getSupplyQuantity()));
			values.put("sale_amount", Util.stringValue(obj.getAmount()));
			values.put("sale_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("sale_transaction_id", Util.stringValue(obj.getTransactionId()));
			values.put("sale_date", Util.stringValue(obj.getDate()));
			values.put("sale_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new Sale.Id(db.insert("dravatec_sales", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}

	
	public void addSalesTxn(SalesTxn obj, SQLiteDatabase... openDb){
		addSalesTxnHelper(obj, false, openDb);
	}
	
	public void addSalesTxnDuringSync(SalesTxn obj, SQLiteDatabase... openDb){
		addSalesTxnHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a sales transaction with its date and facility; sales refer to one through the
	 * sale_transaction_id column written by addSaleHelper.
	 */
	public void addSalesTxnHelper(SalesTxn obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(SalesTxn.Id.UNASSIGNED)) {
				values.put("sales_txn_id", obj.getId().toString());
			}
			values.put("sales_txn_date", Util.stringValue(obj.getDate()));
			values.put("sales_txn_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("sales_txn_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new SalesTxn.Id(db.insert("dravatec_sales_txns", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	public void addSupplier(Supplier obj, SQLiteDatabase... openDb){
		addSupplierHelper(obj, false, openDb);
	}
	
	public void addSupplierDuringSync(Supplier obj, SQLiteDatabase... openDb){
		addSupplierHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a supplier under the same rules as the other *Helper inserts.
	 */
	public void addSupplierHelper(Supplier obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(Supplier.Id.UNASSIGNED)) {
				values.put("supplier_id", obj.getId().toString());
			}
			values.put("supplier_name", Util.stringValue(obj.getName()));
			values.put("supplier_location", Util.stringValue(obj.getLocation()));
			values.put("supplier_phone_number", Util.stringValue(obj.getPhoneNumber()));
			values.put("supplier_email", Util.stringValue(obj.getEmail()));
			values.put("supplier_delivers_to_facility", Util.stringValue(obj.getDeliversToFacility()));
			values.put("supplier_gives_credit", Util.stringValue(obj.getGivesCredit()));
			values.put("supplier_preferred_reorder_method", Util.stringValue(obj.getPreferredReorderMethod()));
			values.put("supplier_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supplier_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new Supplier.Id(db.insert("dravatec_suppliers", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Same update rules as the other update methods, matching the row by supplier id.
	 */
	public int updateSupplier(Supplier obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// For an EDIT the stored supplier must exist, because original is dereferenced in that
			// case.
			Supplier original = getSupplier(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("supplier_id", Util.stringValue(obj.getId()));
			values.put("supplier_name", Util.stringValue(obj.getName()));
			values.put("supplier_location", Util.stringValue(obj.getLocation()));
			values.put("supplier_phone_number", Util.stringValue(obj.getPhoneNumber()));
			values.put("supplier_email", Util.stringValue(obj.getEmail()));
			values.put("supplier_delivers_to_facility", Util.stringValue(obj.getDeliversToFacility()));
			values.put("supplier_gives_credit", Util.stringValue(obj.getGivesCredit()));
			values.put("supplier_preferred_reorder_method", Util.stringValue(obj.getPreferredReorderMethod()));
			values.put("supplier_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supplier_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_suppliers", values, "supplier_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}

	
	public void addSupplierPersonalInfo(SupplierPersonalInfo obj, SQLiteDatabase... openDb){
		addSupplierPersonalInfoHelper(obj, false, openDb);
	}
	
	public void addSupplierPersonalInfoDuringSync(SupplierPersonalInfo obj, SQLiteDatabase... openDb){
		addSupplierPersonalInfoHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a supplier contact, linked to its supplier through
	 * supplier_personal_info_supplier_id.
	 */
	public void addSupplierPersonalInfoHelper(SupplierPersonalInfo obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(SupplierPersonalInfo.Id.UNASSIGNED)) {
				values.put("supplier_personal_info_id", obj.getId().toString());
			}
			values.put("supplier_personal_info_email", Util.stringValue(obj.getEmail()));
			values.put("supplier_personal_info_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("supplier_personal_info_mobile", Util.stringValue(obj.getMobile()));
			values.put("supplier_personal_info_name", Util.stringValue(obj.getName()));
			values.put("supplier_personal_info_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supplier_personal_info_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new SupplierPersonalInfo.Id(db.insert("dravatec_supplier_personal_infos", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Same update rules as the other update methods, matching the row by its own id.
	 */
	public int updateSupplierPersonalInfo(SupplierPersonalInfo obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			SupplierPersonalInfo original = getSupplierPersonalInfo(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("supplier_personal_info_id", Util.stringValue(obj.getId()));
			values.put("supplier_personal_info_email", Util.stringValue(obj.getEmail()));
			values.put("supplier_personal_info_supplier_id", Util.stringValue(obj.getSupplierId()));
			values.put("supplier_personal_info_mobile", Util.stringValue(obj.getMobile()));
			values.put("supplier_personal_info_name", Util.stringValue(obj.getName()));
			values.put("supplier_personal_info_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("supplier_personal_info_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_supplier_personal_infos", values, "supplier_personal_info_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}

    public void addSettingsValue(SettingsValue obj, SQLiteDatabase... openDb){
        addSettingsValueHelper(obj, false, openDb);
    }

    public void addSettingsValueDuringSync(SettingsValue obj, SQLiteDatabase... openDb){
        addSettingsValueHelper(obj, true, openDb);
    }

    /**
     * Insert path used by setSettingsValue when a setting name is new for the facility.
     */
    public void addSettingsValueHelper(SettingsValue obj, boolean duringSync, SQLiteDatabase... openDb) {
        SQLiteDatabase db;
        if (openDb.length > 0)
            db = openDb[0];
        else
            db = this.getWritableDatabase();

        db.acquireReference();
        try {
            ContentValues values = new ContentValues();
            if (!duringSync && !"ADD".equals(obj.getSyncType())) {
                throw new RuntimeException("Updating an object but sync type isn't set properly");
            }

            if (!obj.getId().equals(SettingsValue.Id.UNASSIGNED)) {
                values.put("settings_value_id", obj.getId().toString());
            }
            values.put("settings_value_facility_id", Util.stringValue(obj.getFacilityId()));
            values.put("settings_value_setting_name", Util.stringValue(obj.getSettingName()));
            values.put("settings_value_setting_value", Util.stringValue(obj.getSettingValue()));
            values.put("settings_value_sync_type", Util.stringValue(obj.getSyncType()));

            // Inserting Row
            obj.setId(new SettingsValue.Id(db.insert("dravatec_settings_values", // Table Name
                    null, // nullColumnHack
                    values)));
        } finally {
            db.releaseReference();

        }
    }

    /**
     * Used by setSettingsValue for an existing name; an EDIT of a setting still stored as ADD is
     * written as ADD.
     */
    public int updateSettingsValue(SettingsValue obj, SQLiteDatabase... openDb) {
        SQLiteDatabase db;
        if (openDb.length > 0)
            db = openDb[0];
        else
            db = this.getWritableDatabase();

        db.acquireReference();
        try {
            if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
                    && !"DELETE".equals(obj.getSyncType())) {
                Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
                throw new RuntimeException("Updating an object but sync type isn't set properly");
            }

            // For an EDIT the stored setting must exist, because original is dereferenced in that
            // case.
            SettingsValue original = getSettingsValue(obj.getId(), db);

            // a user created an add but then edited before syncing.
            // this is allowed so we don't lose the edits.
            if ("EDIT"
                    .equals(obj.getSyncType())
                    && "ADD"
                    .equals(original.getSyncType())) {
                obj.setSyncType("ADD");
            }

            ContentValues values = new ContentValues();
            values.put("settings_value_id", Util.stringValue(obj.getId()));
            values.put("settings_value_facility_id", Util.stringValue(obj.getFacilityId()));
            values.put("settings_value_setting_name", Util.stringValue(obj.getSettingName()));
            values.put("settings_value_setting_value", Util.stringValue(obj.getSettingValue()));
            values.put("settings_value_sync_type", Util.stringValue(obj.getSyncType()));

            int rowUpdated = db
                    .update("dravatec_settings_values", values, "settings_value_id"
                            + " = ?", new String[] { obj.getId().toString() });

            return rowUpdated;
        } finally {
            db.releaseReference();
        }
    }

	/**
	 * Facility types have only a sync entry point here, so they are added with whatever sync type
	 * the incoming object carries.
	 */
	public void addFacilityTypeDuringSync(FacilityType obj, SQLiteDatabase... openDb){
		addFacilityTypeHelper(obj, true, openDb);
	}

	/**
	 * addFacilityTypeDuringSync passes true, so the ADD check never applies on that path.
	 */
	public void addFacilityTypeHelper(FacilityType obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(FacilityType.Id.UNASSIGNED)) {
				values.put("facility_type_id", obj.getId().toString());
			}
			values.put("facility_type_name", Util.stringValue(obj.getName()));
			values.put("facility_type_description", Util.stringValue(obj.getDescription()));
			values.put("facility_type_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new FacilityType.Id(db.insert("dravatec_facility_types", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}

	
	/**
	 * Countries are also added only through sync, with any sync type.
	 */
	public void addCountryDuringSync(Country obj, SQLiteDatabase... openDb){
		addCountryHelper(obj, true, openDb);
	}
	
	public void addCountryHelper(Country obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(Country.Id.UNASSIGNED)) {
				values.put("country_id", obj.getId().toString());
			}
			values.put("country_english_name", Util.stringValue(obj.getEnglishName()));
			values.put("country_french_name", Util.stringValue(obj.getFrenchName()));
			values.put("country_code", Util.stringValue(obj.getCode()));
			values.put("country_currency_name", Util.stringValue(obj.getCurrencyName()));
			values.put("country_currency_code", Util.stringValue(obj.getCurrencyCode()));
			values.put("country_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new Country.Id(db.insert("dravatec_countries", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	

	
	public void addAppUser(AppUser obj, SQLiteDatabase... openDb){
		addAppUserHelper(obj, false, openDb);
	}
	
	public void addAppUserDuringSync(AppUser obj, SQLiteDatabase... openDb){
		addAppUserHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts an app user's username, passcode and facility under the shared *Helper rules.
	 */
	public void addAppUserHelper(AppUser obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(AppUser.Id.UNASSIGNED)) {
				values.put("app_user_id", obj.getId().toString());
			}
			values.put("app_user_username", Util.stringValue(obj.getUsername()));
			values.put("app_user_passcode", Util.stringValue(obj.getPasscode()));
			values.put("app_user_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("app_user_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new AppUser.Id(db.insert("dravatec_app_users", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	public int updateAppUser(AppUser obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// For an EDIT the stored app user must exist, because original is dereferenced in that
			// case.
			AppUser original = getAppUser(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}

			ContentValues values = new ContentValues();
			values.put("app_user_id", Util.stringValue(obj.getId()));
			values.put("app_user_username", Util.stringValue(obj.getUsername()));
			values.put("app_user_passcode", Util.stringValue(obj.getPasscode()));
			values.put("app_user_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("app_user_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_app_users", values, "app_user_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addUnitName(UnitName obj, SQLiteDatabase... openDb){
		addUnitNameHelper(obj, false, openDb);
	}
	
	public void addUnitNameDuringSync(UnitName obj, SQLiteDatabase... openDb){
		addUnitNameHelper(obj, true, openDb);
	}
	
	public void addUnitNameHelper(UnitName obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(UnitName.Id.UNASSIGNED)) {
				values.put("unit_name_id", obj.getId().toString());
			}
			values.put("unit_name_single_notation", Util.stringValue(obj.getSingleNotation()));
			values.put("unit_name_plural_notation", Util.stringValue(obj.getPluralNotation()));
			values.put("unit_name_description", Util.stringValue(obj.getDescription()));
			values.put("unit_name_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("unit_name_deleted", Util.stringValue(obj.getDeleted()));
			values.put("unit_name_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new UnitName.Id(db.insert("dravatec_unit_names", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	
	/**
	 * Same as the other update methods, except that a DELETE is rewritten as an EDIT with deleted
	 * set, after the ADD check, so the unit name row remains.
	 */
	public int updateUnitName(UnitName obj, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			if (!"EDIT".equals(obj.getSyncType()) && !"ADD".equals(obj.getSyncType())
					&& !"DELETE".equals(obj.getSyncType())) {
				Log.e("Miti.SyncActivity.updateTypeName", "Updating an object but sync type isn't set properly");
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			// For an EDIT the stored unit name must exist, because original is dereferenced in
			// that case.
			UnitName original = getUnitName(obj.getId(), db);

			// a user created an add but then edited before syncing.
			// this is allowed so we don't lose the edits.
			if ("EDIT"
					.equals(obj.getSyncType())
					&& "ADD"
							.equals(original.getSyncType())) {
				obj.setSyncType("ADD");
			}
			
			// deletes are stored as an edit that marks the unit name deleted
			if("DELETE".equals(obj.getSyncType())) {
				obj.setDeleted(true);
				obj.setSyncType("EDIT");
			}

			ContentValues values = new ContentValues();
			values.put("unit_name_id", Util.stringValue(obj.getId()));
			values.put("unit_name_single_notation", Util.stringValue(obj.getSingleNotation()));
			values.put("unit_name_plural_notation", Util.stringValue(obj.getPluralNotation()));
			values.put("unit_name_description", Util.stringValue(obj.getDescription()));
			values.put("unit_name_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("unit_name_deleted", Util.stringValue(obj.getDeleted()));
			values.put("unit_name_sync_type", Util.stringValue(obj.getSyncType()));

			int rowUpdated = db
					.update("dravatec_unit_names", values, "unit_name_id"
							+ " = ?", new String[] { obj.getId().toString() });

			return rowUpdated;
		} finally {
			db.releaseReference();
		}
	}
	
	public void addCreditor(Creditor obj, SQLiteDatabase... openDb){
		addCreditorHelper(obj, false, openDb);
	}
	
	public void addCreditorDuringSync(Creditor obj, SQLiteDatabase... openDb){
		addCreditorHelper(obj, true, openDb);
	}
	
	/**
	 * Inserts a creditor with its amount owed under the shared *Helper rules.
	 */
	public void addCreditorHelper(Creditor obj, boolean duringSync, SQLiteDatabase... openDb) {
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();
		
		db.acquireReference();
		try {
			ContentValues values = new ContentValues();
			if (!duringSync && !"ADD".equals(obj.getSyncType())) {
				throw new RuntimeException("Updating an object but sync type isn't set properly");
			}

			if (!obj.getId().equals(Creditor.Id.UNASSIGNED)) {
				values.put("creditor_id", obj.getId().toString());
			}
			values.put("creditor_name", Util.stringValue(obj.getName()));
			values.put("creditor_phone_number", Util.stringValue(obj.getPhoneNumber()));
			values.put("creditor_date_created", Util.stringValue(obj.getDateCreated()));
			values.put("creditor_amount_owed", Util.stringValue(obj.getAmountOwed()));
			values.put("creditor_facility_id", Util.stringValue(obj.getFacilityId()));
			values.put("creditor_sync_type", Util.stringValue(obj.getSyncType()));

			// Inserting Row
			obj.setId(new Creditor.Id(db.insert("dravatec_creditors", // Table Name
					null, // nullColumnHack
					values)));
		} finally {
			db.releaseReference();

		}
	}
	

	// Delete all records in the named table
	public void deleteFromTable(String tblName, SQLiteDatabase... openDb) {
		// Deletes every row of tblName, on the caller's connection when one is given. saveMetadata
		// passes its openDb here so that clearing the table and its later insert share one
		// transaction.
		SQLiteDatabase db;
		if (openDb.length > 0)
			db = openDb[0];
		else
			db = this.getWritableDatabase();

		db.acquireReference();
		try {
			// null means "delete everything"
			db.delete(tblName, null, null);

			Log.d("Deleted data from table: ", tblName);
		} finally {
			db.releaseReference();
			if (openDb.length == 0)
				;
		}
	}	
}
