/*
 * Holds one purchase-order line (quantities, costs, supplier, facility, unit, batch and expiry)
 * plus an optional supply-item snapshot and a list of PurchaseOrderReceivedItem children, and
 * carries it between Android components as a Parcelable. The full constructor asserts the ids,
 * quantities, reorder cost, expiry date and unit non-null, and maps null flags to false and a null
 * unit ratio to 1.0; clone rebuilds through that constructor. writeToParcel packs the scalar
 * fields as strings into one Bundle, then writes the snapshot and then the children list.
 * readFromParcel, reached through CREATOR, reads those three back in the same order and parses
 * each string into its typed field.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import java.util.List;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class PurchaseOrderItem implements Parcelable {

    /**
     * Typed wrapper around a long id; UNASSIGNED holds -1 and NULL holds 0, each a single shared
     * instance.
     */
    public static class Id extends ClassId {

        public Id(long id) {
            super(id);
        }

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        /**
         * Null or empty text yields null rather than an Id; any other text goes through
         * Long.parseLong, so "42" gives Id(42) and non-numeric text such as "4x" throws
         * NumberFormatException.
         */
        public static Id parse(String id) {
    		return ((id == null) || (id.length() == 0)) ? null : new Id(Long.parseLong(id));
        }

    }

    private Id mId;
    private PurchaseOrder.Id mPurchaseOrderId;
    private Double mReceivedQuantity;

    private Double mReorderQuantity;

    /**
     * Not a constructor argument, so it stays null until setSupplyItemSnapshot or a parcel read
     * fills it.
     */
    private SupplyItemSnapshot mSupplyItemSnapshot;
    private SupplyItem.Id mSupplyItemId;
    private SupplyItemSnapshot.Id mSupplyItemSnapshotId;

    /**
     * Received entries under this item; like the snapshot it is not passed to the constructor and
     * is null until setChildren or readFromParcel supplies it.
     */
    private List<PurchaseOrderReceivedItem> mChildren;

    /**
     * These initializers (false, false, 1.0) are overwritten by both the constructor body and
     * readFromParcel, so neither path keeps them as defaults.
     */
    private Boolean mIsReceived = false;
    private DateTime mDateReceived;
    private DateTime mExpiryDate;
    private Supplier.Id mSupplierId;
    private Facility.Id mFacilityId;
    private Boolean mVat = false;
    private Double mReorderCost;
    private UnitName.Id mUnitNameId;
    private Double mNumSellingUnitsPerOrderUnit = 1.0;
    private String mBatchNumber;
    private Double mTotalCost;

    private String mSyncType;

    /**
     * Primitive, unlike the boxed flags, so it is parceled with putBoolean and reads back as false
     * when the key is missing.
     */
    private boolean mSelected;

	public PurchaseOrderItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Each asserted argument goes through Util.assertTrue before assignment; isReceived and vat
	 * map null to false and numSellingUnitsPerOrderUnit maps null to 1.0, so passing null for all
	 * three stores false, false and 1.0. purchaseOrderId, dateReceived, batchNumber, totalCost and
	 * syncType are stored as given, nulls included.
	 */
	public PurchaseOrderItem(
			PurchaseOrderItem.Id id,
			PurchaseOrder.Id purchaseOrderId,
			Double receivedQuantity,
			Double reorderQuantity,
			SupplyItem.Id supplyItemId,
			SupplyItemSnapshot.Id supplyItemSnapshotId,
			Boolean isReceived,
			DateTime dateReceived,
			DateTime expiryDate,
			Supplier.Id supplierId,
			Facility.Id facilityId,
			Boolean vat,
			Double reorderCost,
			UnitName.Id unitNameId,
			Double numSellingUnitsPerOrderUnit,
			String batchNumber,
			Double totalCost,
			String syncType,
			boolean selected) {

		Util.assertTrue(id != null);
		mId = id;
		mPurchaseOrderId = purchaseOrderId;
		Util.assertTrue(receivedQuantity != null);
		mReceivedQuantity = receivedQuantity;
		Util.assertTrue(reorderQuantity != null);
		mReorderQuantity = reorderQuantity;
		Util.assertTrue(supplyItemId != null);
		mSupplyItemId = supplyItemId;
		Util.assertTrue(supplyItemSnapshotId != null);
		mSupplyItemSnapshotId = supplyItemSnapshotId;
		mIsReceived = isReceived == null ? false : isReceived.booleanValue();
		mDateReceived = dateReceived;
		Util.assertTrue(expiryDate != null);
		mExpiryDate = expiryDate;
		Util.assertTrue(supplierId != null);
		mSupplierId = supplierId;
		Util.assertTrue(facilityId != null);
		mFacilityId = facilityId;
		mVat = vat == null ? false : vat.booleanValue();
		Util.assertTrue(reorderCost != null);
		mReorderCost = reorderCost;
		Util.assertTrue(unitNameId != null);
		mUnitNameId = unitNameId;
		mNumSellingUnitsPerOrderUnit = numSellingUnitsPerOrderUnit == null ? 1.0 : numSellingUnitsPerOrderUnit.doubleValue();
		mBatchNumber = batchNumber;
		mTotalCost = totalCost;
		mSyncType = syncType;
		mSelected = selected;
	}

	public Id getId() { return mId; }
	public void setId(Id value) {
		Util.assertTrue(value != null);
		mId = value;
	}

	public PurchaseOrder.Id getPurchaseOrderId() { return mPurchaseOrderId; }
	public void setPurchaseOrderId(PurchaseOrder.Id value) { mPurchaseOrderId = value; }

	public Double getReceivedQuantity() { return mReceivedQuantity; }
	public void setReceivedQuantity(Double value) {
		Util.assertTrue(value != null);
		mReceivedQuantity = value;
	}

	public Double getReorderQuantity() { return mReorderQuantity; }
	public void setReorderQuantity(Double value) {
		Util.assertTrue(value != null);
		mReorderQuantity = value;
	}

	public SupplyItem.Id getSupplyItemId() { return mSupplyItemId; }
	public SupplyItemSnapshot.Id getSupplyItemSnapshotId() { return mSupplyItemSnapshotId; }

	public Boolean getIsReceived() { return mIsReceived; }
	public DateTime getDateReceived() { return mDateReceived; }
	public DateTime getExpiryDate() { return mExpiryDate; }
	public Supplier.Id getSupplierId() { return mSupplierId; }
	public Facility.Id getFacilityId() { return mFacilityId; }
	public Boolean getVat() { return mVat; }
	public Double getReorderCost() { return mReorderCost; }
	public void setReorderCost(Double value) {
		Util.assertTrue(value != null);
		mReorderCost = value;
	}

	public UnitName.Id getUnitNameId() { return mUnitNameId; }
	public void setUnitNameId(UnitName.Id value) {
		Util.assertTrue(value != null);
		mUnitNameId = value;
	}

	public Double getNumSellingUnitsPerOrderUnit() { return mNumSellingUnitsPerOrderUnit; }
	public void setNumSellingUnitsPerOrderUnit(Double value) {
		Util.assertTrue(value != null);
		mNumSellingUnitsPerOrderUnit = value;
	}

	public String getBatchNumber() { return mBatchNumber; }
	public Double getTotalCost() { return mTotalCost; }

	public String getSyncType() { return mSyncType; }
	/**
	 * Empty text is stored as null, so "" and null read back the same; the constructor stores
	 * syncType without this step.
	 */
	public void setSyncType(String value) { mSyncType = (value == null || value.isEmpty()) ? null : value; }

	public SupplyItemSnapshot getSupplyItemSnapshot() {
		return mSupplyItemSnapshot;
	}
	public void setSupplyItemSnapshot(SupplyItemSnapshot value) {
		Util.assertTrue(value != null);
		mSupplyItemSnapshot = value;
	}

	public boolean getSelected() {
		return mSelected;
	}

	/**
	 * Returns the held list itself, so changes a caller makes to it change this item.
	 */
	public List<PurchaseOrderReceivedItem> getChildren() {
		return mChildren;
	}
	public void setChildren(List<PurchaseOrderReceivedItem> value) {
		Util.assertTrue(value != null);
		mChildren = value;
	}

	/**
	 * Rebuilds through the full constructor from the getters, so the copy passes the same
	 * assertions and shares the same id and DateTime instances with the original.
	 */
	@Override
	public PurchaseOrderItem clone() {
		return new PurchaseOrderItem(
				getId(),
				getPurchaseOrderId(),
				getReceivedQuantity(),
				getReorderQuantity(),
				getSupplyItemId(),
				getSupplyItemSnapshotId(),
				getIsReceived(),
				getDateReceived(),
				getExpiryDate(),
				getSupplierId(),
				getFacilityId(),
				getVat(),
				getReorderCost(),
				getUnitNameId(),
				getNumSellingUnitsPerOrderUnit(),
				getBatchNumber(),
				getTotalCost(),
				getSyncType(),
				getSelected());
	}

	/**
	 * Zero declares no special objects, such as file descriptors, in the parceled content.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Scalar fields go into one Bundle under fixed keys; readFromParcel must use identical
		// keys, since a key that differs reads back from getString as null.
		Bundle bundle = new Bundle();
		bundle.putString("purchase_order_item_id", Util.stringValue(mId));
		bundle.putString("purchase_order_item_purchase_order_id", Util.stringValue(mPurchaseOrderId));
		bundle.putString("purchase_order_item_received_quantity", Util.stringValue(mReceivedQuantity));
		bundle.putString("purchase_order_item_reorder_quantity", Util.stringValue(mReorderQuantity));
		bundle.putString("purchase_order_item_supply_item_id", Util.stringValue(mSupplyItemId));
		bundle.putString("purchase_order_item_supply_item_snapshot_id", Util.stringValue(mSupplyItemSnapshotId));
		bundle.putString("purchase_order_item_is_received", Util.stringValue(mIsReceived));
		bundle.putString("purchase_order_item_date_received", Util.stringValue(mDateReceived));
		bundle.putString("purchase_order_item_expiry_date", Util.stringValue(mExpiryDate));
		bundle.putString("purchase_order_item_supplier_id", Util.stringValue(mSupplierId));
		bundle.putString("purchase_order_item_facility_id", Util.stringValue(mFacilityId));
		bundle.putString("purchase_order_item_vat", Util.stringValue(mVat));
		bundle.putString("purchase_order_item_reorder_cost", Util.stringValue(mReorderCost));
		bundle.putString("purchase_order_item_unit_name_id", Util.stringValue(mUnitNameId));
		bundle.putString("purchase_order_item_num_selling_units_per_order_unit", Util.stringValue(mNumSellingUnitsPerOrderUnit));
		bundle.putString("purchase_order_item_batch_number", Util.stringValue(mBatchNumber));
		bundle.putString("purchase_order_item_total_cost", Util.stringValue(mTotalCost));
		bundle.putString("purchase_order_item_sync_type", Util.stringValue(mSyncType));
		bundle.putBoolean("purchase_order_item_selected", mSelected);
		// The write order of Bundle, snapshot and children is the order readFromParcel reads in;
		// Parcel data is sequential, so reordering either side misreads every later value.
		dest.writeBundle(bundle);
		// The PARCELABLE_WRITE_RETURN_VALUE flag is handed on to the snapshot's own writeToParcel
		// as its flags.
		dest.writeParcelable(mSupplyItemSnapshot, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeList(mChildren);
	}

	/**
	 * Runs instead of the full constructor, so none of its assertions or null defaults apply:
	 * every field becomes whatever the matching Id or Util parser returns for the stored string.
	 */
	private void readFromParcel(Parcel in) {
		Bundle bundle = in.readBundle();
		mId = PurchaseOrderItem.Id.parse(bundle.getString("purchase_order_item_id"));
		mPurchaseOrderId = PurchaseOrder.Id.parse(bundle.getString("purchase_order_item_purchase_order_id"));
		mReceivedQuantity = Util.parseDouble(bundle.getString("purchase_order_item_received_quantity"));
		mReorderQuantity = Util.parseDouble(bundle.getString("purchase_order_item_reorder_quantity"));
		mSupplyItemId = SupplyItem.Id.parse(bundle.getString("purchase_order_item_supply_item_id"));
		mSupplyItemSnapshotId = SupplyItemSnapshot.Id.parse(bundle.getString("purchase_order_item_supply_item_snapshot_id"));
		mIsReceived = Util.parseBoolean(bundle.getString("purchase_order_item_is_received"));
		mDateReceived = Util.parseDateTime(bundle.getString("purchase_order_item_date_received"));
		mExpiryDate = Util.parseDateTime(bundle.getString("purchase_order_item_expiry_date"));
		mSupplierId = Supplier.Id.parse(bundle.getString("purchase_order_item_supplier_id"));
		mFacilityId = Facility.Id.parse(bundle.getString("purchase_order_item_facility_id"));
		mVat = Util.parseBoolean(bundle.getString("purchase_order_item_vat"));
		mReorderCost = Util.parseDouble(bundle.getString("purchase_order_item_reorder_cost"));
		mUnitNameId = UnitName.Id.parse(bundle.getString("purchase_order_item_unit_name_id"));
		mNumSellingUnitsPerOrderUnit = Util.parseDouble(bundle.getString("purchase_order_item_num_selling_units_per_order_unit"));
		mBatchNumber = Util.parseString(bundle.getString("purchase_order_item_batch_number"));
		mTotalCost = Util.parseDouble(bundle.getString("purchase_order_item_total_cost"));
		mSyncType = Util.parseString(bundle.getString("purchase_order_item_sync_type"));
		mSelected = bundle.getBoolean("purchase_order_item_selected");
		// This class's loader is used to locate the snapshot's and the children's Parcelable
		// creators; readArrayList returns a raw list that is assigned here without checking
		// element types.
		mSupplyItemSnapshot = (SupplyItemSnapshot) in.readParcelable(this.getClass().getClassLoader());
		mChildren = in.readArrayList(this.getClass().getClassLoader());
	}

	/**
	 * Required by the Parcelable contract; createFromParcel delegates to the Parcel constructor,
	 * and newArray only allocates an array of the given size filled with nulls.
	 */
	public static final Parcelable.Creator<PurchaseOrderItem> CREATOR = new Parcelable.Creator<PurchaseOrderItem>() {

        @Override
		public PurchaseOrderItem createFromParcel(Parcel in) {
			return new PurchaseOrderItem(in);
		}

		@Override
		public PurchaseOrderItem[] newArray(int size) {
			return new PurchaseOrderItem[size];
		}
	};

}
