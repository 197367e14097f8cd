/*
 * Exercises the inventory hub opened from the main grid and the screens it starts: adding and
 * editing items, unit names, suppliers and CSV import. Each test checks both what the screens show
 * and what DatabaseHandler stores. setUp resets the app and sets up a shop, and every test and
 * seeding helper reads that shop's facility id from mFacility. Items and suppliers are seeded
 * straight into the database through AppTestSupport. Screens are chained by clicking, taking the
 * started intent and launching it. startNext keeps the ActivityController where a test must pause,
 * stop or resume a screen, and returnResult hands a finished screen's result back to the hub so it
 * reads its list again. Alert and toast texts are compared exactly.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addItemInStock;
import static com.dravatec.AppTestSupport.addSupplier;
import static com.dravatec.AppTestSupport.changeLog;
import static com.dravatec.AppTestSupport.clickActionItem;
import static com.dravatec.AppTestSupport.logIn;
import static com.dravatec.AppTestSupport.setText;
import static com.dravatec.AppTestSupport.supplyItem;
import static com.dravatec.AppTestSupport.tapTile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.AddNewSupplyActivity;
import com.dravatec.activities.EditUnitNameActivity;
import com.dravatec.activities.ImportInventoryDataActivity;
import com.dravatec.activities.PurchaseOrderListActivity;
import com.dravatec.activities.SupplierManagementActivity;
import com.dravatec.activities.SupplierManagementDetailsActivity;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplierPersonalInfo;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The inventory hub and the screens it starts, each run from the main grid. */
@RunWith(RobolectricTestRunner.class)
public class InventoryJobsTest {

    /**
     * Set by setUp for each test; every database query and seeding helper here is scoped to it.
     */
    private Facility.Id mFacility;

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
        // setUpShop returns the facility the hub and all later lookups use.
        mFacility = AppTestSupport.setUpShop();
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /**
     * Fetched on each call instead of cached, so a test always goes through whatever instance the
     * app is using at that moment.
     */
    private static DatabaseHandler db() {
        return DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Logs in as the admin and clicks "Receive and manage inventory" on the main grid. */
    private static Activity openInventory() throws Exception {
        return openInventory(logIn("admin", "1234"));
    }

    private static Activity openInventory(Activity main) throws Exception {
        // tapTile gives the intent the grid tile with this label starts; launching it opens the
        // hub.
        return AppTestSupport.launch(tapTile(main, "Receive and manage inventory"));
    }

    /** The hub's list, once it shows the given number of rows. */
    private static ListView inventoryList(Activity hub, int rows) {
        // The rows may be filled after the screen starts, so this waits until the adapter exists
        // and holds exactly the given count.
        final ListView list = (ListView) hub.findViewById(R.id.inventory_list);
        AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    /** A supply item with its opening stock, from the supplier Medipharm (added when there is none). */
    private SupplyItem addItem(String name, double quantity) {
        // Reuses the first stored supplier and adds Medipharm only when there is none, so several
        // items share one supplier.
        List<Supplier> suppliers = db().getAllSuppliers(mFacility);
        Supplier supplier = suppliers.isEmpty() ? addSupplier(mFacility, "Medipharm", "", "sms") : suppliers.get(0);
        // addItemInStock gives the item its opening stock, which an edit later shows as a change
        // against it.
        return addItemInStock(supplyItem(mFacility, supplier.getId(), name, "", "", "", quantity, 10.0, 6.0));
    }

    /** Starts the screen the activity started, keeping its controller to pause and resume it. */
    private static ActivityController<? extends Activity> startNext(Activity from) throws Exception {
        Intent intent = AppTestSupport.waitForStarted(from);
        // The class comes from the intent's component name; asSubclass fails if it is not an
        // Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the screen through create, start and resume, and the controller is
        // returned so the test can drive later lifecycle steps.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Returns the screen's result to the activity that started it for a result. */
    private static void returnResult(Activity from, Activity screen) {
        // The screen's own starting intent identifies the request to the starter's shadow,
        // together with the result code and data the screen set.
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    /** The title and message of the latest alert. */
    private static String latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Joins the title and message with " / ", the form the tests compare against.
        return shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage();
    }

    @Test
    public void hubListsItemsWithQuantitiesAndSearchNarrowsThem() throws Exception {
        // Two items with distinct quantities, so each name can be checked next to its own number.
        addItem("Paracetamol", 40);
        addItem("Amoxicillin", 12);
        Activity hub = openInventory();
        ListView list = inventoryList(hub, 2);
        // screenText gathers the text shown under the hub's decor view, where both names and
        // quantities must appear.
        String text = AppTestSupport.screenText(hub.getWindow().getDecorView());
        assertTrue(text, text.contains("Paracetamol") && text.contains("40"));
        assertTrue(text, text.contains("Amoxicillin") && text.contains("12"));

        ((EditText) hub.findViewById(R.id.txtSearchInventory)).setText("amox");
        inventoryList(hub, 1);
        assertEquals("Amoxicillin", ((SupplyItem) list.getAdapter().getItem(0)).getName());

        // The buttons lead to the inventory screens; "Reorders" to the purchase orders.
        int[] buttons = { R.id.btnViewReorders, R.id.btnViewSuppliers, R.id.btnAddItems, R.id.btnEditQuantityLabel,
                R.id.btnImportInventoryData };
        Class<?>[] screens = { PurchaseOrderListActivity.class, SupplierManagementActivity.class,
                AddNewSupplyActivity.class, EditUnitNameActivity.class, ImportInventoryDataActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            hub.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // click's start.
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void addItemWithSupplierUnitPriceReorderLevelStockAndScannedBarcode() throws Exception {
        // Two suppliers in this order; selection 1 below is Kem Pharma, as the stored supplier
        // confirms.
        addSupplier(mFacility, "Medipharm", "", "sms");
        addSupplier(mFacility, "Kem Pharma", "", "sms");
        Activity hub = openInventory();
        hub.findViewById(R.id.btnAddItems).performClick();
        ActivityController<? extends Activity> controller = startNext(hub);
        Activity add = controller.get();

        setText(add, R.id.txtInventoryAddItemName, "cetirizine");
        setText(add, R.id.txtInventoryAddItemQuantity, "30");
        setText(add, R.id.txtInventoryAddItemQuantityReorderlevel, "10");
        setText(add, R.id.txtInventoryAddItemUnitPrice, "15");
        Spinner suppliers = (Spinner) add.findViewById(R.id.spinnerInventoryAddItemSupplierName);
        Spinner units = (Spinner) add.findViewById(R.id.spinnerInventoryAddItemQuantityNotation);
        suppliers.setSelection(1);
        // Unit entry 2 is chosen, and its text is read after the looper runs so the later check
        // compares the same label.
        units.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        String unitChosen = (String) units.getSelectedItem();

        // The scanner is another app: it is installed, started for a result, and its result handed back.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN");
        scan.addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(add.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        add.findViewById(R.id.btnScanItemBarcode).performClick();
        Intent started = shadowOf(add).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
        // Pausing and stopping the form mirrors the scanner taking the foreground while the result
        // is pending.
        controller.pause().stop();
        // A cancelled scan leaves the field as it was.
        shadowOf(add).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("", AppTestSupport.text(add, R.id.txtInventoryAddItemBarcodeDetails));
        // A successful scan carries its content and its format as extras.
        Intent scanned = new Intent();
        scanned.putExtra("SCAN_RESULT", "5012345678900");
        scanned.putExtra("SCAN_RESULT_FORMAT", "EAN_13");
        shadowOf(add).receiveResult(started, Activity.RESULT_OK, scanned);
        // Brings the form back to the foreground and runs the looper so the result reaches the
        // screen before saving.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        add.findViewById(R.id.btnAddNewInventoryItemToStock).performClick();
        // A successful save finishes the form with RESULT_OK.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        List<SupplyItem> items = db().getAllSupplyItems(mFacility, false, false);
        assertEquals(1, items.size());
        SupplyItem item = items.get(0);
        // The name typed as "cetirizine" is stored capitalised.
        assertEquals("Cetirizine", item.getName());
        assertEquals("Kem Pharma", db().getSupplier(item.getPreferredSupplierId()).getName());
        assertEquals(unitChosen, db().getUnitName(item.getUnitNameId()).getPluralNotation());
        assertEquals(15.0, item.getPrice(), 0.0);
        assertEquals(10.0, item.getReorderLevel(), 0.0);
        assertEquals(30.0, item.getQuantity(), 0.0);
        // The stored barcode details hold both the code and its format.
        assertTrue(item.getBarcodeDetails(), item.getBarcodeDetails().contains("EAN_13")
                && item.getBarcodeDetails().contains("5012345678900"));
        // The opening quantity of 30 goes into one batch and one change-log entry of 30.
        List<SupplyItemBatch> batches = db().getAllSupplyItemBatchesWithSupplyItemId(item.getId(), true);
        assertEquals(1, batches.size());
        assertEquals(30.0, batches.get(0).getQuantityRemaining(), 0.0);
        assertEquals(1, changeLog(mFacility, item.getId()).size());
        assertEquals(30.0, Double.parseDouble(changeLog(mFacility, item.getId()).get(0)), 0.0);

        // Back on the hub, the list is read again and shows the new item.
        returnResult(hub, add);
        inventoryList(hub, 1);
    }

    @Test
    public void emptyNameIsRejected() throws Exception {
        Activity hub = openInventory();
        hub.findViewById(R.id.btnAddItems).performClick();
        Activity add = AppTestSupport.launch(AppTestSupport.waitForStarted(hub));
        // Quantity given but no name, so only the name check can fail.
        setText(add, R.id.txtInventoryAddItemQuantity, "30");
        add.findViewById(R.id.btnAddNewInventoryItemToStock).performClick();
        assertEquals("Invalid Input! / Please enter a valid item name", latestAlert());
        // The refused form stored nothing.
        assertTrue(db().getAllSupplyItems(mFacility, false, false).isEmpty());
    }

    @Test
    public void editItemAndChangeItsQuantityBooksAStockAdjustment() throws Exception {
        SupplyItem before = addItem("Paracetamol", 40);
        Activity hub = openInventory();
        // Clicking the only row opens the edit form for that item.
        inventoryList(hub, 1).performItemClick(null, 0, 0);
        Activity edit = AppTestSupport.launch(AppTestSupport.waitForStarted(hub));
        shadowOf(Looper.getMainLooper()).idle();
        // The form shows the stored quantity as a double, "40.0".
        assertEquals("40.0", ((EditText) edit.findViewById(R.id.txtInventoryAddItemQuantity)).getText().toString());

        setText(edit, R.id.txtInventoryAddItemBrand, "Panadol");
        // Raising the quantity from 40 to 55 books an adjustment of 55 - 40 = 15.
        setText(edit, R.id.txtInventoryAddItemQuantity, "55");
        edit.findViewById(R.id.btnAddNewInventoryItemToStock).performClick();
        assertTrue(edit.isFinishing());

        SupplyItem after = db().getSupplyItem(before.getId());
        assertEquals("Panadol", after.getBrand());
        assertEquals(55.0, after.getQuantity(), 0.0);
        // Fields left alone, the supplier and the unit, keep their values.
        assertEquals(before.getPreferredSupplierId(), after.getPreferredSupplierId());
        assertEquals(before.getUnitNameId(), after.getUnitNameId());
        List<String> log = changeLog(mFacility, before.getId());
        // Two change-log entries: the opening 40, then the 15 of the edit.
        assertEquals(2, log.size());
        assertEquals(15.0, Double.parseDouble(log.get(1)), 0.0);
        double inBatches = 0;
        // The batches' remaining quantities sum to the new 55, so the adjustment reached the
        // batches too.
        for (SupplyItemBatch b : db().getAllSupplyItemBatchesWithSupplyItemId(before.getId(), true)) {
            inBatches += b.getQuantityRemaining();
        }
        assertEquals(55.0, inBatches, 0.0);

        returnResult(hub, edit);
        // After the result is returned, the hub's text must show the new quantity.
        AppTestSupport.waitFor(() -> AppTestSupport.screenText(hub.getWindow().getDecorView()).contains("55"));
    }

    /**
     * The 15 column labels the importer expects, in this order; changing one label makes the whole
     * file fail.
     */
    private static final String CSV_HEADER = "Item name,Brand name,Description,Drug Class,Strength,Expiry DD,Expiry MM,"
            + "Expiry YYYY,Batch Number,Quantity,Unit Label,Reorder Level,Reorder Cost,Selling Price,Preferred Supplier\n";

    /**
     * On the import screen: Choose, confirm the warning when items exist, and hand the picker's
     * result (a file holding the text, or gone when the text is null) back; returns once the
     * import has ended.
     */
    private static void importFile(Activity importer, String csv, boolean itemsExist) throws Exception {
        // When items already exist, the screen first asks to confirm, and only a confirmed warning
        // opens the file picker.
        importer.findViewById(R.id.btnChooseFileToImport).performClick();
        if (itemsExist) {
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("This operation will erase old data", shadowOf(confirm).getMessage());
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        Intent chooser = AppTestSupport.waitForStarted(importer);
        // The picker is started through a chooser whose wrapped intent asks for text/csv.
        assertEquals("text/csv", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // For null text the temp file is deleted, so the returned URI names a file that no longer
        // exists.
        File file = File.createTempFile("inventory", ".csv");
        file.deleteOnExit();
        if (csv == null) {
            file.delete();
        } else {
            Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        }
        // The picker's answer is an OK result whose data is the file's URI.
        shadowOf(importer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The Choose button becomes enabled again only when the import has ended, which is what
        // this waits for.
        AppTestSupport.waitFor(() -> importer.findViewById(R.id.btnChooseFileToImport).isEnabled());
    }

    @Test
    public void importCsvOfThreeItemsReplacesTheInventory() throws Exception {
        // The existing Old stock item makes the erase warning appear, and the import replaces it.
        addItem("Old stock", 5);
        Activity hub = openInventory();
        hub.findViewById(R.id.btnImportInventoryData).performClick();
        Activity importer = AppTestSupport.launch(AppTestSupport.waitForStarted(hub));
        // The three rows leave different columns blank: Amoxicillin has no expiry or batch, and
        // ORS has no brand, description, class or strength.
        importFile(importer, CSV_HEADER
                + "Paracetamol,Panadol,Pain relief,Analgesic,500mg,31,12,2030,B1,100,tablet,20,2,5,Medipharm\n"
                + "Amoxicillin,Amoxil,,Antibiotic,250mg,,,,,40,bottle,5,80,120,Medipharm\n"
                + "ORS,,,,,1,6,2029,S9,60,sachet,10,10,20,Medipharm\n", true);
        assertEquals("Import completed / Successfully imported 3 supplies", latestAlert());

        List<SupplyItem> items = db().getAllSupplyItems(mFacility, false, false);
        assertEquals(3, items.size());
        // Listed by name: Amoxicillin, ORS, Paracetamol.
        SupplyItem ors = items.get(1);
        // ORS gets 60 sachets under the unit name labelled sachet.
        assertEquals("ORS", ors.getName());
        assertEquals(60.0, ors.getQuantity(), 0.0);
        assertEquals("sachet", db().getUnitName(ors.getUnitNameId()).getSingleNotation());
        // Paracetamol, the third item by name, gets one batch B1 of 100 that expires on 31
        // December 2030.
        List<SupplyItemBatch> batches = db().getAllSupplyItemBatchesWithSupplyItemId(items.get(2).getId(), true);
        assertEquals(1, batches.size());
        assertEquals(100.0, batches.get(0).getQuantityRemaining(), 0.0);
        assertEquals("B1", batches.get(0).getBatchNumber());
        assertTrue(new DateTime(2030, 12, 31, 0, 0).isEqual(batches.get(0).getExpiryDate()));

        // Back on the hub, the list shows the three imported items.
        returnResult(hub, importer);
        inventoryList(hub, 3);
    }

    /** Ticks the check box of the list's first row, as a user does. */
    private static void tickFirstRow(ListView list, int checkBoxId) {
        // Runs the looper so the list lays out its row views; getChildAt(0) needs the first row to
        // exist.
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(0).findViewById(checkBoxId).performClick();
    }

    /** The facility's unit name with that singular name, deleted or not. */
    private UnitName unitName(String singular) {
        // Reads deleted unit names too, so a soft-deleted one can still be found. Returns null
        // when no singular name matches.
        for (UnitName u : db().getAllUnitNames(mFacility, true)) {
            if (u.getSingleNotation().equals(singular)) {
                return u;
            }
        }
        return null;
    }

    @Test
    public void addEditAndDeleteAUnitName() throws Exception {
        Activity hub = openInventory();
        hub.findViewById(R.id.btnEditQuantityLabel).performClick();
        Activity units = AppTestSupport.launch(AppTestSupport.waitForStarted(hub));
        // The default unit names include "tablets".
        assertTrue(AppTestSupport.screenText(units.getWindow().getDecorView()).contains("tablets"));

        // Add: the list hands over to the add screen.
        units.findViewById(R.id.btnAddQuantityLabel).performClick();
        // Add closes the list and hands over to the add screen.
        assertTrue(units.isFinishing());
        Activity add = AppTestSupport.launch(AppTestSupport.waitForStarted(units));
        setText(add, R.id.txtQuantityLabelSingleNotation, "sachet");
        setText(add, R.id.txtQuantityLabelPluralNotation, "sachets");
        setText(add, R.id.txtQuantityLabelDescription, "oral rehydration");
        add.findViewById(R.id.btnAddNewQuantityLabel).performClick();
        assertEquals("Unit details saved successfully", ShadowToast.getTextOfLatestToast());
        // The new unit name is stored with its plural form.
        assertEquals("sachets", unitName("sachet").getPluralNotation());

        // Edit: the list again, search, tap the row.
        hub.findViewById(R.id.btnEditQuantityLabel).performClick();
        // The list is opened again through startNext, whose controller is kept for the delete
        // step.
        ActivityController<? extends Activity> listController = startNext(hub);
        units = listController.get();
        setText(units, R.id.txtSearchQuantityLabel, "sach");
        final ListView list = (ListView) units.findViewById(R.id.quantity_label_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        // Searching "sach" leaves one row, and clicking it opens the edit screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity edit = AppTestSupport.launch(AppTestSupport.waitForStarted(units));
        setText(edit, R.id.txtQuantityLabelPluralNotation, "sachet packs");
        edit.findViewById(R.id.btnAddNewQuantityLabel).performClick();
        assertEquals("Quantity label details updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("sachet packs", unitName("sachet").getPluralNotation());

        // Delete: back on the list, tick the row and pick Delete.
        listController.pause().resume();
        units = listController.get();
        final ListView shown = (ListView) units.findViewById(R.id.quantity_label_list);
        setText(units, R.id.txtSearchQuantityLabel, "sach");
        AppTestSupport.waitFor(() -> shown.getAdapter().getCount() == 1);
        assertTrue(AppTestSupport.screenText(shown).contains("sachet packs"));
        // Ticks that row's check box and picks Delete from the action bar.
        tickFirstRow(shown, R.id.chkQuantityLabel);
        clickActionItem(units, R.id.menu_delete);
        assertEquals("1 quantity label(s) deleted successfully.", ShadowToast.getTextOfLatestToast());
        // The unit name is kept and marked deleted, and it drops out of the list that excludes
        // deleted ones.
        assertTrue(unitName("sachet").getDeleted());
        for (UnitName u : db().getAllUnitNames(mFacility, false)) {
            assertFalse(u.getSingleNotation().equals("sachet"));
        }
    }

    /** Fills the supplier form: the supplier's name, location, mobile, e-mail and its contact. */
    private static void fillSupplier(Activity details, String email) {
        // Values are typed in lower case; the stored supplier and contact names come out
        // capitalised.
        setText(details, R.id.supplier_name, "medipharm");
        setText(details, R.id.supplier_location, "nairobi");
        setText(details, R.id.supplier_mobile, "0722123456");
        setText(details, R.id.supplier_email, email);
        setText(details, R.id.txtSupplierDetailsName, "jane");
        setText(details, R.id.txtSupplierDetailsMobile, "0733123456");
        setText(details, R.id.txtSupplierDetailsEmail, "jane@medipharm.test");
    }

    @Test
    public void addEditAndDeleteASupplierWithItsContact() throws Exception {
        Activity hub = openInventory();
        hub.findViewById(R.id.btnViewSuppliers).performClick();
        ActivityController<? extends Activity> listController = startNext(hub);
        Activity suppliers = listController.get();

        suppliers.findViewById(R.id.btnAddSupplier).performClick();
        Activity add = AppTestSupport.launch(AppTestSupport.waitForStarted(suppliers));
        fillSupplier(add, "orders@medipharm.test");
        ((CheckBox) add.findViewById(R.id.chkDeliversToFacility)).setChecked(true);
        add.findViewById(R.id.btnSaveSupplier).performClick();
        assertTrue(add.isFinishing());
        assertEquals("Supplier added successfully.", ShadowToast.getTextOfLatestToast());
        List<Supplier> stored = db().getAllSuppliers(mFacility);
        assertEquals(1, stored.size());
        Supplier supplier = stored.get(0);
        // Name and location are capitalised on saving.
        assertEquals("Medipharm", supplier.getName());
        assertEquals("Nairobi", supplier.getLocation());
        assertEquals("sms", supplier.getPreferredReorderMethod());
        assertTrue(supplier.getDeliversToFacility());
        // The contact is stored as the supplier's personal info.
        List<SupplierPersonalInfo> contact = db().getAllSupplierPersonalInfosWithSupplierId(supplier.getId());
        assertEquals("Jane", contact.get(0).getName());
        assertEquals("0733123456", contact.get(0).getMobile());

        // Edit: back on the list, tap the row.
        listController.pause().resume();
        final ListView list = (ListView) suppliers.findViewById(R.id.supplier_list);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestSupport.screenText(list).contains("Medipharm"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity edit = AppTestSupport.launch(AppTestSupport.waitForStarted(suppliers));
        // The edit form opens with the stored e-mail.
        assertEquals("orders@medipharm.test", ((EditText) edit.findViewById(R.id.supplier_email)).getText().toString());
        setText(edit, R.id.supplier_email, "sales@medipharm.test");
        ((CheckBox) edit.findViewById(R.id.chkReorderViaEmail)).setChecked(true);
        setText(edit, R.id.txtSupplierDetailsName, "john");
        edit.findViewById(R.id.btnSaveSupplier).performClick();
        assertEquals("Supplier details updated successfully", ShadowToast.getTextOfLatestToast());
        supplier = db().getSupplier(supplier.getId());
        assertEquals("sales@medipharm.test", supplier.getEmail());
        assertEquals("email", supplier.getPreferredReorderMethod());
        // The edited contact name is stored capitalised as well.
        assertEquals("John", db().getAllSupplierPersonalInfosWithSupplierId(supplier.getId()).get(0).getName());

        // Delete: tick the row and pick Delete; the supplier leaves the list.
        listController.pause().resume();
        final ListView shown = (ListView) suppliers.findViewById(R.id.supplier_list);
        tickFirstRow(shown, R.id.chkSupplier);
        clickActionItem(suppliers, R.id.menu_delete);
        assertEquals("1 supplier(s) deleted successfully.", ShadowToast.getTextOfLatestToast());
        // Deletion marks the supplier and its contact with the DELETE sync type, and the list then
        // shows no rows.
        assertEquals("DELETE", db().getSupplier(supplier.getId()).getSyncType());
        assertEquals("DELETE", db().getAllSupplierPersonalInfosWithSupplierId(supplier.getId()).get(0).getSyncType());
        assertEquals(0, ((ListView) suppliers.findViewById(R.id.supplier_list)).getAdapter().getCount());
    }

    /**
     * Opens a screen directly instead of through the hub. The activity_type extra is added only
     * when given; the supplier form takes "save" for a new supplier.
     */
    private static Activity start(Class<? extends Activity> screen, String activityType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (activityType != null) {
            intent.putExtra("activity_type", activityType);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void hubReadsTheDatabaseWhenTheMainGridListIsStale() throws Exception {
        // The main grid is up before the item is added.
        Activity main = logIn("admin", "1234");
        addItem("Paracetamol", 40);
        // The hub still lists the item added after the grid was built.
        inventoryList(openInventory(main), 1);
    }

    @Test
    public void unitNameSelectAllTicksEveryShownRow() throws Exception {
        Activity units = start(EditUnitNameActivity.class, null);
        // Searching "t" leaves two rows, tablet and tube. Bottle, though it holds a t, is not
        // among them.
        setText(units, R.id.txtSearchQuantityLabel, "t");
        final ListView list = (ListView) units.findViewById(R.id.quantity_label_list);
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // One row is ticked first, then Select all ticks every shown row, and Delete deletes both.
        tickFirstRow(list, R.id.chkQuantityLabel);
        clickActionItem(units, R.id.menu_select_all);
        clickActionItem(units, R.id.menu_delete);
        assertEquals("2 quantity label(s) deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(unitName("tablet").getDeleted());
        assertTrue(unitName("tube").getDeleted());
        // Bottle was never shown, so it stays undeleted.
        assertFalse(unitName("bottle").getDeleted());
    }

    /** The supplier's mobile must be a mobile number of the shop's country, and its e-mail valid. */
    @Test
    public void supplierNeedsAMobileNumberOfTheShopsCountryAndAValidEmail() throws Exception {
        Activity add = start(SupplierManagementDetailsActivity.class, "save");
        // The e-mail has no "@", but it is checked only after the mobile number passes.
        fillSupplier(add, "orders(at)medipharm");
        // "0722" is too short to be a phone number at all.
        setText(add, R.id.supplier_mobile, "0722");
        add.findViewById(R.id.btnSaveSupplier).performClick();
        assertEquals("Input Error! / Please enter a valid phone number", latestAlert());
        // "0202123456" is a phone number, but not a Kenyan mobile one.
        setText(add, R.id.supplier_mobile, "0202123456");
        add.findViewById(R.id.btnSaveSupplier).performClick();
        assertEquals("Input Error!! / Please enter a valid mobile phone number for Kenya", latestAlert());
        // With a valid mobile number the bad e-mail is refused next, and nothing is stored.
        setText(add, R.id.supplier_mobile, "0722123456");
        add.findViewById(R.id.btnSaveSupplier).performClick();
        assertEquals("Input Error! / Please enter a valid supplier email", latestAlert());
        assertTrue(db().getAllSuppliers(mFacility).isEmpty());
    }

    /**
     * A wrong column header, one bad row after a good one, or a file that can't be read refuses the
     * whole file and keeps the inventory.
     */
    @Test
    public void importRefusesABadFileWholeAndKeepsTheInventory() throws Exception {
        // The Old stock item must survive all three refused imports.
        addItem("Old stock", 5);
        Activity importer = start(ImportInventoryDataActivity.class, null);
        String paracetamol = "Paracetamol,Panadol,Pain relief,Analgesic,500mg,31,12,2030,B1,100,tablet,20,2,5,Medipharm\n";
        importFile(importer, CSV_HEADER.replace("Brand name", "Brand") + paracetamol, true);
        assertEquals("Import error / Expected column #2 to be labelled \"Brand name\" on line 1 (instead of \"Brand\")",
                latestAlert());
        importFile(importer, CSV_HEADER + paracetamol
                + "Amoxicillin,Amoxil,,Antibiotic,250mg,,,,,40,bottle,5,80,120,Kem Pharma\n", true);
        assertEquals("Import error / Couldn't find supplier \"Kem Pharma\" on line 3", latestAlert());
        // With the file gone, the import cannot read anything.
        importFile(importer, null, true);
        assertEquals("Import error / Can't find file.", latestAlert());
        List<SupplyItem> items = db().getAllSupplyItems(mFacility, false, false);
        assertEquals(1, items.size());
        assertEquals("Old stock", items.get(0).getName());
    }
}
