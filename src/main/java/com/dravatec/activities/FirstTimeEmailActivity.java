/*
 * First-run screen that takes an email address, checks it locally, then runs one of two server
 * tasks through a shared SyncActivity. The new-user button registers a pending admin user and
 * opens RegisterAdminInfoActivity with the returned pending id. The existing-user button looks up
 * the admin account and opens LoginAdminUserActivity with the returned username. Each task shows a
 * blocking progress dialog and stores its results in fields during doInBackground for
 * onPostExecute to read. Server errors are reported through onError, which hops to the UI thread.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.AlertDialogManager.AlertIconType;
import com.dravatec.utilities.PublicProcs;

public class FirstTimeEmailActivity extends SherlockActivity {
	/**
	 * Built at field initialisation with this activity and used by both tasks.
	 */
	private SyncActivity syncActivity = new SyncActivity(this);
	private AlertDialogManager alert = new AlertDialogManager();
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firsttime_register_admin_email);
		
		final TextView emailField = (TextView) findViewById(R.id.email_address);
		
		Button newUserButton = (Button) findViewById(R.id.new_user);
		newUserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				
				// The length check short-circuits, so the validator never sees empty text; invalid
				// input shows an alert and returns focus to the field.
				if (email.length() > 0 && PublicProcs.checkIfEmailIsValid(email)) {
					// A new task is created per click because an AsyncTask instance cannot be
					// executed twice.
					new SetupAdminUserTask().execute(email);
				}
				else {
					alert.showAlertDialog(FirstTimeEmailActivity.this, "Input Error!", 
							"Please enter a valid email", AlertIconType.FAIL);
					emailField.requestFocus();
				}
				
			}
		});
		
		Button existingUserButton = (Button) findViewById(R.id.existing_user);
		existingUserButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				
				if (email.length() > 0 && PublicProcs.checkIfEmailIsValid(email)) {
					new LoginAdminUserTask().execute(email);
				}
				else {
					alert.showAlertDialog(FirstTimeEmailActivity.this, "Input Error!", 
							"Please enter a valid email", AlertIconType.FAIL);
					emailField.requestFocus();
				}
				
			}
		});
	}

	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.loginmenu, menu);		
		PublicProcs.UpdateActionBar(this);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The MenuSettings result is ignored and the superclass result is returned.
		PublicProcs.MenuSettings(this, item);
		
		return super.onOptionsItemSelected(item);
	}
	
	
	private class LoginAdminUserTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private String mEmail, mUsername;
		
		@Override
		 protected void onPreExecute() {
			
			dialog = new ProgressDialog(FirstTimeEmailActivity.this);
			dialog.setIndeterminate(true);
			dialog.setTitle("Connecting to Server");
			dialog.setMessage("Pulling account information from the server...");
			// Not cancelable, so the user cannot leave the dialog while the request is running.
			dialog.setCancelable(false);
			dialog.show();
		}
		 
		@Override
		protected Boolean doInBackground(String... params) {
			
			String email = params[0]; 
			
			try {
				// r.result holds the username; a false result without an exception just returns
				// false, with no alert.
				SyncActivity.Result r = syncActivity.CheckIfAdminUserExists(email);
				if (r.success) {
					mEmail = email;
					mUsername = r.result;
				}
				return r.success;
			} catch (SyncActivity.MitiServerErrorException e) {
				// This runs off the UI thread, so onError posts the alert to it.
				onError(e.mErrorTitle, e.mErrorMessage);
				return false;
			}
		 
		}
		
		 
		@Override
		 protected void onPostExecute(Boolean success) {
			 
			dialog.dismiss();
			
			if (success) {
				Intent i = new Intent(getApplicationContext(), LoginAdminUserActivity.class);
				// These extra keys are the ones LoginAdminUserActivity reads in onCreate.
				i.putExtra("email_address", mEmail);
				i.putExtra("username", mUsername);
				startActivity(i);
				
			}
			
			super.onPostExecute(success);
		}

	}
	
	private class SetupAdminUserTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private String mEmail, mPendingId;
		
		@Override
		 protected void onPreExecute() {
			 
			dialog = new ProgressDialog(FirstTimeEmailActivity.this);
			dialog.setIndeterminate(true);
			dialog.setTitle("Saving To Server");
			dialog.setMessage("Please wait as a pending admin user is saved to the server"); 
			dialog.setCancelable(false);
			dialog.show();
		}
		 
		@Override
		protected Boolean doInBackground(String... params) {
		 
			String email = params[0];
			
			try {
				SyncActivity.Result r = syncActivity.RegisterPendingAdminUser(email, "");
				if (r.success) {
					// Here r.result holds the pending admin user's id.
					mPendingId = r.result;
					mEmail = email;
				}
				return r.success;
				
			} catch (SyncActivity.MitiServerErrorException e) {
				onError(e.mErrorTitle, e.mErrorMessage);
				return false;
			}
		 
		}
		
		 
		@Override
		 protected void onPostExecute(Boolean success) {
			 
			dialog.dismiss();
			
			// On failure only the progress dialog closes, and the user stays on this screen to
			// retry.
			if (success) {
				Intent i = new Intent(getApplicationContext(), RegisterAdminInfoActivity.class);
				i.putExtra("pending_id", mPendingId);
				i.putExtra("email_address", mEmail);
				startActivity(i);
				
			}
			
			super.onPostExecute(success);
		}

	}
	
	/**
	 * Called from doInBackground, so the alert is posted to the UI thread.
	 */
	public void onError(final String title, final String message) {
		final Context activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				alert.showAlertDialog(activity, title, message, AlertIconType.FAIL);
			}
		});
	}
}
