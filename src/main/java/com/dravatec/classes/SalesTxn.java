/*
 * Holds a sales transaction header, made up of its id, date, facility and sync type, which Sale
 * records point back to through their transaction id. The constructor asserts that id, date and
 * facility are present, while sync type may be null. writeToParcel stores the four fields as
 * strings in one Bundle, and the Parcel constructor parses them back with the matching parse
 * methods.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class SalesTxn implements Parcelable {

    private Id mId;
    private DateTime mDate;
    private Facility.Id mFacilityId;
    private String mSyncType;

    public SalesTxn(Id id,
                    DateTime date,
                    Facility.Id facilityId,
                    String syncType) {

        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(date != null);
        mDate = date;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public DateTime getDate() {
        return mDate;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    /**
     * Goes through the checking constructor again and passes the same field references, so the
     * copy shares the id, date and facility objects.
     */
    public SalesTxn clone() {
        return new SalesTxn(getId(),
                        getDate(),
                        getFacilityId(),
                        getSyncType());
    }

    public static final String ID_KEY = "sales_txn_id";
    public static final String DATE_KEY = "sales_txn_date";
    public static final String FACILITY_ID_KEY = "sales_txn_facility_id";
    public static final String SYNC_TYPE_KEY = "sales_txn_sync_type";

    public static final Parcelable.Creator<SalesTxn> CREATOR = new Parcelable.Creator<SalesTxn>() {
        public SalesTxn createFromParcel(Parcel in) {
            return new SalesTxn(in);
        }

        public SalesTxn[] newArray(int size) {
            return new SalesTxn[size];
        }
    };

    /**
     * Skips the non-null checks; an id or facility key that is missing or empty comes back as
     * null.
     */
    public SalesTxn(Parcel in) { readFromParcel(in); }

    /**
     * Unlike Sale, nothing follows the Bundle, so readFromParcel reads only the Bundle.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();

        b.putString(ID_KEY, Util.stringValue(mId));
        b.putString(DATE_KEY, Util.stringValue(mDate));
        b.putString(FACILITY_ID_KEY, Util.stringValue(mFacilityId));
        b.putString(SYNC_TYPE_KEY, Util.stringValue(mSyncType));

        dest.writeBundle(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();

        mId = Id.parse(b.getString(ID_KEY));
        mDate = Util.parseDateTime(b.getString(DATE_KEY));
        mFacilityId = Facility.Id.parse(b.getString(FACILITY_ID_KEY));
        mSyncType = Util.parseString(b.getString(SYNC_TYPE_KEY));
    }

    /**
     * ClassId
     *  - Wrapper Class for the type of the primary Key
     *  - Used to enforce proper types in application logic (i.e. methods / parameters)
     */
    public static class Id extends ClassId {

        public static final SalesTxn.Id UNASSIGNED = new SalesTxn.Id(-1);
        public static final SalesTxn.Id NULL = new SalesTxn.Id(0);

        public Id(long id) { super(id); }

        /**
         * null or "" yields null; any other text must be a whole number or Long.parseLong throws
         * NumberFormatException.
         */
        public static Id parse(String id) {
            if (id == null || id.length() == 0) {
                return null;
            } else {
                return new Id(Long.parseLong(id));
            }
        }
    }
}
