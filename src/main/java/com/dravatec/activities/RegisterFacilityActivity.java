/*
 * Lets a user enter a facility's details, optionally capture its GPS position, and register the
 * facility on the server. onCreate fills the type and country spinners from the local database and
 * keeps parallel name, ID and code lists, so a spinner position indexes the same entry in each
 * list. The register click validates the fields, builds mFacilityToRegister from them and from the
 * GPS fields that locationResult sets, then starts CheckInternetConnection. Only when that check
 * succeeds does SyncFacilityToServerTask push the facility and, on success, store it locally under
 * the server's ID through one transaction. Both tasks reuse the single dialog field, one after the
 * other.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.dravatec.R;
import com.dravatec.classes.Country;
import com.dravatec.classes.DatabaseVersion;
import com.dravatec.classes.Facility;
import com.dravatec.classes.FacilityType;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.networking.ConnectionDetector;
import com.dravatec.networking.MyLocation;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;
import com.dravatec.utilities.Util;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.clinic.android.activities.PinLoginActivity;

public class RegisterFacilityActivity extends DravaTecBaseActivity
{
    /**
     * Singleton handle set in onCreate; the spinner lookups use it on the UI thread and
     * SyncFacilityToServerTask opens its transaction from it.
     */
    private DatabaseHandler db;
    private Spinner spinnerFacilityType = null ;
    private Spinner spinnerCountries = null ;

    private EditText txtFacilityName = null ;
    private EditText txtGPSLongitude = null ;
    private EditText txtGPSLatitude = null ;
    private EditText txtFacilityPhonenumber = null ;
    private EditText txtFacilityAddress = null ;
    private EditText txtFacilityPostalCode = null ;

    /**
     * Built by the register click and read by SyncFacilityToServerTask on a background thread;
     * once the server accepts it, its UNASSIGNED ID is replaced by the server's ID before it is
     * stored locally.
     */
    private Facility mFacilityToRegister;

    /**
     * Shared by both tasks: each onPreExecute replaces it and the matching onPostExecute dismisses
     * it, so the check dialog is already dismissed when the sync task creates its own.
     */
    private ProgressDialog dialog;

    private Button btnGetFacilityGPS = null ;
    private Button btnRegisterFacility = null ;

    private ConnectionDetector cd;
    /**
     * Written on the background thread by CheckInternetConnection and read in its onPostExecute,
     * which uses it to decide whether the sync starts.
     */
    private boolean canConnectToTheServer=false;
    private AlertDialogManager alert = new AlertDialogManager();
    /**
     * Built with this activity during field initialisation; SyncFacilityToServerTask makes the
     * actual registration call through it.
     */
    private SyncActivity sy = new SyncActivity(RegisterFacilityActivity.this);

    /**
     * Written only by locationResult; if no fix has arrived by the time of the click, the Facility
     * is built with these initial 0.0 values.
     */
    private double facilityGPSLatitude = 0.0;
    private double facilityGPSLongitude = 0.0;
    private double facilityGPSAccuracy = 0.0;
    private double facilityGPSAltitude = 0.0;
    private double facilityGPSBearing = 0.0;
    /**
     * local_ip_address is read once in onCreate, so the Facility carries that address even if the
     * network changes before the click; wan_ip_address is not reassigned in this class.
     */
    private String local_ip_address="";
    private String wan_ip_address="";
    /**
     * Created in onCreate; onPause and onDestroy check its timer1 and cancel it when it is set.
     */
    private MyLocation myLocation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       // The handler must be set before the facility type and country lists are loaded below.
       db = DatabaseHandler.getInstance(this);
       setContentView(R.layout.register_facility);
       myLocation = new MyLocation();

       spinnerFacilityType = (Spinner)findViewById(R.id.spinnerFacilityType);
       spinnerCountries = (Spinner)findViewById(R.id.spinnerFacilityCountry);

       txtFacilityName = (EditText)findViewById(R.id.txtFacilityName);
       txtGPSLongitude = (EditText)findViewById(R.id.txtFacilityGPSLongitude);
       txtGPSLatitude = (EditText)findViewById(R.id.txtFacilityGPSLatitude);
       txtFacilityPhonenumber = (EditText)findViewById(R.id.txtFacilityPhoneNumber);
       txtFacilityAddress = (EditText)findViewById(R.id.txtFacilityAddress);
       txtFacilityPostalCode = (EditText)findViewById(R.id.txtFacilityPostalCode);

       btnGetFacilityGPS = (Button)findViewById(R.id.btnGetGPS);
       btnRegisterFacility = (Button)findViewById(R.id.btnRegisterFacility);

       local_ip_address = Util.getIPAddress(true);


       // These lists are final so the anonymous click listener can read them; e.g. choosing
       // country position 2 reads cntriesName.get(2), cntriesID.get(2) and cntriesCode.get(2), all
       // from the same Country.
       List<FacilityType> facilityTypes = db.getAllFacilityTypes();
       final List<String> ftsName = new ArrayList<String>();
       final List<FacilityType.Id> ftsID = new ArrayList<FacilityType.Id>();

       final List<Country> countries =  db.getAllCountries();
       final List<String> cntriesName = new ArrayList<String>();
       final List<Country.Id> cntriesID = new ArrayList<Country.Id>();
       final List<String> cntriesCode = new ArrayList<String>();

       for(FacilityType ft : facilityTypes)
       {
           ftsName.add(ft.getName());
           ftsID.add(ft.getId());
       }

        for(Country c : countries)
        {
            cntriesName.add(c.getEnglishName());
            cntriesCode.add(c.getCode());
            cntriesID.add(c.getId());
        }

        // Creating adapter for spinner
       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ftsName);
       // The country spinner shows English names in the order getAllCountries returned them, which
       // is the order the parallel ID and code lists share.
       ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cntriesName);

       // Drop down layout style - list view with radio button
       dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

       // attaching data adapter to spinner
       spinnerFacilityType.setAdapter(dataAdapter);
       spinnerCountries.setAdapter(dataAdapter1);

       btnRegisterFacility.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                String facilityName = txtFacilityName.getText().toString().trim();
                txtGPSLongitude.getText().toString().trim();
                txtGPSLatitude.getText().toString().trim();
                String facilityPhoneNumber = txtFacilityPhonenumber.getText().toString().trim();
                String facilityAddress = txtFacilityAddress.getText().toString().trim();
                String facilityPostalCode = txtFacilityPostalCode.getText().toString().trim();
                // These lookups require both spinners to have a selection; with an empty list
                // getSelectedItemPosition returns -1 and the get calls would throw.
                String facilityCountryID = (cntriesID.get(spinnerCountries.getSelectedItemPosition())).toString();
                String facilityCountryCode = (cntriesCode.get(spinnerCountries.getSelectedItemPosition())).toString();

                String facilityTypeID =  (ftsID.get(spinnerFacilityType.getSelectedItemPosition())).toString();
                String facilityCountryName = cntriesName.get(spinnerCountries.getSelectedItemPosition()).toString();

                // Validation runs as name, phone, phone format, address, then postal code; the
                // first failure shows one alert, focuses that field and ends the click without
                // building a Facility.
                if (facilityName.length() <= 0)
                {
                    alert.showAlertDialog(RegisterFacilityActivity.this, "Input Error!", "Please enter a valid facility name",AlertDialogManager.AlertIconType.FAIL);
                    txtFacilityName.requestFocus();
                }
                else if (facilityPhoneNumber.length() <= 0)
                {
                    alert.showAlertDialog(RegisterFacilityActivity.this, "Input Error!", "Please enter a valid phone number",AlertDialogManager.AlertIconType.FAIL);
                    txtFacilityPhonenumber.requestFocus();
                }
                else
                {
                    if (facilityPhoneNumber.length() > 0)
                    {
                        // Reached only with a non-empty number, which is checked against the code
                        // of the selected country, the entry at the same spinner index in
                        // cntriesCode.
                        boolean isValid = PublicProcs.CheckIfPhoneNumberisValid(facilityPhoneNumber, facilityCountryCode);
                        if (!isValid) {
                           alert.showAlertDialog(RegisterFacilityActivity.this, "Input Error!!", "Please enter a valid mobile phone number for " + facilityCountryName ,AlertDialogManager.AlertIconType.FAIL);
                           txtFacilityPhonenumber.requestFocus();
                           // The return is needed here because this check sits outside the
                           // following if/else chain, which would otherwise go on to the address
                           // and postal code checks.
                           return;
                        }
                    }
                    if (facilityAddress.length() <= 0)
                    {
                        alert.showAlertDialog(RegisterFacilityActivity.this, "Input Error!", "Please enter a valid facility address",AlertDialogManager.AlertIconType.FAIL);
                        txtFacilityAddress.requestFocus();
                    }
                    else if (facilityPostalCode.length() <= 0)
                    {
                        alert.showAlertDialog(RegisterFacilityActivity.this, "Input Error!", "Please enter a valid postal code",AlertDialogManager.AlertIconType.FAIL);
                        txtFacilityPostalCode.requestFocus();
                    }

                    else
                    {
                        // Create the Facility to register on the server.


                       Metadata md = Metadata.getInstance(db);
                       // The ID starts as UNASSIGNED until the server supplies one; the type and
                       // country IDs are parsed back from the strings read off the spinner lists,
                       // and the admin user ID comes from Metadata.
                       mFacilityToRegister = new Facility(
                               Facility.Id.UNASSIGNED,
                               facilityName,
                               FacilityType.Id.parse(facilityTypeID),
                               facilityGPSLongitude,               // GPS Longitude
                               facilityGPSLatitude,               // GPS Latitude
                               facilityGPSAccuracy,                // Accuracy
                               facilityGPSAltitude,                // Altitude
                               facilityGPSBearing,                 // Bearing
                               facilityPhoneNumber,
                               facilityPostalCode,
                               facilityAddress,
                               Country.Id.parse(facilityCountryID),
                               local_ip_address,
                               wan_ip_address,
                               md.getAdminUserID(),
                               null,
                               false);

                       // check if the user has an internet connection else tell him to connect to the server.
                       new CheckInternetConnection ().execute();
                    }
                }
            }
        });

       btnGetFacilityGPS.setOnClickListener(new View.OnClickListener() {
           public void onClick(View arg0)
           {
               // When getLocation returns false the settings alert is shown; otherwise the
               // coordinates arrive later through locationResult, not within this click.
               if (!myLocation.getLocation(RegisterFacilityActivity.this, locationResult))
               {
                   myLocation.showSettingsAlert(RegisterFacilityActivity.this);
               }
               else
               {
                   if (facilityGPSAccuracy >= 5)
                   {

                   }
               }
            }
        });
    }

    /**
     * A null location leaves the earlier values and text untouched. A coordinate of exactly 0 is
     * shown as an "Unable to get" message while the field keeps 0.0; e.g. longitude 36.8 is
     * displayed as "36.8", but 0.0 is shown as the message and still goes into the Facility as
     * 0.0.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult(){
        @Override
        public void gotLocation(Location location){
            if(location!=null)
            {
                facilityGPSLongitude = location.getLongitude();
                facilityGPSLatitude = location.getLatitude();
                facilityGPSAltitude = location.getAltitude();
                facilityGPSAccuracy = location.getAccuracy();
                facilityGPSBearing = location.getBearing();
                if (Math.abs(facilityGPSLongitude)>0 )
                {
                    txtGPSLongitude.setText(String.valueOf(facilityGPSLongitude));
                    Log.d("Longitude is ", String.valueOf(facilityGPSLongitude));
                }
                else
                {
                    txtGPSLongitude.setText("Unable to get longitude");
                    Log.d("Latitude is ", String.valueOf(facilityGPSLatitude));
                }

                if (Math.abs(facilityGPSLatitude)>0 )
                {
                    txtGPSLatitude.setText(String.valueOf(facilityGPSLatitude));
                    Log.d("Latitude is ", String.valueOf(facilityGPSLatitude));
                }
                else
                {
                   txtGPSLatitude.setText("Unable to get latitude");
                   Log.d("Latitude is ", String.valueOf(facilityGPSLatitude));
                }
            }
        }
    };

    //--------------------------------------------------------------------------------------
    private class CheckInternetConnection extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The check runs off the UI thread, and the non-cancelable dialog keeps the user from
         * clicking again until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(RegisterFacilityActivity.this);

            dialog.setIndeterminate(true);
            dialog.setMessage("Checking connection to the server");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... arg0)
        {
            // creating connection detector class instance
            cd = new ConnectionDetector(getApplicationContext());
            // onPostExecute branches on this field, not on the returned Boolean, which is only
            // handed on to super.
            canConnectToTheServer = cd.hasActiveInternetConnection();
            return cd.hasActiveInternetConnection();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            dialog.dismiss();
            // Without a connection only an alert is shown and nothing is stored, so the user can
            // click register again, which rebuilds mFacilityToRegister from the current fields.
            if (canConnectToTheServer)
            {
                //user can connect to the server
                new SyncFacilityToServerTask().execute();
                super.onPostExecute(result);
            }
            else
            {
                alert.showAlertDialog(RegisterFacilityActivity.this, "Internet Connection Error!", "Cannot connect to the Miti Health server, please connect to a working Internet connection or recheck your internet connection and try registering again.",AlertDialogManager.AlertIconType.FAIL);
            }
        }
    }

    //--------------------------------------------------------------------------------------
    private class SyncFacilityToServerTask extends AsyncTask<Void, Void, String>
    {
        protected void onPreExecute()
        {
        dialog = new ProgressDialog(RegisterFacilityActivity.this);
        dialog.setIndeterminate(true);
        dialog.setTitle("Saving To Server");
        dialog.setMessage("Please wait as the facility information is saved to the server");
        dialog.setCancelable(false);
        dialog.show();
        }

        protected String doInBackground(Void... unused)
        {
            try {
                // Every write below goes through txn.dbConn(), so the facility row, metadata, unit
                // names and version record share one transaction; the finally ends it on every
                // path, including a thrown server error.
                DatabaseHandler.Transaction txn = db.new Transaction();
                try
                {
                    // Try to register (push) the Facility on the server.
                    SyncActivity.Result syncResult =
                            sy.RegisterFacility(mFacilityToRegister, db, txn.dbConn());

                    if (syncResult.success)
                    {
                        // Update the Facility in the local database with the ID
                        // that the server assigned it:
                        Facility.Id facilityId = Facility.Id.parse(syncResult.result);
                        mFacilityToRegister.setId(facilityId);
                        db.addFacility(mFacilityToRegister, txn.dbConn());

                        // Metadata is obtained with the transaction's connection so that setting
                        // the facility ID works on the same connection as the writes above.
                        Metadata md = Metadata.getInstance(db, new SQLiteDatabase[] { txn.dbConn() });
                        md.setFacilityID(facilityId);

                        db.populateUnitNames(facilityId, txn.dbConn());

                        // Update the local database version:
                        DatabaseVersion dv = db.getDatabaseVersion(facilityId, txn.dbConn());
                        dv.setDatabaseVersion(31.0);
                        dv.setSyncType("EDIT");
                        db.updateDatabaseVersion(dv, txn.dbConn());
                        txn.end();
                        // saveMetadata runs after txn.end(), so the metadata is saved outside the
                        // transaction connection.
                        db.saveMetadata(md);
                        return "true";  // Indicate success.
                    }
                    else
                    {
                        return "false";   // indicate failure
                    }
                } finally {
                    txn.end();
                }
            } catch (SyncActivity.MitiServerErrorException e) {
                onError(e.mErrorTitle, e.mErrorMessage);
                return "false";
            }
        }

        /**
         * Only "true" shows the success alert; on "false" the dialog just closes here.
         */
        protected void onPostExecute(String result)
        {
            dialog.dismiss();
            // Show an alert that the facility has been registered and the user can now log in
            if (result.equals("true"))
            {

                // The name is read from the text box at this point, not from mFacilityToRegister;
                // PinLoginActivity is passed with NEW_TASK | CLEAR_TASK, which in Android start it
                // as the root of a fresh task.
                alert.showAlertDialog(RegisterFacilityActivity.this, "Welcome to Miti Health", "Thank you for  registering " + txtFacilityName.getText().toString() + " with Miti Health, we warmly welcome you please click on O.K. to now login as a user",AlertDialogManager.AlertIconType.SUCCESS, RegisterFacilityActivity.this, PinLoginActivity.class, null, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            }

            super.onPostExecute(result);
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Both onDestroy and onPause cancel the location timer, and only when timer1 is non-null,
        // so leaving the screen before any GPS request makes no cancel call.
        if (myLocation.timer1 != null)
        {
            myLocation.cancelTimer();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (myLocation.timer1 != null)
        {
            myLocation.cancelTimer();
        }
    }
}
