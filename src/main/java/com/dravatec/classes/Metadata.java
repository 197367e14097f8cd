/*
 * Loads and caches one Metadata object built from the first row of the dravatec_metadata table:
 * admin user id, facility id, a user id, whether that user is an admin, and country id.
 * getInstance queries the table only when nothing is cached or a reload is forced. A forced reload
 * overwrites the cached object's fields rather than replacing it. The class is locked for the
 * whole load, and every query holds a reference on the database connection so that it stays open
 * until the query finishes. clearInstance drops the cache, so the next getInstance call queries
 * the database again.
 */
package com.dravatec.classes;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravatec.database.ReadOnlyDatabaseHandler;

/**
 * Class to hold DravaTec metadata
 */
@SuppressWarnings("unused")
public class Metadata {

    // Singleton instance
    private static Metadata sMd = null;

    // Create the singleton instance, if necessary
    public static Metadata getInstance(ReadOnlyDatabaseHandler db, SQLiteDatabase... openDb) {
        // Never forces a reload, and passes openDb through unchanged.
        return getInstance(db, false, openDb);
    }

    /**
     * Dropping the reference makes the next getInstance call query the database again.
     */
    public static synchronized void clearInstance() {
        if (sMd != null) {
            sMd = null;
        }
    }

    /**
     * The method is synchronized on the class, so calls that arrive together query the database
     * once. When openDb has at least one element, the first one is used instead of asking db for a
     * readable connection.
     */
    public static synchronized Metadata getInstance(ReadOnlyDatabaseHandler db, boolean forceReload, SQLiteDatabase... openDb) {
        if (sMd == null || forceReload) {
            SQLiteDatabase dbConn;
            if (openDb.length > 0)
                dbConn = openDb[0];
            else
                dbConn = db.getReadableDatabase();
            dbConn.acquireReference();//this increases the busy thread counter so it can't be closed
            try {
                if (sMd == null || forceReload) {
                    if (sMd == null) {
                        sMd = getMetadata(dbConn);
                    } else if (forceReload) {
                        // On a forced reload the existing object is updated in place, so callers
                        // that already hold it see the new values.
                        Metadata md = getMetadata(dbConn);//from db
                        sMd.setAdminUserID(md.getAdminUserID());
                        sMd.setCountryID(md.getCountryID());
                        sMd.setFacilityID(md.getFacilityID());
                        // The admin flag is recovered from the Id type that getUserID chose, then
                        // passed back together with the raw long value.
                        boolean isAdminUser = (md.getUserID() instanceof AdminUser.Id);
                        sMd.setUserID(md.getUserID().val(), isAdminUser);
                    }
                }
            } finally {
                dbConn.releaseReference();//this decreases the busy thread counter so it can be closed (if needed)
            }
        }
        return sMd;
    }

    private static Metadata getMetadata(SQLiteDatabase db) {
        // This method takes its own reference, so the connection stays open even when it is called
        // outside getInstance. The finally block releases it on both return paths.
        db.acquireReference();
        try {
            // No selection or limit is given, and only the first row is read. Columns are fetched
            // by their position in this projection, so reordering the array changes which value
            // each field receives.
            Cursor cursor = db.query(
                    "dravatec_metadata",
                    new String[]{
                            "metadata_admin_user_id",
                            "metadata_facility_id",
                            "metadata_user_id_is_admin",
                            "metadata_user_id",
                            "metadata_country_id"
                    },
                    null, null, null, null, null, null);
            Metadata md;
            // The third column counts as admin only when it equals 1; any other value means not
            // admin.
            if (cursor != null && cursor.moveToFirst()) {
                //@formatter:off
                md = new Metadata(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getInt(2) == 1,
                        cursor.getLong(3),
                        cursor.getLong(4)
                );
                //@formatter:on
                cursor.close();
            } else {
                // A null cursor or an empty table gives a default Metadata whose ids are all 0 and
                // whose user is not an admin.
                if (cursor != null)
                    cursor.close();
                md = new Metadata();
            }

            return md;
        } finally {
            db.releaseReference();
        }
    }

    //---Fields
    long mAdminUserId;
    long mFacilityId;
    boolean mUserIdIsAdmin;
    long mUserId;
    long mCountryId;
    //---


    //---Constructors
    private Metadata() {
    }

    private Metadata(
            long adminUserId,
            long facilityid,
            boolean userIdIsAdmin,
            long userid,
            long countryid
    ) {
        mAdminUserId = adminUserId;
        mFacilityId = facilityid;
        mUserIdIsAdmin = userIdIsAdmin;
        mUserId = userid;
        mCountryId = countryid;
    }
    //---


    //---Getters
    public AdminUser.Id getAdminUserID() {
        return new AdminUser.Id(mAdminUserId);
    }

    public Facility.Id getFacilityID() {
        return new Facility.Id(mFacilityId);
    }

    /**
     * The Id type depends on the admin flag, but both types wrap the same mUserId.
     */
    public ClassId getUserID() {
        return (mUserIdIsAdmin) ? new AdminUser.Id(mUserId) : new AppUser.Id(mUserId);
    }

    public boolean isUserAdmin() {
        return mUserIdIsAdmin;
    }

    public Country.Id getCountryID() {
        return new Country.Id(mCountryId);
    }
    //---


    //---Setter
    public void setAdminUserID(AdminUser.Id adminuserid) {
        // The setters keep only the raw long from val(), so a null argument throws
        // NullPointerException.
        mAdminUserId = adminuserid.val();
    }

    public void setFacilityID(Facility.Id facilityid) {
        mFacilityId = facilityid.val();
    }

    public void setUserID(long userId, boolean isAdminUser) {
        mUserIdIsAdmin = isAdminUser;
        mUserId = userId;
    }

    public void setCountryID(Country.Id countryid) {
        mCountryId = countryid.val();
    }
    //---

}
