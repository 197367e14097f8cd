/*
 * Drives the app's purchase-order screens end to end under Robolectric and checks both the views
 * and the stored rows. Every test starts from setUp's shop: two suppliers and three items, two of
 * them below their reorder level. Tests move between screens with next(), which clicks a view,
 * checks which activity it started and launches it. Dialogs are answered through the latest
 * AlertDialog, and the main looper is idled after each answer. The PdfDocument shadow named in
 * @Config turns each drawText into one "(text) Tj T*" line, so the PDF attachment can be searched
 * as text.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addItemInStock;
import static com.dravatec.AppTestSupport.addSupplier;
import static com.dravatec.AppTestSupport.pickDate;
import static com.dravatec.AppTestSupport.placeOrderInDb;
import static com.dravatec.AppTestSupport.tapTile;
import static com.dravatec.AppTestSupport.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.CreatePurchaseOrderActivity1;
import com.dravatec.activities.CreatePurchaseOrderActivity2;
import com.dravatec.activities.CreatePurchaseOrderActivity3;
import com.dravatec.activities.InventoryActivity;
import com.dravatec.activities.PurchaseOrderListActivity;
import com.dravatec.activities.ReceivePurchaseOrderActivity;
import com.dravatec.classes.Facility;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderReceivedItem;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchase orders, reached from the inventory hub. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PdfDocumentStandIn.class)
public class PurchaseOrderJobsTest {

    /**
     * Rebuilt by setUp for each test. The suppliers, items and unit ids here are what the
     * assertions' names, costs and quantities come from.
     */
    private Facility.Id mFacility;
    private DatabaseHandler mDb;
    private Supplier mPharma;
    private Supplier mWholesale;
    private SupplyItem mPanadol;
    private SupplyItem mAmoxil;
    private SupplyItem mGloves;
    /**
     * Unit ids are found by their singular notation among the facility's units. If setUpShop
     * provides no unit with that notation, the field stays null.
     */
    private UnitName.Id mTablet;
    private UnitName.Id mBottle;
    private UnitName.Id mPiece;

    /**
     * resetApp runs both before and after each test, so no test sees orders or items left by
     * another.
     */
    @Before
    public void setUp() {
        AppTestSupport.resetApp();
        mFacility = AppTestSupport.setUpShop();
        // This is the handler the tests use to read back what the screens stored.
        mDb = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The loop has no early exit, so each of the three names is matched once if present.
        for (UnitName u : mDb.getAllUnitNames(mFacility, false)) {
            if (u.getSingleNotation().equals("tablet")) mTablet = u.getId();
            if (u.getSingleNotation().equals("bottle")) mBottle = u.getId();
            if (u.getSingleNotation().equals("piece")) mPiece = u.getId();
        }
        mPharma = addSupplier(mFacility, "Pharma Ltd", "orders@pharma.test", "email");
        mWholesale = addSupplier(mFacility, "Medi Wholesale", "sales@medi.test", "email");
        // Panadol starts with 0 in stock against a reorder level of 10, and Amoxil with 4 against
        // 10, so both fall below their level. Gloves start with 50 against 5. The last argument is
        // the cost each line total is built from.
        mPanadol = addItem("Panadol", "500mg", "GSK", 0.0, 10.0, mPharma, mTablet, 2.0);
        mAmoxil = addItem("Amoxil", null, null, 4.0, 10.0, mPharma, mBottle, 100.0);
        mGloves = addItem("Gloves", null, null, 50.0, 5.0, mWholesale, mPiece, 10.0);
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    // ~ Jobs -----------------------------------------------------------------------------------

    /** The list shows the open orders, the closed ones on demand, and the search narrows it. */
    @Test
    public void browsePurchaseOrders() throws Exception {
        // Two open orders and one closed one, so the list first shows two rows and only one once
        // closed orders are switched on.
        placeOrderInDb(mFacility, mPharma, "OPEN", mPanadol, 20.0);
        placeOrderInDb(mFacility, mWholesale, "OPEN", mGloves, 30.0);
        placeOrderInDb(mFacility, mWholesale, "CLOSED", mAmoxil, 5.0);

        Activity list = openPurchaseOrderList();
        ListView orders = list.findViewById(R.id.purchase_order_list);
        // The list is filled after the activity starts, so the test polls the row count instead of
        // reading it at once.
        AppTestSupport.waitFor(() -> orders.getAdapter().getCount() == 2);
        // Medi Wholesale was placed second and comes first, which fits the list showing its newest
        // order at the top.
        assertEquals("Medi Wholesale\nPharma Ltd", suppliersShown(orders));

        ((EditText) list.findViewById(R.id.search)).setText("glo");
        assertEquals("Medi Wholesale", suppliersShown(orders));
        assertEquals("300.00", rowText(orders, 0, R.id.total_cost).replaceAll("[^0-9.]", ""));

        ((EditText) list.findViewById(R.id.search)).setText("");
        list.findViewById(R.id.view_closed_purchase_orders).performClick();
        assertEquals(1, orders.getAdapter().getCount());
        assertTrue(list.findViewById(R.id.view_closed_purchase_orders).isActivated());
        assertEquals("Medi Wholesale", suppliersShown(orders));
    }

    /**
     * An order in three steps (pick, edit, preview) placed; then a second one placed and
     * e-mailed, whose CSV and PDF are attached to the e-mail intent.
     */
    @Test
    public void createPlaceAndEmailPurchaseOrders() throws Exception {
        Activity list = openPurchaseOrderList();
        Activity step1 = next(list, R.id.create_new_po_button, CreatePurchaseOrderActivity1.class);
        ListView items = step1.findViewById(R.id.supply_list);
        // Five rows means three items plus two section headers: "Items Out of Stock" at 0 and "All
        // Other Items" at 3.
        AppTestSupport.waitFor(() -> items.getAdapter().getCount() == 5);
        step1.findViewById(R.id.select_items).performClick();
        // Pressing on with nothing ticked only shows this dialog, which the next assertion
        // confirms by finding no started activity.
        assertEquals("No items selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(step1).getNextStartedActivity());

        tick(items, "Panadol - 500mg - GSK");
        tick(items, "Amoxil");
        Activity step2 = next(step1, R.id.select_items, CreatePurchaseOrderActivity2.class);
        ListView lines = step2.findViewById(R.id.supply_list);
        assertEquals(2, lines.getAdapter().getCount());
        int panadol = rowOf(lines, "Panadol - 500mg - GSK");
        int amoxil = rowOf(lines, "Amoxil");
        // rowOf is used because the order of lines in step two isn't fixed by this test. The lines
        // are 20 Panadol, then 3 Amoxil at 90.
        clickInRow(lines, panadol, R.id.supply_qty_to_order);
        answerInputDialog("20");
        clickInRow(lines, amoxil, R.id.supply_qty_to_order);
        answerInputDialog("3");
        clickInRow(lines, amoxil, R.id.supply_cost);
        answerInputDialog("90");
        clickInRow(lines, amoxil, R.id.supply_order_unit);
        // The unit picker opens preselected on the item's own unit, bottle, which setUp gave
        // Amoxil.
        ListView units = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("bottle", units.getAdapter().getItem(units.getCheckedItemPosition()));
        // indexOf throws if setUpShop created no "vial" unit.
        chooseInSpinnerDialog(indexOf(units.getAdapter(), "vial"));
        assertEquals("vial", rowText(lines, amoxil, R.id.supply_order_unit));
        // Worked total: Panadol 20 × 2.0 = 40, plus Amoxil 3 × 90 = 270, gives 310.00.
        assertEquals("TOTAL COST: KES 310.00", text(step2, R.id.total_cost));

        Activity step3 = next(step2, R.id.preview_order, CreatePurchaseOrderActivity3.class);
        AppTestSupport.waitFor(() -> text(step3, R.id.supplier_name).length() > 0);
        assertEquals("Pharma Ltd", text(step3, R.id.supplier_name));
        // This is the first order placed in the test, so it is numbered 1.
        assertEquals("PO# 1", text(step3, R.id.purchase_order_id));
        next(step3, R.id.place_order, PurchaseOrderListActivity.class);

        List<PurchaseOrder> placed = mDb.getAllPurchaseOrders(mFacility);
        assertEquals(1, placed.size());
        PurchaseOrder first = placed.get(0);
        assertEquals("OPEN", first.getStatus());
        assertEquals(mPharma.getId(), first.getSupplierId());
        assertEquals(310.0, first.getTotalPurchaseCost(), 0.001);
        PurchaseOrderItem amoxilLine = lineFor(first, mAmoxil);
        assertEquals(3.0, amoxilLine.getReorderQuantity(), 0.001);
        assertEquals(90.0, amoxilLine.getReorderCost(), 0.001);
        assertEquals("vial", unitName(amoxilLine.getUnitNameId()));
        assertEquals(20.0, lineFor(first, mPanadol).getReorderQuantity(), 0.001);
        // Placing the order also writes the ordered quantity of 3 back onto the Amoxil item's
        // reorder quantity.
        assertEquals(3.0, mDb.getSupplyItem(mAmoxil.getId()).getReorderQuantity(), 0.001);

        // The second order: gloves from the other supplier at a new cost, placed and e-mailed.
        step1 = next(list, R.id.create_new_po_button, CreatePurchaseOrderActivity1.class);
        ListView items2 = step1.findViewById(R.id.supply_list);
        AppTestSupport.waitFor(() -> items2.getAdapter().getCount() == 5);
        tick(items2, "Gloves");
        step2 = next(step1, R.id.select_items, CreatePurchaseOrderActivity2.class);
        lines = step2.findViewById(R.id.supply_list);
        // Only Gloves was ticked, so step two has a single line, at position 0.
        clickInRow(lines, 0, R.id.supply_qty_to_order);
        answerInputDialog("30");
        clickInRow(lines, 0, R.id.supply_cost);
        answerInputDialog("12.5");
        Spinner suppliers = step2.findViewById(R.id.supplier_spinner);
        suppliers.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        Activity step3b = next(step2, R.id.preview_order, CreatePurchaseOrderActivity3.class);
        AppTestSupport.waitFor(() -> text(step3b, R.id.supplier_name).length() > 0);
        assertEquals("Medi Wholesale", text(step3b, R.id.supplier_name));
        step3b.findViewById(R.id.place_order_and_send_email).performClick();

        // Index 1 is taken to be the second order placed, as the stored list is returned.
        PurchaseOrder second = mDb.getAllPurchaseOrders(mFacility).get(1);
        // 30 gloves × 12.5 = 375.00.
        assertEquals(375.0, second.getTotalPurchaseCost(), 0.001);
        // Two activities are started, in this order: first the e-mail chooser, then the purchase
        // order list.
        Intent chooser = shadowOf(step3b).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent list2 = shadowOf(step3b).getNextStartedActivity();
        assertEquals(PurchaseOrderListActivity.class.getName(), list2.getComponent().getClassName());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("sales@medi.test", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Medi Wholesale Purchase Order #" + second.getId(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // The CSV is the first attachment and the PDF the second. readAttachment also checks that
        // each URI names the right file.
        String csv = readAttachment(uris.get(0), "purchase_order_" + second.getId() + ".csv");
        assertTrue(csv, csv.contains("SUPPLIER NAME,Medi Wholesale,,CHEMIST NAME,Corner Shop"));
        // Gloves were given no strength or brand in setUp, so those two columns are empty. The
        // columns then hold unit, cost, quantity and line total: 12.50 × 30 = 375.00.
        assertTrue(csv, csv.contains("\"\",Gloves,,,piece,12.50,30,375.00"));
        assertTrue(csv, csv.contains(",,,,,,TOTAL,375.00"));
        String pdf = readAttachment(uris.get(1), "purchase_order_" + second.getId() + ".pdf");
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("(Medi Wholesale)") && pdf.contains("(Gloves)"));
        // The shadow writes one line per drawText, so this checks that cost, quantity and total
        // were drawn one after another in that order.
        assertTrue(pdf, pdf.contains("(12.50) Tj T*\n(30) Tj T*\n(375.00)"));
    }

    /** A placed order opened from the list, closed through its status button, and resent. */
    @Test
    public void viewChangeStatusAndResendPurchaseOrder() throws Exception {
        PurchaseOrder po = placeOrderInDb(mFacility, mPharma, "OPEN", mPanadol, 20.0);
        // The first order in the list is opened in the step-three activity. That screen hides
        // place_order for a placed order.
        Activity view = openPlacedOrder();
        assertEquals("Submitted Purchase Order", text(view, R.id.title));
        assertEquals(View.GONE, view.findViewById(R.id.place_order).getVisibility());
        assertTrue(view.findViewById(R.id.receive_items).isEnabled());

        view.findViewById(R.id.po_status).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change PO Status", shadowOf(dialog).getTitle());
        // The status dialog opens checked on position 0, the order's current OPEN status. Choosing
        // 1 stores CLOSED and disables receiving.
        assertEquals(0, ((ListView) shadowOf(dialog).getView()).getCheckedItemPosition());
        chooseInSpinnerDialog(1);
        assertEquals("CLOSED", mDb.getPurchaseOrder(po.getId()).getStatus());
        assertEquals("Closed", text(view, R.id.po_status));
        assertFalse(view.findViewById(R.id.receive_items).isEnabled());

        view.findViewById(R.id.resend_po).performClick();
        // The resent e-mail is wrapped in a chooser, as when the order was first placed.
        Intent email = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("orders@pharma.test", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Pharma Ltd Purchase Order #" + po.getId(), email.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> uris = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String csv = readAttachment(uris.get(0), "purchase_order_" + po.getId() + ".csv");
        // Panadol's line shows strength 500mg, brand GSK and unit tablet: 20 × 2.00 = 40.00.
        assertTrue(csv, csv.contains("\"\",Panadol - 500mg - GSK,500mg,GSK,tablet,2.00,20,40.00"));
    }

    /**
     * Part of an order received with its date, quantity, batch and expiry; Finish asks
     * whether to close the order, and "Keep purchase order open" keeps it open.
     */
    @Test
    public void receivePartOfPurchaseOrder() throws Exception {
        PurchaseOrder po = placeOrderInDb(mFacility, mPharma, "OPEN", mPanadol, 20.0);
        // openPlacedOrder opens the newest order, the only one placed in this test.
        Activity receive = next(openPlacedOrder(), R.id.receive_items, ReceivePurchaseOrderActivity.class);
        AppTestSupport.waitFor(() -> text(receive, R.id.drug_name).length() > 0);
        assertEquals("Panadol", text(receive, R.id.drug_name));
        ListView rows = receive.findViewById(R.id.received_items_list);
        assertEquals(1, rows.getAdapter().getCount());
        clickInRow(rows, 0, R.id.date);
        pickDate(2026, 2, 3);
        clickInRow(rows, 0, R.id.qty_received);
        answerInputDialog("8");
        clickInRow(rows, 0, R.id.batch_num);
        answerInputDialog("4471");
        clickInRow(rows, 0, R.id.expiry_date);
        pickDate(2028, 5, 30);
        // The total is the sum of the quantities entered in the rows, here a single row of 8.
        assertEquals("8", text(receive, R.id.total_qty_received));

        receive.findViewById(R.id.finish).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Close purchase order?", shadowOf(ask).getTitle());
        // Only 8 of the 20 ordered have arrived, so Finish offers to keep the order open.
        assertEquals("Not all items in this purchase order have been received.", shadowOf(ask).getMessage());
        assertEquals("Keep purchase order open", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(receive).getNextStartedActivity();
        assertEquals(PurchaseOrderListActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("OPEN", back.getStringExtra("po_status_filter"));

        // The order's children are read through the read-only handler after the screen has
        // finished.
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        PurchaseOrder stored = db.getPurchaseOrder(po.getId());
        assertEquals("OPEN", stored.getStatus());
        PurchaseOrderItem line = stored.getChildren().get(0);
        assertEquals(8.0, line.getReceivedQuantity(), 0.001);
        PurchaseOrderReceivedItem received = line.getChildren().get(0);
        assertEquals(8.0, received.getReceivedQuantity(), 0.001);
        assertEquals("4471", received.getBatchNumber());
        assertEquals(new DateTime(2026, 3, 3, 0, 0).getMillis(), received.getDateReceived().getMillis());
        assertEquals(new DateTime(2028, 6, 30, 0, 0).getMillis(), received.getExpiryDate().getMillis());
        // Finish marks the received row as finalized.
        assertTrue(received.getIsFinalized());
        // Receiving creates a stock batch that carries the row's quantity, batch number and
        // expiry, and links back to the received row's id.
        SupplyItemBatch batch = db.getAllSupplyItemBatchesWithSupplyItemId(mPanadol.getId(), true).get(0);
        assertEquals(8.0, batch.getQuantityRemaining(), 0.001);
        assertEquals("4471", batch.getBatchNumber());
        assertEquals(new DateTime(2028, 6, 30, 0, 0).getMillis(), batch.getExpiryDate().getMillis());
        assertEquals(received.getId(), batch.getPurchaseOrderReceivedItemId());
        assertEquals(8.0, db.getSupplyItem(mPanadol.getId()).getQuantity(), 0.001);
        // Stock goes from 0 to 8, and the reorder quantity falls from 20 ordered to 20 − 8 = 12
        // still due.
        assertEquals(12.0, db.getSupplyItem(mPanadol.getId()).getReorderQuantity(), 0.001);
    }

    // ~ Rules ----------------------------------------------------------------------------------

    /** Step one's "select all" header button ticks the items out of stock and no others; the second header has no buttons. */
    @Test
    public void selectAllPicksTheItemsOutOfStock() throws Exception {
        Activity step1 = next(openPurchaseOrderList(), R.id.create_new_po_button, CreatePurchaseOrderActivity1.class);
        ListView items = step1.findViewById(R.id.supply_list);
        AppTestSupport.waitFor(() -> items.getAdapter().getCount() == 5);
        assertEquals("Items Out of Stock", rowText(items, 0, R.id.section_name));
        assertEquals("All Other Items", rowText(items, 3, R.id.section_name));
        // The header at position 3 has its deselect button invisible, not gone.
        assertEquals(View.INVISIBLE, items.getAdapter().getView(3, null, items).findViewById(R.id.deselect_all).getVisibility());
        // Select all on the first header ticks Panadol and Amoxil, the two items below their
        // reorder level, and not Gloves.
        clickInRow(items, 0, R.id.select_all);
        Activity step2 = next(step1, R.id.select_items, CreatePurchaseOrderActivity2.class);
        ListView lines = step2.findViewById(R.id.supply_list);
        // Both rowOf calls below throw if their line is missing, so together they show exactly
        // which two lines were picked.
        assertEquals(2, lines.getAdapter().getCount());
        rowOf(lines, "Panadol - 500mg - GSK");
        rowOf(lines, "Amoxil");
    }

    /** Step two takes only quantities and costs above zero, and previews no line without one. */
    @Test
    public void stepTwoTakesOnlyQuantitiesAndCostsAboveZero() throws Exception {
        Activity step1 = next(openPurchaseOrderList(), R.id.create_new_po_button, CreatePurchaseOrderActivity1.class);
        ListView items = step1.findViewById(R.id.supply_list);
        AppTestSupport.waitFor(() -> items.getAdapter().getCount() == 5);
        tick(items, "Gloves");
        Activity step2 = next(step1, R.id.select_items, CreatePurchaseOrderActivity2.class);
        ListView lines = step2.findViewById(R.id.supply_list);

        // The Gloves line still has a quantity of 0, so the preview is refused with a dialog and
        // nothing is started.
        step2.findViewById(R.id.preview_order).performClick();
        assertEquals("Item with zero reorder quantity", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(step2).getNextStartedActivity());

        clickInRow(lines, 0, R.id.supply_qty_to_order);
        answerInputDialog("0");
        assertEquals("Quantity must be above 0", ShadowToast.getTextOfLatestToast());
        // A rejected 0 leaves the quantity at its old value of 0, and a rejected cost leaves the
        // 10.00 given to gloves in setUp.
        assertEquals("0", rowText(lines, 0, R.id.supply_qty_to_order));
        clickInRow(lines, 0, R.id.supply_cost);
        answerInputDialog("0");
        assertEquals("Cost must be above 0", ShadowToast.getTextOfLatestToast());
        assertEquals("10.00", rowText(lines, 0, R.id.supply_cost));
    }

    /**
     * Receiving all that was ordered: Finish says so, and "Close purchase order" closes the order
     * (nothing stays on reorder) and returns to the closed orders.
     */
    @Test
    public void finishingAFullDeliveryCanCloseTheOrder() throws Exception {
        PurchaseOrder po = placeOrderInDb(mFacility, mPharma, "OPEN", mPanadol, 20.0);
        Activity receive = next(openPlacedOrder(), R.id.receive_items, ReceivePurchaseOrderActivity.class);
        AppTestSupport.waitFor(() -> text(receive, R.id.drug_name).length() > 0);
        clickInRow(receive.findViewById(R.id.received_items_list), 0, R.id.qty_received);
        // The full 20 ordered is received in one row.
        answerInputDialog("20");

        receive.findViewById(R.id.finish).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // 20 of 20 received, so the dialog offers to close the order.
        assertEquals("All items in this purchase order have been received.", shadowOf(ask).getMessage());
        assertEquals("Close purchase order", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CLOSED", shadowOf(receive).getNextStartedActivity().getStringExtra("po_status_filter"));
        assertEquals("CLOSED", mDb.getPurchaseOrder(po.getId()).getStatus());
        // Stock rises from 0 to 20, and nothing is left on reorder.
        assertEquals(20.0, mDb.getSupplyItem(mPanadol.getId()).getQuantity(), 0.001);
        assertEquals(0.0, mDb.getSupplyItem(mPanadol.getId()).getReorderQuantity(), 0.001);
    }

    /**
     * Goods ordered in another unit: the received quantity goes into stock in selling units, and
     * the supplier cost per selling unit follows the order's cost.
     */
    @Test
    public void receivingInAnotherUnitConvertsToSellingUnits() throws Exception {
        PurchaseOrder po = placeOrderInDb(mFacility, mPharma, "OPEN", mAmoxil, 2.0);
        Activity receive = next(openPlacedOrder(), R.id.receive_items, ReceivePurchaseOrderActivity.class);
        AppTestSupport.waitFor(() -> text(receive, R.id.drug_name).length() > 0);
        // The conversion field stays invisible while the order unit is the item's own unit.
        assertEquals(View.INVISIBLE, receive.findViewById(R.id.conversion_2).getVisibility());
        receive.findViewById(R.id.order_unit).performClick();
        ListView units = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Picking "set", a unit other than Amoxil's bottle, reveals the conversion field. indexOf
        // throws if no "set" unit exists.
        chooseInSpinnerDialog(indexOf(units.getAdapter(), "set"));
        assertEquals(View.VISIBLE, receive.findViewById(R.id.conversion_2).getVisibility());
        receive.findViewById(R.id.conversion_2).performClick();
        // One set is taken as 10 selling units, at a cost of 150 per set, and 2 sets are received.
        answerInputDialog("10");
        receive.findViewById(R.id.order_unit_cost).performClick();
        answerInputDialog("150");
        clickInRow(receive.findViewById(R.id.received_items_list), 0, R.id.qty_received);
        answerInputDialog("2");
        receive.findViewById(R.id.finish).performClick();

        // Worked numbers: 2 sets × 10 = 20 units, added to the 4 in stock, gives 24. The cost per
        // selling unit is 150 / 10 = 15. The order total becomes 2 sets × 150 = 300.
        assertEquals(24.0, mDb.getSupplyItem(mAmoxil.getId()).getQuantity(), 0.001);
        assertEquals(15.0, mDb.getSupplyItem(mAmoxil.getId()).getPreferredSupplierItemCost(), 0.001);
        PurchaseOrderItem line = mDb.getPurchaseOrder(po.getId()).getChildren().get(0);
        assertEquals("set", unitName(line.getUnitNameId()));
        // The line's received quantity is stored in selling units, so it is 20, not 2.
        assertEquals(20.0, line.getReceivedQuantity(), 0.001);
        assertEquals(300.0, mDb.getPurchaseOrder(po.getId()).getTotalPurchaseCost(), 0.001);
    }

    /** A delivery row saved when the screen paused, then trashed: its stock goes back out. */
    @Test
    public void trashingASavedDeliveryRowTakesItsStockBack() throws Exception {
        PurchaseOrder po = placeOrderInDb(mFacility, mPharma, "OPEN", mPanadol, 20.0);
        Activity view = openPlacedOrder();
        view.findViewById(R.id.receive_items).performClick();
        // The activity is built through a controller instead of AppTestSupport.launch, so the test
        // can drive pause and resume itself.
        ActivityController<ReceivePurchaseOrderActivity> controller =
                Robolectric.buildActivity(ReceivePurchaseOrderActivity.class,
                        shadowOf(view).getNextStartedActivity()).setup();
        Activity receive = controller.get();
        AppTestSupport.waitFor(() -> text(receive, R.id.drug_name).length() > 0);
        ListView rows = receive.findViewById(R.id.received_items_list);
        clickInRow(rows, 0, R.id.qty_received);
        answerInputDialog("5");
        // Pausing saves the row, and the stock already shows the 5 received before Finish is
        // pressed.
        controller.pause().resume();
        assertEquals(5.0, mDb.getSupplyItem(mPanadol.getId()).getQuantity(), 0.001);

        // Trashing the saved row and finishing takes the 5 back out, leaves the row marked DELETE
        // and leaves the line with nothing received.
        clickInRow(rows, 0, R.id.trash);
        receive.findViewById(R.id.finish).performClick();
        assertEquals(0.0, mDb.getSupplyItem(mPanadol.getId()).getQuantity(), 0.001);
        PurchaseOrderItem line = mDb.getPurchaseOrder(po.getId()).getChildren().get(0);
        assertEquals("DELETE", line.getChildren().get(0).getSyncType());
        assertEquals(0.0, line.getReceivedQuantity(), 0.001);
    }

    // ~ Helpers --------------------------------------------------------------------------------

    /** Opens the purchase order list from the hub and taps its first (newest) order. */
    private Activity openPlacedOrder() throws Exception {
        // The list only opens after the cashier logs in from the hub, as openPurchaseOrderList
        // does.
        Activity list = openPurchaseOrderList();
        ListView orders = list.findViewById(R.id.purchase_order_list);
        AppTestSupport.waitFor(() -> orders.getAdapter().getCount() > 0);
        // Position 0 is clicked with no view and an id of 0; the list is filled asynchronously, so
        // the test waits for a row first.
        orders.performItemClick(null, 0, 0);
        Intent started = shadowOf(list).getNextStartedActivity();
        // A placed order is shown in the same step-three activity that previews new orders.
        assertEquals(CreatePurchaseOrderActivity3.class.getName(), started.getComponent().getClassName());
        Activity view = AppTestSupport.launch(started);
        // The test waits for the supplier name, which shows the order has loaded.
        AppTestSupport.waitFor(() -> text(view, R.id.supplier_name).length() > 0);
        return view;
    }

    /** Clicks the view and launches the activity it starts, which must be of the given class. */
    private static Activity next(Activity from, int viewId, Class<? extends Activity> expected) throws Exception {
        from.findViewById(viewId).performClick();
        Intent started = shadowOf(from).getNextStartedActivity();
        // This assertion gives a clear message when nothing started, before getComponent would
        // fail on null.
        assertNotNull("nothing started", started);
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return AppTestSupport.launch(started);
    }

    /** Ticks the box of the step-one row showing that name. */
    private static void tick(ListView list, String name) {
        // Each call asks the adapter for a new row view, with no convertView, so the click goes to
        // the listeners bound in getView.
        View row = list.getAdapter().getView(rowOf(list, name), null, list);
        ((CheckBox) row.findViewById(R.id.supply_selected)).performClick();
    }

    /** The position of the item row whose supply_name shows that name. */
    private static int rowOf(ListView list, String name) {
        // Positions whose adapter item is null are skipped, so a header row is never searched for
        // supply_name. If no row matches, the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) != null && name.equals(rowText(list, i, R.id.supply_name))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * A new view is built for the row each time, so earlier changes to a row view are never
     * reused. The click acts through what the adapter bound to that row.
     */
    private static void clickInRow(ListView list, int position, int viewId) {
        list.getAdapter().getView(position, null, list).findViewById(viewId).performClick();
    }

    /** Types the text into the latest input dialog and presses its OK button. */
    private static void answerInputDialog(String value) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs work posted by the OK handler, so the next assertion sees its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the row of the latest list dialog and presses its OK button. */
    private static void chooseInSpinnerDialog(int position) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(dialog).getView()).setItemChecked(position, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matching uses value.equals on each adapter item, so the items must equal the label given,
     * such as a unit's name. The test fails if none does.
     */
    private static int indexOf(ListAdapter adapter, Object value) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (value.equals(adapter.getItem(i))) return i;
        }
        throw new AssertionError("no " + value);
    }

    /**
     * Returns null when no unit has the id, so an assertEquals against a name then fails instead
     * of throwing.
     */
    private String unitName(UnitName.Id id) {
        for (UnitName u : mDb.getAllUnitNames(mFacility, true)) {
            if (u.getId().equals(id)) return u.getSingleNotation();
        }
        return null;
    }

    /**
     * Lines are matched by supply item id. The test fails if the order has no line for the item.
     */
    private static PurchaseOrderItem lineFor(PurchaseOrder po, SupplyItem item) {
        for (PurchaseOrderItem poi : po.getChildren()) {
            if (poi.getSupplyItemId().equals(item.getId())) return poi;
        }
        throw new AssertionError("no line for " + item.getName());
    }

    /**
     * The attachment must be the app's FileProvider URI of that file in the attachments folder;
     * returns the file's content as text.
     */
    private static String readAttachment(Uri uri, String name) throws Exception {
        // The URI authority and file name are checked, but the content is read from the file on
        // disk under the app's files dir.
        assertEquals("com.dravatec.fileprovider", uri.getAuthority());
        assertEquals(name, uri.getLastPathSegment());
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "attachments/" + name);
        // ISO-8859-1 maps each byte to one char, so the PDF bytes turn into text unchanged and
        // "(Gloves)" can be searched for.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** As AddNewSupplyActivity saves a new item: the item, then its opening stock. */
    private SupplyItem addItem(String name, String strength, String brand, double qty, double reorderLevel,
            Supplier supplier, UnitName.Id unit, double cost) {
        // The item is built with an unassigned id and "ADD" and then stocked through
        // addItemInStock. qty is the opening stock, and reorderLevel and cost are the values the
        // stock split and line totals in these tests come from.
        return addItemInStock(new SupplyItem(SupplyItem.Id.UNASSIGNED, name, "", 0.0, reorderLevel, DateTime.now(),
                qty, cost * 2, supplier.getId(), brand, "", "", mFacility, unit, strength, cost, "", "", null, null,
                "ADD", false));
    }

    /** Logs the cashier in, opens the inventory hub from the grid and its purchase order list. */
    private Activity openPurchaseOrderList() throws Exception {
        // The actions checkbox is ticked before the reorders button is clicked.
        Activity inventory = openInventoryHub();
        ((CheckBox) inventory.findViewById(R.id.chkShowInventoryActions)).setChecked(true);
        inventory.findViewById(R.id.btnViewReorders).performClick();
        // waitForStarted is used here instead of reading the next started intent at once.
        Intent next = AppTestSupport.waitForStarted(inventory);
        assertEquals(PurchaseOrderListActivity.class.getName(), next.getComponent().getClassName());
        return AppTestSupport.launch(next);
    }

    private Activity openInventoryHub() throws Exception {
        // The cashier's hub tile must open InventoryActivity, or the test fails here.
        Intent hub = tapTile(AppTestSupport.logIn("cashier", "4321"), "Receive and manage inventory");
        assertEquals(InventoryActivity.class.getName(), hub.getComponent().getClassName());
        return AppTestSupport.launch(hub);
    }

    /**
     * Rows are joined with newlines, with none after the last, so an empty list gives "".
     */
    private static String suppliersShown(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(i > 0 ? "\n" : "").append(rowText(list, i, R.id.po_supplier));
        }
        return names.toString();
    }

    private static String rowText(ListView list, int position, int viewId) {
        // The row view is built afresh for each read, so the text comes from the adapter's current
        // data.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }
}
