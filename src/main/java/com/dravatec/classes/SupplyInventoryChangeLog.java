/*
 * Records one inventory change: when it happened, which supply item and batch it touched, by how
 * much, at which facility, and optionally which purchase order item, received item or sale it is
 * linked to. Instances are built through the ten-argument constructor, which asserts the required
 * fields, and apart from setId nothing changes afterwards. clone() copies through that
 * constructor. The Parcelable half packs each field as a string under its own key in a Bundle and
 * rebuilds the object from the same keys on the other side.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class SupplyInventoryChangeLog implements Parcelable {
    /**
     * Six values are asserted non-null: id, timestamp, supplyItemId, quantityChange,
     * supplyItemBatchId and facilityId. The purchase order item, received item and sale ids and
     * syncType are left unchecked, so any mix of them, including all null, is accepted.
     */
    public SupplyInventoryChangeLog(Id id, DateTime timestamp, SupplyItem.Id supplyItemId, Double quantityChange, SupplyItemBatch.Id supplyItemBatchId, PurchaseOrderItem.Id purchaseOrderItemId, PurchaseOrderReceivedItem.Id purchaseOrderReceivedItemId, Sale.Id saleId, Facility.Id facilityId, String syncType) {
        Util.assertTrue(id != null);
        mId = id;
        Util.assertTrue(timestamp != null);
        mTimestamp = timestamp;
        Util.assertTrue(supplyItemId != null);
        mSupplyItemId = supplyItemId;
        Util.assertTrue(quantityChange != null);
        mQuantityChange = quantityChange;
        Util.assertTrue(supplyItemBatchId != null);
        mSupplyItemBatchId = supplyItemBatchId;
        mPurchaseOrderItemId = purchaseOrderItemId;
        mPurchaseOrderReceivedItemId = purchaseOrderReceivedItemId;
        mSaleId = saleId;
        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    /**
     * The only setter; it keeps the constructor's non-null rule for id.
     */
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public DateTime getTimestamp() {
        return mTimestamp;
    }

    public SupplyItem.Id getSupplyItemId() {
        return mSupplyItemId;
    }

    public Double getQuantityChange() {
        return mQuantityChange;
    }

    public SupplyItemBatch.Id getSupplyItemBatchId() {
        return mSupplyItemBatchId;
    }

    public PurchaseOrderItem.Id getPurchaseOrderItemId() {
        return mPurchaseOrderItemId;
    }

    public PurchaseOrderReceivedItem.Id getPurchaseOrderReceivedItemId() {
        return mPurchaseOrderReceivedItemId;
    }

    public Sale.Id getSaleId() {
        return mSaleId;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public String getSyncType() {
        return mSyncType;
    }

    /**
     * The copy shares the same Id objects and the immutable Joda DateTime with this log, and the
     * constructor asserts run again on the copied values.
     */
    public SupplyInventoryChangeLog clone() {
        return new SupplyInventoryChangeLog(
                getId(),
                getTimestamp(),
                getSupplyItemId(),
                getQuantityChange(),
                getSupplyItemBatchId(),
                getPurchaseOrderItemId(),
                getPurchaseOrderReceivedItemId(),
                getSaleId(),
                getFacilityId(),
                getSyncType()
                );
    }

    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        /**
         * Null or "" becomes null; anything else goes to Long.parseLong, so "250" becomes Id 250
         * and "abc" throws NumberFormatException.
         */
        public static Id parse(String id) {
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);
    };

    private Id mId;
    private DateTime mTimestamp;
    private SupplyItem.Id mSupplyItemId;
    private Double mQuantityChange;
    private SupplyItemBatch.Id mSupplyItemBatchId;
    private PurchaseOrderItem.Id mPurchaseOrderItemId;
    private PurchaseOrderReceivedItem.Id mPurchaseOrderReceivedItemId;
    private Sale.Id mSaleId;
    private Facility.Id mFacilityId;
    private String mSyncType;

    // --- Implementation for Parcelable ---
    public static final Parcelable.Creator<SupplyInventoryChangeLog> CREATOR
            = new Parcelable.Creator<SupplyInventoryChangeLog>() {

        // Android calls this when unparceling; it delegates to the Parcel constructor below.
        public SupplyInventoryChangeLog createFromParcel(Parcel in) {
            return new SupplyInventoryChangeLog(in);
        }

        // Lets the framework allocate a typed array of the given size, filled with nulls.
        public SupplyInventoryChangeLog[] newArray(int size) {
            return new SupplyInventoryChangeLog[size];
        }
    };

    /**
     * Bypasses the main constructor, so none of its asserts apply to parceled data.
     */
    public SupplyInventoryChangeLog(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Every field, including timestamp and quantityChange, travels as a string produced by
     * Util.stringValue. The Bundle keys are what readFromParcel matches, so renaming a key on only
     * one side makes getString return null for that field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString("supply_inventory_change_log_id", Util.stringValue(mId));
        b.putString("supply_inventory_change_log_timestamp", Util.stringValue(mTimestamp));
        b.putString("supply_inventory_change_log_supply_item_id", Util.stringValue(mSupplyItemId));
        b.putString("supply_inventory_change_log_quantity_change", Util.stringValue(mQuantityChange));
        b.putString("supply_inventory_change_log_supply_item_batch_id", Util.stringValue(mSupplyItemBatchId));
        b.putString("supply_inventory_change_log_purchase_order_item_id", Util.stringValue(mPurchaseOrderItemId));
        b.putString("supply_inventory_change_log_purchase_order_received_item_id", Util.stringValue(mPurchaseOrderReceivedItemId));
        b.putString("supply_inventory_change_log_sale_id", Util.stringValue(mSaleId));
        b.putString("supply_inventory_change_log_facility_id", Util.stringValue(mFacilityId));
        b.putString("supply_inventory_change_log_sync_type", Util.stringValue(mSyncType));
        dest.writeBundle(b);
    }

    /**
     * Zero means the parcel carries no file descriptors or other special objects.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Each key is read with the parser that matches its field type: the Id.parse variants for
     * identifiers, Util.parseDateTime for the timestamp, Util.parseDouble for the quantity and
     * Util.parseString for syncType.
     */
    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();
        mId = Id.parse(b.getString("supply_inventory_change_log_id"));
        mTimestamp = Util.parseDateTime(b.getString("supply_inventory_change_log_timestamp"));
        mSupplyItemId = SupplyItem.Id.parse(b.getString("supply_inventory_change_log_supply_item_id"));
        mQuantityChange = Util.parseDouble(b.getString("supply_inventory_change_log_quantity_change"));
        mSupplyItemBatchId = SupplyItemBatch.Id.parse(b.getString("supply_inventory_change_log_supply_item_batch_id"));
        mPurchaseOrderItemId = PurchaseOrderItem.Id.parse(b.getString("supply_inventory_change_log_purchase_order_item_id"));
        mPurchaseOrderReceivedItemId = PurchaseOrderReceivedItem.Id.parse(b.getString("supply_inventory_change_log_purchase_order_received_item_id"));
        mSaleId = Sale.Id.parse(b.getString("supply_inventory_change_log_sale_id"));
        mFacilityId = Facility.Id.parse(b.getString("supply_inventory_change_log_facility_id"));
        mSyncType = Util.parseString(b.getString("supply_inventory_change_log_sync_type"));
    }
}
