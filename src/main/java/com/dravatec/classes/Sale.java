/*
 * Holds one sale line: which supply item and snapshot were sold, how much, for what amount, at
 * which facility and under which owning SalesTxn. The main constructor runs Util.assertTrue on
 * each required field and treats an empty payment type like null, while creditor and sync type may
 * be null. writeToParcel flattens the fields into a Bundle of strings keyed by the ..._KEY
 * constants and then appends the attached SupplyItemSnapshot, and the Parcel constructor reads
 * them back in that same order. The nested Id type wraps the long primary key as its own type,
 * separate from other entities' ids.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class Sale implements Parcelable {

    private Id mId;
    private SupplyItem.Id mSupplyItemId;
    private SupplyItemSnapshot.Id mSupplyItemSnapshotId;
    private Creditor.Id mCreditorId; // optional
    private String mPaymentType; // PaymentType
    private Double mSupplyQuantity;
    private Double mAmount;
    private Facility.Id mFacilityId;
    private SalesTxn.Id mTransactionId; // refers to the owning SalesTxn
    private DateTime mDate;
    private String mSyncType;

    public Sale(Id id,
                SupplyItem.Id supplyItemId,
                SupplyItemSnapshot.Id supplyItemSnapshotId,
                Creditor.Id creditorId, // optional
                String paymentType,
                Double supplyQuantity,
                Double amount,
                Facility.Id facilityId,
                SalesTxn.Id transactionId, // refers to the owning SalesTxn
                DateTime date,
                String syncType) {

        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(supplyItemId != null);
        mSupplyItemId = supplyItemId;

        Util.assertTrue(supplyItemSnapshotId != null);
        mSupplyItemSnapshotId = supplyItemSnapshotId;

        // creditorId is optional
        mCreditorId = creditorId;

        // An empty payment type is turned into null so the assertion below rejects "" exactly as
        // it rejects a missing value.
        if (paymentType != null && paymentType.isEmpty()) {
            paymentType = null;
        }

        Util.assertTrue(paymentType != null);
        mPaymentType = paymentType;

        Util.assertTrue(supplyQuantity != null);
        mSupplyQuantity = supplyQuantity;

        Util.assertTrue(amount != null);
        mAmount = amount;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        Util.assertTrue(transactionId != null);
        mTransactionId = transactionId;

        Util.assertTrue(date != null);
        mDate = date;

        // Sync type is stored without any check, so null and "" are both kept as given.
        mSyncType = syncType;
    }

    public Id getId() {
        return mId;
    }

    /**
     * Only the id, quantity, amount and snapshot can be replaced after construction, and each of
     * these setters asserts a non-null value just like the constructor.
     */
    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public SupplyItem.Id getSupplyItemId() {
        return mSupplyItemId;
    }

    public SupplyItemSnapshot.Id getSupplyItemSnapshotId() {
        return mSupplyItemSnapshotId;
    }

    public Creditor.Id getCreditorId() {
        return mCreditorId;
    }

    public String getPaymentType() {
        return mPaymentType;
    }

    public Double getSupplyQuantity() {
        return mSupplyQuantity;
    }

    public void setSupplyQuantity(Double value) {
        Util.assertTrue(value != null);
        mSupplyQuantity = value;
    }

    public Double getAmount() {
        return mAmount;
    }

    public void setAmount(Double value) {
        Util.assertTrue(value != null);
        mAmount = value;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public SalesTxn.Id getTransactionId() {
        return mTransactionId;
    }

    public DateTime getDate() {
        return mDate;
    }

    public String getSyncType() {
        return mSyncType;
    }

    /**
     * Not set by the main constructor; it stays null until setSupplyItemSnapshot is called or a
     * parcel supplies it, and it is the only field written outside the Bundle.
     */
    private SupplyItemSnapshot mSupplyItemSnapshot;

    public SupplyItemSnapshot getSupplyItemSnapshot() {
        return mSupplyItemSnapshot;
    }

    public void setSupplyItemSnapshot(SupplyItemSnapshot value) {
        Util.assertTrue(value != null);
        mSupplyItemSnapshot = value;
    }

    /**
     * Rebuilds through the checking constructor, so every required field goes through the same
     * assertions again. The field objects are passed by reference rather than copied, and
     * mSupplyItemSnapshot is not passed, so the copy holds null there.
     */
    public Sale clone() {
        return new Sale(getId(),
                        getSupplyItemId(),
                        getSupplyItemSnapshotId(),
                        getCreditorId(),
                        getPaymentType(),
                        getSupplyQuantity(),
                        getAmount(),
                        getFacilityId(),
                        getTransactionId(),
                        getDate(),
                        getSyncType());
    }

    /**
     * Each key carries a sale_ prefix, which keeps it apart from the keys the other entity classes
     * use.
     */
    public static final String ID_KEY = "sale_id";
    public static final String SUPPLY_ITEM_ID_KEY = "sale_supply_item_id";
    public static final String SUPPLY_ITEM_SNAPSHOT_ID_KEY = "sale_supply_item_snapshot_id";
    public static final String CREDITOR_ID_KEY = "sale_creditor_id";
    public static final String PAYMENT_TYPE_KEY = "sale_payment_type";
    public static final String SUPPLY_QUANTITY_KEY = "sale_supply_quantity";
    public static final String AMOUNT_KEY = "sale_amount";
    public static final String FACILITY_ID_KEY = "sale_facility_id";
    public static final String TRANSACTION_ID_KEY = "sale_transaction_id";
    public static final String DATE_KEY = "sale_date";
    public static final String SYNC_TYPE_KEY = "sale_sync_type";

    /**
     * Android calls this creator to rebuild Sale objects and arrays when a parcel is unpacked.
     */
    public static final Parcelable.Creator<Sale> CREATOR = new Parcelable.Creator<Sale>() {
        public Sale createFromParcel(Parcel in) {
            return new Sale(in);
        }

        public Sale[] newArray(int size) {
            return new Sale[size];
        }
    };

    /**
     * Skips the checking constructor: fields come straight from the parcel, and an id field whose
     * key is missing or empty comes back null.
     */
    public Sale(Parcel in) { readFromParcel(in); }

    /**
     * Each field becomes a string via Util.stringValue, so readFromParcel must parse it back with
     * the matching Id.parse or Util method. The snapshot follows the Bundle, and readFromParcel
     * reads in the same order; reordering only one side would misread the parcel.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();

        b.putString(ID_KEY, Util.stringValue(mId));
        b.putString(SUPPLY_ITEM_ID_KEY, Util.stringValue(mSupplyItemId));
        b.putString(SUPPLY_ITEM_SNAPSHOT_ID_KEY, Util.stringValue(mSupplyItemSnapshotId));
        b.putString(CREDITOR_ID_KEY, Util.stringValue(mCreditorId));
        b.putString(PAYMENT_TYPE_KEY, Util.stringValue(mPaymentType));
        b.putString(SUPPLY_QUANTITY_KEY, Util.stringValue(mSupplyQuantity));
        b.putString(AMOUNT_KEY, Util.stringValue(mAmount));
        b.putString(FACILITY_ID_KEY, Util.stringValue(mFacilityId));
        b.putString(TRANSACTION_ID_KEY, Util.stringValue(mTransactionId));
        b.putString(DATE_KEY, Util.stringValue(mDate));
        b.putString(SYNC_TYPE_KEY, Util.stringValue(mSyncType));

        dest.writeBundle(b);
        dest.writeParcelable(mSupplyItemSnapshot, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    @Override public int describeContents() {
        // Nothing in the parcel is a file descriptor, so no content flags are reported.
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();

        mId = Id.parse(b.getString(ID_KEY));
        mSupplyItemId = SupplyItem.Id.parse(b.getString(SUPPLY_ITEM_ID_KEY));
        mSupplyItemSnapshotId = SupplyItemSnapshot.Id.parse(b.getString(SUPPLY_ITEM_SNAPSHOT_ID_KEY));
        mCreditorId = Creditor.Id.parse(b.getString(CREDITOR_ID_KEY));
        mPaymentType = Util.parseString(b.getString(PAYMENT_TYPE_KEY));
        mSupplyQuantity = Util.parseDouble(b.getString(SUPPLY_QUANTITY_KEY));
        mAmount = Util.parseDouble(b.getString(AMOUNT_KEY));
        mFacilityId = Facility.Id.parse(b.getString(FACILITY_ID_KEY));
        mTransactionId = SalesTxn.Id.parse(b.getString(TRANSACTION_ID_KEY));
        mDate = Util.parseDateTime(b.getString(DATE_KEY));
        mSyncType = Util.parseString(b.getString(SYNC_TYPE_KEY));
        // Uses this class's loader to find the snapshot's Parcelable class; a null snapshot
        // written by writeParcelable comes back as null.
        mSupplyItemSnapshot = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * ClassId
     *  - Wrapper Class for the type of the primary Key
     *  - Used to enforce proper types in application logic (i.e. methods / parameters)
     */
    public static class Id extends ClassId {

        /**
         * Shared instances built with -1 and 0; parse never returns them, since it yields null for
         * a missing or empty string.
         */
        public static final Sale.Id UNASSIGNED = new Sale.Id(-1);
        public static final Sale.Id NULL = new Sale.Id(0);

        public Id(long id) { super(id); }

        /**
         * Example: null or "" gives null, "42" gives new Id(42), and a non-numeric string such as
         * "x" makes Long.parseLong throw NumberFormatException.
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
