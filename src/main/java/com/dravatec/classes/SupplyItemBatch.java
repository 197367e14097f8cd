/*
 * Holds one batch of a supply item at a facility: its dates, batch number, purchase-order links,
 * and the quantity left compared with the quantity it started with. Only the id, remaining
 * quantity and sync type have setters; every other field stays as constructed. Instances are
 * passed as a Parcelable by packing every field as a string into a single Bundle and reading them
 * back by the same keys, so writeToParcel and readFromParcel must be edited together.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class SupplyItemBatch implements Parcelable {

    private Id mId;
    private DateTime mDateAdded;
    private SupplyItem.Id mSupplyItemId;
    private DateTime mExpiryDate;
    private String mBatchNumber;
    private PurchaseOrderItem.Id mPurchaseOrderItemId;
    private PurchaseOrderReceivedItem.Id mPurchaseOrderReceivedItemId;
    private Double mQuantityRemaining;
    private Double mQuantityWhenAdded;
    private Boolean mIsInitialValue;
    private Facility.Id mFacilityId;
    private String mSyncType;

    /**
     * Id, date added, supply item id, both quantities, the initial-value flag and facility id are
     * checked with Util.assertTrue. Expiry date, batch number, both purchase-order ids and sync
     * type may be null. The sync type is stored as given, so an empty string is kept here, unlike
     * in setSyncType.
     */
    public SupplyItemBatch(Id id, DateTime dateAdded, SupplyItem.Id supplyItemId, DateTime expiryDate, String batchNumber, PurchaseOrderItem.Id purchaseOrderItemId, PurchaseOrderReceivedItem.Id purchaseOrderReceivedItemId, Double quantityRemaining, Double quantityWhenAdded, Boolean isInitialValue, Facility.Id facilityId, final String syncType) {

        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(dateAdded != null);
        mDateAdded = dateAdded;

        Util.assertTrue(supplyItemId != null);
        mSupplyItemId = supplyItemId;

        mExpiryDate = expiryDate;

        mBatchNumber = batchNumber;

        mPurchaseOrderItemId = purchaseOrderItemId;

        mPurchaseOrderReceivedItemId = purchaseOrderReceivedItemId;

        Util.assertTrue(quantityRemaining != null);
        mQuantityRemaining = quantityRemaining;

        Util.assertTrue(quantityWhenAdded != null);
        mQuantityWhenAdded = quantityWhenAdded;

        Util.assertTrue(isInitialValue != null);
        mIsInitialValue = isInitialValue;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        mSyncType = syncType;

    }


    public Id getId() { return mId; }

    public void setId(final Id value) {

        Util.assertTrue(value != null);
        mId = value;
    }

    public DateTime getDateAdded() { return mDateAdded; }

    public SupplyItem.Id getSupplyItemId() { return mSupplyItemId; }

    public DateTime getExpiryDate() { return mExpiryDate; }

    public String getBatchNumber() { return mBatchNumber; }

    public PurchaseOrderItem.Id getPurchaseOrderItemId() { return mPurchaseOrderItemId; }

    public PurchaseOrderReceivedItem.Id getPurchaseOrderReceivedItemId() {
        return mPurchaseOrderReceivedItemId;
    }

    public Double getQuantityRemaining() { return mQuantityRemaining; }

    /**
     * Only the remaining quantity can change; the quantity when added stays as constructed. For
     * example, a batch created with 10.0 and later set to 4.0 still reports 10.0 from
     * getQuantityWhenAdded.
     */
    public void setQuantityRemaining(final Double value) {

        Util.assertTrue(value != null);
        mQuantityRemaining = value;
    }

    public Double getQuantityWhenAdded() { return mQuantityWhenAdded; }

    public Boolean getIsInitialValue() { return mIsInitialValue; }

    public Facility.Id getFacilityId() { return mFacilityId; }

    public String getSyncType() { return mSyncType; }

    public void setSyncType(final String value) {

        // An empty string is normalised to null, so after this setter null is the only "no sync
        // type" value.
        mSyncType = ((value == null) || value.isEmpty()) ? null : value;
    }

    /**
     * Goes through the main constructor, so the same non-null assertions run again. The Id,
     * DateTime and other object fields are shared by reference rather than copied.
     */
    public SupplyItemBatch clone() {

        return new SupplyItemBatch(getId(), getDateAdded(), getSupplyItemId(),
                getExpiryDate(), getBatchNumber(), getPurchaseOrderItemId(),
                getPurchaseOrderReceivedItemId(), getQuantityRemaining(),
                getQuantityWhenAdded(), getIsInitialValue(), getFacilityId(),
                getSyncType());
    }

    /**
     * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor
     * below.
     */
    public static final Parcelable.Creator<SupplyItemBatch> CREATOR = new Parcelable.Creator<SupplyItemBatch>()
    {
        public SupplyItemBatch createFromParcel(Parcel in)
        {
            return new SupplyItemBatch(in);
        }

        public SupplyItemBatch[] newArray(int size)
        {
            return new SupplyItemBatch[size];
        }
    };

    /**
     * Fills fields straight from the Bundle without the main constructor's assertions, so a parcel
     * missing a required key leaves whatever the parse helpers return for null.
     */
    public SupplyItemBatch(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Every value, including numbers, booleans and dates, is written as a string through
        // Util.stringValue. The keys here must match those read in readFromParcel exactly; the
        // order of the puts does not matter because the Bundle is keyed.
        final Bundle bundle = new Bundle();
        bundle.putString("supply_item_batch_id", Util.stringValue(mId));
        bundle.putString("supply_item_batch_date_added", Util.stringValue(mDateAdded));
        bundle.putString("supply_item_batch_supply_item_id", Util.stringValue(mSupplyItemId));
        bundle.putString("supply_item_batch_expiry_date", Util.stringValue(mExpiryDate));
        bundle.putString("supply_item_batch_batch_number", Util.stringValue(mBatchNumber));
        bundle.putString("supply_item_batch_purchase_order_item_id", Util.stringValue(mPurchaseOrderItemId));
        bundle.putString("supply_item_batch_purchase_order_received_item_id", Util.stringValue(mPurchaseOrderReceivedItemId));
        bundle.putString("supply_item_batch_quantity_remaining", Util.stringValue(mQuantityRemaining));
        bundle.putString("supply_item_batch_quantity_when_added", Util.stringValue(mQuantityWhenAdded));
        bundle.putString("supply_item_batch_is_initial_value", Util.stringValue(mIsInitialValue));
        bundle.putString("supply_item_batch_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("supply_item_batch_sync_type", Util.stringValue(mSyncType));

        dest.writeBundle(bundle);
    }


    @Override
    public int describeContents() { return 0; }

    private void readFromParcel(Parcel in) {

        // Reads the single Bundle written by writeToParcel and converts each string back with the
        // parser for its type, so changing a field's type means changing both its stringValue side
        // and this parser.
        final Bundle bundle = in.readBundle();
        mId = Id.parse(bundle.getString("supply_item_batch_id"));
        mDateAdded = Util.parseDateTime(bundle.getString("supply_item_batch_date_added"));
        mSupplyItemId = SupplyItem.Id.parse(bundle.getString("supply_item_batch_supply_item_id"));
        mExpiryDate = Util.parseDateTime(bundle.getString("supply_item_batch_expiry_date"));
        mBatchNumber = Util.parseString(bundle.getString("supply_item_batch_batch_number"));
        mPurchaseOrderItemId = PurchaseOrderItem.Id.parse(bundle.getString("supply_item_batch_purchase_order_item_id"));
        mPurchaseOrderReceivedItemId = PurchaseOrderReceivedItem.Id.parse(bundle.getString("supply_item_batch_purchase_order_received_item_id"));
        mQuantityRemaining = Util.parseDouble(bundle.getString("supply_item_batch_quantity_remaining"));
        mQuantityWhenAdded = Util.parseDouble(bundle.getString("supply_item_batch_quantity_when_added"));
        mIsInitialValue = Util.parseBoolean(bundle.getString("supply_item_batch_is_initial_value"));
        mFacilityId = Facility.Id.parse(bundle.getString("supply_item_batch_facility_id"));
        mSyncType = Util.parseString(bundle.getString("supply_item_batch_sync_type"));
    }

    public static class Id extends ClassId {

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(final long id) {
            super(id);
        }

        /**
         * Null or empty text gives null rather than an Id; anything else goes to Long.parseLong,
         * so "42" yields new Id(42) and a non-numeric string throws NumberFormatException. Each
         * call builds a new instance, so the result is never the same object as UNASSIGNED or
         * NULL.
         */
        public static Id parse(final String id) {
            return (((id != null) && (id.length() != 0)) ? new Id(Long.parseLong(id)) : null);
        }
    }
}
