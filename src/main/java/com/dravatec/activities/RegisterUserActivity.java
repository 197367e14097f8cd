/*
 * Registers a new PIN user for the facility stored in Metadata. The click validates the username
 * and PIN, rejects a username that already exists for that facility, adds the user to the local
 * database and starts CheckInternetConnection. If a connection is found, SyncUserToServerTask
 * pushes the users through SyncAppUsersDeprecated inside a transaction and then shows a welcome
 * alert that leads to PinLoginActivity; if not, the row just added is deleted and an error alert
 * is shown.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravatec.R;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.networking.ConnectionDetector;
import com.dravatec.utilities.AlertDialogManager;

import org.raltalor.clinic.android.activities.PinLoginActivity;

public class RegisterUserActivity extends DravaTecBaseActivity
{
    private DatabaseHandler db;

    private ConnectionDetector cd;
    private boolean canConnectToTheServer=false;
    private AlertDialogManager alert = new AlertDialogManager();
    private SyncActivity sy = new SyncActivity (RegisterUserActivity.this);

    private EditText txtUsername = null;
    private EditText txtUserPin = null;
    private EditText txtUserPinConfirm = null;

    /**
     * Used only by CheckInternetConnection; SyncUserToServerTask declares its own dialog field
     * that shadows this one.
     */
    private ProgressDialog dialog;

    /**
     * Read once in onCreate and used by the sync task; the click handler reads the facility ID
     * from Metadata again for the duplicate check and the new user.
     */
    private Facility.Id mFacilityId;
    /**
     * The user stored by the last click, removed again when the server cannot be reached.
     */
    private AppUser mNewUser;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       setContentView(R.layout.register_user);

       db = DatabaseHandler.getInstance(this);
       txtUsername = (EditText)findViewById(R.id.txtUserName);
       txtUserPin = (EditText)findViewById(R.id.txtUserPin);
       txtUserPinConfirm = (EditText)findViewById(R.id.txtConfirmUserPin);

       mFacilityId = Metadata.getInstance(db).getFacilityID();
       Button btnRegisterUser = (Button)findViewById(R.id.btnRegisterUser);
       btnRegisterUser.setOnClickListener(new View.OnClickListener()
       {
           public void onClick(View v)
           {
              String username = txtUsername.getText().toString().trim();
              String userPin = txtUserPin.getText().toString().trim();
              String userPinConfirm = txtUserPinConfirm.getText().toString().trim();

              // Checks run in order and the first failure alerts and focuses its field; the PIN
              // minimum counts characters after trim, e.g. "12345" is rejected and "123456"
              // passes.
              if (username.length() <= 0)
              {
                  alert.showAlertDialog(RegisterUserActivity.this, "Input Error!!", "Please enter a valid username", AlertDialogManager.AlertIconType.FAIL);
                  txtUsername.requestFocus();
              }
              else if (userPin.length() < 6)
              {
                  alert.showAlertDialog(RegisterUserActivity.this, "Input Error!!", "Please enter a valid user pin with 6 or more numbers", AlertDialogManager.AlertIconType.FAIL);
                  txtUserPin.requestFocus();
              }
              else if (userPinConfirm.length() < 6)
              {
                  alert.showAlertDialog(RegisterUserActivity.this, "Input Error!!", "Please re-enter a your pin to continue", AlertDialogManager.AlertIconType.FAIL);
                  txtUserPinConfirm.requestFocus();
              }
              else if (!userPin.equalsIgnoreCase(userPinConfirm))
              {
                  alert.showAlertDialog(RegisterUserActivity.this, "Pin Error!!", "The two PINS dont match, please re-enter them again!!", AlertDialogManager.AlertIconType.FAIL);
                  txtUserPinConfirm.setText("");
                  txtUserPin.requestFocus();
              }
              else
              {

                    // Do not allow duplicate usernames in this facility
                    Metadata md = Metadata.getInstance(db);
                    // A non-null result means this username is already taken within the current
                    // facility.
                    AppUser user = db.getUser(md.getFacilityID(),username);
                    if (user != null)
                    {
                       alert.showAlertDialog(RegisterUserActivity.this, "Input Error!!", "Username already exists. Please enter a new username", AlertDialogManager.AlertIconType.FAIL);
                       txtUsername.requestFocus();
                    }
                    else
                    {
                       // check if the user has an internet connection else tell him to connect to the server.
                        mNewUser = new AppUser(AppUser.Id.UNASSIGNED, username, userPin, md.getFacilityID(), "ADD", false);
                        db.addAppUser(mNewUser);
                        new CheckInternetConnection().execute();
                    }
              }
           }
       });
    }

    private class CheckInternetConnection extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(RegisterUserActivity.this);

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
            // onPostExecute decides on this field; the returned Boolean only goes to super.
            canConnectToTheServer = cd.hasActiveInternetConnection();
            return cd.hasActiveInternetConnection();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            dialog.dismiss();
            if (canConnectToTheServer)
            {
                //user can connect to the server
                new SyncUserToServerTask().execute();
                super.onPostExecute(result);
            }
            else
            {
                // On failure only the user added above is removed again.
                db.getWritableDatabase().delete("dravatec_app_users", "app_user_id = ?",
                        new String[] { mNewUser.getId().toString() });
                alert.showAlertDialog(RegisterUserActivity.this, "Internet Connection Error!", "Cannot connect to the Miti Health server, please connect to a working Internet connection or recheck your internet connection and try registering again.",AlertDialogManager.AlertIconType.FAIL);
            }
        }
    }

    private class SyncUserToServerTask extends AsyncTask<Void, Void, String>
    {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(RegisterUserActivity.this);
            dialog.setIndeterminate(true);
            dialog.setTitle("Saving To Server");
            dialog.setMessage("Please wait as the entered information is saved to the server");
            dialog.setCancelable(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(Void... unused)
        {
            try {
                DatabaseHandler.Transaction txn = db.new Transaction();
                try
                {
                    // The transaction is ended in the finally whether the sync returns or throws.
                    sy.SyncAppUsersDeprecated(mFacilityId, db, txn.dbConn());
                } finally {
                    txn.end();
                }
            } catch (SyncActivity.MitiServerErrorException e) {
                onError(e.mErrorTitle, e.mErrorMessage);
            }
            return "done!";
        }

        @Override
        protected void onPostExecute(String result)
        {
            dialog.dismiss();
            // The flags argument is 0 here, so PinLoginActivity is passed without the new-task
            // flags that facility registration uses.
            alert.showAlertDialog(RegisterUserActivity.this, "Welcome to Miti Health", "Thank you " + txtUsername.getText().toString() + " for registering as a user with Miti Health, we warmly welcome you please click on O.K. to now login into the system",AlertDialogManager.AlertIconType.SUCCESS, RegisterUserActivity.this, PinLoginActivity.class, null, 0);
            super.onPostExecute(result);
        }
    }
}
