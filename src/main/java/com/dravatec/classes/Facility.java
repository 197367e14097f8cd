/*
 * Holds one facility's record: name, type, five GPS readings, contact and address details,
 * country, network addresses, creating admin, sync type and a selected flag. The constructor
 * asserts that every field is non-null except the two IP addresses and the sync type, and setId is
 * the only method that changes a field after construction. clone rebuilds the object through that
 * same constructor. For Parcelable, writeToParcel packs every field into one Bundle under keys
 * that start with facility_, and CREATOR rebuilds the object from that Bundle through the Parcel
 * constructor and readFromParcel.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

@SuppressWarnings("unused")
public class Facility implements Parcelable {
    /**
     * A unique Id for a Facility
     */
    public static class Id extends ClassId {
        /**
         * Shared instances holding the raw values -1 and 0, created once when the class loads.
         */
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);
        public Id(long id) { super(id); }

        public static Id parse(String id) {
            // A null or empty string gives null rather than an Id. Otherwise Long.parseLong reads
            // the text, so "17" gives an Id of 17, and text such as "abc" throws
            // NumberFormatException.
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
    }

    //----- Parcelable -----/

    public static final Parcelable.Creator<Facility> CREATOR
            = new Parcelable.Creator<Facility>() {
        // Android calls this when it unmarshals a Facility. It hands off to the Parcel
        // constructor, which reads back the single Bundle written by writeToParcel.
        public Facility createFromParcel(Parcel in) {
            return new Facility(in);
        }

        // Lets Android allocate a typed array of the requested size, with every slot null.
        public Facility[] newArray(int size) {
            return new Facility[size];
        }
    };

    //----- Properties -----/

    /**
     * Unique Id for Facility
     */
    private Id mId;

    public Id getId() { return mId; }

    /**
     * A null value fails the assertion, which keeps mId non-null for writeToParcel, since that
     * method calls mId.val().
     */
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    /**
     * The name of the Facility
     */
    private String mName;

    public String getName() { return mName; }

    /**
     * Which kind of facility this is
     */
    private FacilityType.Id mFacilityTypeId;

    public FacilityType.Id getFacilityTypeId() { return mFacilityTypeId; }

    /**
     * The GPS coordinates of the Facility
     */
    private Double mGpsLongitude;

    public Double getGpsLongitude() { return mGpsLongitude; }

    private Double mGpsLatitude;

    public Double getGpsLatitude() { return mGpsLatitude; }

    private Double mGpsAccuracy;

    public Double getGpsAccuracy() { return mGpsAccuracy; }

    private Double mGpsAltitude;

    public Double getGpsAltitude() { return mGpsAltitude; }

    private Double mGpsBearing;

    public Double getGpsBearing() { return mGpsBearing; }

    /**
     * The phone number of the Facility
     */
    private String mPhoneNumber;

    public String getPhoneNumber() { return mPhoneNumber; }

    /**
     * The postal code of the Facility
     */
    private String mPostalCode;

    public String getPostalCode() { return mPostalCode; }

    /**
     * The physical address of the Facility
     */
    private String mAddress;

    public String getAddress() { return mAddress; }

    /**
     * In which country the facility is located
     */
    private Country.Id mCountryId;

    public Country.Id getCountryId() { return mCountryId; }

    /**
     * The Facility's IP number on the local network
     */
    private String mLocalIpAddress;

    public String getLocalIpAddress() { return mLocalIpAddress; }

    /**
     * The Facility's IP number on the internet (if it has one)
     */
    private String mWanIpAddress;

    public String getWanIpAddress() { return mWanIpAddress; }

    /**
     * Which admin user created the Facility
     */
    private AdminUser.Id mCreatorAdminUserId;

    public AdminUser.Id getCreatorAdminUserId() { return mCreatorAdminUserId; }

    /**
     * If sync is enabled for this record and, if so, how data should be synced
     */
    private String mSyncType;

    public String getSyncType() { return mSyncType; }

    private boolean mSelected;

    public boolean getSelected() { return mSelected; }

    //----- Construction -----/

    /**
     * Construction
     */
    public Facility(Id id, String name, FacilityType.Id facilityTypeId, Double gpsLongitude, Double gpsLatitude, Double gpsAccuracy,
                    Double gpsAltitude, Double gpsBearing, String phoneNumber, String postalCode,
                    String address, Country.Id countryId, String localIpAddress,
                    String wanIpAddress, AdminUser.Id creatorAdminUserId, String syncType, boolean selected) {
        // Each required argument is asserted non-null before it is stored. The five GPS Doubles
        // must be set because writeToParcel unboxes them into putDouble.
        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(name != null);
        mName = name;

        Util.assertTrue(facilityTypeId != null);
        mFacilityTypeId = facilityTypeId;

        Util.assertTrue(gpsLongitude != null);
        mGpsLongitude = gpsLongitude;

        Util.assertTrue(gpsLatitude != null);
        mGpsLatitude = gpsLatitude;

        Util.assertTrue(gpsAccuracy != null);
        mGpsAccuracy = gpsAccuracy;

        Util.assertTrue(gpsAltitude != null);
        mGpsAltitude = gpsAltitude;

        Util.assertTrue(gpsBearing != null);
        mGpsBearing = gpsBearing;

        Util.assertTrue(phoneNumber != null);
        mPhoneNumber = phoneNumber;

        Util.assertTrue(postalCode != null);
        mPostalCode = postalCode;

        Util.assertTrue(address != null);
        mAddress = address;

        Util.assertTrue(countryId != null);
        mCountryId = countryId;

        // The local and WAN addresses are optional and may be stored as null.
        mLocalIpAddress = localIpAddress;
        mWanIpAddress = wanIpAddress;

        Util.assertTrue(creatorAdminUserId != null);
        mCreatorAdminUserId = creatorAdminUserId;

        // The sync type is optional as well, and selected is a primitive, so neither needs a
        // check.
        mSyncType = syncType;

        mSelected = selected;
    }

    /**
     * Clone
     */
    public Facility clone()
    {
        // The copy goes through the full constructor, so it must pass the same null checks. The Id
        // objects and strings it holds are the same references as the original's, not duplicates.
        return new Facility(getId(), getName(), getFacilityTypeId(), getGpsLongitude(), getGpsLatitude(),
                getGpsAccuracy(), getGpsAltitude(), getGpsBearing(), getPhoneNumber(), getPostalCode(),
                getAddress(), getCountryId(), getLocalIpAddress(), getWanIpAddress(),
                getCreatorAdminUserId(), getSyncType(), getSelected());
    }

    /**
     * Only CREATOR uses this constructor, and every field is assigned in readFromParcel.
     */
    public Facility(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @see android.os.Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle under its own key, so reading depends on the keys and
        // not on the order in which they are written.
        Bundle bundle = new Bundle();

        // Ids are stored as their long values from val(), and readFromParcel wraps them in new Id
        // objects.
        bundle.putLong("facility_id", mId.val());
        bundle.putString("facility_name", mName);
        bundle.putLong("facility_facility_type_id", mFacilityTypeId.val());
        // Each GPS Double is auto-unboxed here, so a null value would throw NullPointerException.
        // The constructor's assertions rule that out, and so do the primitive results of getDouble
        // in readFromParcel.
        bundle.putDouble("facility_gps_longitude", mGpsLongitude);
        bundle.putDouble("facility_gps_latitude", mGpsLatitude);
        bundle.putDouble("facility_gps_accuracy", mGpsAccuracy);
        bundle.putDouble("facility_gps_altitude", mGpsAltitude);
        bundle.putDouble("facility_gps_bearing", mGpsBearing);
        bundle.putString("facility_phone_number", mPhoneNumber);
        bundle.putString("facility_postal_code", mPostalCode);
        bundle.putString("facility_address", mAddress);
        bundle.putLong("facility_country_id", mCountryId.val());
        // Both IP fields may be null; putString accepts null, and getString returns it unchanged.
        bundle.putString("facility_local_ip_address", mLocalIpAddress);
        bundle.putString("facility_wan_ip_address", mWanIpAddress);
        bundle.putLong("facility_creator_admin_user_id", mCreatorAdminUserId.val());
        bundle.putString("facility_sync_type", mSyncType);
        bundle.putBoolean("facility_selected", mSelected);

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
     * Reads from the "in" Parcel the Facility specific data
     *
     * @param in A Parcel we use to reconstruct the class
     */
    private void readFromParcel(Parcel in) {
        // The Bundle written by writeToParcel is the only item in the parcel.
        Bundle bundle = in.readBundle();

        // A missing long key makes getLong return 0, so an absent id comes back as an Id of 0
        // rather than null.
        mId = new Id(bundle.getLong("facility_id"));
        mName = bundle.getString("facility_name");
        mFacilityTypeId = new FacilityType.Id(bundle.getLong("facility_facility_type_id"));
        // getDouble returns a primitive that is boxed here, so the GPS fields are never null after
        // reading; a missing key gives 0.0.
        mGpsLongitude = bundle.getDouble("facility_gps_longitude");
        mGpsLatitude = bundle.getDouble("facility_gps_latitude");
        mGpsAccuracy = bundle.getDouble("facility_gps_accuracy");
        mGpsAltitude = bundle.getDouble("facility_gps_altitude");
        mGpsBearing = bundle.getDouble("facility_gps_bearing");
        mPhoneNumber = bundle.getString("facility_phone_number");
        mPostalCode = bundle.getString("facility_postal_code");
        mAddress = bundle.getString("facility_address");
        mCountryId = new Country.Id(bundle.getLong("facility_country_id"));
        mLocalIpAddress = bundle.getString("facility_local_ip_address");
        mWanIpAddress = bundle.getString("facility_wan_ip_address");
        mCreatorAdminUserId = new AdminUser.Id(bundle.getLong("facility_creator_admin_user_id"));
        mSyncType = bundle.getString("facility_sync_type");
        mSelected = bundle.getBoolean("facility_selected");
    }
}
