/*
 * Stores one named setting for a facility as a pair of strings, along with its id and sync type.
 * The constructor and setSettingValue turn an empty name or value into null and then assert it is
 * present, so both must be non-empty. Sync type is stored as given by the constructor but
 * normalised by setSyncType, which turns "" into null. Parcelling packs the five fields as strings
 * in a Bundle under settings_value_ keys, and readFromParcel reads them back.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

public class SettingsValue implements Parcelable {

    private Id mId;
    private Facility.Id mFacilityId; // not nullable, refers to a Facility
    private String mSettingName; // not nullable
    private String mSettingValue; // not nullable
    private String mSyncType;

    public SettingsValue(Id id,
                         Facility.Id facilityId,
                         String settingName,
                         String settingValue,
                         String syncType) {
        super();

        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        if (settingName != null && settingName.isEmpty()) settingName = null; // check for empty string, set to null if needed
        Util.assertTrue(settingName != null);
        mSettingName = settingName;

        if (settingValue != null && settingValue.isEmpty()) settingValue = null; // check for empty string, set to null if needed
        Util.assertTrue(settingValue != null);
        mSettingValue = settingValue;

        mSyncType = syncType;
    }

    public Id getId() { return mId; }
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public Facility.Id getFacilityId() { return mFacilityId; }

    public String getSettingName() { return mSettingName; }

    public String getSettingValue() { return mSettingValue; }
    /**
     * The name and facility have no setters; only the id, the value and the sync type can change
     * after construction.
     */
    public void setSettingValue(String value) {
        if (value != null && value.isEmpty()) value = null; // check for empty string, set to null if needed
        Util.assertTrue(value != null);
        mSettingValue = value;
    }

    public String getSyncType() { return mSyncType; }
    /**
     * Example: setSyncType("") and setSyncType(null) both leave mSyncType null, while the
     * constructor would keep "" as passed.
     */
    public void setSyncType(String value) { if (value == null || value.isEmpty()) { mSyncType = null; } else { mSyncType = value; }}

    /**
     * Rebuilds through the constructor, which again asserts that the name and value are non-empty.
     */
    public SettingsValue clone() {
        return new SettingsValue(
                getId(),
                getFacilityId(),
                getSettingName(),
                getSettingValue(),
                getSyncType()
        );
    }

    public static final String ID_KEY = "settings_value_id";
    public static final String FACILITY_ID_KEY = "settings_value_facility_id";
    public static final String SETTING_NAME_KEY = "settings_value_setting_name";
    public static final String SETTING_VALUE_KEY = "settings_value_setting_value";
    public static final String SYNC_TYPE_KEY = "settings_value_sync_type";

    public static final Parcelable.Creator<SettingsValue> CREATOR = new Parcelable.Creator<SettingsValue>() {
        public SettingsValue createFromParcel(Parcel in) {
            return new SettingsValue(in);
        }

        public SettingsValue[] newArray(int size) {
            return new SettingsValue[size];
        }
    };

    /**
     * Skips the constructor, so an empty or missing name or value in the Bundle is not asserted
     * against here; the stored result is whatever Util.parseString returns.
     */
    public SettingsValue(Parcel in) { readFromParcel(in); }

    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString(ID_KEY, Util.stringValue(mId));
        b.putString(FACILITY_ID_KEY, Util.stringValue(mFacilityId));
        b.putString(SETTING_NAME_KEY, Util.stringValue(mSettingName));
        b.putString(SETTING_VALUE_KEY, Util.stringValue(mSettingValue));
        b.putString(SYNC_TYPE_KEY, Util.stringValue(mSyncType));

        dest.writeBundle(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();

        mId = Id.parse(b.getString(ID_KEY));
        mFacilityId = Facility.Id.parse(b.getString(FACILITY_ID_KEY));
        mSettingName = Util.parseString(b.getString(SETTING_NAME_KEY));
        mSettingValue = Util.parseString(b.getString(SETTING_VALUE_KEY));
        mSyncType = Util.parseString(b.getString(SYNC_TYPE_KEY));
    }

    /**
     * ClassId
     *  - Wrapper Class for the type of the primary Key
     *  - Used to enforce proper types in application logic (i.e. methods / parameters)
     */
    public static class Id extends ClassId {

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(long id) { super(id); }

        /**
         * Example: null or "" gives null, "7" gives new Id(7), and non-numeric text makes
         * Long.parseLong throw NumberFormatException.
         */
        public static Id parse(String id) {
            if (id == null || id.length() == 0) return null;
            else return new Id(Long.parseLong(id));
        }
    }
}
