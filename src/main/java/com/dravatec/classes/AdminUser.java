/*
 * Holds one admin account (id, email, phone, username, passcode, sync type) and lets Android pass
 * it between components as a Parcelable. The main constructor checks the required fields. The
 * Parcel path puts every field into one Bundle as a string and reads it back under the same keys,
 * so writeToParcel and readFromParcel must change together.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;

import com.dravatec.utilities.Util;

public class AdminUser implements android.os.Parcelable {

    /**
     * Typed numeric key with two fixed instances holding -1 and 0; parse rebuilds an Id from its
     * text form.
     */
    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        public final static Id UNASSIGNED = new Id(-1);
        public final static Id NULL = new Id(0);
        public static Id parse(String id) {
            // Null or "" gives null instead of an Id. Other text goes to Long.parseLong, so "12"
            // gives Id 12 and "abc" throws NumberFormatException.
            if ((id == null) || (id.length() == 0)) return null;
            return new Id(Long.parseLong(id));
        }
    }

    private Id mId;
    private String mEmail;
    private String mPhone;
    private String mUsername;
    private String mPasscode;
    private String mSyncType;

    public AdminUser(Id id, String email, String phone, String username, String passcode, String syncType) {
        Util.assertTrue((id != null));
        mId = id;
        // An empty string becomes null before the check, so "" fails the same way a missing email
        // does. Phone and sync type are stored as given, even when "".
        email = ((email != null) && (!email.isEmpty())) ? email : null;
        Util.assertTrue((email != null));
        mEmail = email;
        mPhone = phone;
        username = ((username != null) && (!username.isEmpty())) ? username : null;
        Util.assertTrue((username != null));
        mUsername = username;
        passcode = ((passcode != null) && (!passcode.isEmpty())) ? passcode : null;
        Util.assertTrue((passcode != null));
        mPasscode = passcode;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id value) {
        Util.assertTrue((value != null));
        mId = value;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getPhone() {
        return mPhone;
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

    public String getSyncType() {
        return mSyncType;
    }

    public void setSyncType(String value) {
        // Unlike the constructor, this stores an empty sync type as null.
        mSyncType = (value == null) || value.isEmpty() ? null : value;
    }

    @Override
    public AdminUser clone() {
        // Builds the copy through the checking constructor, so the required fields are checked
        // again. The copy holds the same Id and String references as this object.
        return new AdminUser(getId(), getEmail(), getPhone(), getUsername(), getPasscode(), getSyncType());
    }

    public AdminUser(Parcel in) {
        // Fields restored this way are assigned directly and skip the constructor's non-null
        // checks.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("admin_user_id", Util.stringValue(mId));
        bundle.putString("admin_user_email", Util.stringValue(mEmail));
        bundle.putString("admin_user_phone", Util.stringValue(mPhone));
        bundle.putString("admin_user_username", Util.stringValue(mUsername));
        bundle.putString("admin_user_passcode", Util.stringValue(mPasscode));
        bundle.putString("admin_user_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(android.os.Parcel in) {
        Bundle bundle = in.readBundle();
        // A key missing from the Bundle gives null from getString, which Id.parse turns into a
        // null id.
        mId = Id.parse(bundle.getString("admin_user_id"));
        mEmail = Util.parseString(bundle.getString("admin_user_email"));
        mPhone = Util.parseString(bundle.getString("admin_user_phone"));
        mUsername = Util.parseString(bundle.getString("admin_user_username"));
        mPasscode = Util.parseString(bundle.getString("admin_user_passcode"));
        mSyncType = Util.parseString(bundle.getString("admin_user_sync_type"));
    }

    public static final android.os.Parcelable.Creator<AdminUser> CREATOR = new android.os.Parcelable.Creator<AdminUser>() {
        @Override
        public AdminUser createFromParcel(android.os.Parcel in) {
            return new AdminUser(in);
        }

        @Override
        public AdminUser[] newArray(int size) {
            return new AdminUser[size];
        }
    };
}
