/*
 * Holds a facility type's id, name, description and optional sync type. The constructor turns an
 * empty name or description into null and then asserts that both are non-null, so empty text is
 * rejected just like a missing value. For Parcelable, every field, the Id included, is written
 * into one Bundle as a string by Util.stringValue, and readFromParcel parses each one back.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

@SuppressWarnings("unused")
public class FacilityType implements Parcelable {
    /**
     * A unique Id for a FacilityType
     */
    public static class Id extends ClassId {
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(long id) { super(id); }

        public static Id parse(String id) {
            // Uses the same rule as Facility.Id: null or empty text gives null, and "8" gives an
            // Id of 8.
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
    }

    //----- Parcelable -----/

    public static final Parcelable.Creator<FacilityType> CREATOR
            = new Parcelable.Creator<FacilityType>() {
        public FacilityType createFromParcel(Parcel in) {
            return new FacilityType(in);
        }

        public FacilityType[] newArray(int size) {
            return new FacilityType[size];
        }
    };

    //----- Properties -----/

    private Id mId;

    public Id getId() { return mId; }

    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    /**
     * The name of the FacilityType
     */
    private String mName;

    public String getName() { return mName; }

    /**
     * A description of the FacilityType
     */
    private String mDescription;

    public String getDescription() { return mDescription; }

    /**
     * If sync is enabled for this record and, if so, how data should be synced
     */
    private String mSyncType;

    public String getSyncType() { return mSyncType; }

    //----- Construction -----/

    /**
     * Construction
     */
    public FacilityType(Id id, String name, String description, String syncType) {
        Util.assertTrue(id != null);
        mId = id;

        // An empty name becomes null first, so both null and "" fail the assertion below.
        if (name != null && name.isEmpty())
            name = null;
        Util.assertTrue(name != null);
        mName = name;

        // The description gets the same treatment, so it must be non-empty text.
        if (description != null && description.isEmpty())
            description = null;
        Util.assertTrue(description != null);
        mDescription = description;

        // The sync type is optional and is stored exactly as given, including an empty string.
        mSyncType = syncType;
    }

    /**
     * Clone
     */
    public FacilityType clone()
    {
        // The copy goes through the constructor, so it passes the same name and description
        // checks.
        return new FacilityType(getId(), getName(), getDescription(), getSyncType());
    }

    public FacilityType(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @see android.os.Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        // Here the Id is written as a string, where Facility writes a long. readFromParcel must
        // therefore parse it back with Id.parse, and the two methods must agree on that string
        // form.
        bundle.putString("facility_type_id", Util.stringValue(mId));
        bundle.putString("facility_type_name", Util.stringValue(mName));
        bundle.putString("facility_type_description", Util.stringValue(mDescription));
        bundle.putString("facility_type_sync_type", Util.stringValue(mSyncType));

        dest.writeBundle(bundle);
    }

    /**
     * @return always zero
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads from the "in" Parcel the FacilityType specific data
     *
     * @param in A Parcel we use to reconstruct the class
     */
    private void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle();

        // Id.parse turns a null or empty stored string into a null mId.
        mId = Id.parse(bundle.getString("facility_type_id"));
        mName = Util.parseString(bundle.getString("facility_type_name"));
        mDescription = Util.parseString(bundle.getString("facility_type_description"));
        mSyncType = Util.parseString(bundle.getString("facility_type_sync_type"));
    }
}
