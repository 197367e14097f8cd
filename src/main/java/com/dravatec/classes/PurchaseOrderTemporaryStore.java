/*
 * Keeps shared state for assembling a purchase order (the chosen supplier id, the order items, and
 * supplier and unit-name lists with id-keyed lookup maps) in one lazily created instance.
 * setSuppliers and setUnitNames replace each list and rebuild its map, and onSaveInstanceState and
 * onRestoreInstanceState carry the lists, items and supplier id through a Bundle, rebuilding the
 * maps by calling those setters again.
 */
package com.dravatec.classes;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PurchaseOrderTemporaryStore {

	public Supplier.Id mSupplierId = Supplier.Id.NULL;
	ArrayList<Supplier> mSuppliersCache;
	HashMap<Supplier.Id, Supplier> mSuppliersMapCache;
	ArrayList<UnitName> mUnitNamesCache;
	HashMap<UnitName.Id, UnitName> mUnitNamesMapCache;
	public ArrayList<PurchaseOrderItem> mPurchaseOrderItems = new ArrayList<PurchaseOrderItem>();

	private static PurchaseOrderTemporaryStore sSingleton = null;

	public static PurchaseOrderTemporaryStore getInstance() {

		synchronized(PurchaseOrderTemporaryStore.class) {
			if (sSingleton == null) {
				sSingleton = new PurchaseOrderTemporaryStore();
			}
		}
		return sSingleton;
	}

	/**
	 * Replaces the shared instance with a fresh one; references obtained earlier from getInstance
	 * keep pointing at the old object and its data.
	 */
	public static synchronized void clearInstance() {

		synchronized(PurchaseOrderTemporaryStore.class) {
	    	sSingleton = new PurchaseOrderTemporaryStore();
		}
	}

	/**
	 * Copies the given list and maps each entry by getId; with duplicate ids the list keeps every
	 * entry while the map keeps only the last one.
	 */
	public void setUnitNames(List<UnitName> unitNames) {
		mUnitNamesCache = new ArrayList<UnitName>(unitNames);
		mUnitNamesMapCache = new HashMap<UnitName.Id, UnitName>();

		for (UnitName u : unitNames) {
			mUnitNamesMapCache.put(u.getId(), u);
		}
	}

	public void setSuppliers(List<Supplier> suppliers) {
		mSuppliersCache = new ArrayList<Supplier>(suppliers);
		mSuppliersMapCache = new HashMap<Supplier.Id, Supplier>();

		for (Supplier s : suppliers) {
			mSuppliersMapCache.put(s.getId(), s);
		}
	}

	/**
	 * The map is null until setUnitNames runs, so a lookup before then throws
	 * NullPointerException; an id not in the map returns null.
	 */
	public UnitName getUnitName(UnitName.Id id) {
		return mUnitNamesMapCache.get(id);
	}

	/**
	 * For an id not in the map, returns placeholder text built around the id instead of the unit's
	 * notation.
	 */
	public String getUnitSingular(UnitName.Id id) {
		UnitName unit = getUnitName(id);
		return (unit != null) ? unit.getSingleNotation() : "<<unit id#" + id + ">>";
	}

	public String getUnitPlural(UnitName.Id id) {
		UnitName unit = getUnitName(id);
		return (unit != null) ? unit.getPluralNotation() : "<<unit id#" + id + ">>";
	}

	public Supplier getSupplier(Supplier.Id id) {
		return mSuppliersMapCache.get(id);
	}

	public ArrayList<Supplier> getSuppliers() { return mSuppliersCache; }
	public ArrayList<UnitName> getUnitNames() { return mUnitNamesCache; }
	public HashMap<UnitName.Id, UnitName> getUnitNamesMap() { return mUnitNamesMapCache; }

	public void onSaveInstanceState(Bundle outState) {

		outState.putParcelableArrayList("purchase_order_items", mPurchaseOrderItems);
		// Only the supplier id's long value is stored; restoring wraps it in a new Supplier.Id, so
		// a saved Supplier.Id.NULL comes back as a new object holding 0, not the NULL constant.
		outState.putLong("supplier", mSupplierId.val());
		outState.putParcelableArrayList("suppliers", getSuppliers());
		outState.putParcelableArrayList("unit_names", getUnitNames());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {

		mPurchaseOrderItems = savedInstanceState.getParcelableArrayList("purchase_order_items");
		mSupplierId = new Supplier.Id(savedInstanceState.getLong("supplier"));
		ArrayList<Supplier> suppliers = savedInstanceState.getParcelableArrayList("suppliers");
		setSuppliers(suppliers);
		ArrayList<UnitName> unitNames = savedInstanceState.getParcelableArrayList("unit_names");
		setUnitNames(unitNames);
	}

}
