/*
 * Collects the details for a pending admin user and registers that user with the server. The
 * button handler checks the email, phone, username and PIN fields in that order. It stops at the
 * first failure with an alert and focuses the failing field. If all checks pass, it starts
 * RegisterAdminUserTask. The task sends the data through SyncActivity, stores the new admin
 * locally and records the admin id in metadata before handing off to facility selection. Server
 * errors from the background thread reach the user through onError, which posts the alert to the
 * UI thread.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.PublicProcs;

public class RegisterAdminInfoActivity extends SherlockActivity implements OnErrorHandler {

	// Alert Dialog Manager
	private AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Does the server call in RegisterAdminUserTask. It is built with this activity.
	 */
	private SyncActivity sy = new SyncActivity(this);
	private DatabaseHandler db;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db =DatabaseHandler.getInstance(this);
        setContentView(R.layout.firsttime_register_admin_info);
        
	      //user input fields-firsttime registration
	        final EditText email = (EditText)findViewById(R.id.txtEmail);
	        // The starting intent must carry both the "email_address" and "pending_id" extras. The
	        // email only prefills the field and can still be edited.
	        email.setText(getIntent().getExtras().getString("email_address"));
	        final String pending_id = getIntent().getExtras().getString("pending_id");  
	        final EditText phone = (EditText)findViewById(R.id.txtPhone);
	        final EditText username = (EditText)findViewById(R.id.txtUserName);
	        final EditText userPIN = (EditText)findViewById(R.id.txtUserPin);
	        final EditText txtUserPinConfirm = (EditText)findViewById(R.id.txtConfirmUserPin);
	        Button btnCreateNewUser = (Button)findViewById(R.id.btnRegisterUser);
	        
	        btnCreateNewUser.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
			        // Check that the email is valid
		        	String enteredEmail = email.getText().toString().trim();
		        	// A blank email or one that fails PublicProcs.checkIfEmailIsValid goes to the
		        	// alert in the else branch below.
		        	if(enteredEmail.length() > 0 && PublicProcs.checkIfEmailIsValid(enteredEmail))
		        	{
		        		
		        		String enteredPhone = phone.getText().toString().trim();
		        		
		        		// Only the trimmed length is checked. For example, "1234" is rejected and
		        		// "12345" is accepted.
		        		if(enteredPhone.length() <= 4)
		        		{
		        			alert.showAlertDialog(RegisterAdminInfoActivity.this, "Input Error!","Please enter a valid phone number", AlertDialogManager.AlertIconType.FAIL);
		        	        phone.requestFocus();
		        			return;
		        		}
		        		
		        		if(enteredPhone.length() > 4)
		        		{
		        			
		        		}
		        		
		        		String enteredUsername = username.getText().toString().trim();
		        		// After trimming, a username made only of spaces counts as empty.
		        		if(enteredUsername.length()<=0)
		        		{
		        			alert.showAlertDialog(RegisterAdminInfoActivity.this, "Input Error!!","Please enter a valid username", AlertDialogManager.AlertIconType.FAIL);
		        	        username.requestFocus();
		        			return;
		        		}
		        		

					String enteredPin = userPIN.getText().toString()
							.trim();
					String pinConfirm = txtUserPinConfirm.getText()
							.toString().trim();
					// Only the trimmed length is checked: 6 or more characters are needed.
					if (enteredPin.length() < 6) {
						alert.showAlertDialog(RegisterAdminInfoActivity.this,
								"Input Error!!",
								"Please enter a valid user pin with 6 or more numbers",
								AlertDialogManager.AlertIconType.FAIL);
						userPIN.requestFocus();
		        			return;
		        		}

						if (pinConfirm.length() < 6) {
							alert.showAlertDialog(RegisterAdminInfoActivity.this,
									"Input Error!!",
									"Please re-enter your pin to continue",
									AlertDialogManager.AlertIconType.FAIL);
							txtUserPinConfirm.requestFocus();
							return;
						}

					// Compared ignoring case. On a mismatch, only the confirmation field is
					// cleared for re-entry.
					if (!enteredPin.equalsIgnoreCase(pinConfirm)) {
						alert.showAlertDialog(RegisterAdminInfoActivity.this,
								"Pin Error!!",
								"The two PINS dont match, please re-enter them again!!",
								AlertDialogManager.AlertIconType.FAIL);
						txtUserPinConfirm.setText("");
		        			txtUserPinConfirm.requestFocus();
		        			return;
		        		}
		        		
		        		
		        		
		        		// The argument order must match the indexes doInBackground reads: pending
		        		// id, email, phone, username, PIN.
		        		new RegisterAdminUserTask().execute(pending_id,enteredEmail,enteredPhone,enteredUsername,enteredPin);
		        		
		        	}
		        	else
		        	{
		        		alert.showAlertDialog(RegisterAdminInfoActivity.this, "Input Error!","Please enter a valid email", AlertDialogManager.AlertIconType.FAIL);
		        	    email.requestFocus();
		        		return;
		        	}
	            		
	            }
	        });
		
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.loginmenu, menu);
		// Updates the action bar through PublicProcs after the login menu is inflated.
		PublicProcs.UpdateActionBar(this);
		return true;
	}
    
    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}



	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions are handled by PublicProcs. The superclass result is returned unchanged.
		PublicProcs.MenuSettings(this, item);
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onError(final String title, final String message) {
		final Context activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alert.showAlertDialog(activity, title, message, AlertDialogManager.AlertIconType.FAIL);
			}
		});
	}

	private class RegisterAdminUserTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private AdminUser.Id mAdminUserId;
		private String mMessage;
		/**
		 * Set when a server exception has already shown its alert, so onPostExecute does not show
		 * a second one.
		 */
		private boolean mErrorShown;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RegisterAdminInfoActivity.this);
			dialog.setIndeterminate(true);
			dialog.setTitle("Saving To Server");
			dialog.setMessage("Please wait as a pending admin user is saved to the server");
			// Non-cancelable, so the user waits for the server reply before changing anything.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String pendingId = params[0];
			String email = params[1];
			String phone = params[2];
			String username = params[3];
			String password = params[4];
			
			boolean success;
			try {
				SyncActivity.Result result = sy.RegisterAdminUser(pendingId, email, phone, username, password);
				success = result.success;
				if (success) {
					// The server result string holds the new admin id. It is stored with the
					// entered PIN as the password.
					mAdminUserId = AdminUser.Id.parse(result.result);
					AdminUser admin = new AdminUser(mAdminUserId, email, phone, username, password, null);
					db.addAdminUser(admin);
				}
				// Kept so onPostExecute can explain a failure the server reported without
				// throwing.
				mMessage = result.message;
			} catch (SyncActivity.MitiServerErrorException e) {
				success = false;
				mErrorShown = true;
				// The user sees the server error through onError, because this method runs off the
				// UI thread.
				onError(e.mErrorTitle, e.mErrorMessage);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			dialog.dismiss();
			if (success) {
				// Set admin's user ID in local metadata
				Metadata md = Metadata.getInstance(db);
				// The admin id is saved to metadata before facility loading, so the next steps can
				// read it.
				md.setAdminUserID(mAdminUserId);
				db.saveMetadata(md);
				ChooseFacilityActivity.loadFacilitiesAndLaunchActivity(RegisterAdminInfoActivity.this, RegisterAdminInfoActivity.this, mAdminUserId);
			} else if (!mErrorShown) {
				// Falls back to a generic support message when the server gave no text.
				if (mMessage == null || mMessage.length() == 0) {
					mMessage = "Server error. Please contact Acme Care support.";
				}
				alert.showAlertDialog(RegisterAdminInfoActivity.this, "Registration error!", mMessage, AlertDialogManager.AlertIconType.FAIL);
			}
			super.onPostExecute(success);
		}
	}
}
