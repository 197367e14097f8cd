/*
 * Holds one supplier contact record (email, mobile and name) tied to a supplier and a facility,
 * and carries it between Android components as a Parcelable. The main constructor checks the three
 * identifiers with Util.assertTrue. clone() rebuilds a copy through that same constructor, and the
 * nested Id type builds identifiers from text. writeToParcel turns every field into a string
 * inside one Bundle, and readFromParcel reads the same keys back through the type-specific parse
 * helpers, so the key strings in both methods must stay in step.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

public class SupplierPersonalInfo implements Parcelable {
    /**
     * Only id, supplierId and facilityId go through Util.assertTrue; the other four may be null.
     * syncType is stored as given, without the empty-to-null step that setSyncType applies.
     */
    public SupplierPersonalInfo(Id id, String email, Supplier.Id supplierId, String mobile, String name, Facility.Id facilityId, String syncType) {
        Util.assertTrue(id != null);
        mId = id;
        mEmail = email;
        Util.assertTrue(supplierId != null);
        mSupplierId = supplierId;
        mMobile = mobile;
        mName = name;
        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    /**
     * Keeps the constructor's non-null rule for id.
     */
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public String getEmail() {
        return mEmail;
    }

    public Supplier.Id getSupplierId() {
        return mSupplierId;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getName() {
        return mName;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public void setSyncType(String value) {
        // Null and "" both end up as null, so setSyncType("") leaves getSyncType() returning null.
        mSyncType = (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Goes through the main constructor, so the asserts run again and the copy shares the same Id
     * and String objects as this one.
     */
    public SupplierPersonalInfo clone() {
        return new SupplierPersonalInfo(getId(), getEmail(), getSupplierId(), getMobile(), getName(), getFacilityId(), getSyncType());
    }

    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        /**
         * Null or empty text yields null rather than an Id; otherwise Long.parseLong decides, so
         * "17" gives Id 17 and non-numeric text throws NumberFormatException.
         */
        public static Id parse(String id) {
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);
    };

    private Id mId;
    private String mEmail;
    private Supplier.Id mSupplierId;
    private String mMobile;
    private String mName;
    private Facility.Id mFacilityId;
    private String mSyncType;

    // --- Implementation for Parcelable ---
    public static final Parcelable.Creator<SupplierPersonalInfo> CREATOR
            = new Parcelable.Creator<SupplierPersonalInfo>() {

        public SupplierPersonalInfo createFromParcel(Parcel in) {
            return new SupplierPersonalInfo(in);
        }

        public SupplierPersonalInfo[] newArray(int size) {
            return new SupplierPersonalInfo[size];
        }
    };

    /**
     * Used by CREATOR; it fills the fields from the Bundle without the main constructor's asserts.
     */
    public SupplierPersonalInfo(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Keys in the Bundle, not the order of the writes, link each field to its reader in
     * readFromParcel.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString("supplier_personal_info_id", Util.stringValue(mId));
        b.putString("supplier_personal_info_email", Util.stringValue(mEmail));
        b.putString("supplier_personal_info_supplier_id", Util.stringValue(mSupplierId));
        b.putString("supplier_personal_info_mobile", Util.stringValue(mMobile));
        b.putString("supplier_personal_info_name", Util.stringValue(mName));
        b.putString("supplier_personal_info_facility_id", Util.stringValue(mFacilityId));
        b.putString("supplier_personal_info_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(b);
    }

    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();
        mId = Id.parse(b.getString("supplier_personal_info_id"));
        mEmail = Util.parseString(b.getString("supplier_personal_info_email"));
        mSupplierId = Supplier.Id.parse(b.getString("supplier_personal_info_supplier_id"));
        mMobile = Util.parseString(b.getString("supplier_personal_info_mobile"));
        mName = Util.parseString(b.getString("supplier_personal_info_name"));
        mFacilityId = Facility.Id.parse(b.getString("supplier_personal_info_facility_id"));
        mSyncType = Util.parseString(b.getString("supplier_personal_info_sync_type"));
    }
}
