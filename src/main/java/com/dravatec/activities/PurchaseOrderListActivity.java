/*
 * Lists the facility's purchase orders and narrows them by an open/closed toggle and a search box.
 * onCreate wires the list, the search field and the two toggle buttons, then starts
 * GetPurchaseOrdersAsyncTask, which loads orders, suppliers and the currency code off the UI
 * thread and fills the adapter. Every filter change goes through updateFilter. It packs the status
 * and search text into one string that PurchaseOrdersSearchFilter unpacks through SearchQuery
 * before testing each order. The supplier map and currency code are shared activity fields, read
 * by both getView and the filter.
 */
package com.dravatec.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.dravatec.R;
import com.dravatec.adapters.MitiArrayAdapter;
import com.dravatec.classes.Country;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PurchaseOrderListActivity extends DravaTecBaseActivity {

    protected ReadOnlyDatabaseHandler mDb;

    protected Facility.Id mFacilityId;

    protected ListView mList;

    protected PurchaseOrdersAdapter mAdapter;

    /**
     * Current search text. The search box's TextWatcher replaces it on each change and instance
     * state saves it.
     */
    protected CharSequence mSubstringFilter = "";

    /**
     * Defaults to OPEN. An intent extra or restored state can replace it, and updateFilter writes
     * it each time it runs.
     */
    protected PurchaseOrderStatus mStatusFilter = PurchaseOrderStatus.OPEN;

    /**
     * Supplier lookup by id, built in onPostExecute. getView and the filter use it to show and
     * match supplier names.
     */
    protected Map<Supplier.Id, Supplier> mSuppliersMap;
    protected String mCurrencyCode;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both filters are stored as strings. onRestoreInstanceState turns the status back into
        // the enum with Util.parsePOStatus.
        outState.putString("po_status_filter", mStatusFilter.toString());
        outState.putString("po_substring_filter", mSubstringFilter.toString());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mStatusFilter = Util.parsePOStatus(savedInstanceState.getString("po_status_filter"));
        mSubstringFilter = savedInstanceState.getString("po_substring_filter");
        // Reapplies the restored status and search text to the list and to the toggle buttons.
        updateFilter(mStatusFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("ON CREATE");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_orders_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mList = V.listView(this, R.id.purchase_order_list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(
                        getApplicationContext(),
                        CreatePurchaseOrderActivity3.class);
                // The clicked order is passed whole as an extra, so the next activity does not
                // look it up again.
                i.putExtra("purchase_order", mAdapter.getItem(position));
                startActivity(i);
            }
          });

        mAdapter = new PurchaseOrdersAdapter(this);
        mList.setAdapter(mAdapter);

        mDb = ReadOnlyDatabaseHandler.getInstance(this);

        Metadata md = Metadata.getInstance(mDb);
        mFacilityId = md.getFacilityID();

        V.textView(this, R.id.search).addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Storing the text before refiltering lets updateFilter build its query from the
                // new search text.
                mSubstringFilter  = s;
                updateFilter(mStatusFilter);
            }

            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        Button openPurchaseOrders = V.button(this, R.id.view_open_purchase_orders);
        Button closedPurchaseOrders = V.button(this, R.id.view_closed_purchase_orders);
        openPurchaseOrders.setActivated(true);
        openPurchaseOrders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateFilter(PurchaseOrderStatus.OPEN);
            }
        });

        closedPurchaseOrders.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateFilter(PurchaseOrderStatus.CLOSED);
            }
        });

        // A caller can open the list on a chosen status. updateFilter also sets the matching
        // button as activated.
        if (getIntent().getStringExtra("po_status_filter") != null) {
            String statusFilter = getIntent().getStringExtra("po_status_filter");
            mStatusFilter = Util.parsePOStatus(statusFilter);
            updateFilter(mStatusFilter);

        }

        // The list stays empty until this task finishes. Its onPostExecute fills the adapter and
        // applies the current filters.
        new GetPurchaseOrdersAsyncTask().execute();
    }

    //~ AsyncTask methods
    //~ --------------------------------------------------------------------------------------------

    class GetPurchaseOrdersAsyncTask extends AsyncTask<Void, Void, List<PurchaseOrder>>{

        List<Supplier> mSuppliers;

        public GetPurchaseOrdersAsyncTask(){
        }

        @Override
        protected List<PurchaseOrder> doInBackground(Void... urls)  {

            // Runs off the UI thread and returns the orders, which onPostExecute receives on the
            // UI thread.
            List<PurchaseOrder> purchaseOrders = mDb.getAllPurchaseOrders(mFacilityId);

            mSuppliers = mDb.getAllSuppliers(mFacilityId);

            Metadata md = Metadata.getInstance(mDb);
            Country country = mDb.getCountry(md.getCountryID());
            Log.i("Acme", "Getting country " + country + " with id " + md.getCountryID());
            // Written to the activity field that getView uses to format each order's total cost.
            mCurrencyCode = country.getCurrencyCode();

            return purchaseOrders;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(List<PurchaseOrder> result) {
            mAdapter.clear();
            // Reversed before adding, so the list shows orders in the opposite order to the one
            // the database call returns.
            Collections.reverse(result);
            mAdapter.addAll(result);

            // The supplier map must exist before filtering, since the filter looks up supplier names
            mSuppliersMap = new LinkedHashMap<Supplier.Id, Supplier>(mSuppliers.size());
            for (Supplier s : mSuppliers) {
                // Keyed by supplier id. If two suppliers share an id, the later one replaces the
                // earlier.
                mSuppliersMap.put(s.getId(), s);
            }

            updateFilter(mStatusFilter);
        }
    }

    class PurchaseOrdersAdapter extends MitiArrayAdapter<PurchaseOrder> implements Filterable {

        //~ Constructors
        //~ ----------------------------------------------------------------------------------------

        public PurchaseOrdersAdapter(Context context) {
            super(context, 0);
        }

        //~ Instance methods
        //~ ----------------------------------------------------------------------------------------

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one and inflates a new row only when
            // convertView is null.
            View view = (convertView == null) ?
                    LayoutInflater.from(getContext()).inflate(
                        R.layout.purchase_orders_list_item, parent, false) : convertView;

                    PurchaseOrder order = getItem(position);

                    ViewGroup v = (ViewGroup) view;

                    V.textView(v, R.id.po_date).setText(Util.dateAsString(order.getPurchaseDate()));
                    // The supplier name comes from mSuppliersMap, which onPostExecute must have
                    // built first.
                    V.textView(v, R.id.po_supplier).setText(mSuppliersMap.get(order.getSupplierId()).getName());
                    V.textView(v, R.id.po_number).setText(order.getId().toString());
                    V.textView(v, R.id.total_cost).setText(Util.priceAsStringWithCurrency(order.getTotalPurchaseCost(), mCurrencyCode));

                    //hide PO status
                    V.textView(v, R.id.po_status).setText("");

                    // Cleared on every call so a recycled row never keeps text from an earlier
                    // order.
                    V.textView(v, R.id.po_communication).setText("");

                    return v;
        }

        //~ Search filter
        //~ ----------------------------------------------------------------------------------------
        /**
         * Returns the filter that constrains purchase orders by status and search text.
         */
        @Override
        public Filter getFilter() {
            // Created on first request and reused afterwards, so every caller works with the same
            // filter.
            if (mFilter == null) {
                mFilter = new PurchaseOrdersSearchFilter();
            }
            return mFilter;
        }

        private class PurchaseOrdersSearchFilter extends ArrayFilter {

            @Override
            public Object cachedConstraintInfo(CharSequence query) {
                // Parses the packed query string once into a SearchQuery, which is then handed to
                // doesItemMatch for each order.
                return new SearchQuery(query.toString());
            }

            @Override
            public boolean doesItemMatch(PurchaseOrder order, CharSequence constraint, Object cachedConstraints) {
                SearchQuery query = (SearchQuery) cachedConstraints;
                boolean matches;

                // The OPEN view matches any order whose status string is not "CLOSED", so every
                // other status counts as open. The CLOSED view needs an exact "CLOSED".
                if(query.status.equals(PurchaseOrderStatus.OPEN))
                    matches = !order.getStatus().equals(PurchaseOrderStatus.CLOSED.toString());
                else
                    matches = order.getStatus().equals(PurchaseOrderStatus.CLOSED.toString());

                // An empty search leaves only the status test. For example, "OPEN " parses to an
                // empty substring.
                if (query.substring.length() > 0) {
                    boolean queryMatches = false;

                    // The supplier name is lowercased to match the lowercased substring.
                    String supplierName = mSuppliersMap.get(order.getSupplierId()).getName().toLowerCase();
                    queryMatches = (queryMatches || Util.oneWordStartsWith(supplierName, query.substring));

                    // Once queryMatches is true, the short-circuit || skips the remaining checks,
                    // though the loop still visits each item.
                    for (PurchaseOrderItem poi : order.getChildren()) {
                        SupplyItemSnapshot snap = poi.getSupplyItemSnapshot();

                        queryMatches = (queryMatches || Util.oneWordStartsWith(snap.getName(), query.substring));
                        queryMatches = (queryMatches || Util.oneWordStartsWith(snap.getStrength(), query.substring));
                        queryMatches = (queryMatches || Util.oneWordStartsWith(snap.getBrand(), query.substring));
                        queryMatches = (queryMatches || Util.oneWordStartsWith(snap.getDescription(), query.substring));
                    }

                    // An order must pass both the status test and the search text test.
                    matches = matches && queryMatches;
                }

                return matches;
            }
        }
    }

    /**
     * Unpacks the string built by createSearchQueryString into a status and a lowercased search
     * text.
     */
    static class SearchQuery {
        PurchaseOrderStatus status;
        String substring;

        public SearchQuery(String searchQueryString) {
            // Splitting at most once keeps any spaces in the search text. For example, "CLOSED
            // Amox Syrup" gives status CLOSED and substring "amox syrup".
            String[] substringAndQuery = searchQueryString.split(" ", 2);
            this.status = PurchaseOrderStatus.valueOf(substringAndQuery[0]);
            this.substring = substringAndQuery[1].toLowerCase();
        }
    }

    /**
     * Places the enum name first because no name contains a space, so SearchQuery can split at the
     * first space. For example, CLOSED and "para" give "CLOSED para".
     */
    static String createSearchQueryString(PurchaseOrderStatus status, CharSequence substring) {
        return String.format("%s %s", status.name(), substring);
    }

    public enum PurchaseOrderStatus {OPEN, CLOSED};

    /**
     * Keeps the toggle buttons, mStatusFilter and the visible list in step. Any status other than
     * CLOSED is treated as OPEN.
     */
    public void updateFilter(PurchaseOrderStatus status) {

        Button openPurchaseOrders = V.button(this, R.id.view_open_purchase_orders);
        Button closedPurchaseOrders = V.button(this, R.id.view_closed_purchase_orders);
        if(status.equals(PurchaseOrderStatus.CLOSED)) {
            openPurchaseOrders.setActivated(false);
            closedPurchaseOrders.setActivated(true);
            mStatusFilter = PurchaseOrderStatus.CLOSED;
        } else {
            openPurchaseOrders.setActivated(true);
            closedPurchaseOrders.setActivated(false);
            mStatusFilter = PurchaseOrderStatus.OPEN;
        }

        ((MitiArrayAdapter.ArrayFilter) mAdapter.getFilter()).filterSynchronous(createSearchQueryString(mStatusFilter, mSubstringFilter));
    }

    /**
     * Starts the purchase order creation flow at its first screen.
     */
    public void onClickCreatePurchaseOrder(View v){
        
                Intent i = new Intent(
                        getApplicationContext(),
                        CreatePurchaseOrderActivity1.class);
                startActivity(i);

    }

}
