/*
 * Exercises the report screens on Robolectric over a shop that setUp seeds with three stocked
 * items and three sales written straight to the database. Each test logs in through the lock
 * screen and taps a tile. It waits for the screen's layout to become visible, then reads list
 * rows, the detailed report's table, the trends graph's plotted totals or an exported CSV file.
 * resetApp runs before and after every test, and the fields keep the ids that the assertions
 * compare. Helpers flatten the report table to '|'-joined text, find the report fragment's view,
 * and record a sale the way a cash checkout stores one.
 */
package com.dravatec.jobs;

import static com.dravatec.AppTestSupport.addSupplier;
import static com.dravatec.AppTestSupport.clickCell;
import static com.dravatec.AppTestSupport.logIn;
import static com.dravatec.AppTestSupport.supplyItem;
import static com.dravatec.AppTestSupport.tapTile;
import static com.dravatec.AppTestSupport.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.dravatec.AppTestSupport;
import com.dravatec.R;
import com.dravatec.activities.BusinessReportsActivity;
import com.dravatec.activities.FinancialReportsActivity;
import com.dravatec.activities.ReportsActivity;
import com.dravatec.activities.TransactionDetailActivity;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.reports.DailySalesReportActivity;
import com.dravatec.utilities.Util;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewDataInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The reports, over sales of several items on two days: two days ago one transaction
 * (4 paracetamol and 1 soap, 70.00), today two (2 paracetamol and 1 sugar, 130.00; 2 soap, 100.00).
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Facility the shop is set up for; every item and sale in setUp is recorded under it.
     */
    private Facility.Id mFacility;
    private Supplier.Id mSupplier;
    /**
     * Items stored in setUp with the values their sales are priced and costed from: paracetamol 20
     * in stock at 5.0 with cost 3.0, soap 10 at 50.0 with cost 40.0, and sugar 6 at 120.0 with
     * cost 100.0.
     */
    private SupplyItem mParacetamol;
    private SupplyItem mSoap;
    private SupplyItem mSugar;
    /**
     * Ids of the three setUp sales, compared with the "Sale #" text of list rows and with CSV
     * lines.
     */
    private SalesTxn.Id mTwoDaysAgo;
    private SalesTxn.Id mTodayFirst;
    private SalesTxn.Id mTodaySecond;

    @Before
    public void setUp() {
        // Called here and in tearDown, so the reset runs on both sides of each test.
        AppTestSupport.resetApp();
        mFacility = AppTestSupport.setUpShop();
        mSupplier = addSupplier(mFacility, "Wholesale Ltd", "orders@wholesale.test", "sms").getId();
        mParacetamol = addItemInStock("Paracetamol", "500mg", "Panadol", "Analgesic", 20.0, 5.0, 3.0);
        mSoap = addItemInStock("Soap", null, "Geisha", "Toiletry", 10.0, 50.0, 40.0);
        mSugar = addItemInStock("Sugar", null, "Mumias", "Food", 6.0, 120.0, 100.0);
        // One "now" is taken so that both of today's sales lie a second or two before it. Going
        // back two seconds and one second makes mTodaySecond the newer sale, and the lists, which
        // run newest first, show it in row 0.
        DateTime now = DateTime.now();
        // Amounts are quantity times price: 4 × 5.00 + 1 × 50.00 = 70.00 two days ago; 2 × 5.00 +
        // 1 × 120.00 = 130.00 and 2 × 50.00 = 100.00 today.
        mTwoDaysAgo = recordSale(now.minusDays(2), mParacetamol, 4.0, mSoap, 1.0);
        mTodayFirst = recordSale(now.minusSeconds(2), mParacetamol, 2.0, mSugar, 1.0);
        mTodaySecond = recordSale(now.minusSeconds(1), mSoap, 2.0);
    }

    @After
    public void tearDown() {
        AppTestSupport.resetApp();
    }

    /** One row per transaction with its total; a row opens its items; export shares the CSV. */
    @Test
    public void generalReportsListTransactionsShowTheirItemsAndExportCsv() throws Exception {
        // A fourth, older sale with a fractional quantity: 2.5 × 120.00 + 50.00 = 350.00. As the
        // oldest sale it is the list's last row, index 3.
        SalesTxn.Id fractional = recordSale(DateTime.now().minusDays(3), mSugar, 2.5, mSoap, 1.0);
        Activity main = logIn("cashier", "4321");
        // The cashier reaches the general reports; rows are read only after main_layout becomes
        // visible.
        ReportsActivity reports = (ReportsActivity) AppTestSupport.launch(tapTile(main, "General reports"));
        AppTestSupport.waitFor(() -> reports.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);

        ListView list = (ListView) reports.findViewById(R.id.transactions_list);
        // Four transactions: the three from setUp and the fractional one.
        assertEquals(4, list.getAdapter().getCount());
        String today = Util.dateAsString(DateTime.now());
        String twoDaysAgo = Util.dateAsString(DateTime.now().minusDays(2));
        assertEquals("Sale #" + mTodaySecond + "\n 100.00\nSoap (2.0)\n" + today, rowText(list, 0));
        assertEquals("Sale #" + mTodayFirst + "\n 130.00\nParacetamol (2.0), Sugar (1.0)\n" + today, rowText(list, 1));
        assertEquals("Sale #" + mTwoDaysAgo + "\n 70.00\nParacetamol (4.0), Soap (1.0)\n" + twoDaysAgo, rowText(list, 2));

        // Position and id 3 pick the fractional sale. Its detail screen prints 1.0 as "1" but
        // keeps 2.5, and prices each line as quantity × price.
        list.performItemClick(null, 3, 3);
        Activity detail = AppTestSupport.launch(AppTestSupport.waitForStarted(reports));
        assertEquals(TransactionDetailActivity.class, detail.getClass());
        assertEquals("#" + fractional, text(detail, R.id.transaction_id));
        assertEquals("350.00", text(detail, R.id.transaction_total_amount));
        assertEquals("KES", text(detail, R.id.currency_column_header));
        ListView items = (ListView) detail.findViewById(R.id.transactions_items_list);
        assertEquals("2.5\nSugar\n300.00", rowText(items, 0));
        assertEquals("1\nSoap\n50.00", rowText(items, 1));

        // Share starts a chooser that wraps the send intent; the CSV file that intent streams is
        // read back from the Uri's path.
        shadowOf(reports).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(reports).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/csv", send.getType());
        String csv = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // In the CSV, totals are unformatted (130.0) and items are named by id. The five lines are
        // the header and the four sales.
        assertTrue(csv, csv.startsWith("\"Date\",\"Transaction ID\",\"Total Amount\",\"Items\"\n"));
        assertTrue(csv, csv.contains("\"#" + mTodayFirst + "\",\"130.0\",\"" + mParacetamol.getId() + " (2.0), "
                + mSugar.getId() + " (1.0)\""));
        assertEquals(5, csv.split("\n").length);
    }

    /**
     * The administrator opens the financial reports, whose graph shows the week's daily
     * totals; "All" plots the shortest of a week, a month and a year that holds every sale; coming
     * back to the page redraws one graph.
     */
    @Test
    public void financialReportsGraphTheWeeksDailyTotalsOrAllSalesToTheAdministrator() throws Exception {
        // A sugar sale 40 days back, 2 × 120.00 = 240.00, lies outside the week but inside a year.
        recordSale(DateTime.now().minusDays(40), mSugar, 2.0);
        FinancialReportsActivity financial = openFinancialReports();
        // The week graph holds seven daily totals, oldest first: 70 two days ago at index 4, and
        // 130 + 100 = 230 today at index 6.
        assertEquals("0|0|0|0|70|0|230", graph(financial));

        financial.findViewById(R.id.all).performClick();
        String[] all = graph(financial).split("\\|");
        // With the 40-day sale, "All" plots a year. Index 364 is today, so 40 days back is index
        // 324 and two days back is index 362.
        assertEquals(365, all.length);
        assertEquals("240", all[324]);
        assertEquals("70", all[362]);
        assertEquals("230", all[364]);

        // Moving to the report page and back redraws the graph. graph() also requires the layout
        // to hold exactly one GraphView, and the plotted range is the week again.
        financial.mViewPager.setCurrentItem(1);
        waitForReport(financial);
        financial.mViewPager.setCurrentItem(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("0|0|0|0|70|0|230", graph(financial));
    }

    /** Only the administrator may open the financial reports when the admin-only switch is on. */
    @Test
    public void financialReportsAreDeniedToUsersWhenOnlyTheAdministratorMaySeeThem() throws Exception {
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        // The setting is stored for the shop as the string "true". The tile then yields no intent,
        // and an alert explains the refusal.
        db.setSettingsValue(mFacility, "only_admin_can_see_financial_reports", "true");
        Activity main = logIn("cashier", "4321");
        assertEquals(null, tapTile(main, "Financial reports PIN required"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Access denied", shadowOf(alert).getTitle().toString());
        assertEquals("Only the administrator can access financial reports.", shadowOf(alert).getMessage().toString());

        // Set back to "false", the same tap by the same cashier opens the financial reports.
        db.setSettingsValue(mFacility, "only_admin_can_see_financial_reports", "false");
        Intent financial = tapTile(main, "Financial reports PIN required");
        assertEquals(FinancialReportsActivity.class.getName(), financial.getComponent().getClassName());
    }

    /** Per item quantity, sales, cost and profit with totals; sort, group and search; export. */
    @Test
    public void detailedSalesReportListsItemsWithTotalsAndExportsCsv() throws Exception {
        FinancialReportsActivity financial = openFinancialReports();
        // Page 1 of the pager holds the detailed sales report.
        financial.mViewPager.setCurrentItem(1);
        View report = waitForReport(financial);

        // Today (the first timeframe): quantity sold, high to low.
        assertEquals("Item Name|Quantity Sold|Sales (KES)|Cost of Goods Sold (KES)|Profit (KES)\n"
                + "Paracetamol|2|10.00|6.00|4.00\n"
                + "Soap|2|100.00|80.00|20.00\n"
                + "Sugar|1|120.00|100.00|20.00", table(report));
        // Today's figures: cost of goods sold is quantity × cost, e.g. paracetamol 2 × 3.00 =
        // 6.00, and profit is 10.00 − 6.00 = 4.00. Net sales are 10 + 100 + 120 = 230.00 over two
        // transactions.
        assertEquals("KES 230.00", text(report, R.id.total_net_sales));
        assertEquals("2", text(report, R.id.number_of_sales_transactions));

        // The last 7 days add the sale from two days back: paracetamol 4 + 2 = 6 for 30.00 and
        // soap 3 for 150.00. Net is 300.00, cost is 18 + 120 + 100 = 238.00 and profit is 62.00.
        select(financial, report, R.id.timeframe, 1); // last 7 days
        assertEquals("Item Name|Quantity Sold|Sales (KES)|Cost of Goods Sold (KES)|Profit (KES)\n"
                + "Paracetamol|6|30.00|18.00|12.00\n"
                + "Soap|3|150.00|120.00|30.00\n"
                + "Sugar|1|120.00|100.00|20.00", table(report));
        assertEquals("KES 300.00", text(report, R.id.total_net_sales));
        assertEquals("KES 238.00", text(report, R.id.total_cost_of_goods_sold));
        assertEquals("KES 62.00", text(report, R.id.total_gross_profit));
        assertEquals("3", text(report, R.id.number_of_sales_transactions));

        // Sorted by sales, the order is soap 150.00, sugar 120.00, paracetamol 30.00. Grouping by
        // drug class keeps that order, and the search "soa" leaves only soap's class.
        select(financial, report, R.id.sorting, 2); // sales, high to low
        assertEquals("Soap|Sugar|Paracetamol", labels(report));
        select(financial, report, R.id.filtering, 4); // drug class
        assertEquals("Toiletry|Food|Analgesic", labels(report));
        ((EditText) report.findViewById(R.id.sales_search)).setText("soa");
        // Typing starts a reload, so the page is waited for before the rows are read.
        waitForLoad(financial);
        assertEquals("Toiletry", labels(report));

        // "Export selected" writes what the page shows: soap over the last 7 days, 150.00 in two
        // transactions.
        shadowOf(financial).clickMenuItem(R.id.export_selected);
        Intent chooser = AppTestSupport.waitForStarted(financial);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/csv", send.getType());
        Uri exported = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertFalse("FAT storage refuses colons: " + exported, exported.getLastPathSegment().contains(":"));
        // Three lines: the summary at index 0, a line at index 1 that is not checked, and soap's
        // row at index 2 with an empty strength and quantity 3.0.
        String[] csv = read(exported).split("\n");
        assertEquals("\"Total Net Sales\",\"KES 150.00\",\"Total Cost of Goods Sold\",\"KES 120.00\",\"Profit\","
                + "\"KES 30.00\",\"# of sales transactions\",\"2\"", csv[0]);
        assertTrue(csv[2], csv[2].contains("\"Soap\",\"\",\"Geisha\",\"Toiletry\",\"3.0\""));
        assertTrue(csv[2], csv[2].endsWith("\"150.00\",\"120.00\",\"30.00\""));
        assertEquals(3, csv.length);
    }

    /** The business reports open from the financial reports' menu; "Daily Sales" lists today's. */
    @Test
    public void businessReportsDailySalesListsTodaysTransactions() throws Exception {
        FinancialReportsActivity financial = openFinancialReports();
        // The options menu is filled into a RoboMenu through MenuWrapper, the menu type
        // onCreateOptionsMenu takes, so its items can be found by title.
        RoboMenu menu = new RoboMenu(financial);
        financial.onCreateOptionsMenu(new MenuWrapper(menu));
        clickMenuItem(menu, "Business reports");
        Activity business = AppTestSupport.launch(AppTestSupport.waitForStarted(financial));
        assertEquals(BusinessReportsActivity.class, business.getClass());

        // Daily Sales lists only today's two sales, newest first, as the general list does.
        clickCell((GridView) business.findViewById(R.id.gridView2), "Daily Sales");
        Activity daily = AppTestSupport.launch(AppTestSupport.waitForStarted(business));
        assertEquals(DailySalesReportActivity.class, daily.getClass());
        AppTestSupport.waitFor(() -> daily.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
        ListView list = (ListView) daily.findViewById(R.id.transactions_list);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("Sale #" + mTodaySecond + "\n 100.00\n"));
        assertTrue(rowText(list, 1).startsWith("Sale #" + mTodayFirst + "\n 130.00\n"));
    }

    /**
     * "All time", after the graph has loaded every sale: the report shows every sale, the same when
     * chosen again, searches them, and leaves the graph's totals as they were.
     */
    @Test
    public void detailedSalesReportAllTimeListsEverySaleAndLeavesTheGraphAsItWas() throws Exception {
        // With a sale 40 days back, the graph on page 0 has loaded every sale before the report
        // page opens.
        recordSale(DateTime.now().minusDays(40), mSugar, 2.0);
        FinancialReportsActivity financial = openFinancialReports();
        assertEquals("0|0|0|0|70|0|230", graph(financial));
        financial.mViewPager.setCurrentItem(1);
        View report = waitForReport(financial);

        // Choosing all time, then today, then all time again checks that coming back to all time
        // rebuilds the same figures.
        for (int timeframe : new int[] { 4, 0, 4 }) { // all time, today, all time again
            select(financial, report, R.id.timeframe, timeframe);
        }
        // Row 1, below the header, is paracetamol with every sale counted: still 6, since the
        // extra sale is sugar. Net is 70 + 130 + 100 + 240 = 540.00 in four transactions.
        assertEquals("Paracetamol|6|30.00|18.00|12.00", table(report).split("\n")[1]);
        assertEquals("KES 540.00", text(report, R.id.total_net_sales));
        assertEquals("4", text(report, R.id.number_of_sales_transactions));
        ((EditText) report.findViewById(R.id.sales_search)).setText("soa");
        waitForLoad(financial);
        assertEquals("Soap", labels(report));
        // Back on page 0, the graph still plots the week, unchanged by the report's all-time load.
        financial.mViewPager.setCurrentItem(0);
        assertEquals("0|0|0|0|70|0|230", graph(financial));
    }

    /** Sales of one item make one row whatever the item's id, here above the 127 of Long's cache. */
    @Test
    public void detailedSalesReportGroupsSalesOfAnItemWithALargeId() throws Exception {
        // Chalk sells at 5.00 with cost 2.00. Its id is set to 1000 before it is stored, and
        // recordSale uses that id for both sales.
        SupplyItem chalk = supplyItem(mFacility, mSupplier, "Chalk", null, null, "Stationery", 10.0, 5.0, 2.0);
        chalk.setId(new SupplyItem.Id(1000));
        AppTestSupport.addItemInStock(chalk);
        // 1 + 2 = 3 chalk sold: 15.00 in sales, 3 × 2.00 = 6.00 cost and 9.00 profit, all on one
        // row.
        recordSale(DateTime.now().minusSeconds(4), chalk, 1.0);
        recordSale(DateTime.now().minusSeconds(3), chalk, 2.0);
        FinancialReportsActivity financial = openFinancialReports();
        financial.mViewPager.setCurrentItem(1);
        View report = waitForReport(financial);

        // Grouping by item name and strength adds a Strength column, empty for items stored with a
        // null strength.
        select(financial, report, R.id.filtering, 1); // item name and strength
        assertEquals("Item Name|Strength|Quantity Sold|Sales (KES)|Cost of Goods Sold (KES)|Profit (KES)\n"
                + "Chalk||3|15.00|6.00|9.00\n"
                + "Paracetamol|500mg|2|10.00|6.00|4.00\n"
                + "Soap||2|100.00|80.00|20.00\n"
                + "Sugar||1|120.00|100.00|20.00", table(report));
    }

    /** The custom range reports the days between the two picked dates, once the end is picked; "This year" from 1 January. */
    @Test
    public void detailedSalesReportCustomRangeReportsThePickedDays() throws Exception {
        FinancialReportsActivity financial = openFinancialReports();
        financial.mViewPager.setCurrentItem(1);
        View report = waitForReport(financial);
        // Custom range shows the date row. Until both ends are picked, the table keeps the
        // previous timeframe's rows.
        select(financial, report, R.id.timeframe, 5); // custom range
        assertEquals(View.VISIBLE, report.findViewById(R.id.custom_range_layout).getVisibility());

        // With only a start date three days back, a toast asks for the end and today's table
        // stays.
        pickDate(report, R.id.start_date, DateTime.now().minusDays(3));
        assertEquals("Please select an end-date to view your report", ShadowToast.getTextOfLatestToast());
        assertEquals("Item Name|Quantity Sold|Sales (KES)|Cost of Goods Sold (KES)|Profit (KES)\n"
                + "Paracetamol|2|10.00|6.00|4.00\n"
                + "Soap|2|100.00|80.00|20.00\n"
                + "Sugar|1|120.00|100.00|20.00", table(report));
        // From three days back to yesterday, only the sale two days ago counts: paracetamol 4 ×
        // 5.00 = 20.00 and soap 50.00. The end date's text shows the picked day.
        pickDate(report, R.id.end_date, DateTime.now().minusDays(1));
        waitForLoad(financial);
        assertEquals("Item Name|Quantity Sold|Sales (KES)|Cost of Goods Sold (KES)|Profit (KES)\n"
                + "Paracetamol|4|20.00|12.00|8.00\n"
                + "Soap|1|50.00|40.00|10.00", table(report));
        assertEquals(Util.dateAsStringWithSlashesInternalFormat(DateTime.now().minusDays(1)),
                text(report, R.id.end_date_text));

        // "This year" starts on 1 January: a sale on the last day of last year is not counted.
        recordSale(DateTime.now().withDayOfYear(1).minusDays(1), mSugar, 1.0);
        // Position 3 is "This year": sugar shows quantity 1, today's sale, without the one dated
        // the day before 1 January.
        select(financial, report, R.id.timeframe, 3);
        assertTrue(table(report), table(report).contains("\nSugar|1|120.00|"));
    }

    /** "Export all sales" writes every sale, whatever timeframe the report shows. */
    @Test
    public void detailedSalesReportExportAllWritesEverySale() throws Exception {
        FinancialReportsActivity financial = openFinancialReports();
        financial.mViewPager.setCurrentItem(1);
        waitForReport(financial);

        // "Export all" ignores the page's timeframe, which is today, and writes all three sales:
        // 300.00, 238.00 and 62.00. That gives five lines, with paracetamol's row at index 2 with
        // quantity 6.0.
        shadowOf(financial).clickMenuItem(R.id.export_all);
        Intent send = AppTestSupport.waitForStarted(financial).getParcelableExtra(Intent.EXTRA_INTENT);
        String[] csv = read(send.getParcelableExtra(Intent.EXTRA_STREAM)).split("\n");
        assertEquals("\"Total Net Sales\",\"KES 300.00\",\"Total Cost of Goods Sold\",\"KES 238.00\",\"Profit\","
                + "\"KES 62.00\",\"# of sales transactions\",\"3\"", csv[0]);
        assertEquals(5, csv.length);
        assertTrue(csv[2], csv[2].contains("\"Paracetamol\",\"500mg\",\"Panadol\",\"Analgesic\",\"6.0\""));
    }

    // ---- helpers ----

    /** Logs the administrator in and taps the financial reports' tile. */
    private static FinancialReportsActivity openFinancialReports() throws Exception {
        // The administrator logs in with PIN 1234; the tile's intent is launched and its activity
        // returned.
        return (FinancialReportsActivity) AppTestSupport.launch(
                tapTile(logIn("admin", "1234"), "Financial reports PIN required"));
    }

    /** Taps the date button and sets the date in the picker it opens. */
    private static void pickDate(View report, int buttonId, DateTime date) {
        report.findViewById(buttonId).performClick();
        // getMonthOfYear counts from 1, while the month handed to the picker counts from 0, as in
        // Android's DatePicker.
        AppTestSupport.pickDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
    }

    /** Waits for the detailed sales report page to show its first rows and returns its view. */
    private static View waitForReport(FinancialReportsActivity financial) {
        // The report page's view exists only once its fragment has built it, so the list_sales
        // view is polled for first.
        AppTestSupport.waitFor(() -> findFragmentView(financial, R.id.list_sales) != null);
        View report = findFragmentView(financial, R.id.list_sales);
        waitForLoad(financial);
        return report;
    }

    private static View findFragmentView(FinancialReportsActivity financial, int id) {
        // Scans the fragments for the one whose view holds the id, skipping null entries and
        // fragments without a view; returns null when none matches.
        for (android.support.v4.app.Fragment f : financial.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getView() != null && f.getView().findViewById(id) != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** Waits until the host window shows the pages again after a load. */
    private static void waitForLoad(FinancialReportsActivity financial) {
        // select and the search steps rely on this wait: a reload counts as finished once
        // main_layout is visible.
        AppTestSupport.waitFor(() -> financial.findViewById(R.id.main_layout).getVisibility() == View.VISIBLE);
    }

    private static void select(FinancialReportsActivity financial, View report, int spinnerId, int position) {
        ((android.widget.Spinner) report.findViewById(spinnerId)).setSelection(position);
        // Idling the main looper runs the work the selection posts, such as the spinner's
        // listener, before the wait below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        waitForLoad(financial);
    }

    /** The report table, one line per row (header first), cells joined with '|'. */
    private static String table(View report) {
        // Searches below list_sales for the first TableLayout.
        android.widget.TableLayout rows = findTable(report.findViewById(R.id.list_sales));
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rows.getChildCount(); r++) {
            android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                // Cells are joined with '|', with none before the first cell; rows are joined with
                // '\n', with none after the last row.
                text.append(c == 0 ? "" : "|").append(((TextView) row.getChildAt(c)).getText());
            }
            text.append(r == rows.getChildCount() - 1 ? "" : "\n");
        }
        return text.toString();
    }

    /** The first cell of each data row. */
    private static String labels(View report) {
        StringBuilder text = new StringBuilder();
        String[] lines = table(report).split("\n");
        // Starting at 1 skips the header line; only the text before the first '|' of each row is
        // kept.
        for (int i = 1; i < lines.length; i++) {
            text.append(i == 1 ? "" : "|").append(lines[i].split("\\|")[0]);
        }
        return text.toString();
    }

    /**
     * Depth-first: returns the view itself if it is a TableLayout, otherwise the first one found
     * among its children, otherwise null.
     */
    private static android.widget.TableLayout findTable(View view) {
        if (view instanceof android.widget.TableLayout) {
            return (android.widget.TableLayout) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.widget.TableLayout found = findTable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits for the trends graph of the financial reports' first page and returns the daily totals
     * it plots, in the order the graph holds them (which must be their x order), joined with '|'.
     */
    private static String graph(FinancialReportsActivity financial) {
        LinearLayout layout = (LinearLayout) financial.findViewById(R.id.daily_sales_graph);
        // The graph is read once its layout is visible and has a child. Exactly one child is
        // required, so a redraw that added a second graph fails here.
        AppTestSupport.waitFor(() -> layout.getVisibility() == View.VISIBLE && layout.getChildCount() > 0);
        assertEquals(1, layout.getChildCount());
        java.util.List<String> points = new java.util.ArrayList<String>();
        // Only the first series is read. Each y value is formatted as a quantity, so 70.0 reads
        // "70".
        for (GraphViewDataInterface point : ((GraphView) layout.getChildAt(0)).getSeries().get(0).getData()) {
            points.add(Util.quantityAsString(point.getY()));
        }
        return String.join("|", points);
    }

    private SupplyItem addItemInStock(String name, String strength, String brand, String drugClass, double quantity,
            double price, double cost) {
        // Stores the item built with the test's facility and supplier, and returns what
        // addItemInStock gives back.
        return AppTestSupport.addItemInStock(
                supplyItem(mFacility, mSupplier, name, strength, brand, drugClass, quantity, price, cost));
    }

    /**
     * As CheckOutShoppingCartItemsActivity.AddSale records a cash sale of a cart, at the given time:
     * the transaction, then per item its snapshot, the sale at the item's price and the stock taken
     * out. Arguments after the time are pairs of item and quantity.
     */
    private SalesTxn.Id recordSale(DateTime when, Object... itemsAndQuantities) {
        // All writes run in one database transaction, which is ended in finally even when a step
        // throws.
        DatabaseHandler db = DatabaseHandler.getInstance(RuntimeEnvironment.getApplication());
        DatabaseHandler.Transaction txn = db.new Transaction();
        try {
            Metadata md = Metadata.getInstance(db, txn.dbConn());
            // The transaction is added first so its id exists for each sale below; that id is
            // returned at the end.
            SalesTxn salesTxn = new SalesTxn(SalesTxn.Id.UNASSIGNED, when, md.getFacilityID(), "ADD");
            db.addSalesTxn(salesTxn, txn.dbConn());
            // Arguments are taken two at a time. Each quantity must be a Double (4.0, not 4) or
            // the cast fails, and an odd count throws on the missing quantity.
            for (int i = 0; i < itemsAndQuantities.length; i += 2) {
                SupplyItem item = (SupplyItem) itemsAndQuantities[i];
                Double quantity = (Double) itemsAndQuantities[i + 1];
                // The item's current snapshot is stored with the sale. The amount is quantity ×
                // the in-memory item's price, e.g. 4.0 × 5.0 = 20.0.
                SupplyItemSnapshot snapshot = db.getSnapshotForSupplyItem(item.getId(), txn.dbConn());
                Sale sale = new Sale(Sale.Id.UNASSIGNED, item.getId(), snapshot.getId(), null, "cash", quantity,
                        quantity * item.getPrice(), md.getFacilityID(), salesTxn.getId(), when, "ADD");
                sale.setSupplyItemSnapshot(snapshot);
                db.addSale(sale, txn.dbConn());
                // Stock falls by the quantity sold, tied to this sale.
                db.modifySupplyInventory(md.getFacilityID(), -quantity, item.getId(), sale, null, null, null, null,
                        false, txn.dbConn());
            }
            return salesTxn.getId();
        } finally {
            txn.end();
        }
    }


    /** Clicks the menu's item with the title, as the menu does when it is tapped. */
    private static void clickMenuItem(RoboMenu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            // contentEquals compares the String with the CharSequence title; if no item matches,
            // the test fails.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((RoboMenuItem) menu.getItem(i)).click();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The text of the list's row as its own adapter binds it. */
    private static String rowText(ListView list, int position) {
        // Builds a fresh row with no view to reuse and trims the text gathered from it.
        return AppTestSupport.screenText(list.getAdapter().getView(position, null, list)).trim();
    }

    private static String read(Object uri) throws Exception {
        // A null Uri means nothing was shared and fails with this message; otherwise the file at
        // its path is read as UTF-8.
        assertNotNull("file shared", uri);
        return new String(Files.readAllBytes(new File(((Uri) uri).getPath()).toPath()), StandardCharsets.UTF_8);
    }
}
