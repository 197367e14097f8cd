/*
 * Holds one received entry under a purchase-order item (receipt date, batch, expiry, facility,
 * quantity and deleted, finalized and UI-updated flags) and carries it between Android components
 * as a Parcelable. The full constructor asserts the id, parent item id, expiry date, facility and
 * quantity non-null, and maps null deleted or finalized flags to false. writeToParcel puts every
 * field into a single Bundle, and readFromParcel, reached through CREATOR, parses them back by the
 * same keys.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class PurchaseOrderReceivedItem implements Parcelable {

    /**
     * Same shape as PurchaseOrderItem.Id: UNASSIGNED holds -1 and NULL holds 0, and parse returns
     * null for null or empty text and otherwise the result of Long.parseLong, throwing
     * NumberFormatException on non-numeric text.
     */
    public static class Id extends ClassId {

        public Id(long id) {
            super(id);
        }

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public static Id parse(String id) {
    		return ((id == null) || (id.length() == 0)) ? null : new Id(Long.parseLong(id));
        }

    }

    private Id mId;
    private PurchaseOrderItem.Id mPurchaseOrderItemId;
    private DateTime mDateReceived;
    private String mBatchNumber;
    private DateTime mExpiryDate;
    /**
     * The false initializers are overwritten by both the constructor and readFromParcel, so they
     * never survive into a built object.
     */
    private Boolean mIsDeleted = false;
    private Boolean mIsFinalized = false;
    /**
     * Primitive and freely settable; parceled with putBoolean, so a missing key reads back as
     * false.
     */
    private boolean mUpdatedInUi;
    private Facility.Id mFacilityId;
    private Double mReceivedQuantity;
    private String mSyncType;
	public PurchaseOrderReceivedItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * batchNumber and syncType are stored as given, empty text included, whereas setBatchNumber
	 * and setSyncType turn "" into null; passing null for isDeleted and isFinalized stores false
	 * for both.
	 */
	public PurchaseOrderReceivedItem(
			Id id,
			PurchaseOrderItem.Id purchaseOrderItemId,
			DateTime dateReceived,
			String batchNumber,
			DateTime expiryDate,
			Boolean isDeleted,
			Boolean isFinalized,
			Facility.Id facilityId,
			Double receivedQuantity,
			String syncType,
			boolean updatedInUi) {

		Util.assertTrue(id != null);
		mId = id;
		Util.assertTrue(purchaseOrderItemId != null);
		mPurchaseOrderItemId = purchaseOrderItemId;
		mDateReceived = dateReceived;
		mBatchNumber = batchNumber;
		Util.assertTrue(expiryDate != null);
		mExpiryDate = expiryDate;
		mIsDeleted = isDeleted == null ? false : isDeleted.booleanValue();
		mIsFinalized = isFinalized == null ? false : isFinalized.booleanValue();
		Util.assertTrue(facilityId != null);
		mFacilityId = facilityId;
		Util.assertTrue(receivedQuantity != null);
		mReceivedQuantity = receivedQuantity;
		mSyncType = syncType;
		mUpdatedInUi = updatedInUi;
	}

	public Id getId() { return mId; }
	public void setId(Id value) {
		Util.assertTrue(value != null);
		mId = value;
	}

	public PurchaseOrderItem.Id getPurchaseOrderItemId() { return mPurchaseOrderItemId; }
	public void setPurchaseOrderItemId(PurchaseOrderItem.Id value) {
		Util.assertTrue(value != null);
		mPurchaseOrderItemId = value;
	}

	public DateTime getDateReceived() { return mDateReceived; }
	public void setDateReceived(DateTime value) { mDateReceived = value; }

	public String getBatchNumber() { return mBatchNumber; }
	public void setBatchNumber(String value) { mBatchNumber = (value == null || value.isEmpty()) ? null : value; }

	public DateTime getExpiryDate() { return mExpiryDate; }
	public void setExpiryDate(DateTime value) {
		Util.assertTrue(value != null);
		mExpiryDate = value;
	}

	public Boolean getIsDeleted() { return mIsDeleted; }
	/**
	 * The flag setters reject null through Util.assertTrue, while the constructor accepts null and
	 * maps it to false.
	 */
	public void setIsDeleted(Boolean value) {
		Util.assertTrue(value != null);
		mIsDeleted = value;
	}

	public Boolean getIsFinalized() { return mIsFinalized; }
	public void setIsFinalized(Boolean value) {
		Util.assertTrue(value != null);
		mIsFinalized = value;
	}

	public Facility.Id getFacilityId() { return mFacilityId; }
	public Double getReceivedQuantity() { return mReceivedQuantity; }
	public void setReceivedQuantity(Double value) {
		Util.assertTrue(value != null);
		mReceivedQuantity = value;
	}

	public String getSyncType() { return mSyncType; }
	public void setSyncType(String value) { mSyncType = (value == null || value.isEmpty()) ? null : value; }
	public boolean getUpdatedInUi() { return mUpdatedInUi; }
	public void setUpdatedInUi(boolean value) { mUpdatedInUi = value; }

	/**
	 * Rebuilds through the full constructor from the getters, so the same assertions run and the
	 * id and DateTime instances are shared with the original.
	 */
	@Override
	public PurchaseOrderReceivedItem clone() {

		return new PurchaseOrderReceivedItem(
				getId(),
				getPurchaseOrderItemId(),
				getDateReceived(),
				getBatchNumber(),
				getExpiryDate(),
				getIsDeleted(),
				getIsFinalized(),
				getFacilityId(),
				getReceivedQuantity(),
				getSyncType(),
				getUpdatedInUi());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every field, the booleans included, goes into this one Bundle and nothing else is
		// written to the Parcel, so readFromParcel reads only the Bundle; the keys must stay
		// identical on both sides.
		Bundle bundle = new Bundle();
		bundle.putString("purchase_order_received_item_id", Util.stringValue(mId));
		bundle.putString("purchase_order_received_item_purchase_order_item_id", Util.stringValue(mPurchaseOrderItemId));
		bundle.putString("purchase_order_received_item_date_received", Util.stringValue(mDateReceived));
		bundle.putString("purchase_order_received_item_batch_number", Util.stringValue(mBatchNumber));
		bundle.putString("purchase_order_received_item_expiry_date", Util.stringValue(mExpiryDate));
		bundle.putString("purchase_order_received_item_is_deleted", Util.stringValue(mIsDeleted));
		bundle.putString("purchase_order_received_item_is_finalized", Util.stringValue(mIsFinalized));
		bundle.putString("purchase_order_received_item_facility_id", Util.stringValue(mFacilityId));
		bundle.putString("purchase_order_received_item_received_quantity", Util.stringValue(mReceivedQuantity));
		bundle.putString("purchase_order_received_item_sync_type", Util.stringValue(mSyncType));
		bundle.putBoolean("purchase_order_received_item_updated_in_ui", mUpdatedInUi);
		dest.writeBundle(bundle);
	}

	/**
	 * Bypasses the constructor's assertions and null-to-false mapping; each field is set from its
	 * parsed string, so a missing id key gives null through Id.parse.
	 */
	private void readFromParcel(Parcel in) {
		Bundle bundle = in.readBundle();
		mId = Id.parse(bundle.getString("purchase_order_received_item_id"));
		mPurchaseOrderItemId = PurchaseOrderItem.Id.parse(bundle.getString("purchase_order_received_item_purchase_order_item_id"));
		mDateReceived = Util.parseDateTime(bundle.getString("purchase_order_received_item_date_received"));
		mBatchNumber = Util.parseString(bundle.getString("purchase_order_received_item_batch_number"));
		mExpiryDate = Util.parseDateTime(bundle.getString("purchase_order_received_item_expiry_date"));
		mIsDeleted = Util.parseBoolean(bundle.getString("purchase_order_received_item_is_deleted"));
		mIsFinalized = Util.parseBoolean(bundle.getString("purchase_order_received_item_is_finalized"));
		mFacilityId = Facility.Id.parse(bundle.getString("purchase_order_received_item_facility_id"));
		mReceivedQuantity = Util.parseDouble(bundle.getString("purchase_order_received_item_received_quantity"));
		mSyncType = Util.parseString(bundle.getString("purchase_order_received_item_sync_type"));
		mUpdatedInUi = bundle.getBoolean("purchase_order_received_item_updated_in_ui");
	}

	/**
	 * Lets Parcel readers rebuild entries, for example when PurchaseOrderItem reads its children
	 * list with readArrayList.
	 */
	public static final Parcelable.Creator<PurchaseOrderReceivedItem> CREATOR = new Parcelable.Creator<PurchaseOrderReceivedItem>() {

        @Override
		public PurchaseOrderReceivedItem createFromParcel(Parcel in) {
			return new PurchaseOrderReceivedItem(in);
		}

		@Override
		public PurchaseOrderReceivedItem[] newArray(int size) {
			return new PurchaseOrderReceivedItem[size];
		}
	};

}
