/*
 * Records deliveries against one purchase order. onCreate loads the order, its ordered items and
 * their received rows in a read-only transaction, then shows the ordered items in one list and the
 * received rows (batches) of the selected item in a second list. Edits come back through
 * onValueSelected and the date picker fragment, and they change only the in-memory objects held
 * under mPo. saveChanges writes them in one transaction on every pause and on Finish, adjusting
 * facility inventory by the difference from the stored copy. showPurchaseOrderItem sets
 * mCurrentPurchaseOrderItem, which the add-row button, the trash icon and onValueSelected all rely
 * on.
 */
package com.dravatec.activities;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.adapters.MitiArrayAdapter;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderReceivedItem;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Implements OnValueSelectedListener so the input and spinner dialogs opened here can pass the
 * entered value back, keyed by the target view id and a list position.
 */
public class ReceivePurchaseOrderActivity extends DravaTecBaseActivity implements OnValueSelectedListener {
    /**
     * The ordered item whose details and received rows are shown. It is set only by
     * showPurchaseOrderItem and stays null until the first item is shown.
     */
    protected PurchaseOrderItem mCurrentPurchaseOrderItem;

    protected ListView mOrderedItemsList;
    protected ListView mReceivedItemsList;
    /**
     * Holds only the visible received rows of the current item, rebuilt from its children with
     * filterOutRemovedItems after each structural change.
     */
    protected PurchaseOrderReceivedItemsAdapter mReceivedItemsAdapter;
    /**
     * Holds the same PurchaseOrderItem objects as mPo, so edits made through the adapter are the
     * ones saveChanges writes.
     */
    protected PurchaseOrderItemsAdapter mOrderedItemsAdapter;

    /**
     * Writable handler, assigned at the end of onCreate; the list rows that first call
     * showPurchaseOrderItem are drawn only after onCreate returns.
     */
    protected DatabaseHandler mDb;
    /**
     * The purchase order tree being edited. onClickFinishButton replaces it with a fresh read from
     * the database.
     */
    protected PurchaseOrder mPo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receive_purchase_order_1);

        mOrderedItemsList = V.listView(this, R.id.purchase_order_item_list);
        mReceivedItemsList = V.listView(this, R.id.received_items_list);

        // The load is done inside a read-only transaction, which the finally block ends even if
        // the lookup throws.
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(this);
        ReadOnlyDatabaseHandler.ReadOnlyTransaction txn = db.new ReadOnlyTransaction();
        try {
            // A missing extra gives id 0, which is passed to the lookup unchanged.
            Long purchaseOrderId = getIntent().getLongExtra("purchase_order_id", 0L);
            mPo = db.getPurchaseOrder(new PurchaseOrder.Id(purchaseOrderId), txn.dbConn());
        }
        finally {
            txn.end();
        }

        mReceivedItemsAdapter = new PurchaseOrderReceivedItemsAdapter(this);
        mOrderedItemsAdapter = new PurchaseOrderItemsAdapter(this, mPo);

        // Each ordered item with no visible received row gets one blank row, so there is always a
        // row to fill in. Blank rows keep quantity 0 and are never stored unless a quantity is
        // entered.
        for(PurchaseOrderItem poi : mPo.getChildren()) {
            if(filterOutRemovedItems(poi.getChildren()).size() == 0) {
                addEmptyReceivedRow(poi);
            }
        }

        mOrderedItemsAdapter.addAll(mPo.getChildren());

        mReceivedItemsList.setAdapter(mReceivedItemsAdapter);
        mOrderedItemsList.setAdapter(mOrderedItemsAdapter);
        // Checking row 0 does not fire the click listener. The item is shown when the adapter's
        // getView draws the checked row and calls performItemClick, which reaches
        // showPurchaseOrderItem(0).
        mOrderedItemsList.setItemChecked(0, true);

        V.textView(this, R.id.po_number).setText("PO #" + Util.stringValue(mPo.getId()));
        V.textView(this, R.id.po_date_placed).setText("Ordered " + Util.dateAsString(mPo.getPurchaseDate()));

        mOrderedItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showPurchaseOrderItem(position);
            }
        });

        // Adds a blank row to the shown item, then rebuilds the adapter from the item's children
        // so that rows marked for deletion stay hidden.
        V.button(this, R.id.add_new_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addEmptyReceivedRow(mCurrentPurchaseOrderItem);

                mReceivedItemsAdapter.clear();
                mReceivedItemsAdapter.addAll(filterOutRemovedItems(mCurrentPurchaseOrderItem.getChildren()));
            }
        });

        mDb = DatabaseHandler.getInstance(this);
    }

    /**
     * Moves the check mark one item up; on the first item nothing happens. The item is shown when
     * the checked row is redrawn, as in onCreate.
     */
    public void onClickPrevItem(View v) {
        int currentPosition = mOrderedItemsAdapter.getPosition(mCurrentPurchaseOrderItem);
        if(currentPosition > 0) {
            mOrderedItemsList.setItemChecked(currentPosition - 1, true);
        }
    }

    /**
     * Moves the check mark one item down, staying inside the adapter's bounds; on the last item
     * nothing happens.
     */
    public void onClickNextItem(View v) {
        int currentPosition = mOrderedItemsAdapter.getPosition(mCurrentPurchaseOrderItem);
        if(currentPosition < (mOrderedItemsAdapter.getCount() - 1)) {
            mOrderedItemsList.setItemChecked(currentPosition + 1, true);
        }
    }

    /**
     * Recomputes an item's received total in selling units from its visible rows: each row's
     * quantity times the item's conversion factor, with deleted rows counting 0. For example, rows
     * of 3 and 2 boxes at 10 tablets per box give 50. The item is written only when at least one
     * visible row exists and the total differs from the stored one.
     */
    public static void updatePurchaseOrderItemReceivedQuantity(DatabaseHandler db, PurchaseOrderItem poi, SQLiteDatabase ... openDb) {
        Double updatedPoiReceivedQuantity = 0.0d;
        boolean hasAtLeastOneReceivedItem = false;
        for(PurchaseOrderReceivedItem pori : ReceivePurchaseOrderActivity.filterOutRemovedItems(poi.getChildren())) {
            hasAtLeastOneReceivedItem = true;
            Double newQuantity = pori.getIsDeleted() ? 0d : pori.getReceivedQuantity() * poi.getNumSellingUnitsPerOrderUnit();
            updatedPoiReceivedQuantity += newQuantity;
        }

        if(hasAtLeastOneReceivedItem &&
           !Util.doubleEquals(poi.getReceivedQuantity(), updatedPoiReceivedQuantity))
        {
            poi.setReceivedQuantity(updatedPoiReceivedQuantity);
            poi.setSyncType("EDIT");
            db.updatePurchaseOrderItem(poi, openDb);
        }
    }

    /**
     * Writes all in-memory edits in one transaction. The stored copy of the order is read first,
     * in the same transaction, so each row's inventory change can be taken as new minus old. With
     * finalize set, rows are marked finalized and the order's total cost is rewritten.
     */
    public void saveChanges(boolean finalize) {
        DatabaseHandler.Transaction txn = mDb.new Transaction();
        PurchaseOrder oldPo = mDb.getPurchaseOrder(mPo.getId(), txn.dbConn());
        try {
            double totalCostReceived = 0;
            for(PurchaseOrderItem poi : mPo.getChildren()) {
                Double updatedPoiReceivedQuantityInSellingUnits = 0.0d;

                PurchaseOrderItem oldPoi = null;
                // Matches the stored item by id, scanning every stored item.
                for(PurchaseOrderItem poi2 : oldPo.getChildren()) {
                    if(poi2.getId().equals(poi.getId())) {
                        oldPoi = poi2;
                    }
                }

                // Rows already marked DELETE are skipped, so their inventory reversal is applied
                // only once, on the save that marked them.
                for(PurchaseOrderReceivedItem pori : ReceivePurchaseOrderActivity.filterOutRemovedItems(poi.getChildren())) {
                    // Quantity in selling units, 0 for a row flagged deleted. For example, 4 boxes
                    // at 12 tablets per box gives 48.
                    Double newQuantity = pori.getIsDeleted() ? 0d : pori.getReceivedQuantity() * poi.getNumSellingUnitsPerOrderUnit();
                    updatedPoiReceivedQuantityInSellingUnits += newQuantity; // used later
                    // Cost is counted in order units times the cost per order unit. For example, 4
                    // boxes at 2.50 per box add 10.00.
                    totalCostReceived += pori.getIsDeleted() ? 0 : pori.getReceivedQuantity() * poi.getReorderCost();

                    // 1. Find the old PO received item
                    PurchaseOrderReceivedItem oldPori = null;
                    for(PurchaseOrderReceivedItem pori2 : oldPoi.getChildren()) {
                        if(pori2.getId().equals(pori.getId())) {
                            oldPori = pori2;
                        }
                    }

                    // A new row is stored first, so the batch and change log below get its id.
                    if(oldPori == null && newQuantity > 0d) {
                        // The finalize flag is set before the insert, so a new row is stored
                        // already finalized. Rows with quantity 0 never reach the insert and keep
                        // the UNASSIGNED id.
                        if(finalize) {
                            pori.setIsFinalized(true);
                        }
                        mDb.addPurchaseOrderReceivedItem(pori, txn.dbConn());
                    }

                    // 2. Update the facility inventory using the difference between the new, and old PO received item quantity.
                    Double oldQuantity = 0.0d;
                    // The old quantity uses the stored item's conversion factor, so changing only
                    // the factor still moves inventory. For example, 2 boxes at 10 stored as 20,
                    // now at 12 giving 24, is a change of +4.
                    if(oldPori != null) {
                        oldQuantity = oldPori.getIsDeleted() ? 0d : oldPori.getReceivedQuantity() * oldPoi.getNumSellingUnitsPerOrderUnit();
                    }
                    // The inventory change is new minus old. For example, a stored row of 20 that
                    // is now deleted gives -20 and takes that stock back out. The row, its expiry
                    // and its batch are passed with the change.
                    if(!Util.doubleEquals(newQuantity, oldQuantity)) {
                        mDb.modifySupplyInventory(pori.getFacilityId(),
                            newQuantity - oldQuantity, // inventoryDelta
                            poi.getSupplyItemId(),
                            null, // inventory unit price
                            null, // source supplier id
                            pori, // new PO received item
                            pori.getExpiryDate(),
                            pori.getBatchNumber(),
                            false,
                            txn.dbConn());
                    }

                    // 3. Update the PO received item
                    if (oldPori != null) {
                        // Only stored rows are updated here. An unfinalized row with quantity 0 or
                        // the deleted flag becomes DELETE and disappears from later displays and
                        // saves. A finalized row is always sent as EDIT and stays visible, struck
                        // through.
                        if(!pori.getIsFinalized() && (newQuantity == 0.0d || pori.getIsDeleted())) {
                            pori.setSyncType("DELETE");
                        }
                        else {
                            pori.setSyncType("EDIT");
                        }
                        if(finalize) {
                            pori.setIsFinalized(true);
                        }
                        mDb.updatePurchaseOrderReceivedItem(pori, txn.dbConn());
                    }
                }

                // The item is written when its received total or any field editable on this screen
                // (ordered quantity, conversion factor, unit, cost) differs from the stored copy.
                if(!Util.doubleEquals(poi.getReceivedQuantity(), updatedPoiReceivedQuantityInSellingUnits) ||
                   !Util.doubleEquals(oldPoi.getReorderQuantity(), poi.getReorderQuantity()) ||
                   !Util.doubleEquals(oldPoi.getNumSellingUnitsPerOrderUnit(), poi.getNumSellingUnitsPerOrderUnit()) ||
                   !oldPoi.getUnitNameId().equals(poi.getUnitNameId()) ||
                   !Util.doubleEquals(oldPoi.getReorderCost(), poi.getReorderCost()))
                {
                    poi.setReceivedQuantity(updatedPoiReceivedQuantityInSellingUnits);
                    poi.setSyncType("EDIT");
                    mDb.updatePurchaseOrderItem(poi, txn.dbConn());
                }
                SupplyItem supplyItem = mDb.getSupplyItem(poi.getSupplyItemId(), txn.dbConn());
                // The supply item's preferred cost is set per selling unit. For example, 12.00 per
                // box at 10 tablets per box gives 1.20. It is written when unset or different.
                double reorderCost = poi.getReorderCost() / poi.getNumSellingUnitsPerOrderUnit();
                if(supplyItem.getPreferredSupplierItemCost() == null || !Util.doubleEquals(supplyItem.getPreferredSupplierItemCost(), reorderCost)) {
                    supplyItem.setPreferredSupplierItemCost(reorderCost);
                    supplyItem.setSyncType("EDIT");
                    mDb.updateSupplyItem(supplyItem, txn.dbConn());
                }
            }

            // update the "supplier item reorder quantity" for each purchase order item with the new "received quantity"
            updateSupplyItemReorderInventories(mDb, mPo, txn.dbConn());
            // The order itself is written only when finalizing, with its total replaced by the
            // cost of the rows received in this pass.
            if(finalize) {
                mPo.setTotalPurchaseCost(totalCostReceived);
                // always treat a finalize operation as an edit
                mPo.setSyncType("EDIT");
                mDb.updatePurchaseOrder(mPo, txn.dbConn());
            }

            // If any step throws, end() is skipped and only the rollback in finally runs.
            txn.end();
        }
        finally {
            txn.rollback();
        }
    }

    /**
     * Makes one call per ordered item, so a supply item that appears on two lines is recomputed
     * twice.
     */
    public static void updateSupplyItemReorderInventories(DatabaseHandler db, PurchaseOrder po, SQLiteDatabase openDb) {
        for(PurchaseOrderItem poi : po.getChildren()) {
            db.updateSupplyItemReorderQuantity(poi.getSupplyItemId(), openDb);
        }
    }

    /**
     * Every time the screen leaves the foreground, the edits are saved without finalizing. Leaving
     * through Finish also passes here, with mPo by then re-read from the database.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveChanges(false);
    }

    /**
     * Saves with finalize set, then checks whether every item's received quantity reaches its
     * ordered quantity, which only chooses the wording of the prompt.
     */
    public void onClickFinishButton(View v) {
        saveChanges(true);

        boolean allItemsReceived = true;
        for(PurchaseOrderItem poi : mPo.getChildren()) {
            if(poi.getReceivedQuantity() < poi.getReorderQuantity()) {
                allItemsReceived = false;
                break;
            }
        }

        DatabaseHandler db = DatabaseHandler.getInstance(this);
        // Re-read so the status test below sees the stored status, not the in-memory one.
        mPo = db.getPurchaseOrder(mPo.getId());
        // Returns to the order list, clearing the activities above it, filtered on mPo's status as
        // read when the runnable runs. After closing, that status is CLOSED.
        final Runnable returnToParentRunnable = new Runnable() {
            public void run() {
                // Since the PO modification includes a change in its status, we need to re-fetch the entire list of POs to refresh the view
                ReceivePurchaseOrderActivity.this.startActivity(new Intent(ReceivePurchaseOrderActivity.this, PurchaseOrderListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("po_status_filter", mPo.getStatus()));
            }
        };
        // An order that is already closed skips the prompt and goes straight back to the list.
        if(!mPo.getStatus().equals(PurchaseOrderListActivity.PurchaseOrderStatus.CLOSED.toString())) {
            Runnable closePORunnable = new Runnable() {
                public void run() {
                    DatabaseHandler db = DatabaseHandler.getInstance(ReceivePurchaseOrderActivity.this);
                    // changePoStatus sets the status on mPo itself, which is why the return
                    // runnable then filters on CLOSED.
                    ReceivePurchaseOrderActivity.changePoStatus(db, mPo, PurchaseOrderListActivity.PurchaseOrderStatus.CLOSED);
                    returnToParentRunnable.run();
                }
            };

            String message;
            if(allItemsReceived) {
                message = "All items in this purchase order have been received.";
            }
            else {
                message = "Not all items in this purchase order have been received.";
            }

            new AlertDialogManager().showAlertDialog(this, "Close purchase order?",
                    message, AlertDialogManager.AlertIconType.NONE,
                    closePORunnable, returnToParentRunnable, "Keep purchase order open", "Close purchase order");
        }
        else {
            // return to our parent without making any modifications
            returnToParentRunnable.run();
        }
    }

    /**
     * Returns false and writes nothing when the order already has the requested status. Otherwise
     * it writes the order and recomputes the reorder quantities in one transaction and returns
     * true. The early return still passes through the finally block, which ends the transaction.
     */
    public static boolean changePoStatus(DatabaseHandler db, PurchaseOrder po, PurchaseOrderListActivity.PurchaseOrderStatus poStatus) {
        boolean result = true;
        DatabaseHandler.Transaction txn = db.new Transaction();
        try {
            if(po.getStatus().equals(poStatus.toString())) {
                return false;
            }
            po.setStatus(poStatus.toString());
            po.setSyncType("EDIT");
            db.updatePurchaseOrder(po, txn.dbConn());
            ReceivePurchaseOrderActivity.updateSupplyItemReorderInventories(db, po, txn.dbConn());
        }
        finally {
            txn.end();
        }
        return result;
    }

    /**
     * Filters out "deleted" items so this list can be used for display.
     */
    public static ArrayList<PurchaseOrderReceivedItem> filterOutRemovedItems(List<PurchaseOrderReceivedItem> items) {
        // Filters on sync type, not on isDeleted, so rows only flagged deleted stay in the list
        // and show struck through. A fresh list is returned, so clearing the adapter does not
        // touch the item's children.
        ArrayList<PurchaseOrderReceivedItem> newItems = new ArrayList<PurchaseOrderReceivedItem>();

        for(PurchaseOrderReceivedItem item : items) {
            if(!"DELETE".equals(item.getSyncType())) {
                newItems.add(item);
            }
        }
        return newItems;
    }

    /**
     * Shows the item at the given position of the ordered list, rebuilds its received rows and
     * binds every editor button. It runs again after each edit to an item field, so listeners are
     * re-created and capture the current poi and position.
     */
    public void showPurchaseOrderItem(final int position) {
        final PurchaseOrderItem poi = mOrderedItemsAdapter.getItem(position);
        mCurrentPurchaseOrderItem = poi;
        final PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();

        mReceivedItemsAdapter.clear();
        mReceivedItemsAdapter.addAll(filterOutRemovedItems(poi.getChildren()));

        V.textView(this, R.id.drug_name).setText(poi.getSupplyItemSnapshot().getName(), TextView.BufferType.SPANNABLE);
        V.textView(this, R.id.drug_name).requestLayout();
        // A null or empty strength shows the brand alone; otherwise the text reads as strength, em
        // dash, brand.
        String strength = poi.getSupplyItemSnapshot().getStrength();
        if(strength == null || strength.length() == 0) {
            V.textView(this, R.id.strength_and_brand).setText(poi.getSupplyItemSnapshot().getBrand());
        }
        else {
            String brand = poi.getSupplyItemSnapshot().getBrand();
            V.textView(this, R.id.strength_and_brand).setText(strength + " \u2014 " + brand);
        }
        V.textView(this, R.id.strength_and_brand).requestLayout();
        V.view(this, R.id.purchase_order_item_root).requestLayout();

        // The ordered quantity opens a decimal number dialog whose result arrives in
        // onValueSelected under qty_ordered.
        final Button qtyOrdered = V.button(this, R.id.qty_ordered);
        qtyOrdered.setText(Util.quantityAsString(poi.getReorderQuantity()));
        final ReceivePurchaseOrderActivity activity = this;
        qtyOrdered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputDialog
                        ("Edit ordered quantity", // message
                                InputType.TYPE_CLASS_NUMBER |
                                        InputType.TYPE_NUMBER_FLAG_DECIMAL, // inputType
                                "OK", // positiveButtonText
                                qtyOrdered.getId(), // targetResId
                                position,
                                activity // activity
                        );
            }
        });

        final Button orderUnitButton = V.button(this, R.id.order_unit);
        orderUnitButton.setText(poTempStore.getUnitPlural(poi.getUnitNameId()));
        orderUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unit names are listed in the temporary store's order, and onValueSelected maps
                // the chosen index back through that same list. The initial selection is the
                // current unit's index, or 0 when no unit matches.
                ArrayList<String> unitNamesSingleNotations = new ArrayList<String>();

                int initialSelection = 0;
                int currentSelection = 0;
                for(UnitName unit: PurchaseOrderTemporaryStore.getInstance().getUnitNames()) {
                    unitNamesSingleNotations.add(unit.getSingleNotation());
                    if(unit.getId().equals(poi.getUnitNameId())) {
                        initialSelection = currentSelection;
                    }
                    ++currentSelection;
                }

                showSpinnerDialog("Edit Unit Name", // title
                        "Change Unit Name", // message
                        orderUnitButton.getId(), // targetResId
                        position,
                        unitNamesSingleNotations, // spinnerValues
                        initialSelection, // initialSelection
                        activity // activity
                );
            }
        });

        // Shows and edits the cost per order unit.
        final Button orderUnitCostButton = V.button(this, R.id.order_unit_cost);
        orderUnitCostButton.setText(Util.priceAsString(poi.getReorderCost()));
        orderUnitCostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
                showInputDialog
                        ("Edit cost per " + poTempStore.getUnitPlural(poi.getUnitNameId()), // message
                                InputType.TYPE_CLASS_NUMBER |
                                        InputType.TYPE_NUMBER_FLAG_DECIMAL, // inputType
                                "OK", // positiveButtonText
                                orderUnitCostButton.getId(), // targetResId
                                position,
                                activity // activity
                        );
            }
        });

        // The supply item supplies the selling unit, which is compared with the ordered unit
        // below.
        SupplyItem supplyItem = mDb.getSupplyItem(poi.getSupplyItemId());

        final UnitName sellingUnit = poTempStore.getUnitName(supplyItem.getUnitNameId());

        V.textView(this, R.id.selling_unit).setText(poTempStore.getUnitSingular(supplyItem.getUnitNameId()));

        // Don't show unit conversion lines if the ordered and selling units are the same.
        if(sellingUnit.getId().equals(poi.getUnitNameId())) {
            V.textView(this, R.id.conversion_1).setVisibility(View.INVISIBLE);
            V.textView(this, R.id.conversion_2).setVisibility(View.INVISIBLE);
            V.textView(this, R.id.conversion_3).setVisibility(View.INVISIBLE);
        }
        else {
            V.textView(this, R.id.conversion_1).setVisibility(View.VISIBLE);
            V.textView(this, R.id.conversion_2).setVisibility(View.VISIBLE);
            V.textView(this, R.id.conversion_3).setVisibility(View.VISIBLE);

            // Together with the button and the trailing label, this reads as, for example, "(1 box
            // = 10 tablets)", and only the middle number can be edited.
            V.textView(this, R.id.conversion_1).setText("(1 " + poTempStore.getUnitSingular(poi.getUnitNameId()) + " = ");

            final Button numSellingUnitsPerOrderUnit = V.button(this, R.id.conversion_2);
            numSellingUnitsPerOrderUnit.setText(Util.quantityAsString(poi.getNumSellingUnitsPerOrderUnit()));
            V.textView(this, R.id.conversion_3).setText(sellingUnit.getPluralNotation() + ")");

            numSellingUnitsPerOrderUnit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInputDialog
                            ("Number of " + sellingUnit.getPluralNotation() + " per " + poTempStore.getUnitSingular(poi.getUnitNameId()), // message
                                    InputType.TYPE_CLASS_NUMBER |
                                    InputType.TYPE_NUMBER_FLAG_DECIMAL, // inputType
                                    "OK", // positiveButtonText
                                    numSellingUnitsPerOrderUnit.getId(), // targetResId
                                    position,
                                    activity // activity
                            );
                }
            });
        }
    }

    /**
     * Appends a blank received row dated today, expiring one year later, with an empty batch,
     * quantity 0 and sync type ADD. It changes only the item's children; callers must rebuild the
     * adapter themselves.
     */
    public static void addEmptyReceivedRow(PurchaseOrderItem poi) {
        PurchaseOrderReceivedItem pori = new PurchaseOrderReceivedItem(
                PurchaseOrderReceivedItem.Id.UNASSIGNED,
                poi.getId(),
                DateTime.now(), // dateReceived
                "", // batchNumber
                DateTime.now().plusYears(1), // expiryDate
                false, // isFinalized
                false, // isDeleted
                poi.getFacilityId(),
                0d, // receivedQuantity
                "ADD",
                true);
        poi.getChildren().add(pori);
    }

    /**
     * Applies a dialog result by target view id. For qty_received and batch_num the position is a
     * received row; for the other ids it is the ordered item, shown again afterwards. Any other id
     * throws.
     */
    @Override
    public boolean onValueSelected(long viewId, int position, String value, int selectedValuePos) {
        boolean refreshReceivedItem = false;
        boolean refreshItem = false;

        if(viewId == R.id.qty_received) {
            PurchaseOrderReceivedItem pori = mReceivedItemsAdapter.getItem(position);
            pori.setReceivedQuantity(Util.parseDouble(value));
            // The flag marks the row as edited on this screen.
            pori.setUpdatedInUi(true);

            refreshReceivedItem = true;
        }
        else if(viewId == R.id.batch_num) {
            PurchaseOrderReceivedItem pori = mReceivedItemsAdapter.getItem(position);
            pori.setBatchNumber(value);
            pori.setUpdatedInUi(true);

            refreshReceivedItem = true;
        }
        else if(viewId == R.id.qty_ordered) {
            mCurrentPurchaseOrderItem.setReorderQuantity(Util.parseDouble(value));
            refreshItem = true;
        }
        else if(viewId == R.id.order_unit) {
            // A negative index means nothing was picked, and nothing changes. Picking the selling
            // unit resets the factor to 1, so the conversion line hides and quantities count 1:1.
            // Any other unit keeps the old factor.
            if(selectedValuePos >= 0) {
                UnitName unitName = PurchaseOrderTemporaryStore.getInstance().getUnitNames().get(selectedValuePos);
                mCurrentPurchaseOrderItem.setUnitNameId(unitName.getId());
                SupplyItem supplyItem = mDb.getSupplyItem(mCurrentPurchaseOrderItem.getSupplyItemId());
                if(supplyItem.getUnitNameId().equals(mCurrentPurchaseOrderItem.getUnitNameId())) {
                    mCurrentPurchaseOrderItem.setNumSellingUnitsPerOrderUnit(1.0);
                }
                refreshItem = true;
            }
        }
        else if(viewId == R.id.order_unit_cost) {
            mCurrentPurchaseOrderItem.setReorderCost(Util.parseDouble(value));
            refreshItem = true;
        }
        else if(viewId == R.id.conversion_2) {
            mCurrentPurchaseOrderItem.setNumSellingUnitsPerOrderUnit(Util.parseDouble(value));
            refreshItem = true;
        }
        else {
            throw new RuntimeException("Unsupported id");
        }
        if(refreshReceivedItem) {
            // Redraws the rows and, through the adapter's override, the total and the list height.
            mReceivedItemsAdapter.notifyDataSetChanged();
        }
        if(refreshItem) {
            showPurchaseOrderItem(position);
        }
        return true;
    }

    /**
     * Opens a date picker for a received row; isExpiry chooses whether the expiry date or the
     * received date is changed.
     */
    public void showDatePickerDialog(DateTime date, int position, boolean isExpiry) {
        DialogFragment newFragment = new DatePickerFragment(date, position, isExpiry);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * The dialog for one received row. It remembers the starting date, the row's position in the
     * received adapter and which of the row's two dates to set.
     */
    public class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        DateTime mDate;
        int mPosition;
        boolean mIsExpiry;

        public DatePickerFragment(DateTime date, int position, boolean isExpiry) {
            mDate = date;
            mPosition = position;
            mIsExpiry = isExpiry;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Joda months run 1 to 12, while the dialog expects 0 to 11. For example, March is 3
            // in Joda and 2 for the dialog.
            return new DatePickerDialog(getActivity(), this, mDate.year().get(), mDate.monthOfYear().get() - 1, mDate.dayOfMonth().get());
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            PurchaseOrderReceivedItem pori = mReceivedItemsAdapter.getItem(mPosition);
            // The dialog's zero-based month is converted back by the utility, so 2 becomes March.
            DateTime date = Util.createDateTimeWithZeroBasedIndexForMonth(year, month, day);
            if(mIsExpiry) {
                pori.setExpiryDate(date);
            }
            else {
                pori.setDateReceived(date);
            }
            pori.setUpdatedInUi(true);
            mReceivedItemsAdapter.notifyDataSetChanged();
        }
    }

    class PurchaseOrderItemsAdapter extends MitiArrayAdapter<PurchaseOrderItem> implements Filterable {
        PurchaseOrder mPurchaseOrder;

        public PurchaseOrderItemsAdapter(Context context, PurchaseOrder po) {
            super(context, 0);
            mPurchaseOrder = po;
        }

        /**
         * Scans the adapter for the item with this id and returns null when none matches.
         */
        public PurchaseOrderItem getPurchaseOrderItemWithId(PurchaseOrderItem.Id id) {
            int count = this.getCount();
            PurchaseOrderItem item;
            for (int i = 0; i < count; i++) {
                item = getItem(i);
                if (item.getId().equals(id)) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are plain single-line TextViews, and a recycled row is reused as one.
            TextView view = convertView != null ? (TextView) convertView : new TextView(getContext());
            view.setSingleLine(true);

            final PurchaseOrderItem item = getItem(position);
            view.setText(Util.getFullSupplyItemSnapshotName(item.getSupplyItemSnapshot()));
            view.setPadding(8, 8, 8, 8);
            view.setTextSize(20);
            view.setBackgroundResource(R.drawable.list_item_single_choice_background);

            // In case this object is being re-created from a saved instance
            if(mOrderedItemsList.getCheckedItemPosition() == position) {
                // This call also shows the first item after onCreate and the item picked by
                // prev/next, since checking a row alone fires no click. Each redraw of the checked
                // row shows it again.
                mOrderedItemsList.performItemClick(view, position, getItemId(position));
            }

            return view;
        }

        @Override
        public Filter getFilter() {
            // The filter is created on first use and then kept in the base adapter's field.
            if (mFilter == null) {
                mFilter = new PurchaseOrderItemsSearchFilter();
            }
            return mFilter;
        }

        private class PurchaseOrderItemsSearchFilter extends ArrayFilter {

            @Override
            public Object cachedConstraintInfo(CharSequence constraint) {
                return constraint.toString();
            }

            @Override
            public boolean doesItemMatch(PurchaseOrderItem item, CharSequence constraint, Object cachedConstraintInfo) {
                String query = (String) cachedConstraintInfo;
                // an empty query matches every item
                boolean matches = true;

                // A non-null item matches when a word of its name, brand or description starts
                // with the query. A null item always counts as a match.
                if (item != null && query.length() > 0) {
                    matches = true;

                    if (matches &&
                            (Util.oneWordStartsWith(item.getSupplyItemSnapshot().getName(), query) ||
                                    Util.oneWordStartsWith(item.getSupplyItemSnapshot().getBrand(), query) ||
                                    Util.oneWordStartsWith(item.getSupplyItemSnapshot().getDescription(), query))
                            ) {
                        matches = true;
                    } else {
                        matches = false;
                    }
                }

                return matches;
            }
        }
    }

    class PurchaseOrderReceivedItemsAdapter extends MitiArrayAdapter<PurchaseOrderReceivedItem> {

        public PurchaseOrderReceivedItemsAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            int numItems = getCount();
            Double totalQty = 0.0;
            for(int i = 0; i < numItems; ++i) {
                totalQty += getItem(i).getIsDeleted() ? 0.0 : getItem(i).getReceivedQuantity();
            }

            V.textView(ReceivePurchaseOrderActivity.this, R.id.total_qty_received).setText(Util.quantityAsString(totalQty));

            // The height is the first drawn row's height times the row count. For example, 3 rows
            // of 60 pixels give 180. Before any row is drawn the product is 0 and the height is
            // left alone.
            int numReceivedItems = mReceivedItemsList.getChildCount();
            int itemHeight = 0;
            if(numReceivedItems > 0) {
                itemHeight = mReceivedItemsList.getChildAt(0).getHeight();
            }
            numReceivedItems = this.getCount();
            if(itemHeight * numReceivedItems > 0) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mReceivedItemsList.getLayoutParams();
                p.height = itemHeight * numReceivedItems;
                mReceivedItemsList.getParent().requestLayout();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final PurchaseOrderReceivedItem pori = getItem(position);
            // The parent item supplies the unit label, found among the ordered items by id.
            final PurchaseOrderItem poi = mOrderedItemsAdapter.getPurchaseOrderItemWithId(pori.getPurchaseOrderItemId());

            final ReceivePurchaseOrderActivity activity = ReceivePurchaseOrderActivity.this;

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.receive_purchase_order_list_row1, parent, false);
            }

            ViewGroup v = (ViewGroup) convertView;

            // Set item views

            TextView dateReceived = V.textView(v, R.id.date);
            dateReceived.setText(Util.dateAsString(pori.getDateReceived()));
            // Finalized rows are read-only. Background and listener are both reset in each branch
            // because a recycled view may still carry another row's listener.
            if(pori.getIsFinalized()) {
                dateReceived.setBackground(null);
                dateReceived.setOnClickListener(null);
            }
            else {
                dateReceived.setBackgroundResource(R.drawable.bg_card_white);
                dateReceived.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePickerDialog(pori.getDateReceived(), position, false);
                    }
                });
            }

            TextView qtyReceived = V.textView(v, R.id.qty_received);
            if(pori.getIsFinalized()) {
                qtyReceived.setBackground(null);
                qtyReceived.setOnClickListener(null);
            }
            else {
                qtyReceived.setBackgroundResource(R.drawable.bg_card_white);
                qtyReceived.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showInputDialog
                                ("Edit received quantity", // message
                                        InputType.TYPE_CLASS_NUMBER |
                                                InputType.TYPE_NUMBER_FLAG_DECIMAL, // inputType
                                        "OK", // positiveButtonText
                                        v.getId(), // targetResId
                                        position,
                                        activity // activity
                                );
                    }
                });
            }

            final PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
            V.textView(v, R.id.unit).setText(poTempStore.getUnitPlural(poi.getUnitNameId()));
            qtyReceived.setText(Util.quantityAsString(pori.getReceivedQuantity()));

            // Batch numbers are edited through the same numeric decimal dialog.
            final TextView batchNum = V.textView(v, R.id.batch_num);
            batchNum.setText(pori.getBatchNumber());
            if(pori.getIsFinalized()) {
                batchNum.setBackground(null);
                batchNum.setOnClickListener(null);
            }
            else {
                batchNum.setBackgroundResource(R.drawable.bg_card_white);
                batchNum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ReceivePurchaseOrderActivity.this.showInputDialog
                                ("Edit batch number", // message
                                        InputType.TYPE_CLASS_NUMBER |
                                                InputType.TYPE_NUMBER_FLAG_DECIMAL, // inputType
                                        "OK", // positiveButtonText
                                        v.getId(), // targetResId
                                        position,
                                        activity // activity
                                );
                    }
                });
            }

            TextView expiryDate = V.textView(v, R.id.expiry_date);
            expiryDate.setText(Util.dateAsString(pori.getExpiryDate()));
            if(pori.getIsFinalized()) {
                expiryDate.setBackground(null);
                expiryDate.setOnClickListener(null);
            }
            else {
                expiryDate.setBackgroundResource(R.drawable.bg_card_white);
                expiryDate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDatePickerDialog(pori.getExpiryDate(), position, true);
                    }
                });
            }

            View strikethrough = V.view(v, R.id.strikethrough);
            strikethrough.setVisibility(pori.getIsDeleted() ? View.VISIBLE : View.INVISIBLE);

            // Don't allow a finalized and deleted POR item to be "reverted" to an undeleted item
            boolean hideTrash = false;
            // A row deleted and finalized in memory is checked against its stored copy. The trash
            // icon is hidden only when the stored copy is also finalized and deleted, so a
            // deletion not yet saved can still be undone.
            if(pori.getIsFinalized() && pori.getIsDeleted()) {
                ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(activity);
                PurchaseOrderReceivedItem poriOrig = db.getPurchaseOrderReceivedItem(pori.getId());
                if(poriOrig.getIsFinalized() && poriOrig.getIsDeleted()) {
                    hideTrash = true;
                }
                else {
                    hideTrash = false;
                }
            }
            if(hideTrash) {
                V.imageView(v, R.id.trash).setVisibility(View.INVISIBLE);
                V.imageView(v, R.id.trash).setClickable(false);
                V.imageView(v, R.id.trash).setOnClickListener(null);
            }
            else {
                V.imageView(v, R.id.trash).setVisibility(View.VISIBLE);
                V.imageView(v, R.id.trash).setClickable(true);
                V.imageView(v, R.id.trash).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row never saved is dropped from the item outright. A saved row only
                        // toggles isDeleted and stays in the list struck through, so that the
                        // next save takes its stock back out.
                        if(PurchaseOrderReceivedItem.Id.UNASSIGNED.equals(pori.getId())) {
                            mCurrentPurchaseOrderItem.getChildren().remove(pori);
                        }
                        else {
                            pori.setIsDeleted(!pori.getIsDeleted());
                            pori.setUpdatedInUi(true);
                        }
                        // The list is rebuilt from the item's children and redrawn, so the total
                        // and the list height follow the change.
                        mReceivedItemsAdapter.clear();
                        mReceivedItemsAdapter.addAll(filterOutRemovedItems(mCurrentPurchaseOrderItem.getChildren()));
                        mReceivedItemsAdapter.notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shared temporary store of unit names saves and restores its state with this
        // activity's bundle.
        PurchaseOrderTemporaryStore.getInstance().onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        PurchaseOrderTemporaryStore.getInstance().onRestoreInstanceState(savedInstanceState);
    }
}
