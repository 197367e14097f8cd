/*
 * Login screen for an existing admin user that shows the email and username from the intent as
 * read-only fields and sends the email with the typed pin to the server. The background task
 * authenticates and syncs the admin user inside one database transaction, storing the admin id in
 * metadata on that transaction's connection. On success the UI thread also saves the id to the
 * default connection's metadata, then hands off to ChooseFacilityActivity to load facilities.
 */
package com.dravatec.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.AlertDialogManager.AlertIconType;
import com.dravatec.utilities.PublicProcs;

public class LoginAdminUserActivity extends SherlockActivity implements OnErrorHandler {
	
	private EditText mEmailField, mUsernameField, mPassword;
	private String mEmail, mUsername;
	private ImageButton mGoButton;
	
	private DatabaseHandler db;
	
	
	private SyncActivity syncActivity = new SyncActivity(this);
	private AlertDialogManager alert = new AlertDialogManager();
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pin_only_lock_screen);
		
		db = DatabaseHandler.getInstance(this);
		
		// getExtras must be non-null: this screen expects to be started with email_address and
		// username extras, as FirstTimeEmailActivity does.
		mEmail = getIntent().getExtras().getString("email_address");
		mEmailField = (EditText) findViewById(R.id.email);
		mEmailField.setText(mEmail);
		// Disabled and unfocusable, so the pin is the only editable field.
		mEmailField.setEnabled(false);
		mEmailField.setFocusable(false);
		
		mUsername = getIntent().getExtras().getString("username");
		mUsernameField = (EditText) findViewById(R.id.username);
		mUsernameField.setText(mUsername);
		mUsernameField.setEnabled(false);
		mUsernameField.setFocusable(false);
		
		mPassword = (EditText) findViewById(R.id.pin);
		mGoButton = (ImageButton) findViewById(R.id.go_button);
		mGoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doLogin();
			}
			
		});
		
	}
	
	private void doLogin() {
		// Trimmed but not checked locally, so an empty pin is still sent to the server.
		String passcode = mPassword.getText().toString().trim();
		new LoginAdminUserTask().execute(mEmail, passcode);
			
	}

	
	private class LoginAdminUserTask extends AsyncTask<String, Void, Boolean> {
		private ProgressDialog dialog;
		private AdminUser.Id mAdminUserId;

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(LoginAdminUserActivity.this);
			dialog.setIndeterminate(true);
			dialog.setTitle("Logging In");
			dialog.setMessage("Authenticating with the server...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			String email = params[0];
			String password = params[1];

			try {
				// One transaction covers both the sync and the metadata write; every call below
				// goes through txn.dbConn().
				final DatabaseHandler.Transaction txn = db.new Transaction();
				try {
					AdminUser adminUser = syncActivity.AuthenticateAndSyncAdminUser(email, password, db, txn.dbConn());
					mAdminUserId = adminUser.getId();
					Metadata md = Metadata.getInstance(db, txn.dbConn());
					md.setAdminUserID(mAdminUserId);
					db.saveMetadata(md, txn.dbConn());
				} finally {
					// end runs in finally so the transaction is closed even when authentication
					// throws.
					txn.end();
				}
				
 				return true;
			} catch (SyncActivity.MitiServerErrorException e) {
				// Only server errors are caught; onError posts the alert to the UI thread because
				// this is a background thread.
				onError(e.mErrorTitle, e.mErrorMessage);
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean success) {

			// Closed before the outcome is handled, on both success and failure.
			dialog.dismiss();

			if (success) {
				// Store the admin user on the default connection's metadata as well.
				Metadata md = Metadata.getInstance(db);
				md.setAdminUserID(mAdminUserId);
				db.saveMetadata(md); 
				// Facilities load only after the admin id is saved on both connections.
				ChooseFacilityActivity.loadFacilitiesAndLaunchActivity(LoginAdminUserActivity.this, LoginAdminUserActivity.this, mAdminUserId);
			}

			super.onPostExecute(success);
		}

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
		
		PublicProcs.MenuSettings(this, item);
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onError(final String title, final String message) {
		final Context activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				alert.showAlertDialog(activity, title, message, AlertIconType.FAIL);
			}
		});
	}
	
}
