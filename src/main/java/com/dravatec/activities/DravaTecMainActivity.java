/*
 * Home screen that shows a grid of feature tiles and, before showing it, gets the supply item and
 * purchase order lists ready to hand to the activities those tiles open. onCreate first handles
 * the sign-out and facility-reset extras, runs a one-time database version upgrade per process and
 * starts background sync. It then calls preLoadData, which takes each list from the saved state,
 * the App object or a background loader. Each source reports through onLoadDataSetComplete, which
 * reveals the grid once both lists are in. Pulling the grid down runs a sync task that clears both
 * lists and loads them again the same way.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.dravatec.CheckInternetConnection;
import com.dravatec.R;
import com.dravatec.adapters.GridviewAdapter;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.SupplyItem;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.loaders.PurchaseOrdersLoader;
import com.dravatec.loaders.SupplyItemsLoader;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.clinic.android.activities.PinLoginActivity;
import org.raltalor.clinic.android.utilities.App;

public class DravaTecMainActivity extends DravaTecBaseActivity{

	public static int MAX_LIST_SIZE = 200; // This constant represents the maximum number of elements we will pass or addition to another activity in an intent. If the list is longer than this number, we will put it in Application context instead.
    /**
     * Purchase orders use a much lower cut-off than MAX_LIST_SIZE: with 5 or more orders the list
     * goes through the App object instead of the intent.
     */
    public static int MAX_LIST_SIZE_PURCHASE_ORDERS = 5;
	/**
	 * Each EXTRA_HAS_* flag is true when its list travels in the intent under EXTRA_SUPPLY_ITEMS
	 * or EXTRA_PURCHASE_ORDERS, and false when it was put on the App object; the same list keys
	 * are reused for the saved-instance bundle.
	 */
	public static String EXTRA_HAS_SUPPLY_ITEMS = "extra_has_supply_items";
	public static String EXTRA_SUPPLY_ITEMS = "extra_supply_items";
    public static String EXTRA_HAS_PURCHASE_ORDERS = "extra_has_purchase_orders";
    public static String EXTRA_PURCHASE_ORDERS = "extra_purchase_orders";
    /**
     * Static, so the version check in onCreate runs once per process, not once per activity
     * instance.
     */
    private static boolean sHasDoneOneTimeStartupTasks = false;
    // When DravaTecMainActivity finishes loading supplies and purchase orders lists from the database in a background thread,
    // a progress bar is show while the lists are loading. This is done so that we can pass the lists to
    // other activities using intents.
    private SupplyItemsLoader mSupplyItemsLoader;
    private PurchaseOrdersLoader mPurchaseOrdersLoader;
    private List<SupplyItem> mSupplyList;
    /**
     * Copied from the App flags in preLoadData; a dirty list is always reloaded from the database,
     * even when a saved copy exists.
     */
    private boolean mSupplyListDirty;
    private boolean mPurchaseOrderListDirty;
    private List<PurchaseOrder> mPurchaseOrderList;
    /**
     * One per list: supply items and purchase orders.
     */
    public static int NUM_DATA_SETS = 2;
    /**
     * Counts lists that have arrived since the last reset; the grid is revealed when it reaches
     * NUM_DATA_SETS.
     */
    private int mDataSetsLoaded = 0;
    private boolean mHasSavedInstance = false;

    /**
     * Loads the supply items and purchase orders. Dirty lists are reloaded from the database; otherwise a saved instance
     * takes priority over the lists held by the application, which take priority over data retrieved from the database.<p/>
     * Lists read from the database load in a background thread.
     * @param savedInstanceState
     */
    private void preLoadData(Bundle savedInstanceState){
        mHasSavedInstance = savedInstanceState != null;
        mSupplyListDirty = ((App)App.getApp()).supplyItemsAreDirty();
        mPurchaseOrderListDirty = ((App)App.getApp()).purchaseItemsAreDirty();
        // Example: a list that is not dirty while a bundle is present is taken from the bundle at
        // once and counts one data set.
        if (mSupplyListDirty) {
            loadSupplyListFromDb();
        } else if (mHasSavedInstance) {
            mSupplyList = savedInstanceState.getParcelableArrayList(EXTRA_SUPPLY_ITEMS);
            onLoadDataSetComplete();
        } else if (((App)App.getApp()).canUseSupplyItems()) {
            mSupplyList = ((App)App.getApp()).getSupplyItems();
            onLoadDataSetComplete();
        } else {
            loadSupplyListFromDb();
        }

        // The two lists are decided independently, so one may be ready at once while the other
        // loads in the background.
        if (mPurchaseOrderListDirty) {
            loadPurchaseOrdersFromDb();
        } else if (mHasSavedInstance) {
            mPurchaseOrderList = savedInstanceState.getParcelableArrayList(EXTRA_PURCHASE_ORDERS);
            onLoadDataSetComplete();
        } else if (((App)App.getApp()).canUsePurchaseItems()) {
            mPurchaseOrderList = ((App)App.getApp()).getPurchaseOrders();
            onLoadDataSetComplete();
        } else {
            loadPurchaseOrdersFromDb();
        }
    }

    private void loadSupplyListFromDb(){
        // If a list is already held, no loader is started and the set just counts as loaded; after
        // a sync the list is set to null first so that this branch reloads it.
        if (mSupplyList == null){
            mSupplyItemsLoader = new SupplyItemsLoader(this);
            // On delivery the listener stores the list, clears the App dirty flag so the next
            // preLoadData may use cached data, and counts the set.
            mSupplyItemsLoader.registerListener(0, new Loader.OnLoadCompleteListener<List<SupplyItem>>() {
                @Override
                public void onLoadComplete(Loader<List<SupplyItem>> loader, List<SupplyItem> supplyItems) {
                    mSupplyList = supplyItems;
                    ((App)App.getApp()).setSupplyItemsAreDirty(false);
                    onLoadDataSetComplete();
                }
            });
            // startLoading is called directly rather than through a LoaderManager, so the activity
            // has to stop these loaders itself in killLoaders.
            mSupplyItemsLoader.startLoading();
        } else{
            onLoadDataSetComplete();
        }
    }

    private void loadPurchaseOrdersFromDb(){
        // Mirrors loadSupplyListFromDb for purchase orders.
        if (mPurchaseOrderList == null) {
            mPurchaseOrdersLoader = new PurchaseOrdersLoader(this);
            mPurchaseOrdersLoader.registerListener(0, new Loader.OnLoadCompleteListener<List<PurchaseOrder>>() {
                @Override
                public void onLoadComplete(Loader<List<PurchaseOrder>> loader, List<PurchaseOrder> purchersOrders) {
                    mPurchaseOrderList = purchersOrders;
                    ((App)App.getApp()).setPurchaseOrdersAreDirty(false);
                    onLoadDataSetComplete();
                }
            });
            mPurchaseOrdersLoader.startLoading();
        } else{
            onLoadDataSetComplete();
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
        // Stops delivery from both loaders if they were created, so a stopped activity gets no
        // further list updates.
        killLoaders();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Before Honeycomb an activity can be killed after onPause without reaching onStop, so the
        // loaders are stopped here on those versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            killLoaders();
        }
    }

    private void killLoaders(){
        if (mPurchaseOrdersLoader != null){
            mPurchaseOrdersLoader.stopLoading();
        }
        if (mSupplyItemsLoader != null){
            mSupplyItemsLoader.stopLoading();
        }
    }

    private void onLoadDataSetComplete(){
        // Example: supply items come from the bundle (count 1) and purchase orders arrive later
        // from a loader (count 2); only then is the progress view hidden. Each data set must
        // report once per load cycle, or the equality check never matches.
        mDataSetsLoaded ++;
        if (mDataSetsLoaded == NUM_DATA_SETS){
            findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if (mSupplyList != null) {
            // putParcelableArrayList needs an ArrayList, so the list is copied; a list still
            // loading is null and is left out of the bundle.
            outState.putParcelableArrayList(EXTRA_SUPPLY_ITEMS, new ArrayList<SupplyItem>(mSupplyList));
        }
        if (mPurchaseOrderList != null){
            outState.putParcelableArrayList(EXTRA_PURCHASE_ORDERS, new ArrayList<PurchaseOrder>(mPurchaseOrderList));
        }
    }

    private GridView gridView;
	private GridviewAdapter mAdapter;
    private PullToRefreshGridView mPullRefreshGridView;
    private Metadata md;
	private ArrayList<String> listIconName;
	private ArrayList<Integer> listIconPix;
	private ArrayList<Boolean> listEnable;
	/**
	 * Runs the server sync from SyncOpenmrsDataTask.
	 */
	private SyncActivity sy = new SyncActivity(this);
	private AlertDialogManager alert = new AlertDialogManager();
    /**
     * Read-only handler for settings and metadata; the writes in onCreate go through a separate
     * DatabaseHandler.
     */
    private ReadOnlyDatabaseHandler db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        db = ReadOnlyDatabaseHandler.getInstance(DravaTecMainActivity.this);
        md = Metadata.getInstance(db);
        // Extras that end the user session or reset the whole facility; both lead back to
        // PinLoginActivity.
        boolean finishUser = getIntent().getBooleanExtra("finishUser", false);
        boolean finishFacility = getIntent().getBooleanExtra("finishFacility",false);

        if (finishUser){
            // Clears the signed-in user in Metadata before returning to the PIN screen.
            md.setUserID(AppUser.Id.NULL.val(), false);

            Intent i = new Intent(getApplicationContext(),PinLoginActivity.class);
            startActivity(i);
            finish();
        }
        if(finishFacility){

            // Back up the database before it is deleted.
            boolean forceCheck = false;
            // The backup is taken before deleteDatabase below, since the facility reset removes
            // all local data.
            Util.backupDatabase(this, forceCheck);

            // Cached metadata and OAuth credentials are cleared while the old database still
            // exists; the handler singletons are dropped only after the file is deleted, so the
            // next getInstance opens a new database.
            Metadata.clearInstance();
            PublicProcs.clearOAuthInfo(DatabaseHandler.getInstance(this));   // Clear the stored OAuth credentials.
            deleteDatabase("dravatec_db");
            ReadOnlyDatabaseHandler.clearInstances();
            DatabaseHandler.clearInstances();


            Intent i = new Intent(getApplicationContext(),PinLoginActivity.class);
            startActivity(i);
            finish();
        } else {
            // Upgrades stored data once per process: any version other than 31 is backed up, fixed
            // inside one transaction and stamped 31.
            if (!sHasDoneOneTimeStartupTasks) {
                sHasDoneOneTimeStartupTasks = true;

                DatabaseHandler readWriteDb = DatabaseHandler.getInstance(DravaTecMainActivity.this);
                DatabaseVersion dv = readWriteDb.getDatabaseVersion(md.getFacilityID());
                // doubleEquals is used because the version is stored as a double. Example: version
                // 27 runs both received-count updates and becomes 31; version 30 skips them and is
                // only restamped.
                if (!Util.doubleEquals(dv.getDatabaseVersion(), 31)) {
                    Util.backupDatabase(this, false);

                    // All writes below share txn.dbConn() so they belong to one transaction; end()
                    // in finally runs even if an update throws.
                    DatabaseHandler.Transaction txn = readWriteDb.new Transaction();

                    try {
                        if (dv.getDatabaseVersion() < 28) {
                            readWriteDb.updatePurchaseOrderItemsReceivedCount(md.getFacilityID(), txn.dbConn());
                            readWriteDb.updateSupplyItemsReceivedCount(md.getFacilityID(), txn.dbConn());
                        }
                        dv.setDatabaseVersion(31.0);
                        dv.setSyncType("EDIT");
                        readWriteDb.updateDatabaseVersion(dv, txn.dbConn());
                    } finally {
                        txn.end();
                    }
                }
            }


            Util.startBackgroundSync(this);
            setContentView(R.layout.home_grid_layout);
            // preLoadData must follow setContentView, because lists already in the bundle or App
            // call onLoadDataSetComplete at once, and that method looks up views.
            preLoadData(savedInstanceState);

            TextView txtview_welcome_msg = (TextView) findViewById(R.id.welcome_message);
            String welcomeText = "Welcome";
            txtview_welcome_msg.setText(welcomeText);

            // The three parallel lists must exist before the adapter, which takes them by index.
            prepareList();

            mAdapter = new GridviewAdapter(this, listIconName, listIconPix, listEnable);
            mPullRefreshGridView = (PullToRefreshGridView)findViewById(R.id.gridView1);
            mPullRefreshGridView.setScrollingWhileRefreshingEnabled(true);
            gridView = mPullRefreshGridView.getRefreshableView();
            // A pull runs SyncOpenmrsDataTask through CheckInternetConnection; stopSpinner is
            // handed along so the pull indicator can also be ended from there, not only from
            // onPostExecute.
            mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
                @Override
                public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                    Runnable stopSpinner = new Runnable() {
                        @Override
                        public void run() {
                            mPullRefreshGridView.onRefreshComplete();
                        }
                    };
                    // Do work to refresh the list here.
                    CheckInternetConnection c = new CheckInternetConnection(DravaTecMainActivity.this, new SyncOpenmrsDataTask(), false, stopSpinner);
                    c.execute();
                }
            });
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                                        int position, long id) {
                    // Tiles are matched by label, ignoring case, so these strings must stay in
                    // step with prepareList. The list hand-off below expects both lists to be
                    // loaded, which onLoadDataSetComplete signals by revealing the grid.
                    if (mAdapter.getItem(position)
                            .equalsIgnoreCase("Make a sale")) {
                        Intent intent = new Intent(
                                getApplicationContext(),
                                CheckOutActivity.class);
                        addInventoryItemListToIntentOrSingleton(intent);
                        startActivity(intent);
                    }
                    if (mAdapter.getItem(position)
                            .equalsIgnoreCase("Clinical tools"))

					{
					}

					if (mAdapter.getItem(position).equalsIgnoreCase(
							"Receive and manage inventory")) {
						Intent intent = new Intent(
								getApplicationContext(),
								InventoryActivity.class);
                        addInventoryItemListToIntentOrSingleton(intent);
                        // Inventory needs both lists; each one goes by intent or by App object on
                        // its own size test.
                        addPurchaseOrderListToIntentOrSingleton(intent);
                        startActivity(intent);
					}
					if (mAdapter.getItem(position).equalsIgnoreCase(
							"General Reports")) {
						Intent i = new Intent(
								getApplicationContext(),
								ReportsActivity.class);

						startActivity(i);
					}
					if (mAdapter
							.getItem(position)
							.equalsIgnoreCase(
									"Financial reports PIN required")) {

						// USER/ADMIN TYPE
						if (!md.isUserAdmin()
								&& db.getSettingsValue(md.getFacilityID(), "only_admin_can_see_financial_reports")
										.equals("true")) {
							String title = "Access denied";
							String message = "Only the administrator can access financial reports.";
							alert.showAlertDialog(
									DravaTecMainActivity.this, title,
									message, AlertDialogManager.AlertIconType.FAIL);
						} else {
							Intent i = new Intent(
									getApplicationContext(),
									FinancialReportsActivity.class);
							startActivity(i);
						}
					}

				}
			});
		}
	}

    /**
     * Add the list of supply item to an intent as a parcel or singleton, but not both.
     * @param intent
     */
    private void addInventoryItemListToIntentOrSingleton(Intent intent){
        // Example: 150 supply items are below MAX_LIST_SIZE (200) and go in the intent with the
        // flag true; 200 or more go on the App object with the flag false, so the receiving
        // activity knows where to read them.
        ArrayList<SupplyItem> items = new ArrayList<SupplyItem>(mSupplyList);
        if (mSupplyList.size() < MAX_LIST_SIZE){
            intent.putParcelableArrayListExtra(EXTRA_SUPPLY_ITEMS, items);
            intent.putExtra(EXTRA_HAS_SUPPLY_ITEMS, true);
        } else {
            ((App)App.getApp()).setSupplyItems(mSupplyList);
            intent.putExtra(EXTRA_HAS_SUPPLY_ITEMS, false);
        }
    }

    private void addPurchaseOrderListToIntentOrSingleton(Intent intent){
        ArrayList<PurchaseOrder> items = new ArrayList<PurchaseOrder>(mPurchaseOrderList);
        // Example: 4 orders go in the intent; 5 or more go to the App object.
        if (mPurchaseOrderList.size() < MAX_LIST_SIZE_PURCHASE_ORDERS){
            intent.putParcelableArrayListExtra(EXTRA_PURCHASE_ORDERS, items);
            intent.putExtra(EXTRA_HAS_PURCHASE_ORDERS, true);
        } else {
            ((App)App.getApp()).setPurchaseOrders(mPurchaseOrderList);
            intent.putExtra(EXTRA_HAS_PURCHASE_ORDERS, false);
        }

    }

	/**
	 * Index i of listIconName, listIconPix and listEnable describes grid tile i, so all three need
	 * the same length and order.
	 */
	public void prepareList() {
		listIconName = new ArrayList<String>();

		listIconName.add("Make a sale");
		listIconName.add("Receive and manage inventory");
		listIconName.add("Clinical tools");
		listIconName.add("General reports");
	    listIconName.add("Financial reports PIN required");

		listIconPix = new ArrayList<Integer>();

		listIconPix.add(R.drawable.make_a_sale);
		listIconPix.add(R.drawable.receive_and_manage_inventory);
		listIconPix.add(R.drawable.btn_clinical_tools);
		listIconPix.add(R.drawable.btn_general_reports);
	    listIconPix.add(R.drawable.btn_financial_reports_pin_required);

		listEnable = new ArrayList<Boolean>();
		listEnable.add(true); // Make a sale
		listEnable.add(true);
		// Clinical tools is shown but disabled.
		listEnable.add(false); // Clinical tools
		listEnable.add(true); // General reports
	    listEnable.add(true); // Financial reports
	}

	/**
	 * Runs the sync off the main thread and returns "true" or "false" as text, which onPostExecute
	 * compares against "true".
	 */
	private class SyncOpenmrsDataTask extends AsyncTask<Object, Object, String> {

		@Override
		protected String doInBackground(Object... params) {

            try {
                DatabaseHandler readWriteDb = DatabaseHandler.getInstance(DravaTecMainActivity.this);
                boolean success = sy.SyncApp(readWriteDb, md.getAdminUserID(), md.getFacilityID());
                return Boolean.toString(success);
            } catch (SyncActivity.MitiServerErrorException e){
                onError(e.mErrorTitle, e.mErrorMessage);
                return "false";
            }
		}

		@Override
		protected void onPostExecute(String result) {

			mAdapter.notifyDataSetChanged();
            mPullRefreshGridView.onRefreshComplete();
            // The pull may have replaced the tables, so the lists are loaded again as in onCreate,
            // with the grid hidden until they are.
            mSupplyList = null;
            mPurchaseOrderList = null;
            mDataSetsLoaded = 0;
            findViewById(R.id.main_layout).setVisibility(View.GONE);
            findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.VISIBLE);
            // A null bundle skips the saved-state branch, so each list comes from the database
            // when dirty, else from the App copy when usable, else from a new loader.
            preLoadData(null);
            if (result.equals("true")) {
                AlertDialogManager alert = new AlertDialogManager();
                alert.showAlertDialog(DravaTecMainActivity.this,
                        "Sync finished", "All data successfully synced.", AlertDialogManager.AlertIconType.SUCCESS);
            } else {
                AlertDialogManager alert = new AlertDialogManager();
                alert.showAlertDialog(DravaTecMainActivity.this,
                        "Sync failed", "Data did not sync successfully! Try again.", AlertDialogManager.AlertIconType.FAIL);
            }
			super.onPostExecute(result);
		}
	}

}
