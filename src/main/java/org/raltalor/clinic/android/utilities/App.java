package org.raltalor.clinic.android.utilities;

import android.app.Application;

import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.SupplyItem;

import java.util.List;

/**
 * The application object; it must be the manifest's application class. It holds the supply item
 * and purchase order lists that are too long to pass in an intent, together with a dirty flag per
 * list that the database handler raises on every write to those tables. A held list is usable
 * only while its flag is down.
 */
public class App extends Application {

    private static App sApp;

    private List<SupplyItem> mSupplyItems;
    private List<PurchaseOrder> mPurchaseOrders;
    // Raised from worker threads by DatabaseHandler, read on the UI thread.
    private volatile boolean mSupplyItemsAreDirty = false;
    private volatile boolean mPurchaseOrdersAreDirty = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }

    /**
     * The running application, set in onCreate before any activity starts.
     */
    public static Application getApp() {
        return sApp;
    }

    public boolean supplyItemsAreDirty() {
        return mSupplyItemsAreDirty;
    }

    public void setSupplyItemsAreDirty(boolean dirty) {
        mSupplyItemsAreDirty = dirty;
    }

    /**
     * The purchase order flag; the name says "purchase items" but it is the flag that
     * setPurchaseOrdersAreDirty sets.
     */
    public boolean purchaseItemsAreDirty() {
        return mPurchaseOrdersAreDirty;
    }

    public void setPurchaseOrdersAreDirty(boolean dirty) {
        mPurchaseOrdersAreDirty = dirty;
    }

    /**
     * True when a supply item list is held and the table has not been written since.
     */
    public boolean canUseSupplyItems() {
        return mSupplyItems != null && !mSupplyItemsAreDirty;
    }

    public List<SupplyItem> getSupplyItems() {
        return mSupplyItems;
    }

    public void setSupplyItems(List<SupplyItem> supplyItems) {
        mSupplyItems = supplyItems;
    }

    /**
     * True when a purchase order list is held and the table has not been written since.
     */
    public boolean canUsePurchaseItems() {
        return mPurchaseOrders != null && !mPurchaseOrdersAreDirty;
    }

    public List<PurchaseOrder> getPurchaseOrders() {
        return mPurchaseOrders;
    }

    public void setPurchaseOrders(List<PurchaseOrder> purchaseOrders) {
        mPurchaseOrders = purchaseOrders;
    }
}
