/*
 * Lets an admin pick which facility this device serves. loadFacilitiesAndLaunchActivity runs
 * LoadFacilitiesTask, which syncs the admin's facilities into the local database in one
 * transaction, reads them all back and starts this activity with them as a parcelable array plus
 * the admin id string. onCreate rebuilds the array and lays out the screen for zero, one or
 * several facilities. The select button runs SyncFacilityDetailsFromServerTask on the chosen
 * facility. If that facility then exists locally, its id is saved in Metadata and the success
 * alert is given PinLoginActivity as its next screen. Server errors from either task are shown as
 * failure alerts.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dravatec.R;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.clinic.android.activities.PinLoginActivity;

public class ChooseFacilityActivity extends SherlockActivity {
	private SyncActivity sy = new SyncActivity(this);
    private ProgressDialog dialog;
    private Facility[] mFacilities;
    private AdminUser.Id mAdminUserId;
    private AlertDialogManager alert = new AlertDialogManager();
    private ListView mFacilityList;
	private DatabaseHandler db;
	
	/**
	 * The context must be the same object as the error handler, because LoadFacilitiesTask reports
	 * errors by casting its context to OnErrorHandler.
	 */
	public static void loadFacilitiesAndLaunchActivity(Context c, OnErrorHandler e, AdminUser.Id adminUserId)
	{
		Util.assertTrue(c == e);		
		new LoadFacilitiesTask(c).execute(adminUserId);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        db = DatabaseHandler.getInstance(this);

        setContentView(R.layout.firsttime_register_choose_facility);
        
        mFacilityList = (ListView) findViewById(R.id.facilityList);
        
        // Data passed in from LoadFacilitiesTask
        mAdminUserId = AdminUser.Id.parse(getIntent().getExtras().getString("admin_user_id"));

        // getParcelableArray returns Parcelable[], so the elements are copied into a Facility[].
        // System.arraycopy would throw ArrayStoreException for any element that is not a Facility.
        Parcelable[] parcelables = getIntent().getExtras().getParcelableArray("facilities");
        mFacilities = new Facility[parcelables.length];
        System.arraycopy(parcelables, 0, mFacilities, 0, parcelables.length);
        
        Button registerFacility = (Button) findViewById(R.id.btnRegisterNewFacility);
        registerFacility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = 
					new Intent(ChooseFacilityActivity.this.getApplicationContext(), RegisterFacilityActivity.class);
				// The new-task and clear-task flags drop this screen from the back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
		});
        
        final Button selectFacility = (Button) findViewById(R.id.btnSelectFacility);
        
        selectFacility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a single facility the list is hidden, so that facility is used directly.
				// Otherwise the list's checked row is used, and nothing happens when no row is
				// checked.
				if (mFacilities.length == 1) {
					new SyncFacilityDetailsFromServerTask().execute(mFacilities[0]);
				} else {
					int i = mFacilityList.getCheckedItemPosition();
					if (i != ListView.INVALID_POSITION) {
						FacilityListAdapter adapter = (FacilityListAdapter) mFacilityList.getAdapter();
						Facility f = adapter.getItem(i);
						new SyncFacilityDetailsFromServerTask().execute(f);
					}
				}
			}
		});
        
        // With no facilities, only the register button remains on screen.
        if (mFacilities.length == 0) {
            mFacilityList.setVisibility(View.GONE);
            selectFacility.setVisibility(View.GONE);
        } else if (mFacilities.length == 1) {
        	mFacilityList.setVisibility(View.GONE);
        	selectFacility.setText("Select Facility \"" + mFacilities[0].getName() + "\"");
        } else if (mFacilities.length > 1) {
            mFacilityList.setAdapter(new FacilityListAdapter(this, mFacilities));
        }
    }
    
    /**
     * Called from doInBackground as well, so the alert is posted to the UI thread.
     */
    public void onError(final String title, final String message) {
        final ChooseFacilityActivity activity = ChooseFacilityActivity.this;
        runOnUiThread(new Runnable() {  
            @Override
            public void run() {
                alert.showAlertDialog(activity, title, message, AlertDialogManager.AlertIconType.FAIL);
            }
        });
    }

    /* Syncs the details of the chosen facility from the server. */
    private class SyncFacilityDetailsFromServerTask extends
	    AsyncTask<Facility, Void, String> {
    	
    	/**
    	 * Set in doInBackground and read in onPostExecute to save the chosen facility.
    	 */
    	Facility.Id mFacilityId;

		@Override
		protected void onPreExecute() {
		    dialog = new ProgressDialog(ChooseFacilityActivity.this);
		    dialog.setIndeterminate(true);
		    dialog.setTitle("Syncing From Server");
		    dialog.setMessage("Please wait as the facility information is fetched from the server");
		    dialog.setCancelable(false);
		    dialog.show();
		}

		@Override
		protected String doInBackground(Facility... params) {
		    boolean success = true;
		    // Becomes "true" only when the sync succeeded and the facility is now in the local
		    // database. On a failed sync, onError shows its alert and onPostExecute then shows the
		    // unsuccessful alert too.
		    String facilityExists = "false";
		    Facility f = params[0];
		    
			try {
				mFacilityId = f.getId();
		    	success = sy.SyncApp(db, mAdminUserId, mFacilityId);
		    	if (!success){
		    		onError("Failed sync", "Error when syncing facility");
		    	}
		    	// Check to see if a facility was restored, otherwise, no facilities have been returned 
		    	// and no addition information can be restored except for users and the facilities.
		    	if (success && db.getFacility(mFacilityId) != null) {
		    		facilityExists = "true";
		    	}
			} catch (SyncActivity.MitiServerErrorException e) {
				onError(e.mErrorTitle, e.mErrorMessage); 
			}
			return facilityExists;
		}

		@Override
		protected void onPostExecute(String result) {
		    dialog.dismiss();
		    if (result.equalsIgnoreCase("true")) {
		    	// Saving the facility id into Metadata marks which facility this device now uses.
		    	Metadata md = Metadata.getInstance(db);
		    	md.setFacilityID(mFacilityId);
		    	db.saveMetadata(md);
		    	alert.showAlertDialog(ChooseFacilityActivity.this, "Successful Restoration", "Thank for you restoring the facility details with Miti Health, " +
		        		" please click on O.K. to now login normally.", AlertDialogManager.AlertIconType.SUCCESS, ChooseFacilityActivity.this, 
		        		PinLoginActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    } else {
		    	alert.showAlertDialog(ChooseFacilityActivity.this, "Unsuccessful Restoration!", "Sorry, but we were unable to find any details associated with the facility." +
		        		" Please click on O.K. to try restoring again!", AlertDialogManager.AlertIconType.FAIL);
		    }
		    super.onPostExecute(result);
		}		
    }
    
    /**
     * Displays a progress dialog, syncs the admin user's facilities from the server into the local database and
     * then launches the {@link ChooseFacilityActivity}.
     */
    private static class LoadFacilitiesTask extends
	    AsyncTask<AdminUser.Id, Void, Boolean> {
    	
        /**
         * This task is static, so it keeps its own dialog, separate from the activity's field.
         */
        private ProgressDialog dialog;
    	private SyncActivity sy;
        Context mContext;
        List<Facility> mFacilities;
        DatabaseHandler db;
        AdminUser.Id mAdminUserId;
        
		public LoadFacilitiesTask(Context c) {
			mContext = c;
			sy = new SyncActivity(c);
        	db = DatabaseHandler.getInstance(c);
		}
        
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setIndeterminate(true);
            dialog.setTitle("Loading...");
            dialog.setMessage("Please wait as the list of facilities is loaded");
            dialog.setCancelable(false);
            dialog.show();
        }
        
        @Override
        protected Boolean doInBackground(AdminUser.Id... params) {
        	// Stays false only on a server error. A null admin id gives an empty list and still
        	// succeeds, so the screen opens with only the register option.
        	Boolean b = false;
        	mAdminUserId = params[0];
        	try {
	        	if (mAdminUserId == null) {
	        		mFacilities = new ArrayList<Facility>(0);
	        	} else {
		    		// Sync and read the facilities within a single transaction
		    		DatabaseHandler.Transaction txn = db.new Transaction();
            		try{
            			// Sync and read share one connection, so the read sees the rows the sync
            			// just wrote; txn.end runs even if the sync throws.
            			sy.SyncFacilitiesDeprecated(mAdminUserId, db, txn.dbConn());
            			mFacilities = db.getAllFacilities(txn.dbConn());
            	    }finally {
            	    	txn.end();
            	    }
	        	}
	        	b = true;
            } catch (SyncActivity.MitiServerErrorException e) {
                // The error is reported only when the context implements OnErrorHandler. No
                // activity is started because the result stays false.
                if (mContext instanceof OnErrorHandler) {
                    ((OnErrorHandler) mContext).onError(e.mErrorTitle, e.mErrorMessage);
                }
            }
            return b;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
        	dialog.dismiss();
        	if (success) {
                // Converted to an array so the whole list fits in one parcelable-array extra.
                Facility[] facilities = new Facility[mFacilities.size()];
                mFacilities.toArray(facilities);

                Intent i = new Intent(mContext.getApplicationContext(), 
                		ChooseFacilityActivity.class);
                i.putExtra("facilities", facilities);
                i.putExtra("admin_user_id", mAdminUserId == null ? null : mAdminUserId.toString());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(i);
            }        	
        	super.onPostExecute(success);
        }
   }
    
    /**
     * getView inflates a new row on every call, without reusing convertView, and puts the
     * facility's name into R.id.label.
     */
    public class FacilityListAdapter extends ArrayAdapter<Facility> {
		  private final Context context;
		  
		  public FacilityListAdapter(Context context, Facility[] values) {
		    super(context, R.layout.facility_row, values);
		    this.context = context;
		  }
		
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.facility_row, parent, false);
		    TextView textView = (TextView) rowView.findViewById(R.id.label);
		    textView.setText(getItem(position).getName());
		    return rowView;
		  }
		}	  
}
