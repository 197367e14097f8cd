/*
 * Holds one purchase order: date, supplier, ordered and received totals, cost, etr text, status,
 * receiving facility, sync type, and a list of PurchaseOrderItem children. The constructor asserts
 * the required fields and turns an empty status into null before checking it, while etr and
 * syncType may be null. Children are never passed to the constructor; only setChildren supplies
 * them. For Parcelable, the scalar fields go into a Bundle as strings, and the children list is
 * written after that Bundle. readFromParcel reads the two back in that same order.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class PurchaseOrder implements Parcelable {
    /**
     * A unique Id for a PurchaseOrder
     */
    public static class Id extends ClassId {
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(long id) { super(id); }

        public static Id parse(String id) {
            // A null or empty string gives null, and numeric text such as "3" gives an Id of 3.
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
    }

    //----- Parcelable -----/

    public static final Parcelable.Creator<PurchaseOrder> CREATOR
            = new Parcelable.Creator<PurchaseOrder>() {
        public PurchaseOrder createFromParcel(Parcel in) {
            return new PurchaseOrder(in);
        }

        public PurchaseOrder[] newArray(int size) {
            return new PurchaseOrder[size];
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
     * The date the purchase order was placed
     */
    private DateTime mPurchaseDate;

    public DateTime getPurchaseDate() { return mPurchaseDate; }

    /**
     * Who the purchase order was ordered from
     */
    private Supplier.Id mSupplierId;

    public Supplier.Id getSupplierId() { return mSupplierId; }

    /**
     * The total quantity of items ordered
     */
    private Double mTotalOrdered;

    public Double getTotalOrdered() { return mTotalOrdered; }

    /**
     * The total quantity of items received
     */
    private Double mTotalReceived;

    public Double getTotalReceived() { return mTotalReceived; }

    /**
     * The total amount spent on this purchase order
     */
    private Double mTotalPurchaseCost;

    public Double getTotalPurchaseCost() { return mTotalPurchaseCost; }

    /**
     * Rejects null; any numeric value is accepted.
     */
    public void setTotalPurchaseCost(Double value) {
        Util.assertTrue(value != null);
        mTotalPurchaseCost = value;
    }

    private String mEtr;

    public String getEtr() { return mEtr; }

    /**
     * The status of the purchase order
     */
    private String mStatus;

    public String getStatus() { return mStatus; }

    public void setStatus(String value) {
        // An empty string becomes null before the check, so setStatus("") fails the same way as
        // setStatus(null).
        if (value != null && value.isEmpty())
            value = null;
        Util.assertTrue(value != null);
        mStatus = value;
    }

    /**
     * Which facility the purchase order was received at
     */
    private Facility.Id mFacilityId;

    public Facility.Id getFacilityId() { return mFacilityId; }

    /**
     * If sync is enabled for this record and, if so, how data should be synced
     */
    private String mSyncType;

    public String getSyncType() { return mSyncType; }

    public void setSyncType(String value) {
        // Also turns "" into null, but unlike setStatus it accepts null.
        mSyncType = (value != null && value.isEmpty()) ? null : value;
    }

    /**
     * Children
     */

    private List<PurchaseOrderItem> mChildren;

    public List<PurchaseOrderItem> getChildren() { return mChildren; }

    /**
     * This is the only place children are supplied; the constructor leaves mChildren unset.
     */
    public void setChildren(List<PurchaseOrderItem> value) {
        Util.assertTrue(value != null);
        mChildren = value;
    }

    //----- Construction -----/

    /**
     * Construction
     */
    public PurchaseOrder(Id id, DateTime purchaseDate, Supplier.Id supplierId, Double totalOrdered, Double totalReceived,
                         Double totalPurchaseCost, String etr, String status, Facility.Id facilityId, String syncType) {
        // The id, date, supplier, totals, cost and facility are asserted non-null, while etr and
        // syncType are stored as given.
        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(purchaseDate != null);
        mPurchaseDate = purchaseDate;

        Util.assertTrue(supplierId != null);
        mSupplierId = supplierId;

        Util.assertTrue(totalOrdered != null);
        mTotalOrdered = totalOrdered;

        Util.assertTrue(totalReceived != null);
        mTotalReceived = totalReceived;

        Util.assertTrue(totalPurchaseCost != null);
        mTotalPurchaseCost = totalPurchaseCost;

        mEtr = etr;

        // An empty status is turned into null first, so it fails the assertion just like a missing
        // one.
        if (status != null && status.isEmpty())
            status = null;
        Util.assertTrue(status != null);
        mStatus = status;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        mSyncType = syncType;
    }

    /**
     * Clone
     */
    public PurchaseOrder clone()
    {
        // The constructor takes no children, so the copy's getChildren returns null until
        // setChildren is called on it.
        return new PurchaseOrder(getId(), getPurchaseDate(), getSupplierId(), getTotalOrdered(), getTotalReceived(),
                getTotalPurchaseCost(), getEtr(), getStatus(), getFacilityId(), getSyncType());
    }

    public PurchaseOrder(Parcel in) {
        readFromParcel(in);
    }

    /**
     * @see android.os.Parcelable#writeToParcel(Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();

        // Each scalar field, the DateTime and the Doubles included, is stored as a string by
        // Util.stringValue. readFromParcel turns it back with the matching Util or Id parse
        // method.
        bundle.putString("purchase_order_id", Util.stringValue(mId));
        bundle.putString("purchase_order_purchase_date", Util.stringValue(mPurchaseDate));
        bundle.putString("purchase_order_supplier_id", Util.stringValue(mSupplierId));
        bundle.putString("purchase_order_total_ordered", Util.stringValue(mTotalOrdered));
        bundle.putString("purchase_order_total_received", Util.stringValue(mTotalReceived));
        bundle.putString("purchase_order_total_purchase_cost", Util.stringValue(mTotalPurchaseCost));
        bundle.putString("purchase_order_etr", Util.stringValue(mEtr));
        bundle.putString("purchase_order_status", Util.stringValue(mStatus));
        bundle.putString("purchase_order_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("purchase_order_sync_type", Util.stringValue(mSyncType));

        dest.writeBundle(bundle);

        // The children follow the Bundle as a second item in the parcel, so readFromParcel must
        // read the Bundle first and the list second.
        dest.writeList(mChildren);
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
     * Reads from the "in" Parcel the class specific data
     *
     * @param in A Parcel we use to reconstruct the class
     *           <p/>
     *           Note: the bundle and the children need to be read in the same order they are written in the writeToParcel function
     */
    private void readFromParcel(Parcel in) {
        Bundle bundle = in.readBundle();

        // Id.parse and the Supplier and Facility parse methods give null for a null or empty
        // stored string.
        mId = Id.parse(bundle.getString("purchase_order_id"));
        mPurchaseDate = Util.parseDateTime(bundle.getString("purchase_order_purchase_date"));
        mSupplierId = Supplier.Id.parse(bundle.getString("purchase_order_supplier_id"));
        mTotalOrdered = Util.parseDouble(bundle.getString("purchase_order_total_ordered"));
        mTotalReceived = Util.parseDouble(bundle.getString("purchase_order_total_received"));
        mTotalPurchaseCost = Util.parseDouble(bundle.getString("purchase_order_total_purchase_cost"));
        mEtr = Util.parseString(bundle.getString("purchase_order_etr"));
        mStatus = Util.parseString(bundle.getString("purchase_order_status"));
        mFacilityId = Facility.Id.parse(bundle.getString("purchase_order_facility_id"));
        mSyncType = Util.parseString(bundle.getString("purchase_order_sync_type"));

        // The class's own loader is used to resolve the PurchaseOrderItem entries. A null list
        // written by writeList comes back as null.
        mChildren = in.readArrayList(getClass().getClassLoader());
    }

}
