/*
 * Holds one app login (id, username, passcode, facility id, sync type, admin flag) and carries it
 * across Android components as a Parcelable. The constructor requires id, username, passcode and
 * facility id. The Parcel path writes each field into a Bundle under an "app_user_" key and reads
 * it back under the same key.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;

import com.dravatec.utilities.Util;

public class AppUser implements android.os.Parcelable {

    /**
     * Typed numeric key for this record; the two shared instances hold -1 and 0.
     */
    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        public final static Id UNASSIGNED = new Id(-1);
        public final static Id NULL = new Id(0);
        public static Id parse(String id) {
            // Empty or null text returns null. Non-numeric text makes Long.parseLong throw, so "7"
            // becomes Id 7 and "x7" fails.
            if ((id == null) || (id.length() == 0)) return null;
            return new Id(Long.parseLong(id));
        }
    }

    private Id mId;
    private String mUsername;
    private String mPasscode;
    private Facility.Id mFacilityId;
    private String mSyncType;
    private boolean mIsAdminUser;

    public AppUser(Id id, String username, String passcode, Facility.Id facilityId, String syncType, boolean isAdminUser) {
        Util.assertTrue((id != null));
        mId = id;
        // Empty strings are changed to null before each check, so "" is rejected like null. Sync
        // type is kept exactly as passed, and the admin flag is a primitive that cannot be null.
        username = ((username != null) && (!username.isEmpty())) ? username : null;
        Util.assertTrue((username != null));
        mUsername = username;
        passcode = ((passcode != null) && (!passcode.isEmpty())) ? passcode : null;
        Util.assertTrue((passcode != null));
        mPasscode = passcode;
        Util.assertTrue((facilityId != null));
        mFacilityId = facilityId;
        mSyncType = syncType;
        mIsAdminUser = isAdminUser;
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id value) {
        Util.assertTrue((value != null));
        mId = value;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPasscode() {
        return mPasscode;
    }

    public void setPasscode(String value) {
        value = (value != null) && (!value.isEmpty()) ? value : null;
        Util.assertTrue((value != null));
        mPasscode = value;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public void setSyncType(String value) {
        // An empty string is stored as null here, while the constructor keeps "" as it is.
        mSyncType = (value == null) || value.isEmpty() ? null : value;
    }

    public boolean getIsAdminUser() {
        return mIsAdminUser;
    }

    @Override
    public AppUser clone() {
        // Goes through the constructor again, so a copy of an object read from a Parcel with
        // missing required fields reaches the checks. Id and facility references are shared, not
        // duplicated.
        return new AppUser(getId(), getUsername(), getPasscode(), getFacilityId(), getSyncType(), getIsAdminUser());
    }

    public AppUser(Parcel in) {
        // Assigns fields straight from the Bundle, without the constructor's checks.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("app_user_id", Util.stringValue(mId));
        bundle.putString("app_user_username", Util.stringValue(mUsername));
        bundle.putString("app_user_passcode", Util.stringValue(mPasscode));
        bundle.putString("app_user_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("app_user_sync_type", Util.stringValue(mSyncType));
        // The only field written as a boolean rather than as a string.
        bundle.putBoolean("app_user_is_admin_user", mIsAdminUser);
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(android.os.Parcel in) {
        Bundle bundle = in.readBundle();
        mId = Id.parse(bundle.getString("app_user_id"));
        mUsername = Util.parseString(bundle.getString("app_user_username"));
        mPasscode = Util.parseString(bundle.getString("app_user_passcode"));
        mFacilityId = Facility.Id.parse(bundle.getString("app_user_facility_id"));
        mSyncType = Util.parseString(bundle.getString("app_user_sync_type"));
        // Bundle.getBoolean returns false when the key is absent.
        mIsAdminUser = bundle.getBoolean("app_user_is_admin_user");
    }

    public static final android.os.Parcelable.Creator<AppUser> CREATOR = new android.os.Parcelable.Creator<AppUser>() {
        @Override
        public AppUser createFromParcel(android.os.Parcel in) {
            return new AppUser(in);
        }

        @Override
        public AppUser[] newArray(int size) {
            return new AppUser[size];
        }
    };
}
