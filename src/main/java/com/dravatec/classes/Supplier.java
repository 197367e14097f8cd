/*
 * Holds a supplier tied to a facility: contact details, whether it delivers to the facility and
 * gives credit, its preferred reorder method, a sync type and a selected flag. The constructor
 * asserts that id, name, phone number, both flags, reorder method and facility are present,
 * turning empty strings into null first so "" is rejected, while location and email may be null or
 * empty. The two Boolean flags travel through the parcel as strings via Util.stringValue and
 * Util.parseBoolean, while the selected flag uses Bundle.putBoolean. readFromParcel restores every
 * field from the Bundle without the constructor's checks.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

public class Supplier implements Parcelable {

    private Id mId;
    private String mName; // not nullable
    private String mLocation; // nullable
    private String mPhoneNumber; // not nullable
    private String mEmail; // nullable
    private Boolean mDeliversToFacility; // not nullable
    private Boolean mGivesCredit; // not nullable
    private String mPreferredReorderMethod; // not nullable
    private Facility.Id mFacilityId; // not nullable, refers to a Facility
    private String mSyncType;
    private boolean mSelected;

    public Supplier(Id id,
                    String name,
                    String location,
                    String phoneNumber,
                    String email,
                    Boolean deliversToFacility,
                    Boolean givesCredit,
                    String preferredReorderMethod,
                    Facility.Id facilityId,
                    String syncType,
                    boolean selected) {
        super();

        Util.assertTrue(id != null);
        mId = id;

        if (name != null && name.isEmpty()) name = null; // check for empty string, set to null if needed
        Util.assertTrue(name != null);
        mName = name;
        // Location is stored unchecked and an empty string is not converted, so "" and null both
        // remain possible.
        mLocation = location;

        if (phoneNumber != null && phoneNumber.isEmpty()) phoneNumber = null; // check for empty string, set to null if needed
        Util.assertTrue(phoneNumber != null);
        mPhoneNumber = phoneNumber;

        // Email, like location, is kept exactly as given.
        mEmail = email;

        Util.assertTrue(deliversToFacility != null);
        mDeliversToFacility = deliversToFacility;

        Util.assertTrue(givesCredit != null);
        mGivesCredit = givesCredit;

        if (preferredReorderMethod != null && preferredReorderMethod.isEmpty()) preferredReorderMethod = null; // check for empty string, set to null if needed
        Util.assertTrue(preferredReorderMethod != null);
        mPreferredReorderMethod = preferredReorderMethod;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        mSyncType = syncType;
        mSelected = selected;
    }

    public Id getId() { return mId; }
    /**
     * Id, sync type and selected are the only fields that can change after construction.
     */
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public String getName() { return mName; }

    public String getLocation() { return mLocation; }

    public String getPhoneNumber() { return mPhoneNumber; }

    public String getEmail() { return mEmail; }

    public Boolean getDeliversToFacility() {
        return mDeliversToFacility;
    }

    public Boolean getGivesCredit() {
        return mGivesCredit;
    }

    public String getPreferredReorderMethod() { return mPreferredReorderMethod; }

    public Facility.Id getFacilityId() { return mFacilityId; }

    public String getSyncType() { return mSyncType; }
    /**
     * Example: setSyncType("") stores null, and setSyncType("x") stores "x".
     */
    public void setSyncType(String value) { if (value == null || value.isEmpty()) { mSyncType = null; } else { mSyncType = value; }}

    public boolean getSelected() { return mSelected; }
    public void setSelected(boolean value) {
        mSelected = value;
    }

    /**
     * Rebuilds through the checking constructor with the same field references, carrying the
     * selected flag along.
     */
    public Supplier clone() {
        return new Supplier(
                getId(),
                getName(),
                getLocation(),
                getPhoneNumber(),
                getEmail(),
                getDeliversToFacility(),
                getGivesCredit(),
                getPreferredReorderMethod(),
                getFacilityId(),
                getSyncType(),
                getSelected()
        );
    }

    public static final String ID_KEY = "supplier_id";
    public static final String NAME_KEY = "supplier_name";
    public static final String LOCATION_KEY = "supplier_location";
    public static final String PHONE_NUMBER_KEY = "supplier_phone_number";
    public static final String EMAIL_KEY = "supplier_email";
    public static final String DELIVERS_TO_FACILITY_KEY = "supplier_delivers_to_facility";
    public static final String GIVES_CREDIT_KEY = "supplier_gives_credit";
    public static final String PREFERRED_REORDER_METHOD_KEY = "supplier_preferred_reorder_method";
    public static final String FACILITY_ID_KEY = "supplier_facility_id";
    public static final String SYNC_TYPE_KEY = "supplier_sync_type";
    public static final String SELECTED_KEY = "supplier_selected";

    public static final Parcelable.Creator<Supplier> CREATOR = new Parcelable.Creator<Supplier>() {
        public Supplier createFromParcel(Parcel in) {
            return new Supplier(in);
        }

        public Supplier[] newArray(int size) {
            return new Supplier[size];
        }
    };

    public Supplier(Parcel in) { readFromParcel(in); }

    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();

        b.putString(ID_KEY, Util.stringValue(mId));
        b.putString(NAME_KEY, Util.stringValue(mName));
        b.putString(LOCATION_KEY, Util.stringValue(mLocation));
        b.putString(PHONE_NUMBER_KEY, Util.stringValue(mPhoneNumber));
        b.putString(EMAIL_KEY, Util.stringValue(mEmail));
        // The Boolean flags are written as text here, so they must be read back with
        // Util.parseBoolean on getString, not with Bundle.getBoolean.
        b.putString(DELIVERS_TO_FACILITY_KEY, Util.stringValue(mDeliversToFacility));
        b.putString(GIVES_CREDIT_KEY, Util.stringValue(mGivesCredit));
        b.putString(PREFERRED_REORDER_METHOD_KEY, Util.stringValue(mPreferredReorderMethod));
        b.putString(FACILITY_ID_KEY, Util.stringValue(mFacilityId));
        b.putString(SYNC_TYPE_KEY, Util.stringValue(mSyncType));
        // Stored as a boolean rather than a string; when the key is missing, readFromParcel's
        // getBoolean yields false.
        b.putBoolean(SELECTED_KEY, mSelected);

        dest.writeBundle(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();

        mId = Id.parse(b.getString(ID_KEY));
        mName = Util.parseString(b.getString(NAME_KEY));
        mLocation = Util.parseString(b.getString(LOCATION_KEY));
        mPhoneNumber = Util.parseString(b.getString(PHONE_NUMBER_KEY));
        mEmail = Util.parseString(b.getString(EMAIL_KEY));
        mDeliversToFacility = Util.parseBoolean(b.getString(DELIVERS_TO_FACILITY_KEY));
        mGivesCredit = Util.parseBoolean(b.getString(GIVES_CREDIT_KEY));
        mPreferredReorderMethod = Util.parseString(b.getString(PREFERRED_REORDER_METHOD_KEY));
        mFacilityId = Facility.Id.parse(b.getString(FACILITY_ID_KEY));
        mSyncType = Util.parseString(b.getString(SYNC_TYPE_KEY));
        mSelected = b.getBoolean(SELECTED_KEY);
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
         * Example: null or "" gives null, "3" gives new Id(3), and non-numeric text makes
         * Long.parseLong throw NumberFormatException.
         */
        public static Id parse(String id) {
            if (id == null || id.length() == 0) return null;
            else return new Id(Long.parseLong(id));
        }
    }
}
