/*
 * Shows past sales grouped into one row per transaction, opens a detail screen for a tapped
 * transaction, and exports every transaction to a CSV file shared through a chooser. onCreate
 * starts loader 0, which runs SalesLoader in the background. onLoadFinished groups the loaded
 * sales by transaction ID into mSales, then onLoadSalesComplete reveals the main layout and builds
 * the list adapter from mSales. Both the item click handler and exportData read the grouped lists,
 * so exportData depends on a load having finished and set mSales.
 */
package com.dravatec.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.adapters.TransactionsAdapter;
import com.dravatec.classes.Metadata;
import com.dravatec.classes.Sale;
import com.dravatec.classes.SalesTxn;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.loaders.SalesLoader;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public class ReportsActivity extends SherlockFragmentActivity implements LoaderManager.LoaderCallbacks<List<Sale>>{

	private ReadOnlyDatabaseHandler db;

    TransactionsAdapter adapter;
    ListView list;
    /**
     * One list of sales per transaction ID, in the order each ID first appeared in the loaded
     * data; null until onLoadFinished runs.
     */
    Collection<List<Sale>> mSales;
	
    private Metadata md = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = ReadOnlyDatabaseHandler.getInstance(this);
		setContentView(R.layout.view_report);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        md = Metadata.getInstance(db);
        
        loadSalesListFromDb();
        
        list = (ListView) findViewById(R.id.transactions_list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        		
        		public void onItemClick(AdapterView<?> parent, View view,
        				int position, long id) {
        			
        			// Each adapter item is one transaction's list, and parseSharedSales never
        			// creates an empty list, so element 0 always exists and supplies the shared ID
        			// and date.
        			List<Sale> salesList = (List<Sale>) parent.getItemAtPosition(position);
        			
        			double totalAmount = 0;
        			String totalItems = "";
        			String transactionID = "#"+ salesList.get(0).getTransactionId().toString(); 
        			DateTime transactionDate = salesList.get(0).getDate();
        			
        			// Items are joined as "id (quantity)" and amounts are summed: item 5 qty 2 for
        			// 10.0 plus item 7 qty 1 for 3.5 gives "5 (2), 7 (1)" and 13.5, sent as
        			// "13.50". A sale without a snapshot is listed as item "0".
        			for (Sale s: salesList) {
        		        
        				if(!totalItems.equals("")) {
                			totalItems += ", ";
                		}
                    
        				if (s.getSupplyItemSnapshot() != null){
        					totalItems += s.getSupplyItemSnapshot().getSupplyItemId();
        				} else {
        					totalItems += "0";
        				}
        				
        				totalItems += " ("+ s.getSupplyQuantity() +")";
        				totalAmount += s.getAmount();
        			}
					
        			Intent intent = new Intent(ReportsActivity.this, TransactionDetailActivity.class);
        			intent.putExtra("TRANSACTION_AMOUNT", String.format("%.2f", totalAmount));
        			intent.putExtra("TRANSACTION_ID", transactionID);
        			intent.putExtra("TRANSACTION_ITEMS", totalItems);
        			
        			String dateTransactionString = Util.stringValue(transactionDate);
        			intent.putExtra("TRANSACTION_DATE", dateTransactionString);
        	        
        			startActivity(intent);

        		}
        	
		});
	}
	
	/**
	 * Loader ID 0 is created on the first call; if it already exists, it is restarted so the sales
	 * are read again instead of reusing the old result.
	 */
	private void loadSalesListFromDb() {
        
        android.support.v4.content.Loader<List<Sale>> loader = getSupportLoaderManager().getLoader(0);
        if (loader == null) {
            getSupportLoaderManager().initLoader(0, null, this);
        } else {
            getSupportLoaderManager().restartLoader(0, null, this);
        }
	}
	/**
     * Called from {@link #onLoadFinished(Loader, List)} once the sales are loaded
     */
    private void onLoadSalesComplete() {
        //Dismiss the progress_layout dialog
        findViewById(R.id.main_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.load_from_db_in_background_progress).setVisibility(View.GONE);
        //set the adapter (delete the existing one or old one)
        setUpListView();

    }
    
    /**
     * A new adapter is built from the current mSales each time, replacing any adapter set by an
     * earlier load.
     */
    private void setUpListView() {
        //Set Adapter for listview
    		adapter = new TransactionsAdapter(this, mSales);
        list.setAdapter(adapter);
    }
	
	  /**
	   * Groups sales by transaction ID while keeping input order. The LinkedHashMap keeps IDs in
	   * first-seen order and each list keeps sale order: IDs A, B, A give A:[s1, s3], B:[s2]. An
	   * empty input gives an empty map.
	   */
	  private HashMap<SalesTxn.Id, List<Sale>> parseSharedSales(List<Sale> allSales) {
	        HashMap<SalesTxn.Id, List<Sale>> result = new LinkedHashMap<SalesTxn.Id, List<Sale>>();
	        for (Sale s: allSales) {
	        		
	        		if (result.containsKey(s.getTransactionId())) {
	        			List<Sale> temp = result.get(s.getTransactionId());
	        			temp.add(s);
	        			result.put(s.getTransactionId(), temp);
	        		} else {
	        			List<Sale> newList = new LinkedList<Sale>();
	        			newList.add(s);
	        			result.put(s.getTransactionId(), newList);
	        		}
	        }
	        return result;
	    }
	
	 /**
	  * Writes a header row, then one row per transaction: date, "#" plus ID, total and item list,
	  * each field in double quotes. The file is dravatec/sales.csv under external storage,
	  * overwritten on each export, then offered through an ACTION_SEND chooser.
	  */
	 public void exportData() {
		 	
    		String columnString =   "\"Date\",\"Transaction ID\",\"Total Amount\",\"Items\"";
    	    String dataString   =   "";
    		
    	    for (List<Sale> salesList : mSales) {
    	    	
    	    	double totalAmount = 0;
    			String totalItems = "";
    			String transactionID = "#"+ salesList.get(0).getTransactionId(); 
    			// The date here is formatted with Util.dateAsString, while the detail screen
    			// receives it through Util.stringValue.
    			String transactionDate = Util.dateAsString(salesList.get(0).getDate());
    	    	
    			for (Sale s: salesList) {
    		        
    				if(!totalItems.equals("")) {
            			totalItems += ", ";
            		}

    				if (s.getSupplyItemSnapshot() != null){
    					totalItems += s.getSupplyItemSnapshot().getSupplyItemId();
    				} else {
    					totalItems += "0";
    				}
    				
    				
    				totalItems += " ("+ s.getSupplyQuantity() +")";
    				totalAmount += s.getAmount();
    			}
    			
    			// The total is written with Java's default double text, for example 13.5 rather
    			// than the detail screen's "13.50". Every field is wrapped in double quotes, and
    			// rows end with "\n".
    			dataString   +=   "\"" + transactionDate + "\",\"" + transactionID +  "\",\"" + totalAmount + "\",\"" + totalItems + "\"" + "\n";
                
    		}
    		
    	    String combinedString = columnString + "\n" + dataString;
    	    File file = null;
    	    File root = Environment.getExternalStorageDirectory();
    	    // The file is written only when the external storage root reports it can be written.
    	    if (root.canWrite()){
    	        File dir =new File(root.getAbsolutePath()+"/dravatec");
    	        dir.mkdirs();
    	        file =new File(dir, "sales.csv");
    	        FileOutputStream out =null;
    	        try {
    	            out =new FileOutputStream(file);
    	        } catch (FileNotFoundException e) {
    	            e.printStackTrace();
    	        }
    	        try {
    	            // getBytes() encodes the text with the platform default charset.
    	            out.write(combinedString.getBytes());
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    	        try {
    	            out.close();
    	        } catch (IOException e) {
    	            e.printStackTrace();
    	        }
    	    }
    	    
    	    // The file is shared by its file URI as EXTRA_STREAM, and the email, subject and text
    	    // extras are set to empty strings.
    	    Uri uri =Uri.fromFile(file);
    	    Intent sendIntent  =new Intent(Intent.ACTION_SEND);
    	    sendIntent.setType("application/csv");
    	    sendIntent.putExtra(Intent.EXTRA_EMAIL,"");
    	    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"");
    	    sendIntent.putExtra(Intent.EXTRA_TEXT,"");
    	    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
    	    startActivity(Intent.createChooser(sendIntent,"Export Data"));
	
	 	}
	 
	    @Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    		getSupportMenuInflater().inflate(R.menu.menu_reports, menu);
			PublicProcs.UpdateActionBar(this);
			return true;
		}
		
		@Override
		public boolean onPrepareOptionsMenu(Menu menu)
		{
	
			return super.onPrepareOptionsMenu(menu);
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int itemId = item.getItemId();
			// PublicProcs.MenuSettings runs for every selected item before the share check, so
			// shared menu handling applies to the share item too.
			PublicProcs.MenuSettings(this, item);
	
			if (itemId == R.id.action_share) {
	    			exportData();
	    			return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
	    	
		}

		@Override
		public Loader<List<Sale>> onCreateLoader(int id, Bundle args) {
		        return new SalesLoader(this, true);
		}

		@Override
		public void onLoadFinished(Loader<List<Sale>> loader, List<Sale> allSalesList) {
		        // When the loaded count reaches the limit parsed from
		        // ReadOnlyDatabaseHandler.MAX_RECORDS, a footer row is added below the list.
		        if (allSalesList.size() >= Integer.parseInt(ReadOnlyDatabaseHandler.MAX_RECORDS)){
		            list.addFooterView(getLayoutInflater().inflate(R.layout.sales_list_footer, null, false));
		        }
		        // values() is a view over the grouped map in first-seen order. mSales has to be
		        // set before onLoadSalesComplete builds the adapter from it.
		        mSales = parseSharedSales(allSalesList).values();
		        onLoadSalesComplete();
		}

		/**
		 * Left empty: mSales keeps the last grouped result.
		 */
		@Override
		public void onLoaderReset(Loader<List<Sale>> arg0) {
		}
}
