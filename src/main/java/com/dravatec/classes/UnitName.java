/*
 * Describes a unit of measure for a facility through singular and plural notations, a description,
 * a deleted flag, a sync type and a selection flag. Besides the id, only the deleted, sync type
 * and selection values have setters. Parcelling packs the fields into one Bundle, as strings for
 * all but the selection flag, and reads them back by the same keys.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

public class UnitName implements Parcelable {

    private Id mId;
    private String mSingleNotation;
    private String mPluralNotation;
    private String mDescription;
    private Facility.Id mFacilityId;
    private Boolean mDeleted = false;
    private String mSyncType;
    private boolean mSelected;

    /**
     * Id and facility id are asserted non-null; description and sync type may be null.
     */
    public UnitName(Id id, String singleNotation, String pluralNotation, String description, Facility.Id facilityId, Boolean deleted, final String syncType, boolean selected) {

        Util.assertTrue(id != null);
        mId = id;

        // Both notations turn "" into null before asserting, so an empty notation fails the same
        // way a missing one does.
        mSingleNotation = ((singleNotation == null) || singleNotation.isEmpty()) ? null : singleNotation;
        Util.assertTrue(mSingleNotation != null);

        mPluralNotation = ((pluralNotation == null) || pluralNotation.isEmpty()) ? null : pluralNotation;
        Util.assertTrue(mPluralNotation != null);

        mDescription = description;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        // A null deleted defaults to false here, whereas setDeleted asserts non-null instead of
        // defaulting.
        mDeleted = (deleted != null) ? deleted : false;

        mSyncType = syncType;

        mSelected = selected;
    }

    public Id getId() { return mId; }

    public void setId(final Id value) {

        Util.assertTrue(value != null);
        mId = value;
    }

    public String getSingleNotation() { return mSingleNotation; }

    public String getPluralNotation() { return mPluralNotation; }

    public String getDescription() { return mDescription; }

    public Facility.Id getFacilityId() { return mFacilityId; }

    public Boolean getDeleted() { return mDeleted; }

    public void setDeleted(final Boolean value) {

        Util.assertTrue(value != null);
        mDeleted = value;
    }

    public String getSyncType() { return mSyncType; }

    public void setSyncType(final String value) {

        // Empty strings are stored as null; the constructor stores syncType unchanged.
        mSyncType = ((value == null) || value.isEmpty()) ? null : value;
    }

    public boolean getSelected() { return mSelected; }

    public void setSelected(final boolean value) { mSelected = value; }

    /**
     * Goes through the constructor again, so its assertions and the deleted default apply; Id
     * objects are shared rather than copied.
     */
    public UnitName clone() {

        return new UnitName(getId(), getSingleNotation(), getPluralNotation(),
                getDescription(), getFacilityId(), getDeleted(), getSyncType(),
                getSelected());
    }

    public static final Parcelable.Creator<UnitName> CREATOR = new Parcelable.Creator<UnitName>()
    {
        public UnitName createFromParcel(Parcel in)
        {
            return new UnitName(in);
        }

        public UnitName[] newArray(int size)
        {
            return new UnitName[size];
        }
    };

    /**
     * Fields come only from readFromParcel, without the constructor's assertions or the deleted
     * default.
     */
    public UnitName(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        final Bundle bundle = new Bundle();
        bundle.putString("unit_name_id", Util.stringValue(mId));
        bundle.putString("unit_name_single_notation", Util.stringValue(mSingleNotation));
        bundle.putString("unit_name_plural_notation", Util.stringValue(mPluralNotation));
        bundle.putString("unit_name_description", Util.stringValue(mDescription));
        bundle.putString("unit_name_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("unit_name_deleted", Util.stringValue(mDeleted));
        bundle.putString("unit_name_sync_type", Util.stringValue(mSyncType));
        // Selection is written with putBoolean and read back with getBoolean, which gives false if
        // the key is missing.
        bundle.putBoolean("unit_name_selected", mSelected);

        dest.writeBundle(bundle);
    }


    @Override
    public int describeContents() { return 0; }

    private void readFromParcel(Parcel in) {

        // Keys and parsers here must stay paired with writeToParcel, since each stored string is
        // parsed back according to its type.
        final Bundle bundle = in.readBundle();
        mId = Id.parse(bundle.getString("unit_name_id"));
        mSingleNotation = Util.parseString(bundle.getString("unit_name_single_notation"));
        mPluralNotation = Util.parseString(bundle.getString("unit_name_plural_notation"));
        mDescription = Util.parseString(bundle.getString("unit_name_description"));
        mFacilityId = Facility.Id.parse(bundle.getString("unit_name_facility_id"));
        mDeleted = Util.parseBoolean(bundle.getString("unit_name_deleted"));
        mSyncType = Util.parseString(bundle.getString("unit_name_sync_type"));
        mSelected = bundle.getBoolean("unit_name_selected");
    }

    public static class Id extends ClassId {

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(final long id) {
            super(id);
        }

        public static Id parse(final String id) {
            // Null or empty text gives null; otherwise Long.parseLong is used, so "3" gives new
            // Id(3) and text that is not a number throws NumberFormatException.
            return (((id != null) && (id.length() != 0)) ? new Id(Long.parseLong(id)) : null);
        }
    }
}
