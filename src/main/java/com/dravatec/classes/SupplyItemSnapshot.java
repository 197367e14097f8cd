/*
 * Records the state of a supply item at one point in time: its names, reorder settings, quantity,
 * price, preferred supplier details and flags, tied back to the item through a separate supply
 * item id. A snapshot can be built field by field or copied from a SupplyItem. It travels as a
 * Parcelable by writing every field into one Bundle, as strings for all but the selection flag.
 * Only the id, preferred supplier item cost and sync type can change after construction.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class SupplyItemSnapshot implements Parcelable {

    private Id mId;
    private String mName;
    private String mDescription;
    private Double mReorderQuantity;
    private Double mReorderLevel;
    private DateTime mDateToday;
    private Double mQuantity;
    private Double mPrice;
    private Supplier.Id mPreferredSupplierId;
    private String mBrand;
    private String mDrugClass;
    private String mBarcodeDetails;
    private Facility.Id mFacilityId;
    private UnitName.Id mUnitNameId;
    private String mStrength;
    private Double mPreferredSupplierItemCost;
    private String mPreferredSupplierItemSku;
    private String mMitiCode;
    /**
     * These defaults of false and 0 are always replaced: by the constructor, which applies the
     * same defaults itself when given null, or by readFromParcel when unparcelling.
     */
    private Boolean mDeleted = Boolean.valueOf(false);
    private Long mVersion = Long.valueOf(0L);
    private String mSyncType;
    private SupplyItem.Id mSupplyItemId;
    /**
     * Kept as a primitive, so it is never null, and it is parcelled with putBoolean instead of as
     * a string.
     */
    private boolean mSelected;

    /**
     * Skips the field-by-field constructor, so none of its assertions or null defaults apply;
     * values come only from readFromParcel.
     */
    public SupplyItemSnapshot(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Required values are checked with Util.assertTrue: id, name, reorder quantity and level,
     * date, quantity, price, preferred supplier, facility, unit name and supply item id.
     * Description, brand, drug class, barcode details, strength, supplier item cost and SKU, miti
     * code and sync type may be null.
     */
    public SupplyItemSnapshot(Id id, String name, String description, Double reorderQuantity, Double reorderLevel, DateTime dateToday, Double quantity, Double price, Supplier.Id preferredSupplierId, String brand, String drugClass, String barcodeDetails, Facility.Id facilityId, UnitName.Id unitNameId, String strength, Double preferredSupplierItemCost, String preferredSupplierItemSku, String mitiCode, Boolean deleted, Long version, final String syncType, SupplyItem.Id supplyItemId, boolean selected) {

        Util.assertTrue(id != null);
        mId = id;

        // An empty name becomes null before the assertion, so "" fails the check exactly as null
        // does.
        mName = ((name == null) || name.isEmpty()) ? null : name;
        Util.assertTrue(mName != null);

        mDescription = description;

        Util.assertTrue(reorderQuantity != null);
        mReorderQuantity = reorderQuantity;

        Util.assertTrue(reorderLevel != null);
        mReorderLevel = reorderLevel;

        Util.assertTrue(dateToday != null);
        mDateToday = dateToday;

        Util.assertTrue(quantity != null);
        mQuantity = quantity;

        Util.assertTrue(price != null);
        mPrice = price;

        Util.assertTrue(preferredSupplierId != null);
        mPreferredSupplierId = preferredSupplierId;

        mBrand = brand;

        mDrugClass = drugClass;

        mBarcodeDetails = barcodeDetails;

        Util.assertTrue(facilityId != null);
        mFacilityId = facilityId;

        Util.assertTrue(unitNameId != null);
        mUnitNameId = unitNameId;

        mStrength = strength;

        mPreferredSupplierItemCost = preferredSupplierItemCost;

        mPreferredSupplierItemSku = preferredSupplierItemSku;

        mMitiCode = mitiCode;

        // A null deleted or version falls back to false or 0, so these getters never return null
        // for objects built here.
        mDeleted = (deleted == null) ? Boolean.valueOf(false) : deleted;

        mVersion = (version == null) ? Long.valueOf(0L) : version;

        mSyncType = syncType;

        Util.assertTrue(supplyItemId != null);
        mSupplyItemId = supplyItemId;

        mSelected = selected;
    }

    /**
     * Copies every field from the given item at the moment of the call. The item's own id becomes
     * the snapshot's supplyItemId, while the id argument identifies the snapshot itself. The item
     * must not be null, and its values must pass the main constructor's assertions; an item with
     * an empty name, for example, fails.
     */
    public SupplyItemSnapshot(Id id, SupplyItem supplyItem) {

        this(id, supplyItem.getName(), supplyItem.getDescription(),
                supplyItem.getReorderQuantity(), supplyItem.getReorderLevel(),
                supplyItem.getDateToday(), supplyItem.getQuantity(), supplyItem.getPrice(),
                supplyItem.getPreferredSupplierId(), supplyItem.getBrand(),
                supplyItem.getDrugClass(), supplyItem.getBarcodeDetails(),
                supplyItem.getFacilityId(), supplyItem.getUnitNameId(),
                supplyItem.getStrength(), supplyItem.getPreferredSupplierItemCost(),
                supplyItem.getPreferredSupplierItemSku(), supplyItem.getMitiCode(),
                supplyItem.getDeleted(), supplyItem.getVersion(), supplyItem.getSyncType(),
                supplyItem.getId(), supplyItem.getSelected());
    }

    public Id getId() { return mId; }

    public void setId(final Id value) {

        Util.assertTrue(value != null);
        mId = value;
    }

    public String getName() { return mName; }

    public String getDescription() { return mDescription; }

    public Double getReorderQuantity() { return mReorderQuantity; }

    public Double getReorderLevel() { return mReorderLevel; }

    public DateTime getDateToday() { return mDateToday; }

    public Double getQuantity() { return mQuantity; }

    public Double getPrice() { return mPrice; }

    public Supplier.Id getPreferredSupplierId() { return mPreferredSupplierId; }

    public String getBrand() { return mBrand; }

    public String getDrugClass() { return mDrugClass; }

    public String getBarcodeDetails() { return mBarcodeDetails; }

    public Facility.Id getFacilityId() { return mFacilityId; }

    public UnitName.Id getUnitNameId() { return mUnitNameId; }

    public String getStrength() { return mStrength; }

    public Double getPreferredSupplierItemCost() { return mPreferredSupplierItemCost; }

    /**
     * Unlike the other setters, this accepts null with no check, in line with the constructor,
     * which also allows a null cost.
     */
    public void setPreferredSupplierItemCost(final Double value) { mPreferredSupplierItemCost = value; }

    public String getPreferredSupplierItemSku() { return mPreferredSupplierItemSku; }

    public String getMitiCode() { return mMitiCode; }

    public Boolean getDeleted() { return mDeleted; }

    public Long getVersion() { return mVersion; }

    public String getSyncType() { return mSyncType; }

    public void setSyncType(final String value) {

        // Empty input is stored as null. The constructor keeps syncType unchanged, so only values
        // set through this setter are normalised.
        mSyncType = ((value == null) || value.isEmpty()) ? null : value;
    }

    public SupplyItem.Id getSupplyItemId() { return mSupplyItemId; }

    public boolean getSelected() { return mSelected; }

    /**
     * Rebuilds through the main constructor, so the assertions run again, and a null deleted or
     * version from an unparcelled instance becomes false or 0 in the copy. Object fields such as
     * the Ids and the DateTime are shared, not copied.
     */
    public SupplyItemSnapshot clone() {

        return new SupplyItemSnapshot(getId(), getName(), getDescription(),
                getReorderQuantity(), getReorderLevel(), getDateToday(), getQuantity(),
                getPrice(), getPreferredSupplierId(), getBrand(), getDrugClass(),
                getBarcodeDetails(), getFacilityId(), getUnitNameId(), getStrength(),
                getPreferredSupplierItemCost(), getPreferredSupplierItemSku(), getMitiCode(),
                getDeleted(), getVersion(), getSyncType(), getSupplyItemId(), getSelected());
    }

    /**
     * Parcelable entry point; createFromParcel hands the Parcel to the Parcel constructor.
     */
    public static final Parcelable.Creator<SupplyItemSnapshot> CREATOR = new Parcelable.Creator<SupplyItemSnapshot>()
    {
        public SupplyItemSnapshot createFromParcel(Parcel in)
        {
            return new SupplyItemSnapshot(in);
        }

        public SupplyItemSnapshot[] newArray(int size)
        {
            return new SupplyItemSnapshot[size];
        }
    };


    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Each value except mSelected is turned into a string with Util.stringValue under a key
        // prefixed supply_item_snapshot_. readFromParcel must use the same keys; the put order is
        // free because the Bundle is keyed.
        final Bundle bundle = new Bundle();
        bundle.putString("supply_item_snapshot_id", Util.stringValue(mId));
        bundle.putString("supply_item_snapshot_name", Util.stringValue(mName));
        bundle.putString("supply_item_snapshot_description", Util.stringValue(mDescription));
        bundle.putString("supply_item_snapshot_reorder_quantity", Util.stringValue(mReorderQuantity));
        bundle.putString("supply_item_snapshot_reorder_level", Util.stringValue(mReorderLevel));
        bundle.putString("supply_item_snapshot_date_today", Util.stringValue(mDateToday));
        bundle.putString("supply_item_snapshot_quantity", Util.stringValue(mQuantity));
        bundle.putString("supply_item_snapshot_price", Util.stringValue(mPrice));
        bundle.putString("supply_item_snapshot_preferred_supplier_id", Util.stringValue(mPreferredSupplierId));
        bundle.putString("supply_item_snapshot_brand", Util.stringValue(mBrand));
        bundle.putString("supply_item_snapshot_drug_class", Util.stringValue(mDrugClass));
        bundle.putString("supply_item_snapshot_barcode_details", Util.stringValue(mBarcodeDetails));
        bundle.putString("supply_item_snapshot_facility_id", Util.stringValue(mFacilityId));
        bundle.putString("supply_item_snapshot_unit_name_id", Util.stringValue(mUnitNameId));
        bundle.putString("supply_item_snapshot_strength", Util.stringValue(mStrength));
        bundle.putString("supply_item_snapshot_preferred_supplier_item_cost", Util.stringValue(mPreferredSupplierItemCost));
        bundle.putString("supply_item_snapshot_preferred_supplier_item_sku", Util.stringValue(mPreferredSupplierItemSku));
        bundle.putString("supply_item_snapshot_miti_code", Util.stringValue(mMitiCode));
        bundle.putString("supply_item_snapshot_deleted", Util.stringValue(mDeleted));
        bundle.putString("supply_item_snapshot_version", Util.stringValue(mVersion));
        bundle.putString("supply_item_snapshot_sync_type", Util.stringValue(mSyncType));
        bundle.putString("supply_item_snapshot_supply_item_id", Util.stringValue(mSupplyItemId));
        // Written as a real boolean, so readFromParcel must read it with getBoolean rather than
        // through a string parser.
        bundle.putBoolean("supply_item_snapshot_selected", mSelected);

        dest.writeBundle(bundle);
    }


    @Override
    public int describeContents() { return 0; }

    private void readFromParcel(Parcel in) {

        // Rebuilds each field from the string the writer stored, using the parser for its type,
        // such as parseDouble for quantities and parseLong for version.
        final Bundle bundle = in.readBundle();
        mId = Id.parse(bundle.getString("supply_item_snapshot_id"));
        mName = Util.parseString(bundle.getString("supply_item_snapshot_name"));
        mDescription = Util.parseString(bundle.getString("supply_item_snapshot_description"));
        mReorderQuantity = Util.parseDouble(bundle.getString("supply_item_snapshot_reorder_quantity"));
        mReorderLevel = Util.parseDouble(bundle.getString("supply_item_snapshot_reorder_level"));
        mDateToday = Util.parseDateTime(bundle.getString("supply_item_snapshot_date_today"));
        mQuantity = Util.parseDouble(bundle.getString("supply_item_snapshot_quantity"));
        mPrice = Util.parseDouble(bundle.getString("supply_item_snapshot_price"));
        mPreferredSupplierId = Supplier.Id.parse(bundle.getString("supply_item_snapshot_preferred_supplier_id"));
        mBrand = Util.parseString(bundle.getString("supply_item_snapshot_brand"));
        mDrugClass = Util.parseString(bundle.getString("supply_item_snapshot_drug_class"));
        mBarcodeDetails = Util.parseString(bundle.getString("supply_item_snapshot_barcode_details"));
        mFacilityId = Facility.Id.parse(bundle.getString("supply_item_snapshot_facility_id"));
        mUnitNameId = UnitName.Id.parse(bundle.getString("supply_item_snapshot_unit_name_id"));
        mStrength = Util.parseString(bundle.getString("supply_item_snapshot_strength"));
        mPreferredSupplierItemCost = Util.parseDouble(bundle.getString("supply_item_snapshot_preferred_supplier_item_cost"));
        mPreferredSupplierItemSku = Util.parseString(bundle.getString("supply_item_snapshot_preferred_supplier_item_sku"));
        mMitiCode = Util.parseString(bundle.getString("supply_item_snapshot_miti_code"));
        mDeleted = Util.parseBoolean(bundle.getString("supply_item_snapshot_deleted"));
        mVersion = Util.parseLong(bundle.getString("supply_item_snapshot_version"));
        mSyncType = Util.parseString(bundle.getString("supply_item_snapshot_sync_type"));
        mSupplyItemId = SupplyItem.Id.parse(bundle.getString("supply_item_snapshot_supply_item_id"));
        // Bundle.getBoolean yields false when the key is absent, so a bundle without this key
        // unparcels as not selected.
        mSelected = bundle.getBoolean("supply_item_snapshot_selected");
    }

    public static class Id extends ClassId {

        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);

        public Id(final long id) {
            super(id);
        }

        /**
         * Null or empty text gives null; other text is passed to Long.parseLong, so "7" gives new
         * Id(7) and "x" throws NumberFormatException.
         */
        public static Id parse(final String id) {
            return (((id != null) && (id.length() != 0)) ? new Id(Long.parseLong(id)) : null);
        }
    }
}
