/*
 * Lock screen that signs a user in with a user name and PIN, or sends the app to first-run setup
 * when needed. onCreate reads the shared Metadata through the read-only database handler. With no
 * admin user, InitializeAppTask loads countries and facility types in one transaction and then
 * opens the first-time email screen. With no facility, it opens the facility chooser. doLogin
 * checks the credentials for the current facility, writes the user and country into Metadata
 * through the writable handler, and opens the main menu.
 */
package org.raltalor.clinic.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dravatec.R;
import com.dravatec.activities.ChooseFacilityActivity;
import com.dravatec.activities.FirstTimeEmailActivity;
import com.dravatec.activities.DravaTecBaseActivity;
import com.dravatec.activities.DravaTecMainActivity;
import com.dravatec.activities.RegisterUserActivity;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Country;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class PinLoginActivity extends DravaTecBaseActivity{
	
	private EditText mUserName;
	private EditText mPassword;
	private ImageButton mGoButton;
	private ImageButton mAboutButton;
	private ReadOnlyDatabaseHandler db;
	/**
	 * Built with this activity when the field is initialised; only InitializeAppTask uses it, for
	 * the country and facility-type syncs.
	 */
	private SyncActivity syncActivity = new SyncActivity(this);
	private ProgressDialog progDialog;

	/*alert dialog*/
	private static final int DIALOG_ALERT = 0;
	private final static String KEY_ALERT_MESSAGE = "alertMessage";
	private final static String KEY_ALERT_DIALOG_SHOWING = "alertDialogShowing";
	private final static String KEY_ALERT_DIALOG_TYPE = "alertDialogType";
	
	private String mAlertMessage;
	private AlertDialog mAlertDialog;
	/**
	 * Set true by showAlertDialog and cleared by its OK button or by cancel; it is saved so the
	 * dialog can be rebuilt after the activity is recreated.
	 */
	private boolean mAlertDialogShowing;
	/** Track which kind of alert dialog (if any) is currently showing */
	private int mAlertDialogType;
	
	private AlertDialogManager alert = new AlertDialogManager();

	
	/**
	 * Saves the three alert fields so onRestoreInstanceState can show the same message again, for
	 * example after a rotation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_ALERT_DIALOG_TYPE, mAlertDialogType);
		outState.putBoolean(KEY_ALERT_DIALOG_SHOWING, mAlertDialogShowing);
		outState.putString(KEY_ALERT_MESSAGE, mAlertMessage);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mAlertMessage = savedInstanceState.getString(KEY_ALERT_MESSAGE);
		mAlertDialogType = savedInstanceState.getInt(KEY_ALERT_DIALOG_TYPE);
		mAlertDialogShowing = savedInstanceState
				.getBoolean(KEY_ALERT_DIALOG_SHOWING);

		// Only the DIALOG_ALERT type is rebuilt; any other stored type is ignored.
		if (mAlertDialogShowing) {
			switch (mAlertDialogType) {
			case DIALOG_ALERT:
				showAlertDialog(mAlertMessage);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_screen);	
		
		//get database handler instance
		db = ReadOnlyDatabaseHandler.getInstance(this);
		
		//get all database information from db metadata
		Metadata meta = Metadata.getInstance(db);
		// Facility and admin user are looked up by the ids stored in Metadata. The branch below
		// runs first-run initialization when there is no admin user, and opens the facility
		// chooser when there is an admin but no facility. Otherwise the login form stays.
		Facility f = db.getFacility(meta.getFacilityID());
		AdminUser au = db.getAdminUser(meta.getAdminUserID());
		
		//check for null values and initialize database if neccessary
		if(meta == null || meta.getAdminUserID().equals(AdminUser.Id.NULL) || 
				au == null){
			// load countries and facility-types
			new InitializeAppTask().execute();
		}else if(meta.getFacilityID().equals(Facility.Id.NULL) || f == null){
			//allow administrator user to choose facility
			ChooseFacilityActivity.loadFacilitiesAndLaunchActivity(this, this, meta.getAdminUserID());
		}
		
		mAboutButton = (ImageButton) findViewById(R.id.about_button);
		mAboutButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showAboutDialog();
			}

		});

		//load button to register user
		Button btnRegisterUser=(Button) findViewById(R.id.btnRegisterFromLoginUser);
			// finish() takes the lock screen off the back stack, so pressing back from
			// registration does not return here.
			btnRegisterUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),RegisterUserActivity.class);
	            startActivity(i);
	            finish();
			}
		});

		// Wires the Go button and the PIN field's Done key to doLogin.
		prepareForLogin();
		
		// Sets the user id held by Metadata to AppUser.Id.NULL with the admin flag false; doLogin
		// later replaces it with the signed-in user's id.
		meta.setUserID(AppUser.Id.NULL.val(), false);
		// if user is already logged in, go straight to main-menu
		if(!meta.getUserID().equals(AppUser.Id.NULL)){
			Intent i = new Intent(getApplicationContext(), DravaTecMainActivity.class);
            startActivity(i);
            finish();
		} 
	}

    /**
     * The crash manager is registered on every resume, not only in onCreate.
     */
    @Override protected void onResume() {
        super.onResume();
        checkForCrashes();
    }
    private void checkForCrashes() {
    	final Context appContext = getApplicationContext();
        // The listener's getDescription text is attached to crash reports. It holds the facility,
        // user and admin ids plus the app's recent log lines.
        CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", new CrashManagerListener() {
            @Override
            public String getDescription() {
                StringBuilder log = new StringBuilder();
                // Reassigns the activity's db field, using the application context rather than the
                // activity.
                db = ReadOnlyDatabaseHandler.getInstance(appContext);
        		Metadata meta = Metadata.getInstance(db);
        		Facility f = db.getFacility(meta.getFacilityID());
                if (f!=null) {
                	// For a facility with id 12 named Central, this appends "Facility id: 12" and
                	// "Facility name: Central" on separate lines.
                	log.append(String.format("Facility id: %d\nFacility name: %s\n", f.getId().val(), f.getName()));
                }
                log.append(String.format("User id: %d\nAdmin user id: %d\n\n", meta.getUserID().val(), meta.getAdminUserID().val()));
                try {
                    // "logcat -d" dumps the current log buffer and exits. The filter "Miti:D *:S"
                    // keeps the Miti tag at debug level and above and silences every other tag.
                    Process process = Runtime.getRuntime().exec("logcat -d Miti:D *:S");
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        log.append(line);
                        log.append(System.getProperty("line.separator"));
                    }
                    // An IOException is swallowed, so the description still returns whatever
                    // metadata and log lines were gathered before it.
                    bufferedReader.close();
                } catch (IOException ignore) {
                }
                return log.toString();
            }
        });
    }

	private void prepareForLogin() {
		mPassword = (EditText) findViewById(R.id.pin);
		mUserName = (EditText) findViewById(R.id.username);

		mGoButton = (ImageButton) findViewById(R.id.go_button);

		mGoButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doLogin();
			}

		});

		// Pressing Done on the PIN keyboard logs in the same way as the Go button. Returning false
		// leaves the default editor handling in place.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only IME_ACTION_DONE triggers a login; other editor actions do nothing here.
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					doLogin();
				}

				return false;
			}
		});
	}

	private void doLogin() {
		
		Metadata meta = Metadata.getInstance(db);
		// Both inputs are trimmed, so leading or trailing spaces in the name or PIN do not affect
		// the match.
		String uname = mUserName.getText().toString().trim();
		String pcode = mPassword.getText().toString().trim();
		// The lookup is limited to the facility stored in Metadata; a null result means no user
		// matched the name and PIN.
		AppUser user = db.returnUserDetailsIfExists(meta.getFacilityID(), uname, pcode, false);
		if(user != null){
			AppUser.Id userid=user.getId();
			Facility f = db.getFacility(meta.getFacilityID());
			// The session's country is taken from the current facility.
			Country.Id countryID = f.getCountryId();

			// The user id and admin flag are set on Metadata and then persisted through the
			// writable DatabaseHandler, since db is the read-only handler.
			meta.setUserID(userid.val(), user.getIsAdminUser());
			meta.setCountryID(countryID);
			DatabaseHandler dbWrite = DatabaseHandler.getInstance(this);
			dbWrite.saveMetadata(meta);
			
			Intent i = new Intent(getApplicationContext(), DravaTecMainActivity.class);
            startActivity(i);
            finish();  
		}else{
			// A failed login uses AlertDialogManager, not showAlertDialog, so this message is not
			// part of the saved dialog state.
			alert.showAlertDialog(PinLoginActivity.this,
					 "Incorrect Login!", "Please check and re-enter your credentials again !", AlertDialogManager.AlertIconType.FAIL);
		}
		
	}
	
	/**
	 * This displays the alert message
	 * @param message
	 * 			it contains messages to be displayed
	 * */
	private void showAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.alert_dialog_message,null);
		TextView tv = (TextView) view.findViewById(R.id.alertMessage);
		
		tv.setText(message);
		builder.setView(view);
		builder.setCancelable(true)
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int id) {
						mAlertDialogShowing = false;
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mAlertDialogShowing = false;
            }
        });
		// mAlertDialogShowing and mAlertMessage are set after show(), so a later
		// onSaveInstanceState records this dialog for restoring.
		mAlertDialog = builder.create();
		mAlertDialog.show();

		mAlertDialogShowing = true;
		mAlertMessage = message;
	}
	
	/**
	 * Shows the about dialog
	 */
	protected void showAboutDialog() {
		
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View aboutView = inflater.inflate(R.layout.about, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(PinLoginActivity.this);
		builder.setView(aboutView);

		WebView webView = (WebView) aboutView.findViewById(R.id.about_web_view);
		// Loads the about.html page bundled in the app's assets.
		webView.loadUrl("file:///android_asset/about.html");

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs the first-run data load off the UI thread, behind a progress dialog, and then moves to
	 * the first-time email screen.
	 */
	private class InitializeAppTask extends	AsyncTask<Void, Void, String> {
		
		@Override
		protected void onPreExecute() {
			progDialog = new ProgressDialog(PinLoginActivity.this);
			progDialog.setIndeterminate(true);
			progDialog.setMessage("Initializing app, please wait!");
			// The dialog cannot be cancelled, so the user cannot act before the reference data has
			// loaded.
			progDialog.setCancelable(false);//disable cancel
			progDialog.show();	
		}

		@Override
		protected String doInBackground(Void... arg0) {
			DatabaseHandler db = DatabaseHandler.getInstance(PinLoginActivity.this);
			// Both syncs share one transaction's connection. The finally block ends the
			// transaction even if a sync throws.
			DatabaseHandler.Transaction txn = db.new Transaction();
			try{
				syncActivity.SyncCountries(getResources(), db,txn.dbConn());
				syncActivity.SyncFacilityTypes(getResources(), db,txn.dbConn());
			}finally{
				txn.end();
			}
			return "done!";
		}

		@Override
		protected void onPostExecute(String result) {
			//hide progress dialog
			progDialog.dismiss();
			
			//once app has been initialized load the firstTimeEmailActivity
			Intent i = new Intent(getApplicationContext(),FirstTimeEmailActivity.class);
            // finish() keeps the user from navigating back to this lock screen during setup.
            startActivity(i);
            finish();
			super.onPostExecute(result);
		}
		
		
	}//end async task
}
