/*
 * Drives the sale flow on Robolectric: the check-out list, the add screen, the multiple check-out
 * screen, the shopping cart and the payment screen, each reached by clicks and started intents.
 * The cart lives in the static PublicProcs.shoppingCartList; tests read it after each step, and
 * one test fills it directly. resetApp runs before and after each test, and setUp stores three
 * items with cost 0. The package-level static helpers chain the screens, each returning the intent
 * or activity the next step needs, while the assert helpers check cart entries, stored sales and
 * stock.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addItemInStock;
import static com.dravatec.AppTestSupport.addSupplier;
import static com.dravatec.AppTestSupport.clickActionItem;
import static com.dravatec.AppTestSupport.setText;
import static com.dravatec.AppTestSupport.supplyItem;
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.CheckOutActivity;
import com.dravatec.activities.CheckOutShoppingCartItemsActivity;
import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.activities.MultipleCheckOutActivity;
import com.dravatec.activities.ShoppingCartSupplyListActivity;
import com.dravatec.classes.Creditor;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.ShoppingCartItem;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemBatch;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.PublicProcs;

import java.util.List;

import org.raltalor.clinic.android.utilities.App;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pick items into the shopping cart, manage the cart, check out. Each test logs the
 * cashier in and starts from the main grid's "Make a sale" cell, with three items in stock.
 */
@RunWith(RobolectricTestRunner.class)
public class SaleJobsTest {

    /**
     * Facility the shop is set up for; the stored sales, transactions and creditors are read back
     * under it.
     */
    private Facility.Id mFacility;
    /**
     * Items in stock from setUp: paracetamol 20 at 5.00, soap 10 at 50.00 and sugar 6 at 120.00.
     * Their ids match list rows and cart entries.
     */
    private SupplyItem mParacetamol;
    private SupplyItem mSoap;
    private SupplyItem mSugar;

    @Before
    public void setUp() {
        AppTestSupport.resetApp();
        mFacility = AppTestSupport.setUpShop();
        Supplier.Id supplier = addSupplier(mFacility, "Wholesale Ltd", "orders@wholesale.test", "sms").getId();
        // Stock and price set here drive every figure below; e.g. paracetamol 4 at 5.00 less 10%
        // is 18.00.
        mParacetamol = addItemInStock(supplyItem(mFacility, supplier, "Paracetamol", "500mg", "Panadol", "", 20.0, 5.0, 0.0));
        mSoap = addItemInStock(supplyItem(mFacility, supplier, "Soap", null, "Geisha", "", 10.0, 50.0, 0.0));
        mSugar = addItemInStock(supplyItem(mFacility, supplier, "Sugar", null, "Mumias", "", 6.0, 120.0, 0.0));
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /**
     * One item with quantity and discount, then two ticked items together; too much adds
     * nothing. An item stored after the main screen loaded its list is offered too.
     */
    @Test
    public void pickOneItemThenSeveralTogether() throws Exception {
        // Salt is stored after login, and the check-out list must still show four items: the three
        // from setUp and salt.
        DravaTecMainActivity main = AppTestSupport.logIn("cashier", "4321");
        addItemInStock(supplyItem(mFacility, mSoap.getPreferredSupplierId(), "Salt", null, "Kensalt", "", 5.0, 30.0, 0.0));
        CheckOutActivity checkOut = (CheckOutActivity) AppTestSupport.launch(tapTile(main, "Make a sale"));
        ListView items = (ListView) checkOut.findViewById(R.id.check_out_inventory_list);
        AppTestSupport.waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == 4);

        Activity add = AppTestSupport.launch(tapRow(checkOut, mParacetamol));
        // 25 exceeds paracetamol's 20 in stock, so an alert shows and the field is emptied. Adding
        // with no quantity is then refused too.
        setText(add, R.id.txtCheckOutSupplyQuantity, "25");
        assertAlert(add.getString(R.string.invalid_quantity_msg_title));
        assertEquals("", text(add, R.id.txtCheckOutSupplyQuantity));
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        assertAlert("Invalid Quantity");
        // A quantity of 0 is refused even with a total typed in, and the cart stays empty.
        setText(add, R.id.txtCheckOutSupplyQuantity, "0");
        setText(add, R.id.txtCheckOutSupplyTotalPrice, "50");
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        assertAlert("Invalid Quantity");
        assertEquals(0, PublicProcs.shoppingCartList.size());

        // 4 × 5.00 = 20.00 less 10% gives 18.00; adding starts the cart screen.
        setText(add, R.id.txtCheckOutSupplyQuantity, "4");
        setText(add, R.id.txtCheckOutSupplyDiscount, "10");
        assertEquals("18.00", text(add, R.id.txtCheckOutSupplyTotalPrice));
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        assertStarted(ShoppingCartSupplyListActivity.class, AppTestSupport.waitForStarted(add));

        // Soap and sugar are ticked together. Soap is 2 × 50.00 = 100.00, with the empty discount
        // stored as null; sugar is 1 × 120.00 less 25% = 90.00.
        addSeveral(checkOut, new SupplyItem[] { mSoap, mSugar }, new String[] { "2", "1" }, new String[] { "", "25" });

        // Entries follow the order in which they were added.
        assertEquals(3, PublicProcs.shoppingCartList.size());
        assertCartItem(PublicProcs.shoppingCartList.get(0), mParacetamol, 4.0, 10.0, 18.0);
        assertCartItem(PublicProcs.shoppingCartList.get(1), mSoap, 2.0, null, 100.0);
        assertCartItem(PublicProcs.shoppingCartList.get(2), mSugar, 1.0, 25.0, 90.0);
    }

    /** Edit one entry's quantity and delete another; the total follows. */
    @Test
    public void editOneEntryAndDeleteAnother() throws Exception {
        CheckOutActivity checkOut = openMakeASale();
        // Sugar 1.5 × 120.00 = 180.00 less 10% is 162.00; with soap 2 × 50.00 = 100.00, the cart
        // totals 262.00.
        addOne(checkOut, mSugar, "1.5", "10");
        Activity cart = AppTestSupport.launch(addOne(checkOut, mSoap, "2", ""));
        assertEquals("Total Cost: KES 262.00", text(cart, R.id.txtShoppingCartListTotalPrice));
        // The row is found by the item id shown in it; its name label joins name and brand.
        View sugar = row(cart, R.id.shopping_cart_supply_list, R.id.sc_supply_id, mSugar);
        assertEquals("Supply Name: Sugar - Mumias", ((TextView) sugar.findViewById(R.id.sc_supply_name)).getText().toString());

        ((ListView) cart.findViewById(R.id.shopping_cart_supply_list)).performItemClick(sugar, 0, 0);
        // Clicking the sugar row opens its entry for editing, filled with its quantity, discount
        // and total.
        Activity edit = AppTestSupport.launch(AppTestSupport.waitForStarted(cart));
        assertEquals("1.5", text(edit, R.id.txtCheckOutSupplyQuantity));
        assertEquals("10", text(edit, R.id.txtCheckOutSupplyDiscount));
        assertEquals("162.00", text(edit, R.id.txtCheckOutSupplyTotalPrice));
        // The entry's own 1.5 is not counted against the 6 in stock: 5 stands, and 4.5 is not all that is left.
        setText(edit, R.id.txtCheckOutSupplyQuantity, "5");
        assertEquals("5", text(edit, R.id.txtCheckOutSupplyQuantity));
        // 4.5 × 120.00 = 540.00 less 10% is 486.00. Saving replaces the entry, so the cart total
        // becomes 486.00 + 100.00 = 586.00.
        setText(edit, R.id.txtCheckOutSupplyQuantity, "4.5");
        assertEquals("486.00", text(edit, R.id.txtCheckOutSupplyTotalPrice));
        edit.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        cart = AppTestSupport.launch(AppTestSupport.waitForStarted(edit));
        assertEquals("Total Cost: KES 586.00", text(cart, R.id.txtShoppingCartListTotalPrice));

        // Ticking soap's checkbox starts the action mode, whose Delete removes the ticked entry;
        // sugar keeps its edited values.
        row(cart, R.id.shopping_cart_supply_list, R.id.sc_supply_id, mSoap).findViewById(R.id.chkShoppingCartItem).performClick();
        clickActionItem(cart, R.id.menu_delete);

        assertEquals(1, PublicProcs.shoppingCartList.size());
        assertCartItem(PublicProcs.shoppingCartList.get(0), mSugar, 4.5, 10.0, 486.0);
        assertEquals("Sugar - Mumias", PublicProcs.shoppingCartList.get(0).getItemName());
        assertEquals("Total Cost: KES 486.00", text(cart, R.id.txtShoppingCartListTotalPrice));
    }

    /**
     * A cart paid in cash with change, then a cart on credit: the transactions, sales,
     * creditor and batches are stored and the quantities fall.
     */
    @Test
    public void checkOutPayingCashThenOnCredit() throws Exception {
        CheckOutActivity checkOut = openMakeASale();
        addOne(checkOut, mParacetamol, "4", "10");
        // Paracetamol 18.00 + soap 100.00 = 118.00 due; Make Sale stays disabled until an amount
        // is typed.
        Activity pay = openPayment(addOne(checkOut, mSoap, "2", ""));
        assertEquals("TOTAL DUE: KES  118.00", text(pay, R.id.txtTotalDue));
        assertFalse(pay.findViewById(R.id.btnMakeSale).isEnabled());
        // "." is not a number, so the sale is refused with an alert.
        setText(pay, R.id.txtFinalCheckOutAmountGiven, ".");
        pay.findViewById(R.id.btnMakeSale).performClick();
        assertAlert("Invalid Amount Given");
        // 200 − 118 = 82 is returned as change.
        setText(pay, R.id.txtFinalCheckOutAmountGiven, "200");
        assertEquals("RETURN: KES  82.00", text(pay, R.id.txtReturnAmount));
        pay.findViewById(R.id.btnMakeSale).performClick();
        // The sale starts exactly one activity, the check-out list, flagged so it reloads its
        // stock; the cart is emptied.
        Intent back = shadowOf(pay).getNextStartedActivity();
        assertStarted(CheckOutActivity.class, back);
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertTrue(back.getBooleanExtra(CheckOutActivity.EXTRA_SUPPLY_LIST_DIRTY, false));
        assertEquals(0, PublicProcs.shoppingCartList.size());

        // The reloaded list shows paracetamol at 20 − 4 = 16.
        CheckOutActivity reloaded = (CheckOutActivity) AppTestSupport.launch(back);
        AppTestSupport.waitFor(() -> ((ListView) reloaded.findViewById(R.id.check_out_inventory_list)).getAdapter() != null);
        assertTrue(((TextView) row(reloaded, R.id.check_out_inventory_list, R.id.supply_id, mParacetamol)
                .findViewById(R.id.supply_quantity)).getText().toString().startsWith("16 "));
        // Sugar 2 × 120.00 = 240.00 paid through the mpesa option with 100 given leaves 140.00
        // owed, so a creditor's name and phone are filled in.
        pay = openPayment(addOne(reloaded, mSugar, "2", ""));
        pay.findViewById(R.id.radioMpesa).performClick();
        setText(pay, R.id.txtFinalCheckOutAmountGiven, "100");
        assertEquals("CREDIT: KES  140.00", text(pay, R.id.txtReturnAmount));
        setText(pay, R.id.txtFinalCheckOutCreditorName, "Jane Wanjiru");
        setText(pay, R.id.txtFinalCheckOutCreditorMobile, "0733111222");
        pay.findViewById(R.id.btnMakeSale).performClick();
        assertStarted(CheckOutActivity.class, shadowOf(pay).getNextStartedActivity());
        assertNull(shadowOf(pay).getNextStartedActivity());

        // Read back: two transactions and one creditor owing 140.00. Of the three sales, the first
        // two belong to the cash transaction, and sugar belongs to the credit one, tied to the
        // creditor.
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        List<SalesTxn> txns = db.getAllSalesTxnsDuringSync(mFacility);
        assertEquals(2, txns.size());
        List<Creditor> creditors = db.getAllCreditorsDuringSync(mFacility);
        assertEquals(1, creditors.size());
        assertEquals("Jane Wanjiru", creditors.get(0).getName());
        assertEquals("0733111222", creditors.get(0).getPhoneNumber());
        assertEquals(140.0, creditors.get(0).getAmountOwed(), 1e-9);
        List<Sale> sales = db.getAllSalesDuringSync(mFacility, true);
        assertEquals(3, sales.size());
        assertSale(sales.get(0), mParacetamol, 4.0, 18.0, "cash", null, txns.get(0));
        assertSale(sales.get(1), mSoap, 2.0, 100.0, "cash", null, txns.get(0));
        assertSale(sales.get(2), mSugar, 2.0, 240.0, "mpesa", creditors.get(0).getId(), txns.get(1));

        // Stock falls by what was sold: soap 10 − 2 = 8 and sugar 6 − 2 = 4.
        assertStock(db, mParacetamol, 16.0);
        assertStock(db, mSoap, 8.0);
        assertStock(db, mSugar, 4.0);
    }

    // ---- rules ----

    /** A list too long for an intent reaches the check-out screen through App. */
    @Test
    public void longListReachesCheckOutThroughApp() throws Exception {
        // MAX_LIST_SIZE is static and shared, so its value is saved here and put back in finally.
        int max = DravaTecMainActivity.MAX_LIST_SIZE;
        // With three items and the limit at 3, the intent carries EXTRA_HAS_SUPPLY_ITEMS false,
        // and the list comes from App, which holds all three.
        DravaTecMainActivity.MAX_LIST_SIZE = 3;
        try {
            CheckOutActivity checkOut = openMakeASale();
            assertFalse(checkOut.getIntent().getBooleanExtra(DravaTecMainActivity.EXTRA_HAS_SUPPLY_ITEMS, true));
            assertEquals(3, ((App) App.getApp()).getSupplyItems().size());
            ListView list = (ListView) checkOut.findViewById(R.id.check_out_inventory_list);
            assertEquals(3, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, checkOut.findViewById(R.id.main_layout).getVisibility());
        } finally {
            DravaTecMainActivity.MAX_LIST_SIZE = max;
        }
    }

    /** Taking all that is left asks first: No adds nothing, Yes goes on (row by row on the multiple screen). */
    @Test
    public void sellingAllThatIsLeftAsksFirst() throws Exception {
        CheckOutActivity checkOut = openMakeASale();
        Activity add = AppTestSupport.launch(tapRow(checkOut, mSugar));
        // 6 is all the sugar in stock, so adding asks for confirmation. No closes the dialog, adds
        // nothing and starts no screen.
        setText(add, R.id.txtCheckOutSupplyQuantity, "6");
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.quantity_confirm_msg_title), String.valueOf(shadowOf(confirm).getTitle()));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(confirm.isShowing());
        assertEquals(0, PublicProcs.shoppingCartList.size());
        assertNull(shadowOf(add).getNextStartedActivity());

        // Ticked together, soap 10 and sugar 6 each take all their stock. Each row asks for its
        // own confirmation, and the cart fills only after the second Yes.
        for (SupplyItem item : new SupplyItem[] { mSoap, mSugar }) {
            row(checkOut, R.id.check_out_inventory_list, R.id.supply_id, item).findViewById(R.id.chkInventoryItem).performClick();
        }
        Activity several = AppTestSupport.launch(clickActionItem(checkOut, R.id.menu_checkout));
        LinearLayout rows = (LinearLayout) several.findViewById(R.id.multiple_checkout_list);
        ((EditText) rows.getChildAt(0).findViewById(R.id.txtMultipleCheckOutSupplyQuantity)).setText("10");
        ((EditText) rows.getChildAt(1).findViewById(R.id.txtMultipleCheckOutSupplyQuantity)).setText("6");
        several.findViewById(R.id.btnMultipleCheckout).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, PublicProcs.shoppingCartList.size());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, PublicProcs.shoppingCartList.size());
        assertStarted(ShoppingCartSupplyListActivity.class, shadowOf(several).getNextStartedActivity());
    }

    /** An item whose whole stock is already in the cart cannot be ticked. */
    @Test
    public void itemWithNothingLeftCannotBeTicked() throws Exception {
        // The cart is filled before the screen opens with all 6 sugar at 120.00 (720.00), so the
        // list shows 0 left for sugar.
        PublicProcs.shoppingCartList.add(new ShoppingCartItem(ShoppingCartItem.Id.UNASSIGNED, mSugar.getId(),
                "Sugar - Mumias", 6.0, null, 120.0, 720.0, null, false));
        CheckOutActivity checkOut = openMakeASale();
        View sugar = row(checkOut, R.id.check_out_inventory_list, R.id.supply_id, mSugar);
        assertTrue(((TextView) sugar.findViewById(R.id.supply_quantity)).getText().toString().startsWith("0 "));
        android.widget.CheckBox box = (android.widget.CheckBox) sugar.findViewById(R.id.chkInventoryItem);
        // Ticking it shows the zero-quantity alert, leaves the box unticked and starts no action
        // mode.
        box.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(checkOut.getString(R.string.check_item_with_zero_quantity), shadowOf(alert).getMessage().toString());
        assertFalse(box.isChecked());
        assertFalse(CheckOutActivity.actionModeCheck);
    }

    /** A discount above 100 becomes 100, and a total of zero is refused. */
    @Test
    public void discountIsCappedAtAHundredPercent() throws Exception {
        Activity add = AppTestSupport.launch(tapRow(openMakeASale(), mSoap));
        setText(add, R.id.txtCheckOutSupplyQuantity, "2");
        // Soap 2 × 50.00 with the discount typed as 150 is capped at 100, leaving 0.00, which
        // adding refuses.
        setText(add, R.id.txtCheckOutSupplyDiscount, "150");
        assertEquals("100", text(add, R.id.txtCheckOutSupplyDiscount));
        assertEquals("0.00", text(add, R.id.txtCheckOutSupplyTotalPrice));
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        assertAlert("Invalid Total Price");
        assertEquals(0, PublicProcs.shoppingCartList.size());
    }

    /** The search boxes keep the items with a word of name, brand or description starting with the text. */
    @Test
    public void searchBoxesFilterTheLists() throws Exception {
        CheckOutActivity checkOut = openMakeASale();
        // "gei" starts the brand Geisha, so only soap stays. Filtering is posted, so the looper is
        // idled before the count is read.
        setText(checkOut, R.id.txtSearchCheckoutInventory, "gei");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) checkOut.findViewById(R.id.check_out_inventory_list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(mSoap.getId(), ((SupplyItem) list.getAdapter().getItem(0)).getId());
        // Clearing the text brings back all three items.
        setText(checkOut, R.id.txtSearchCheckoutInventory, "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getAdapter().getCount());

        addOne(checkOut, mSoap, "1", "");
        Activity cart = AppTestSupport.launch(addOne(checkOut, mSugar, "1", ""));
        // The cart's own search box filters its entries the same way; "sug" leaves sugar.
        setText(cart, R.id.txtSearchShoppingCart, "sug");
        shadowOf(Looper.getMainLooper()).idle();
        ListView cartList = (ListView) cart.findViewById(R.id.shopping_cart_supply_list);
        assertEquals(1, cartList.getAdapter().getCount());
        assertEquals(mSugar.getId(), ((ShoppingCartItem) cartList.getAdapter().getItem(0)).getItemId());
    }

    /** Select All in the cart's action mode, then Delete, empties the cart and disables checkout; items added later start unticked. */
    @Test
    public void deletingEverythingLeavesAnEmptyCart() throws Exception {
        CheckOutActivity checkOut = openMakeASale();
        addOne(checkOut, mSoap, "1", "");
        Activity cart = AppTestSupport.launch(addOne(checkOut, mSugar, "1", ""));
        // Ticking one entry starts the action mode; Select All then ticks the rest before Delete.
        row(cart, R.id.shopping_cart_supply_list, R.id.sc_supply_id, mSoap).findViewById(R.id.chkShoppingCartItem).performClick();
        clickActionItem(cart, R.id.menu_select_all);
        clickActionItem(cart, R.id.menu_delete);
        assertEquals(0, PublicProcs.shoppingCartList.size());
        assertEquals("No items added to shopping cart, please click on 'Add Items' below to add items.",
                text(cart, R.id.txtShoppingCartListTotalPrice));
        // With the cart empty, the Check Out button is disabled.
        assertFalse(cart.findViewById(R.id.btnCheckOutItems).isEnabled());

        // Sugar added again starts unticked, both in the cart list and on its row, even though the
        // deleted entries were ticked.
        cart = AppTestSupport.launch(addOne(checkOut, mSugar, "1", ""));
        assertFalse(PublicProcs.shoppingCartList.get(0).getSelected());
        assertFalse(((android.widget.CheckBox) row(cart, R.id.shopping_cart_supply_list, R.id.sc_supply_id, mSugar)
                .findViewById(R.id.chkShoppingCartItem)).isChecked());
    }

    /** Credit refused for want of the creditor's phone, or of the name, records nothing. */
    @Test
    public void creditNeedsTheCreditorsNameAndPhone() throws Exception {
        // Sugar at 240.00 with 100 given needs credit; a name without a phone is refused first.
        Activity pay = openPayment(addOne(openMakeASale(), mSugar, "2", ""));
        setText(pay, R.id.txtFinalCheckOutAmountGiven, "100");
        setText(pay, R.id.txtFinalCheckOutCreditorName, "Jane Wanjiru");
        pay.findViewById(R.id.btnMakeSale).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter a phone number for the creditor", shadowOf(alert).getMessage().toString());
        alert.dismiss();
        // With the name emptied, the alert asks for the name.
        setText(pay, R.id.txtFinalCheckOutCreditorName, "");
        pay.findViewById(R.id.btnMakeSale).performClick();
        assertEquals("Please enter a name for the creditor",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Both refusals start no screen, keep the one cart entry and store no sale, transaction or
        // creditor; sugar stays at 6.
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(1, PublicProcs.shoppingCartList.size());
        ReadOnlyDatabaseHandler db = ReadOnlyDatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(0, db.getAllSalesDuringSync(mFacility, true).size());
        assertEquals(0, db.getAllSalesTxnsDuringSync(mFacility).size());
        assertEquals(0, db.getAllCreditorsDuringSync(mFacility).size());
        assertStock(db, mSugar, 6.0);
    }

    // ---- helpers ----

    /** Logs the cashier in on the lock screen and taps "Make a sale" on the main grid. */
    static CheckOutActivity openMakeASale() throws Exception {
        // The cashier's PIN is 4321; the "Make a sale" tile opens the check-out list.
        return (CheckOutActivity) AppTestSupport.launch(tapTile(AppTestSupport.logIn("cashier", "4321"), "Make a sale"));
    }

    /** Through the add screen: taps the item's row, types quantity and discount, adds; returns the cart screen's intent. */
    static Intent addOne(CheckOutActivity checkOut, SupplyItem item, String quantity, String discount) throws Exception {
        // An empty discount string leaves the discount unset, as the cart checks show with null.
        Activity add = AppTestSupport.launch(tapRow(checkOut, item));
        setText(add, R.id.txtCheckOutSupplyQuantity, quantity);
        setText(add, R.id.txtCheckOutSupplyDiscount, discount);
        add.findViewById(R.id.btnAddSupplyToShopingCart).performClick();
        // Returns the intent the add screen starts, the cart screen's, for the caller to launch or
        // ignore.
        return AppTestSupport.waitForStarted(add);
    }

    /** Ticks the items, checks them out together and fills one row per item on the multiple screen. */
    static void addSeveral(CheckOutActivity checkOut, SupplyItem[] items, String[] quantities, String[] discounts) throws Exception {
        // Each item's checkbox is ticked through its bound row; the check-out action then opens
        // the multiple screen.
        for (SupplyItem item : items) {
            row(checkOut, R.id.check_out_inventory_list, R.id.supply_id, item).findViewById(R.id.chkInventoryItem).performClick();
        }
        Intent intent = clickActionItem(checkOut, R.id.menu_checkout);
        assertStarted(MultipleCheckOutActivity.class, intent);
        Activity several = AppTestSupport.launch(intent);
        LinearLayout rows = (LinearLayout) several.findViewById(R.id.multiple_checkout_list);
        // The arrays are matched to the multiple screen's rows by index, in the order the items
        // were given.
        for (int i = 0; i < items.length; i++) {
            ((EditText) rows.getChildAt(i).findViewById(R.id.txtMultipleCheckOutSupplyQuantity)).setText(quantities[i]);
            ((EditText) rows.getChildAt(i).findViewById(R.id.txtMultipleCheckOutSupplyDiscount)).setText(discounts[i]);
        }
        several.findViewById(R.id.btnMultipleCheckout).performClick();
        assertStarted(ShoppingCartSupplyListActivity.class, AppTestSupport.waitForStarted(several));
    }

    /** From the cart screen's intent: opens the cart and presses Check Out; returns the payment screen. */
    static Activity openPayment(Intent cartIntent) throws Exception {
        // The cart screen's Check Out button must start the payment screen, which is then launched
        // and returned.
        Activity cart = AppTestSupport.launch(cartIntent);
        cart.findViewById(R.id.btnCheckOutItems).performClick();
        Intent pay = AppTestSupport.waitForStarted(cart);
        assertStarted(CheckOutShoppingCartItemsActivity.class, pay);
        return AppTestSupport.launch(pay);
    }

    /** The row the list's own adapter binds for the item. */
    static View row(Activity activity, int listId, int idViewId, SupplyItem item) {
        ListView list = (ListView) activity.findViewById(listId);
        // Each row is built anew through the adapter and matched by the item id text in idViewId;
        // if no row matches, the test fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (item.getId().toString().equals(((TextView) row.findViewById(idViewId)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row for " + item.getName());
    }

    /** Taps the item's row in the check-out list and returns the intent of the screen it starts. */
    static Intent tapRow(CheckOutActivity checkOut, SupplyItem item) {
        ListView list = (ListView) checkOut.findViewById(R.id.check_out_inventory_list);
        View row = row(checkOut, R.id.check_out_inventory_list, R.id.supply_id, item);
        // Position and id are passed as 0 for every row, so only the row view passed tells the
        // items apart.
        list.performItemClick(row, 0, 0);
        return AppTestSupport.waitForStarted(checkOut);
    }

    /** Presses a button of the latest alert and runs what it posts. */
    static void answer(int button) {
        // Idling the main looper runs what the button posts, such as the next confirmation or the
        // start of a screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertStarted(Class<?> expected, Intent intent) {
        // Compares class names, since the intent's component names the target class.
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** The latest alert is showing with the title, and is closed. */
    static void assertAlert(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        // The alert is dismissed so it is closed before the next step.
        dialog.dismiss();
    }

    static void assertCartItem(ShoppingCartItem sc, SupplyItem item, double quantity, Double discount, double total) {
        assertEquals(item.getId(), sc.getItemId());
        assertEquals(quantity, sc.getQuantity(), 1e-9);
        // The discount is compared as an object, so null means no discount was stored, not 0.
        assertEquals(discount, sc.getItemDiscount());
        assertEquals(total, sc.getItemTotalPrice(), 1e-9);
    }

    static void assertSale(Sale sale, SupplyItem item, double quantity, double amount, String paymentType,
            Creditor.Id creditor, SalesTxn txn) {
        assertEquals(item.getId(), sale.getSupplyItemId());
        assertEquals(quantity, sale.getSupplyQuantity(), 1e-9);
        assertEquals(amount, sale.getAmount(), 1e-9);
        assertEquals(paymentType, sale.getPaymentType());
        // The creditor id is null for cash sales.
        assertEquals(creditor, sale.getCreditorId());
        assertEquals(txn.getId(), sale.getTransactionId());
    }

    /** The item's quantity and the sum of its batches are both what is left. */
    static void assertStock(ReadOnlyDatabaseHandler db, SupplyItem item, double left) {
        // getSupplyItem re-reads the item, and the loop sums quantityRemaining over its batches,
        // so a sale that changed one figure but not the other fails.
        assertEquals(left, db.getSupplyItem(item.getId()).getQuantity(), 1e-9);
        double batches = 0;
        for (SupplyItemBatch batch : db.getAllSupplyItemBatchesWithSupplyItemId(item.getId(), true)) {
            batches += batch.getQuantityRemaining();
        }
        assertEquals(left, batches, 1e-9);
    }
}
