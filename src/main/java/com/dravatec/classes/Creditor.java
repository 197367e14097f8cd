/*
 * Holds one creditor (id, name, phone, creation time, amount owed, facility id, sync type) and
 * passes it between Android components as a Parcelable. The constructor requires every field
 * except sync type. The Parcel path turns each value into a string with Util.stringValue and back
 * with the matching Util parse helper. The time and the amount therefore round-trip only if the
 * parse side reads the text the write side produces.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class Creditor implements android.os.Parcelable {

    /**
     * Typed numeric key; the two shared instances hold -1 and 0.
     */
    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        public final static Id UNASSIGNED = new Id(-1);
        public final static Id NULL = new Id(0);
        public static Id parse(String id) {
            // Null or "" yields null; "5" yields Id 5; anything Long.parseLong rejects throws
            // NumberFormatException.
            if ((id == null) || (id.length() == 0)) return null;
            return new Id(Long.parseLong(id));
        }
    }

    private Id mId;
    private String mName;
    private String mPhoneNumber;
    private DateTime mDateCreated;
    private Double mAmountOwed;
    private Facility.Id mFacilityId;
    private String mSyncType;

    public Creditor(Id id, String name, String phoneNumber, DateTime dateCreated, Double amountOwed, Facility.Id facilityId, String syncType) {
        Util.assertTrue((id != null));
        mId = id;
        // An empty name or phone number becomes null, so "" is rejected like a missing value.
        name = ((name != null) && (!name.isEmpty())) ? name : null;
        Util.assertTrue((name != null));
        mName = name;
        phoneNumber = ((phoneNumber != null) && (!phoneNumber.isEmpty())) ? phoneNumber : null;
        Util.assertTrue((phoneNumber != null));
        mPhoneNumber = phoneNumber;
        // Date and amount are checked only for null, not for range, so an amount of 0.0 or -10.5
        // is accepted. The amount is a boxed Double, so a null reaches this check and is not
        // unboxed.
        Util.assertTrue((dateCreated != null));
        mDateCreated = dateCreated;
        Util.assertTrue((amountOwed != null));
        mAmountOwed = amountOwed;
        Util.assertTrue((facilityId != null));
        mFacilityId = facilityId;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    /**
     * The id is the only field with a setter, and the new value must not be null.
     */
    public void setId(Id value) {
        Util.assertTrue((value != null));
        mId = value;
    }

    public String getName() {
        return mName;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public DateTime getDateCreated() {
        return mDateCreated;
    }

    public Double getAmountOwed() {
        return mAmountOwed;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    @Override
    public Creditor clone() {
        // The copy goes through the constructor's checks again and shares the same DateTime,
        // Double and facility Id references.
        return new Creditor(getId(), getName(), getPhoneNumber(), getDateCreated(), getAmountOwed(), getFacilityId(), getSyncType());
    }

    public Creditor(Parcel in) {
        // Fills the fields from the Bundle directly, without the constructor's non-null checks.
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("creditor_id", Util.stringValue(mId));
        bundle.putString("creditor_name", Util.stringValue(mName));
        bundle.putString("creditor_phone_number", Util.stringValue(mPhoneNumber));
        // DateTime and Double are written as text here, and readFromParcel parses them back with
        // Util.parseDateTime and Util.parseDouble.
        bundle.putString("creditor_date_created", Util.stringValue(mDateCreated));
        bundle.putString("creditor_amount_owed", Util.stringValue(mAmountOwed));
        bundle.putString("creditor_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("creditor_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(bundle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(android.os.Parcel in) {
        Bundle bundle = in.readBundle();
        // Each key read here must match its key in writeToParcel, or getString returns null for
        // that field.
        mId = Id.parse(bundle.getString("creditor_id"));
        mName = Util.parseString(bundle.getString("creditor_name"));
        mPhoneNumber = Util.parseString(bundle.getString("creditor_phone_number"));
        mDateCreated = Util.parseDateTime(bundle.getString("creditor_date_created"));
        mAmountOwed = Util.parseDouble(bundle.getString("creditor_amount_owed"));
        mFacilityId = Facility.Id.parse(bundle.getString("creditor_facility_id"));
        mSyncType = Util.parseString(bundle.getString("creditor_sync_type"));
    }

    public static final android.os.Parcelable.Creator<Creditor> CREATOR = new android.os.Parcelable.Creator<Creditor>() {
        @Override
        public Creditor createFromParcel(android.os.Parcel in) {
            return new Creditor(in);
        }

        @Override
        public Creditor[] newArray(int size) {
            return new Creditor[size];
        }
    };
}
