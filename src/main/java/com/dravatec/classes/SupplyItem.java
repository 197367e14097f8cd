/*
 * Describes one supply item at a facility. It holds a name and descriptive text, reorder quantity
 * and level, current quantity and price, a preferred supplier with its cost and SKU, a unit, a
 * strength, a deleted flag, a version number, a sync type and a selected flag. The long
 * constructor asserts the required fields and fills defaults for deleted and version, and clone()
 * copies through it. Only eight fields have setters; the rest are fixed at construction. For
 * parceling, every field except selected is written as a string under its own Bundle key, selected
 * is written as a native boolean, and all are read back by the same keys.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

import org.joda.time.DateTime;

public class SupplyItem implements Parcelable {


    public SupplyItem(Id id,
                      String name,
                      String description,
                      Double reorderQuantity,
                      Double reorderLevel,
                      DateTime dateToday,
                      Double quantity,
                      Double price,
                      Supplier.Id preferredSupplierId,
                      String brand,
                      String drugClass,
                      String barcodeDetails,
                      Facility.Id facilityId,
                      UnitName.Id unitNameId,
                      String strength,
                      Double preferredSupplierItemCost,
                      String preferredSupplierItemSku,
                      String mitiCode,
                      Boolean deleted,
                      Long version,
                      String syncType,
                      boolean selected) {
        // Required: id, name, reorderQuantity, reorderLevel, dateToday, quantity, price,
        // preferredSupplierId, facilityId and unitNameId. Description, brand, drugClass,
        // barcodeDetails, strength, the supplier cost and SKU, mitiCode and syncType may be null.
        Util.assertTrue(id != null);
        mId = id;
        // An empty name is turned into null first, so the assert below rejects "" as well as null.
        // A name made of a single space still passes, because only isEmpty is tested.
        if (name == null || name.isEmpty())
            name = null;
        Util.assertTrue(name != null);
        mName = name;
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
        // A null deleted defaults to false and a null version defaults to 0, so an item built here
        // always has non-null values for both, matching the field initializers.
        mDeleted = (deleted == null) ? false : deleted;
        mVersion = (version == null) ? 0 : version;
        mSyncType = syncType;
        mSelected = selected;
    }

    public Id getId() {
        return mId;
    }

    public void setId(Id value) {
        Util.assertTrue(value != null);
        mId = value;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public Double getReorderQuantity() {
        return mReorderQuantity;
    }

    /**
     * Like the constructor, this rejects null but does no range check, so zero or a negative value
     * is stored as given.
     */
    public void setReorderQuantity(Double value) {
        Util.assertTrue(value != null);
        mReorderQuantity = value;
    }

    public Double getReorderLevel() {
        return mReorderLevel;
    }

    public DateTime getDateToday() {
        return mDateToday;
    }

    public Double getQuantity() {
        return mQuantity;
    }

    /**
     * Same rule as setReorderQuantity: null is rejected and any number, including negatives, is
     * accepted.
     */
    public void setQuantity(Double value) {
        Util.assertTrue(value != null);
        mQuantity = value;
    }

    public Double getPrice() {
        return mPrice;
    }

    public Supplier.Id getPreferredSupplierId() {
        return mPreferredSupplierId;
    }

    public String getBrand() {
        return mBrand;
    }

    public String getDrugClass() {
        return mDrugClass;
    }

    public String getBarcodeDetails() {
        return mBarcodeDetails;
    }

    public Facility.Id getFacilityId() {
        return mFacilityId;
    }

    public UnitName.Id getUnitNameId() {
        return mUnitNameId;
    }

    public String getStrength() {
        return mStrength;
    }

    public Double getPreferredSupplierItemCost() {
        return mPreferredSupplierItemCost;
    }

    /**
     * Unlike the other numeric setters, this one allows null, matching the optional constructor
     * argument.
     */
    public void setPreferredSupplierItemCost(Double value) {
        mPreferredSupplierItemCost = value;
    }

    public String getPreferredSupplierItemSku() {
        return mPreferredSupplierItemSku;
    }

    public String getMitiCode() {
        return mMitiCode;
    }

    public Boolean getDeleted() {
        return mDeleted;
    }

    /**
     * Null is asserted out, which keeps the non-null guarantee the constructor gives through its
     * false default.
     */
    public void setDeleted(Boolean value) {
        Util.assertTrue(value != null);
        mDeleted= value;
    }

    public Long getVersion() {
        return mVersion;
    }

    /**
     * Stores the version as given; nothing here increments it or compares it with the current
     * value.
     */
    public void setVersion(Long value) {
        Util.assertTrue(value != null);
        mVersion = value;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public void setSyncType(String value) {
        // Null and "" both store null. The constructor does not do this, so an item built with ""
        // keeps "" until this setter is called.
        mSyncType = (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * A plain boolean, so selection has no null state; both clone and parceling carry it over.
     */
    public boolean getSelected() {
        return mSelected;
    }

    public void setSelected(boolean value) {
        mSelected = value;
    }

    /**
     * Feeds the current values back through the constructor. The copy shares Id objects, Strings
     * and the immutable Joda DateTime, and because deleted and version are already non-null, the
     * constructor's defaults leave them unchanged.
     */
    public SupplyItem clone() {
        return new SupplyItem(
                getId(),
                getName(),
                getDescription(),
                getReorderQuantity(),
                getReorderLevel(),
                getDateToday(),
                getQuantity(),
                getPrice(),
                getPreferredSupplierId(),
                getBrand(),
                getDrugClass(),
                getBarcodeDetails(),
                getFacilityId(),
                getUnitNameId(),
                getStrength(),
                getPreferredSupplierItemCost(),
                getPreferredSupplierItemSku(),
                getMitiCode(),
                getDeleted(),
                getVersion(),
                getSyncType(),
                getSelected()
                );
    }

    public static class Id extends ClassId {
        public Id(long id) {
            super(id);
        }
        /**
         * Null or "" yields null; other text goes to Long.parseLong, so "8" gives Id 8 and "8.0"
         * throws NumberFormatException.
         */
        public static Id parse(String id) {
            return (id == null || id.length() == 0) ? null : new Id(Long.parseLong(id));
        }
        public static final Id UNASSIGNED = new Id(-1);
        public static final Id NULL = new Id(0);
    };

    /**
     * These initial values hold only until a constructor body runs; the Parcel path replaces them
     * with whatever Util.parseBoolean and Util.parseLong return.
     */
    private Boolean mDeleted = false;
    private Long mVersion = 0L;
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
    private String mSyncType;
    private boolean mSelected;


    // --- Implementation for Parcelable ---
    public static final Parcelable.Creator<SupplyItem> CREATOR
            = new Parcelable.Creator<SupplyItem>() {

        public SupplyItem createFromParcel(Parcel in) {
            return new SupplyItem(in);
        }

        public SupplyItem[] newArray(int size) {
            return new SupplyItem[size];
        }
    };

    /**
     * Used by CREATOR. It skips every assert and default of the main constructor, so field values
     * come only from the Bundle.
     */
    public SupplyItem(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Every field except mSelected is stored as a string via Util.stringValue under a supply_item_
     * key. The order of the puts does not matter, because readFromParcel looks each one up by key.
     */
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putString("supply_item_id", Util.stringValue(mId));
        b.putString("supply_item_name", Util.stringValue(mName));
        b.putString("supply_item_description", Util.stringValue(mDescription));
        b.putString("supply_item_reorder_quantity", Util.stringValue(mReorderQuantity));
        b.putString("supply_item_reorder_level", Util.stringValue(mReorderLevel));
        b.putString("supply_item_date_today", Util.stringValue(mDateToday));
        b.putString("supply_item_quantity", Util.stringValue(mQuantity));
        b.putString("supply_item_price", Util.stringValue(mPrice));
        b.putString("supply_item_preferred_supplier_id", Util.stringValue(mPreferredSupplierId));
        b.putString("supply_item_brand", Util.stringValue(mBrand));
        b.putString("supply_item_drug_class", Util.stringValue(mDrugClass));
        b.putString("supply_item_barcode_details", Util.stringValue(mBarcodeDetails));
        b.putString("supply_item_facility_id", Util.stringValue(mFacilityId));
        b.putString("supply_item_unit_name_id", Util.stringValue(mUnitNameId));
        b.putString("supply_item_strength", Util.stringValue(mStrength));
        b.putString("supply_item_preferred_supplier_item_cost", Util.stringValue(mPreferredSupplierItemCost));
        b.putString("supply_item_preferred_supplier_item_sku", Util.stringValue(mPreferredSupplierItemSku));
        b.putString("supply_item_miti_code", Util.stringValue(mMitiCode));
        b.putString("supply_item_deleted", Util.stringValue(mDeleted));
        b.putString("supply_item_version", Util.stringValue(mVersion));
        b.putString("supply_item_sync_type", Util.stringValue(mSyncType));
        // Selected goes in as a real boolean, so it must be read back with getBoolean, not through
        // a string parser.
        b.putBoolean("supply_item_selected", mSelected);
        dest.writeBundle(b);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each key's text goes to the parser for its field type; for example, supply_item_version goes
     * through Util.parseLong into mVersion.
     */
    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();
        mId = Id.parse(b.getString("supply_item_id"));
        mName = Util.parseString(b.getString("supply_item_name"));
        mDescription = Util.parseString(b.getString("supply_item_description"));
        mReorderQuantity = Util.parseDouble(b.getString("supply_item_reorder_quantity"));
        mReorderLevel = Util.parseDouble(b.getString("supply_item_reorder_level"));
        mDateToday = Util.parseDateTime(b.getString("supply_item_date_today"));
        mQuantity = Util.parseDouble(b.getString("supply_item_quantity"));
        mPrice = Util.parseDouble(b.getString("supply_item_price"));
        mPreferredSupplierId = Supplier.Id.parse(b.getString("supply_item_preferred_supplier_id"));
        mBrand = Util.parseString(b.getString("supply_item_brand"));
        mDrugClass = Util.parseString(b.getString("supply_item_drug_class"));
        mBarcodeDetails = Util.parseString(b.getString("supply_item_barcode_details"));
        mFacilityId = Facility.Id.parse(b.getString("supply_item_facility_id"));
        mUnitNameId = UnitName.Id.parse(b.getString("supply_item_unit_name_id"));
        mStrength = Util.parseString(b.getString("supply_item_strength"));
        mPreferredSupplierItemCost = Util.parseDouble(b.getString("supply_item_preferred_supplier_item_cost"));
        mPreferredSupplierItemSku = Util.parseString(b.getString("supply_item_preferred_supplier_item_sku"));
        mMitiCode = Util.parseString(b.getString("supply_item_miti_code"));
        mDeleted = Util.parseBoolean(b.getString("supply_item_deleted"));
        mVersion = Util.parseLong(b.getString("supply_item_version"));
        mSyncType = Util.parseString(b.getString("supply_item_sync_type"));
        // getBoolean returns false when the key is missing, so a Bundle without it yields an
        // unselected item.
        mSelected = b.getBoolean("supply_item_selected");

    }
}
