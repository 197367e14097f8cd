/*
 * Represents one line of a shopping cart: the supply item and its name, quantity, unit price,
 * total price, an optional discount, a sync type and a selected flag. Prices and totals are stored
 * exactly as passed, and nothing here derives the total from the quantity, unit price or discount.
 * Apart from the selected flag, no field can change after construction. For parcelling, the id and
 * numeric fields are written as strings in a Bundle while the selected flag is stored as a real
 * boolean, and readFromParcel reverses each step.
 */
package com.dravatec.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dravatec.utilities.Util;

public class ShoppingCartItem implements Parcelable {

    private Id mId;
    private SupplyItem.Id mItemId;
    private String mItemName;
    private Double mQuantity;
    private Double mItemDiscount; // optional
    private Double mItemUnitPrice;
    private Double mItemTotalPrice;
    private String mSyncType;
    private boolean mSelected;

    public ShoppingCartItem(Id id,
                            SupplyItem.Id itemId,
                            String itemName,
                            Double quantity,
                            Double itemDiscount, // optional
                            Double itemUnitPrice,
                            Double itemTotalPrice,
                            String syncType,
                            boolean selected) {
        super();

        Util.assertTrue(id != null);
        mId = id;

        Util.assertTrue(itemId != null);
        mItemId = itemId;

        if (itemName != null && itemName.isEmpty()) itemName = null; // check for empty string, set to null if needed
        Util.assertTrue(itemName != null);
        mItemName = itemName;

        Util.assertTrue(quantity != null);
        mQuantity = quantity;

        // itemDiscount is optional
        mItemDiscount = itemDiscount;

        Util.assertTrue(itemUnitPrice != null);
        mItemUnitPrice = itemUnitPrice;

        Util.assertTrue(itemTotalPrice != null);
        mItemTotalPrice = itemTotalPrice;

        // syncType is unchecked, so null or "" pass through, and selected, being a primitive, has
        // no null state.
        mSyncType = syncType;
        mSelected = selected;
    }

    public Id getId() { return mId; }

    public SupplyItem.Id getItemId() { return mItemId; }

    public String getItemName() { return mItemName; }

    public Double getQuantity() {
        return mQuantity;
    }

    public Double getItemDiscount() {
        return mItemDiscount;
    }

    public Double getItemUnitPrice() {
        return mItemUnitPrice;
    }

    public Double getItemTotalPrice() {
        return mItemTotalPrice;
    }

    public String getSyncType() {
        return mSyncType;
    }

    public boolean getSelected() { return mSelected; }
    /**
     * The only setter in the class; it changes the selected flag and nothing else.
     */
    public void setSelected(boolean value) { mSelected = value; }

    /**
     * Copies through the checking constructor, carrying the selected flag and passing the same Id
     * and Double references.
     */
    public ShoppingCartItem clone() {
        return new ShoppingCartItem(
                getId(),
                getItemId(),
                getItemName(),
                getQuantity(),
                getItemDiscount(), // optional
                getItemUnitPrice(),
                getItemTotalPrice(),
                getSyncType(),
                getSelected()
        );
    }

    public static final String ID_KEY = "shopping_cart_item_id";
    public static final String ITEM_ID_KEY = "shopping_cart_item_item_id";
    public static final String ITEM_NAME_KEY = "shopping_cart_item_item_name";
    public static final String QUANTITY_KEY = "shopping_cart_item_quantity";
    public static final String ITEM_DISCOUNT_KEY = "shopping_cart_item_item_discount"; // optional
    public static final String ITEM_UNIT_PRICE_KEY = "shopping_cart_item_item_unit_price";
    public static final String ITEM_TOTAL_PRICE_KEY = "shopping_cart_item_item_total_price";
    public static final String SYNC_TYPE_KEY = "shopping_cart_item_sync_type";
    public static final String SELECTED_KEY = "shopping_cart_item_selected";

    public static final Parcelable.Creator<ShoppingCartItem> CREATOR = new Parcelable.Creator<ShoppingCartItem>() {
        public ShoppingCartItem createFromParcel(Parcel in) {
            return new ShoppingCartItem(in);
        }

        public ShoppingCartItem[] newArray(int size) {
            return new ShoppingCartItem[size];
        }
    };

    /**
     * Skips the constructor's checks; the item name, quantity and prices are whatever the Bundle
     * yields after parsing.
     */
    public ShoppingCartItem(Parcel in) { readFromParcel(in); }

    @Override public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();

        b.putString(ID_KEY, Util.stringValue(mId));
        b.putString(ITEM_ID_KEY, Util.stringValue(mItemId));
        b.putString(ITEM_NAME_KEY, Util.stringValue(mItemName));
        b.putString(QUANTITY_KEY, Util.stringValue(mQuantity));
        // The discount may be null; it goes through Util.stringValue like the other fields and is
        // read back with Util.parseDouble.
        b.putString(ITEM_DISCOUNT_KEY, Util.stringValue(mItemDiscount));
        b.putString(ITEM_UNIT_PRICE_KEY, Util.stringValue(mItemUnitPrice));
        b.putString(ITEM_TOTAL_PRICE_KEY, Util.stringValue(mItemTotalPrice));
        b.putString(SYNC_TYPE_KEY, Util.stringValue(mSyncType));
        // Stored as a boolean rather than a string, so readFromParcel must use getBoolean, which
        // yields false if the key is missing.
        b.putBoolean(SELECTED_KEY, mSelected);

        dest.writeBundle(b);
    }

    @Override public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        Bundle b = in.readBundle();

        mId = Id.parse(b.getString(ID_KEY));
        mItemId = SupplyItem.Id.parse(b.getString(ITEM_ID_KEY));
        mItemName = Util.parseString(b.getString(ITEM_NAME_KEY));
        mQuantity = Util.parseDouble(b.getString(QUANTITY_KEY));
        mItemDiscount = Util.parseDouble(b.getString(ITEM_DISCOUNT_KEY));
        mItemUnitPrice = Util.parseDouble(b.getString(ITEM_UNIT_PRICE_KEY));
        mItemTotalPrice = Util.parseDouble(b.getString(ITEM_TOTAL_PRICE_KEY));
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
         * Example: null or "" gives null, "15" gives new Id(15), and non-numeric text makes
         * Long.parseLong throw NumberFormatException.
         */
        public static Id parse(String id) {
            if (id == null || id.length() == 0) return null;
            else return new Id(Long.parseLong(id));
        }
    }
}
