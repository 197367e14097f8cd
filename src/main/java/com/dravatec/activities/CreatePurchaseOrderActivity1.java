/*
 * Lets the user pick supply items for a new purchase order from a searchable list that is loaded
 * off the UI thread and split into a running-out section and an everything-else section. onCreate
 * wires the adapter, search box and keyboard-visibility listener, then starts
 * GetSuppliesAsyncTask; its onPostExecute fills the adapter and puts suppliers and unit names into
 * the shared PurchaseOrderTemporaryStore singleton that getView reads. A selection is kept as a
 * flag on each SupplyItem object, and section headers are null entries in the adapter.
 * getSelectedPurchaseOrderItems turns the flagged items into PurchaseOrderItem objects and writes
 * them back to the store before state is saved or CreatePurchaseOrderActivity2 is started.
 */
package com.dravatec.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.MitiArrayAdapter;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.PurchaseOrder;
import com.dravatec.classes.PurchaseOrderItem;
import com.dravatec.classes.PurchaseOrderTemporaryStore;
import com.dravatec.classes.Supplier;
import com.dravatec.classes.SupplyItem;
import com.dravatec.classes.SupplyItemSnapshot;
import com.dravatec.classes.UnitName;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;
import com.dravatec.utilities.V;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class CreatePurchaseOrderActivity1 extends DravaTecBaseActivity {

  /**
   * Read from Metadata in onCreate before the background task starts, because doInBackground
   * filters every query by it.
   */
  protected Facility.Id mFacilityId;
  protected SupplyItemsAdapter mAdapter;

  protected ListView mList;
  protected ReadOnlyDatabaseHandler mDb;
  /**
   * Assigned on the background thread in doInBackground and read by getView to format each row's
   * cost.
   */
  protected String mCurrencyCode;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.create_purchase_order_1);
  
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // setup adapter with items
    mList = V.listView(this, R.id.supply_list);
    // The adapter starts empty; rows appear only once GetSuppliesAsyncTask posts its results.
    mAdapter = new SupplyItemsAdapter(this);
    mList.setAdapter(mAdapter);

    // get database
    mDb = ReadOnlyDatabaseHandler.getInstance(this);
    Metadata md = Metadata.getInstance(mDb);
    mFacilityId = md.getFacilityID();

    V.textView(this, R.id.search).addTextChangedListener(new TextWatcher() {

      @Override
      public void afterTextChanged(Editable s) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke re-runs the adapter's filter, which narrows what getCount and getItem
        // return but not the original list.
        mAdapter.getFilter().filter(s);
      }
    });

    // listener to let us know when software keyboard is visible and not visible
    final View activityRootView = findViewById(R.id.content_view);
    final Activity activity = this;
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
        new ViewTreeObserver.OnGlobalLayoutListener() {
          // Starts at -1 so the first layout pass always differs from both VISIBLE and INVISIBLE
          // and sets the initial UI state.
          protected int mSoftKeyboardVisible = -1;
          
          @Override
          public void onGlobalLayout() {
              int heightView = activityRootView.getHeight();
              int widthView = activityRootView.getWidth();
              // a very wide, short root view means the keyboard is taking up the screen
              int softKeyboardVisible = (1.0f * widthView / heightView) > 3 ? View.VISIBLE : View.INVISIBLE;
              if (mSoftKeyboardVisible != softKeyboardVisible) {
                // software keyboard visibility changed
                mSoftKeyboardVisible = softKeyboardVisible;
                if (mSoftKeyboardVisible == View.VISIBLE)
                {
                  activity.getActionBar().hide();
                  V.view(activity, R.id.bottom_buttons).setVisibility(View.GONE);
                  mList.setVerticalFadingEdgeEnabled(false);
                }
                else if (mSoftKeyboardVisible == View.INVISIBLE)
                {
                  activity.getActionBar().show();
                  V.view(activity, R.id.bottom_buttons).setVisibility(View.VISIBLE);
                  mList.setVerticalFadingEdgeEnabled(true);
                }
              }
          }
      });
    
    (new GetSuppliesAsyncTask()).execute();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Copies the current picks into the singleton first, so the saved bundle holds them and
    // onPostExecute can re-tick those items after a reload.
    PurchaseOrderTemporaryStore.getInstance().mPurchaseOrderItems = getSelectedPurchaseOrderItems();
    PurchaseOrderTemporaryStore.getInstance().onSaveInstanceState(outState);

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    PurchaseOrderTemporaryStore.getInstance().onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;

    // does home button take us up?
    if (item.getItemId() == android.R.id.home)
    {
      // CLEAR_TOP returns to an existing list activity in the back stack, finishing the activities
      // above it, instead of stacking a new copy.
      Intent intent = new Intent(this, PurchaseOrderListActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);

      handled = true;
    }
    else
    {
      // invoke common settings processing
      handled = PublicProcs.MenuSettings(this, item);
    }

    return handled;
  }
  
  /**
   * getSelectedItems scans the unfiltered list, so items hidden by the current search still count
   * toward the empty check.
   */
  public void onClickAddSelectedItems(View v)
  {
    if (mAdapter.getSelectedItems().size() == 0)
    {
      new AlertDialogManager().showAlertDialog(this, "No items selected", "You must select at least one item", AlertDialogManager.AlertIconType.NONE);
    }
    else
    {
      // The next screen gets the items through the singleton store; the Intent carries no extras.
      PurchaseOrderTemporaryStore.getInstance().mPurchaseOrderItems = getSelectedPurchaseOrderItems();

      Intent i = new Intent(getApplicationContext(), CreatePurchaseOrderActivity2.class);
      startActivity(i);
    }
  }
  
  
  /**
   * Builds one PurchaseOrderItem per selected supply item, in original adapter order with
   * running-out items first. If the store already holds an item for the same supply item id, that
   * object is reused so earlier edits survive; otherwise a fresh one is made. Store items whose
   * supply item is no longer selected are dropped from the result.
   */
  public ArrayList<PurchaseOrderItem> getSelectedPurchaseOrderItems()
  {
    ArrayList<SupplyItem> mSelectedSupplyItems = mAdapter.getSelectedItems();
    ArrayList<PurchaseOrderItem> purchaseOrderItems = new ArrayList<PurchaseOrderItem>();
    // Uses the read-write handler for one snapshot query per selected item.
    DatabaseHandler readWriteDb = DatabaseHandler.getInstance(this);
    for (SupplyItem supplyItem : mSelectedSupplyItems)
    {
      PurchaseOrderItem poItem = null;
      PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
      // The loop does not break, so if the store holds several items with the same supply item id,
      // the last one wins.
      for (PurchaseOrderItem poi : poTempStore.mPurchaseOrderItems)
      {
        if (poi.getSupplyItemId().equals(supplyItem.getId()))
        {
          poItem = poi;
        }
      }
      
      SupplyItemSnapshot supplyItemSnapshot = readWriteDb.getSnapshotForSupplyItem(supplyItem.getId());

      if (poItem == null)
      {
        Double reorderCost = supplyItem.getPreferredSupplierItemCost();
        // A missing preferred-supplier cost becomes 0.0 so the new item always has a numeric cost.
        if (reorderCost == null) reorderCost = 0.0;
        
        // initialize po item
        poItem = new PurchaseOrderItem(
            PurchaseOrderItem.Id.UNASSIGNED,
            PurchaseOrder.Id.UNASSIGNED, 
            0.0, 
            supplyItem.getReorderQuantity(), 
            supplyItem.getId(), 
            supplyItemSnapshot.getId(), 
            false, // received
            null, // date delivered
            DateTime.now().plusYears(1), // expiration date
            supplyItem.getPreferredSupplierId(),
            supplyItem.getFacilityId(), // FacilityId
            null,
            reorderCost,
            supplyItem.getUnitNameId(),  // UnitNameId
            1., // UnitMultiplier
            null, // error message
            null, // accounting code
            "ADD", // action
            false // expand for edit
            );
      }
      
      // supply item snapshot may have changed.  refresh it here
      poItem.setSupplyItemSnapshot(supplyItemSnapshot);
      
      // Both reused and new items get the refreshed snapshot before being added.
      purchaseOrderItems.add(poItem);
    }

    return purchaseOrderItems;
  }

  /**
   * Loads supplies in a background thread to keep UI functional
   * 
   */
  class GetSuppliesAsyncTask extends AsyncTask<Void, Void, Void> {
    
    /**
     * Filled in doInBackground and read only in onPostExecute, which runs on the UI thread after
     * the background work finishes.
     */
    List<SupplyItem> mSupplyItems;
    private List<Supplier> mSuppliers;
    private List<UnitName> mUnitNames;

    @Override
    protected Void doInBackground(Void... urls)
    {
      mSupplyItems = mDb.getAllSupplyItems(mFacilityId, false, false);
      mSuppliers = mDb.getAllSuppliers(mFacilityId);
      mUnitNames = mDb.getAllUnitNames(mFacilityId, true);
      Metadata md = Metadata.getInstance(mDb);
      // Written on the worker thread into the activity's field; the rows that read it are created
      // only after onPostExecute fills the adapter.
      mCurrencyCode = mDb.getCountry(md.getCountryID()).getCurrencyCode();

      return null;
    }

    // Callback function 1
    @Override
    protected void onProgressUpdate(Void... progress)
    {
    }

    // Callback function 2
    @Override
    protected void onPostExecute(Void result)
    {
      // Collects the ids already in the store, whether from an earlier visit or from restored
      // state, so those items come back ticked.
      HashSet<SupplyItem.Id> selectedItemsSet = new HashSet<SupplyItem.Id>();
      PurchaseOrderTemporaryStore poTempStore = PurchaseOrderTemporaryStore.getInstance();
      for (PurchaseOrderItem item : poTempStore.mPurchaseOrderItems)
      {
        selectedItemsSet.add(item.getSupplyItemId());
      }
      
      // split into items running out and items not running out
      ArrayList<SupplyItem> itemsRunningOut = new ArrayList<SupplyItem>();
      ArrayList<SupplyItem> itemsNotRunningOut = new ArrayList<SupplyItem>();
      for (SupplyItem item : mSupplyItems)
      {
        if (selectedItemsSet.contains(item.getId()))
        {
          item.setSelected(true);
        }
        
        // An item is running out when it has none left or is below its reorder level. For example,
        // quantity 5 with level 10 is running out, quantity 10 with level 10 is not, and quantity
        // 0 is always running out. getView applies the same test to colour the text.
        if (item.getQuantity() <= 0 || item.getQuantity() < item.getReorderLevel())
        {
          itemsRunningOut.add(item);
        }
        else
        {
          itemsNotRunningOut.add(item);
        }
      }
      
      // The resulting layout is [null, running-out..., null, others...]. getView labels the null
      // at position 0 as the out-of-stock header, and notifyDataSetChanged finds the second null
      // to count the running-out rows.
      mAdapter.clear();
      mAdapter.add(null);  // section header
      mAdapter.addAll(itemsRunningOut);  
      mAdapter.add(null); // section header
      mAdapter.addAll(itemsNotRunningOut);  
      
      // Stored before the filter call redraws the list, because getView looks up supplier names
      // and unit names from these maps.
      poTempStore.setSuppliers(mSuppliers);
      poTempStore.setUnitNames(mUnitNames);
      // Re-applies whatever is already in the search box, so text typed while loading still
      // narrows the fresh list.
      mAdapter.getFilter().filter(V.textView(CreatePurchaseOrderActivity1.this, R.id.search).getText());
      
    }
  }

  
  class SupplyItemsAdapter extends MitiArrayAdapter<SupplyItem> implements CompoundButton.OnCheckedChangeListener, Filterable {

    /**
     * Number of visible rows between the two headers, recomputed on each notifyDataSetChanged from
     * the filtered view.
     */
    int mNumItemsRunningLow;
    
    public SupplyItemsAdapter(Context context)
    {
      // The resource id is 0 because getView inflates its own layouts for both row types.
      super(context, 0);
    }

    @Override
    public int getViewTypeCount()
    {
      return 2;
    }

    /**
     * 
     * @example
     *  getViewTypeCount = 2
     *  Given an item at pos, return a number in [0..getViewTypeCount()-1] specifying the type of view we need to construct for this item.
     *  Heterogeneous lists can specify that elements in the adapter have different view types, 
     *    e.g. a polymorphic list may have different views for different classes of elements.  
     *    Every element in the list must have a type that is an int in the range 0 to getViewTypeCount() - 1. 
     *    If you only have one type of element, return 0. 
     *  @param pos position of item
     *  @return 
     *    0 = Section Header
     *    1 = Non-Section Header
     */
    @Override
    public int getItemViewType(int pos)
    {
      int viewType = this.getItem(pos) == null ? 0 : 1; 
      return viewType;
    }
    /**
     * Skips null headers and repeated ids, so each selected supply item appears once, in original
     * list order.
     */
    public ArrayList<SupplyItem> getSelectedItems()
    {
      ArrayList<SupplyItem> selectedItems = new ArrayList<SupplyItem>();
      HashSet<SupplyItem.Id> items = new HashSet<SupplyItem.Id>();
      
      // Note: can't use getCount or getItem because
      // they refer to the filtered view rather than the original,
      // so they won't work if the user has entered
      // text into the search box.
      int count = this.getOriginalCount();
      for (int i = 0; i < count; ++i)
      {
        SupplyItem item = this.getOriginalItem(i);
        if (item != null
            && item.getSelected()
            && !items.contains(item.getId()))
        {
          selectedItems.add(item);
          items.add(item.getId());
        }
      }
      
      return selectedItems;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
      // The tag is the row's SupplyItem, set in getView before this listener is attached.
      SupplyItem item = (SupplyItem)buttonView.getTag();
      item.setSelected(isChecked);
      // Redraws so the header buttons' labels and visibility follow the new selection.
      notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
      super.notifyDataSetChanged();
      
      // count number of items at top of list
      int count = this.getCount();
      this.mNumItemsRunningLow = 0;

      // Starts at 1 to skip the first header; the last null found sets the count to the rows
      // before it. For example, [null, A, B, null, C] finds null at index 3, giving 2. With no
      // second null in view, the count stays 0.
      for (int i = 1; i < count; ++i)
      {
        SupplyItem item = this.getItem(i);
        if (item == null)
        {
          this.mNumItemsRunningLow = i - 1;
        }
      }
    }

    /**
     * 
     * @return true if all items running out are selected, else false
     */
    public boolean areAllItemsRunningOutSelected()
    {
      // Covers indices 0 through mNumItemsRunningLow, which are the first header and the
      // running-out rows; the header is skipped by the null check. With no running-out rows it
      // returns true, so the header button shows the deselect label.
      boolean allItemsSelected = true;
      
      // uses notifyDataSetChanged so it is up to date
      // with the data
      int count = this.getCount();
      for (int i = 0; i < count && i < this.mNumItemsRunningLow+1; ++i)
      {
        SupplyItem item = this.getItem(i);
        if (item != null
            && !item.getSelected())
        {
          allItemsSelected = false;
          break;
        }
      }
      
      return allItemsSelected;
    }
    
    /**
     * Uses the filtered view, so selections hidden by the current search do not make the deselect
     * button appear.
     */
    public boolean isAnyItemSelected()
    {
      int count = this.getCount();
      for (int i = 0; i < count; ++i)
      {
        SupplyItem item = this.getItem(i);
        if (item != null
            && item.getSelected())
        {
          return true;
        }
      }

      return false;
    }
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
      ViewGroup v = null;
      SupplyItem item = this.getItem(pos);
      if (item == null)
      {
        // Header rows are always freshly inflated rather than reusing convertView.
        v = (ViewGroup)(item == null ? LayoutInflater.from(getContext()).inflate(R.layout.create_purchase_order_1_list_section_header, parent,false) : convertView);
        String sectionName;
        
        if (pos == 0)
        {
          sectionName = "Items Out of Stock";
        }
        else
        {
          sectionName = "All Other Items";
        }
        
        // Only the first header shows the select-all toggle; the second hides it.
        V.button(v, R.id.select_all).setVisibility(pos == 0 ? View.VISIBLE : View.INVISIBLE);
        if (pos == 0)
        {
          // Computed when the header is drawn to pick the label; the click handler recomputes it
          // at click time.
          final boolean selectAllItems = !this.areAllItemsRunningOutSelected();
          boolean isAnyItemSelected = this.isAnyItemSelected();
          V.button(v, R.id.deselect_all).setVisibility(isAnyItemSelected ? View.VISIBLE : View.INVISIBLE);
          V.button(v, R.id.deselect_all).setOnClickListener(new View.OnClickListener() {

            // Deselects every item in the list
            @Override
            public void onClick(View view)
            {
              // getCount and getItem give the filtered view, so this clears only the rows
              // currently shown by the search.
              int count = SupplyItemsAdapter.this.getCount();
              for (int i=0; i<count; ++i)
              {
                SupplyItem item = SupplyItemsAdapter.this.getItem(i);
                if (item != null)
                {
                  item.setSelected(false);
                }
              }
              SupplyItemsAdapter.this.notifyDataSetChanged();
            }
          });
          V.button(v, R.id.select_all).setText(selectAllItems ? "Select All Items Out of Stock" : "Deselect All Items Out of Stock");
          V.button(v, R.id.select_all).setOnClickListener(new View.OnClickListener() {

            // Toggles selection of the items out of stock
            @Override
            public void onClick(View view)
            {
              final boolean selectAllItems = !SupplyItemsAdapter.this.areAllItemsRunningOutSelected();
              int count = SupplyItemsAdapter.this.getCount();
              // Starts at 1 to skip the header and stops after mNumItemsRunningLow rows, covering
              // only the visible running-out items.
              for (int i=1; i<count && i < SupplyItemsAdapter.this.mNumItemsRunningLow+1; ++i)
              {
                SupplyItem item = SupplyItemsAdapter.this.getItem(i);
                if (item != null)
                {
                  item.setSelected(selectAllItems);
                }
              }
              SupplyItemsAdapter.this.notifyDataSetChanged();
            }
          });
        }
        else
        {
          // The second header's hidden button gets no click handler.
          V.button(v, R.id.select_all).setOnClickListener(null);
        }
        V.textView(v, R.id.section_name).setText(sectionName);
      }
      else
      {
        // Each item row gets a new view. setChecked runs before the listener is attached, so
        // showing the stored state does not fire onCheckedChanged and trigger another redraw.
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.create_purchase_order_1_list_item, parent,false);
        v = (ViewGroup)convertView;
        CheckBox checkBox = V.checkBox(v, R.id.supply_selected);
        checkBox.setChecked(item.getSelected());
        checkBox.setTag(item);
        checkBox.setOnCheckedChangeListener(this);
        V.textView(v, R.id.supply_name).setText(Util.getFullSupplyItemName(item));

        StringBuilder supplyQuantityText = new StringBuilder();
        Map<UnitName.Id, UnitName> unitNameMap = PurchaseOrderTemporaryStore.getInstance().getUnitNamesMap();
        supplyQuantityText.append(Util.getFormattedQuantity(unitNameMap, item.getUnitNameId(), item.getQuantity(), "  %s", false));
        // The reorder text is added only when a nonzero reorder quantity is set.
        if (!item.getReorderQuantity().equals(0L))
        {
          String reorder_count_string = Util.getFormattedQuantity(unitNameMap, item.getUnitNameId(), item.getReorderQuantity(), " " + getString(R.string.reorder_substring), true);
          // An empty formatted string adds no trailing comma.
          if (!reorder_count_string.isEmpty())
          {
            supplyQuantityText.append(", " + reorder_count_string);
          }
        }

        V.textView(v, R.id.supply_stock_remaining).setText(supplyQuantityText.toString());
        V.textView(v, R.id.supply_cost).setText(Util.priceAsStringWithCurrency(item.getPreferredSupplierItemCost(), mCurrencyCode));
        
        // Same running-out rule used by onPostExecute to split the list; matching items show their
        // stock in red.
        final boolean itemRunningOut = (item.getQuantity() <= 0 || item.getQuantity() < item.getReorderLevel());
        final int textColor = itemRunningOut ? Color.RED : Color.BLACK;
        V.textView(v, R.id.supply_stock_remaining).setTextColor(textColor);
        Supplier s = PurchaseOrderTemporaryStore.getInstance().getSupplier(item.getPreferredSupplierId());
        // A preferred supplier missing from the store's map shows as a blank name.
        V.textView(v, R.id.supply_preferred_supplier).setText(s != null ? s.getName() : "");
      }
      
      return v;
    }

    /**
     * Returns the filter that searches supply items by name, brand and description
     */
    @Override
    public Filter getFilter()
    {
      // Created once and then reused for every later filter request.
      if (mFilter == null) {
        mFilter = new SupplyItemsSearchFilter();
      }
      return mFilter;
    }

    private class SupplyItemsSearchFilter extends MitiArrayAdapter<SupplyItem>.ArrayFilter {

      @Override
      public Object cachedConstraintInfo(CharSequence constraint)
      {
        // Converted once per filter pass and handed to doesItemMatch for each item, avoiding
        // repeated toString calls.
        return constraint.toString();
      }

      @Override
      public boolean doesItemMatch(SupplyItem item, CharSequence constraint,
          Object cachedConstraintInfo)
      {
        // Null headers and an empty query always match, so both section headers survive any
        // search. matches starts true, so for a real item and a non-empty query the result rests
        // on whether the name, brand or description passes Util.oneWordStartsWith.
        String query = (String)cachedConstraintInfo;
        boolean matches = true;
        if (item != null && query.length() > 0)
        {
          // all words in the query must match (in same sequence) starting at beginning of a word
          if (!matches
              || Util.oneWordStartsWith(item.getName(), query)
              || Util.oneWordStartsWith(item.getBrand(), query)
              || Util.oneWordStartsWith(item.getDescription(), query))
          {
            matches = true;
          }
          else
          {
            matches = false;
          }
        }
        return matches;
      }
    }

  }
  
  
}
