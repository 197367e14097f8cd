/*
 * Holds one database version number with its facility id and sync type, and moves it between
 * Android components as a Parcelable. The id, version and facility id must be non-null when built.
 * The version can be replaced later through a setter that keeps the same rule. All fields go into
 * one Bundle as strings and are parsed back under the same "database_version_" keys.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;

import com.dravatec.utilities.Util;

public class DatabaseVersion implements android.os.Parcelable {

    /**
     * Typed numeric key with shared instances for -1 and 0.
     */
    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        public final static Id UNASSIGNED = new Id(-1);
        public final static Id NULL = new Id(0);
        public static Id parse(String id) {
            // Null or "" returns null; "3" becomes Id 3; non-numeric text throws from
            // Long.parseLong.
            if ((id == null) || (id.length() == 0)) return null;
            return new Id(Long.parseLong(id));
        }
    }

    private Id mId;
    private Double mDatabaseVersion;
    private Facility.Id mFacilityId;
    private String mSyncType;

    public DatabaseVersion(Id id, Double databaseVersion, Facility.Id facilityId, String syncType) {
        Util.assertTrue((id != null));
        mId = id;
        // Only null is rejected; the version value itself is not range-checked.
        Util.assertTrue((databaseVersion != null));
        mDatabaseVersion = databaseVersion;
        Util.assertTrue((facilityId != null));
        mFacilityId = facilityId;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id value) {
        Util.assertTrue((value != null));
        mId = value;
    }

    public Double getDatabaseVersion() {
        return mDatabaseVersion;
    }

    /**
     * Same non-null rule as the constructor, so a version can be changed but not cleared.
     */
    public void setDatabaseVersion(Double value) {
        Util.assertTrue((value != null));
        mDatabaseVersion = value;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public void setSyncType(String value) {
        // Stores "" as null, unlike the constructor, which keeps an empty sync type.
        mSyncType = (value == null) || value.isEmpty() ? null : value;
    }

    @Override
    public DatabaseVersion clone() {
        // The copy is checked again by the constructor and shares the Id and Double references.
        return new DatabaseVersion(getId(), getDatabaseVersion(), getFacilityId(), getSyncType());
    }

    public DatabaseVersion(Parcel in) {
        // Fields come straight from the Bundle and skip the constructor's checks.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("database_version_id", Util.stringValue(mId));
        bundle.putString("database_version_database_version", Util.stringValue(mDatabaseVersion));
        bundle.putString("database_version_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("database_version_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(android.os.Parcel in) {
        Bundle bundle = in.readBundle();
        mId = Id.parse(bundle.getString("database_version_id"));
        // The version is read back from its text form by Util.parseDouble, pairing with
        // Util.stringValue in writeToParcel.
        mDatabaseVersion = Util.parseDouble(bundle.getString("database_version_database_version"));
        mFacilityId = Facility.Id.parse(bundle.getString("database_version_facility_id"));
        mSyncType = Util.parseString(bundle.getString("database_version_sync_type"));
    }

    public static final android.os.Parcelable.Creator<DatabaseVersion> CREATOR = new android.os.Parcelable.Creator<DatabaseVersion>() {
        @Override
        public DatabaseVersion createFromParcel(android.os.Parcel in) {
            return new DatabaseVersion(in);
        }

        @Override
        public DatabaseVersion[] newArray(int size) {
            return new DatabaseVersion[size];
        }
    };
}
