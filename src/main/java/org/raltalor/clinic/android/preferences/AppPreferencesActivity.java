/*
 * Implements the app's settings screen on a preference XML resource, adding database export/import
 * and a PIN change to the usual preference summaries. onCreate wires click and change listeners
 * and shows or removes entries depending on the current user held by Metadata. Export copies the
 * SQLite file and emails it, while import picks a file, checks its tables, replaces the live
 * database and restarts the process. A PIN change goes from showInputDialog to onPasswordChanged
 * and on to SyncUserToServerTask, which all share the changePasswordDialog field and the
 * error-view ids.
 */
package org.raltalor.clinic.android.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dravatec.CheckInternetConnection;
import com.dravatec.R;
import com.dravatec.activities.SyncActivity;
import com.dravatec.classes.AdminUser;
import com.dravatec.classes.AppUser;
import com.dravatec.classes.Facility;
import com.dravatec.classes.Metadata;
import com.dravatec.database.DatabaseHandler;
import com.dravatec.database.ReadOnlyDatabaseHandler;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Preference activity that also listens to shared-preference changes, but only while resumed, so
 * the summary text follows edits made on this screen.
 */
public class AppPreferencesActivity extends SherlockPreferenceActivity implements
SharedPreferences.OnSharedPreferenceChangeListener {
  
	/**
	 * Keys matching the preference XML, used both with findPreference and to route
	 * onSharedPreferenceChanged.
	 */
	public static String KEY_PIN = "pin";
	public static String KEY_ADMIN_PIN = "admin_pin";
	public static String KEY_SERVER = "server";
	public static String KEY_USERNAME = "username";
	public static String KEY_PASSWORD = "password";
	public static String KEY_SAVED_SEARCH = "saved_search";
	public static String KEY_PROGRAM = "program";
	public static String KEY_PROVIDER = "provider";
	public static String KEY_COHORT = "cohort";
	public static String KEY_INFO = "info";
	public static String KEY_EXPORT_DB = "export_db";
	public static String KEY_IMPORT_DB = "import_db";
	public static String KEY_CHANGE_PASSWORD = "change_password";
	public static String KEY_USE_SAVED_SEARCHES = "use_saved_searches";
	public static String KEY_KEYSTORE_PASSWORD = "keystore_password";
	public static String KEY_ENCRYPTION_CODE = "encryption_code";
	   
	
	/**
	 * The change-PIN dialog while it is showing; set in showInputDialog, cleared on dismiss, and
	 * read by onPasswordChanged and by the sync task's onPostExecute.
	 */
	AlertDialog changePasswordDialog;
	private boolean mFirstRun;
	private AlertDialogManager alert = new AlertDialogManager();
	/**
	 * Used from the background task to push password changes to the server.
	 */
	private SyncActivity syncActivity = new SyncActivity(AppPreferencesActivity.this);
	private ReadOnlyDatabaseHandler mDb;
	private Metadata mMd;
	/**
	 * Generated ids of the three red error TextViews, assigned in showInputDialog;
	 * onPasswordChanged looks them up through changePasswordDialog, so the dialog must have been
	 * built first.
	 */
	private int mOldPinErrorId;
	private int mNewPinErrorId;
	private int mConfirmPinErrorId;


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first BACK event (repeat count 0) finishes the activity; repeated BACK events
		// and all other keys go to the superclass.
		boolean handled = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackButton();
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	private void onBackButton() {
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen ps = (PreferenceScreen) findPreference(KEY_INFO);
		String versionID = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			// For example, versionName "2.1" and versionCode 14 give " v2.1(14)", which is
			// appended to the app name on the info entry.
			versionID = " v" + pi.versionName + "(" + pi.versionCode + ")";
		} catch (PackageManager.NameNotFoundException e) {

		}
		// If the package lookup fails, versionID stays empty and the title is just the app name.
		ps.setTitle(getString(R.string.app_name) + versionID);

		setTitle("Acmecare Settings");
		
		mDb = ReadOnlyDatabaseHandler.getInstance(this);
        mMd = Metadata.getInstance(mDb);
        
        PreferenceCategory categoryChkBoxAdmin = (PreferenceCategory) findPreference("parent");
        PreferenceScreen changePasswordPrefSc = (PreferenceScreen) findPreference(KEY_CHANGE_PASSWORD);
        
        // With no logged-in user the change-PIN entry is removed; otherwise tapping it opens the
        // PIN dialog.
        if (mMd.getUserID().equals(AppUser.Id.NULL)) {
        	categoryChkBoxAdmin.removePreference(changePasswordPrefSc);
        } else {
        	changePasswordPrefSc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				showInputDialog("Change Password", "OK");
    				return true;
    			}
    		});
        }
        
        PreferenceScreen exportDbPrefSc = (PreferenceScreen) findPreference(KEY_EXPORT_DB);
		exportDbPrefSc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Activity context = AppPreferencesActivity.this;
				// Export copies the raw database file from the app's database directory into the
				// attachments folder under a new name.
				File dbFile = getDatabasePath("dravatec_db");
				Metadata md = Metadata.getInstance(mDb);
				Facility fac = mDb.getFacility(md.getFacilityID());
				AdminUser adminUser = mDb.getAdminUser(md.getAdminUserID());
				DateTime currentTime = DateTime.now();
				// Hour and minute use %d, so they are not zero-padded; facility "North" at 9:05
				// gives "North-<date>-9h5m.db", with the date part formatted by Util.dateAsString.
				String outputFileName = String.format("%s-%s-%dh%dm.db", 
						fac.getName(), Util.dateAsString(currentTime), currentTime.hourOfDay().get(), currentTime.minuteOfHour().get());
				File outputDbFile = new File(Util.getAttachmentsPath(context), outputFileName);
				// An IOException is logged and shown to the user, and no email is sent.
				try {
					FileInputStream in = new FileInputStream(dbFile);
					FileOutputStream out = new FileOutputStream(outputDbFile);
					Util.copyFile(in, out);
				} catch (IOException e) {
					Log.e("Acmecare", "Error when exporting db", e);
					Toast.makeText(context, "Error occurred when exporting database", Toast.LENGTH_LONG).show();
					// Returning true still marks the click as handled even though nothing was
					// exported.
					return true;
				}

				ArrayList<Uri> uris = new ArrayList<Uri>(1);
				// The copy is shared as a FileProvider content URI, so the mail app reads it
				// through the provider; the authority string has to match a provider declared in
				// the manifest.
				uris.add(FileProvider.getUriForFile(context, "com.dravatec.fileprovider", outputDbFile));
				// The export is addressed to the email of the facility's admin user taken from
				// Metadata.
				Util.sendEmailWithAttachments(context, "Acmecare database export " + outputFileName, 
						adminUser.getEmail(), null, null, uris);
				
				return true;
			}
		});
        
        // Import first asks for confirmation because it overwrites the current data; only OK opens
        // the file chooser.
        PreferenceScreen importDbPrefSc = (PreferenceScreen) findPreference(KEY_IMPORT_DB);
        importDbPrefSc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Activity context = AppPreferencesActivity.this;
				AlertDialog.Builder dlg = new AlertDialog.Builder(context);
				dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            	callChooseActionIntent();
		            }
				});
				
				dlg.setTitle("Would you like to continue?");
				dlg.setMessage("This operation will erase old data");
				dlg.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }
				});
		        
				AlertDialog alert = dlg.create();
				alert.show();
				return true;
			}
			
			private void callChooseActionIntent() {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("application/octet-stream");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				Intent chooseFile = Intent.createChooser(intent, "Pick file with Acmecare database");
				// Request code 1 is the value onActivityResult checks before handling the chosen
				// file.
				startActivityForResult(chooseFile, 1);
			}
		});
        
        // These three switches are facility-level settings kept in the database, not in shared
        // preferences.
        for (final String settingName : new String[] {
        	    "only_admin_can_modify_item_quantities", 
        	    "only_admin_can_receive_reorder_items",
        	    "only_admin_can_see_financial_reports"
        }) {
        	CheckBoxPreference onlyAdminCanAdjustCheckBox = (CheckBoxPreference) findPreference(settingName);

        	// Shown only when a user is logged in and that user is an admin; otherwise each
        	// checkbox is removed from the category.
        	if (mMd.getUserID().equals(AppUser.Id.NULL) || !mMd.isUserAdmin())
        		categoryChkBoxAdmin.removePreference(onlyAdminCanAdjustCheckBox);
        	else {
        		// The stored value is a string, and the box is ticked only when it equals "true"
        		// exactly.
        		onlyAdminCanAdjustCheckBox.setChecked(mDb.getSettingsValue(mMd.getFacilityID(), settingName).equals("true"));

        		onlyAdminCanAdjustCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        			@Override
        			public boolean onPreferenceChange(Preference preference, Object newValue) {
        				DatabaseHandler db = DatabaseHandler.getInstance(AppPreferencesActivity.this);
        				// A CheckBoxPreference passes a Boolean, so toString writes "true" or
        				// "false", matching the check above; returning true also lets the
        				// preference keep its new state.
        				db.setSettingsValue(mMd.getFacilityID(), settingName, newValue.toString());
        				return true;
        			}
        		});
        	}
        }

		
		// Fills the initial summaries; after this, changes refresh them through
		// onSharedPreferenceChanged.
		updateUsername();
		updatePassword();
		updateSavedSearch();
		updateProvider();
		updateProgram();
		updatePin();
	}
	
	/**
	 * Clears all three error labels, then checks in order: old PIN against the stored passcode,
	 * new PIN length, confirm length, and equality. The first failing check shows its message. It
	 * returns true only when the sync task has been started, not when the change succeeded. The
	 * dialog stays open either way.
	 */
	public boolean onPasswordChanged(String oldPass, String newUserPass, String confirmUserPass) {
		boolean readyToSync = false;
		AppUser user = mDb.getUser(mMd.getUserID());
		
		// Example: correct old PIN and new PIN "12345" (length 5) show only the new-PIN error and
		// return false.
		int[] errorsIds = new int[] {mOldPinErrorId, mNewPinErrorId, mConfirmPinErrorId};
		for (int id : errorsIds) {
			TextView errorMessage = (TextView)changePasswordDialog.findViewById(id);
			errorMessage.setVisibility(View.GONE);
		}
		
		// A missing user record is handled the same as a wrong old PIN.
		if(user!=null && mDb.passwordMatches(oldPass, user.getPasscode())){	

			if(newUserPass.length() < 6){

				CharSequence errorMessageText = "Please enter a valid new user pin with 6 or more numbers";

				TextView errorMessage = (TextView)changePasswordDialog.findViewById(mNewPinErrorId);
				errorMessage.setVisibility(View.VISIBLE);
				errorMessage.setText(errorMessageText);

			}
			else if(confirmUserPass.length() < 6){

				CharSequence errorMessageText = "Please re-enter your new pin to continue";

				TextView errorMessage = (TextView)changePasswordDialog.findViewById(mConfirmPinErrorId);
				errorMessage.setVisibility(View.VISIBLE);
				errorMessage.setText(errorMessageText);

			}
			else if(!newUserPass.equalsIgnoreCase(confirmUserPass)){

				CharSequence errorMessageText = "The two PINS dont match, please re-enter them again!";

				TextView errorMessage = (TextView)changePasswordDialog.findViewById(mConfirmPinErrorId);
				errorMessage.setVisibility(View.VISIBLE);
				errorMessage.setText(errorMessageText);

			}
			else {
				// The task is passed to CheckInternetConnection rather than executed here; on
				// success its onPostExecute dismisses this dialog.
				new CheckInternetConnection(this, new SyncUserToServerTask(oldPass, newUserPass), true, null).execute();
				
				readyToSync=true;
			}
					 				  		 
		}else{

			CharSequence errorMessageText = "The old password was entered incorrectly";
			TextView errorMessage = (TextView)changePasswordDialog.findViewById(mOldPinErrorId);
			errorMessage.setVisibility(View.VISIBLE);
			errorMessage.setText(errorMessageText);

		}
		
		return readyToSync;
	}
	
	/**
	 * Displays an edit dialog
	 * @param dialogName The name of the dialog that's being displayed, optional
	 * @param positiveButtonName The name of the positive button, optional
	 */
	private void showInputDialog(String dialogName, String positiveButtonName) {
		
		// Builds three labelled numeric password fields, each followed by a hidden red error label
		// whose generated id is stored in a field for onPasswordChanged.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(dialogName);
		
		LinearLayout linearLayoutRoot= new LinearLayout(this);
		linearLayoutRoot.setOrientation(LinearLayout.VERTICAL);
		
		TextView oldPasswordTextView = new TextView(this);
		linearLayoutRoot.addView(oldPasswordTextView);
		oldPasswordTextView.setTextSize(18);
		oldPasswordTextView.setPadding(0, 16, 0, 0);
		oldPasswordTextView.setText("Old PIN:");
		
		final EditText oldPinInput = new EditText(this);
		// Numeric keypad with masked characters for every PIN field.
		oldPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		oldPinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		linearLayoutRoot.addView(oldPinInput);
		
		TextView oldPasswordErrorDisplayView = new TextView(this);
		oldPasswordErrorDisplayView.setTextColor(Color.RED);
		// View.generateViewId gives ids that do not clash with other generated ids, so
		// findViewById on the dialog finds exactly this label.
		oldPasswordErrorDisplayView.setId(View.generateViewId());
		mOldPinErrorId = oldPasswordErrorDisplayView.getId();
		oldPasswordErrorDisplayView.setVisibility(View.GONE);
		linearLayoutRoot.addView(oldPasswordErrorDisplayView);
		
		TextView newPasswordTextView = new TextView(this);
		linearLayoutRoot.addView(newPasswordTextView);
		newPasswordTextView.setTextSize(18);
		newPasswordTextView.setPadding(0, 16, 0, 0);
		newPasswordTextView.setText("New PIN:");
		
		final EditText newPinInput = new EditText(this);
		newPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		newPinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		linearLayoutRoot.addView(newPinInput);
		
		TextView newPasswordErrorDisplayView = new TextView(this);
		newPasswordErrorDisplayView.setTextColor(Color.RED);
		newPasswordErrorDisplayView.setId(View.generateViewId());
		mNewPinErrorId = newPasswordErrorDisplayView.getId();
		newPasswordErrorDisplayView.setVisibility(View.GONE);
		linearLayoutRoot.addView(newPasswordErrorDisplayView);
		
		TextView confirmPasswordTextView  = new TextView(this);
		confirmPasswordTextView.setTextSize(18);
		confirmPasswordTextView.setPadding(0, 16, 0, 0);
		confirmPasswordTextView.setText("Confirm new PIN:");
		
		final EditText confirmPinInput = new EditText(this);
		confirmPinInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		confirmPinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
		
		TextView confirmPasswordErrorDisplayView = new TextView(this);
		confirmPasswordErrorDisplayView.setTextColor(Color.RED);
		confirmPasswordErrorDisplayView.setId(View.generateViewId());
		mConfirmPinErrorId = confirmPasswordErrorDisplayView.getId();
		confirmPasswordErrorDisplayView.setVisibility(View.GONE);
		
		linearLayoutRoot.addView(confirmPasswordTextView);
		linearLayoutRoot.addView(confirmPinInput);
		linearLayoutRoot.addView(confirmPasswordErrorDisplayView);
		
		dialog.setView(linearLayoutRoot);
		
		// A null listener still creates the button; its real click listener is installed once the
		// dialog is shown.
		dialog.setPositiveButton(positiveButtonName, null);
		
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(oldPinInput.getWindowToken(), 0); 
			}
		});
		
		// Cancel and dismiss both hide the keyboard; dismiss also clears changePasswordDialog, so
		// it is null whenever no PIN dialog is open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(oldPinInput.getWindowToken(), 0); 
				changePasswordDialog = null;
			}
		});
		
		changePasswordDialog = dialog.create();
		// the positive button is wired here so a failed validation keeps the dialog open
        changePasswordDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the button only after the dialog has been shown, which is why
                // this lookup sits in the show listener.
                Button b = changePasswordDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String oldPin = oldPinInput.getText().toString();
                        String newPin= newPinInput.getText().toString();
                        String confirmPin = confirmPinInput.getText().toString();

                        // The return value is ignored here; the dialog is closed only by the sync
                        // task on success or by Cancel.
                        AppPreferencesActivity.this.onPasswordChanged(oldPin, newPin, confirmPin);
                    }
                });
            }
        });
		changePasswordDialog.show();
		
		// Layout params exist only once the view is attached by show(), so the margins are set
		// afterwards; they are raw pixel values, and the cast assumes the dialog's container uses
		// margin params.
		ViewGroup.LayoutParams newLayoutParams = linearLayoutRoot.getLayoutParams();
		ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) newLayoutParams;
		mp.leftMargin = 16;
		mp.rightMargin = 16;
		mp.bottomMargin = 16;
		mp.topMargin = 16;
		linearLayoutRoot.setLayoutParams(mp);
	}
	
	/**
	 * Called from the sync task's background thread, so the alert is posted to the UI thread.
	 */
	public void onError(final String title, final String message)
	{
		final AppPreferencesActivity activity = this;
		// must modify UI from UI thread
		runOnUiThread(new Runnable() {
		   public void run() {
			   alert.showAlertDialog(activity, title, message, AlertDialogManager.AlertIconType.FAIL);
		   }
		});        
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			final Intent data) {
	    // Only a successful pick for request code 1 is handled; a cancelled chooser does nothing.
	    if (resultCode == RESULT_OK  && requestCode == 1) {
			final Activity context = this;
			Uri uri = data.getData();
			try {
	    		// The content URI is copied to a temp file in the cache dir because
	    		// SQLiteDatabase.openDatabase needs a file path.
	    		File tempFile = File.createTempFile("temp_db_", "db", getCacheDir());
	    			
	    		InputStream is = getContentResolver().openInputStream(uri);
	    		Util.writeStreamToFile(is, tempFile);
	    		
	    		boolean result = true;
	    		try {
	    			// A file SQLite cannot open sets result to false and is reported as an invalid
	    			// database.
	    			SQLiteDatabase db = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
	    			
	    			// Collects every table name in the picked file from sqlite_master.
	    			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	    			Set<String> tableNames = new HashSet<String>();
	    			if (c.moveToFirst()) {
	    				while (!c.isAfterLast()) {
	    					tableNames.add(c.getString(0));
	    					c.moveToNext();
	    				}
	    			}
	    			c.close();
	    			
	    			// every static TABLE_ constant of the handler must exist as a table in the imported file
	    			for (Field f : ReadOnlyDatabaseHandler.class.getDeclaredFields()) {
	    				if (Modifier.isStatic(f.getModifiers()) && f.getName().startsWith("TABLE_")) {
	    					try {
								// f.get(null) reads the static field's value, the table name; the
								// loop stops at the first missing table, and extra tables in the
								// file are allowed.
								if (!tableNames.contains(f.get(null))) {
									result = false;
									Log.e("Acmecare", "Db does not contain table " + f.getName());
									break;
								}
							} catch (IllegalAccessException e) {
								// A field that cannot be read is logged and not counted as
								// missing.
								Log.e("Acmecare", "Error when getting list of tables", e);
							}
	    				}
	    			}
	    			db.close();
	    		} catch (SQLiteCantOpenDatabaseException e) {
	    			result = false;
	    		}
	    		
		    	if (!result) {
					AlertDialogManager alert = new AlertDialogManager();
	    			alert.showAlertDialog(context, "Unsuccessful import", 
		    				"Selected file is not a valid Acmecare database", AlertDialogManager.AlertIconType.FAIL);

		    	} else {
		    		// The current database is backed up before it is overwritten.
		    		Util.backupDatabase(context, false);
		    		File dbFile = getDatabasePath("dravatec_db");
		    		try {
		    			// Cached handler instances are cleared before the file is replaced, so any
		    			// later getInstance call in this process opens a new handler.
		    			ReadOnlyDatabaseHandler.clearInstances();
		    			DatabaseHandler.clearInstances();
		    			FileInputStream in = new FileInputStream(tempFile);
		    			FileOutputStream out = new FileOutputStream(dbFile);
		    			Util.copyFile(in, out);
		    			// restart the process so the replaced database is opened fresh (killing its own
		    			// process does not return)
				    	android.os.Process.killProcess(android.os.Process.myPid());
		    		} catch (IOException e) {
		    			// A copy failure after the backup leaves the process running and shows an
		    			// error alert.
		    			Log.e("Acmecare", "Error when exporting db", e);
		    			AlertDialogManager alert = new AlertDialogManager();
		    			alert.showAlertDialog(context, "Unsuccessful import", 
			    				"Error occured when overwriting databases", AlertDialogManager.AlertIconType.FAIL);
		    		}
		    		
		    	}
	        } catch (IOException e) {
    			// Reached when the picked content cannot be read into the temp file.
    			Log.e("Acmecare", "Error when exporting db", e);
    			AlertDialogManager alert = new AlertDialogManager();
    			alert.showAlertDialog(context, "Unsuccessful import", 
	    				"Error occured when trying to read file", AlertDialogManager.AlertIconType.FAIL);
        	} 
	    	
	    } 
	    
	}
	
	@Override
	protected void onPause() {
		// Unregistered while paused, so summaries are only refreshed while this screen is in the
		// foreground.
		super.onPause();

		// Unregister the listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		// Registered in onResume to pair with the unregister in onPause.
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys not listed here are ignored by this listener.
		if (key.equals(KEY_SERVER)) {
			updateServer();
		} else if (key.equals(KEY_USERNAME)) {
			updateUsername();
		} else if (key.equals(KEY_PASSWORD)) {
			updatePassword();
		} else if (key.equals(KEY_SAVED_SEARCH)) {
			updateSavedSearch();
		} else if (key.equals(KEY_PROVIDER)) {
			updateProvider();
		} else if (key.equals(KEY_PROGRAM)) {
			updateProgram();
		} else if (key.equals(KEY_PIN)) {
			updatePin();
		}
	}	

	private void updateServer() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_SERVER);
		String server = pref.getText();
		if (server.endsWith("/")) {
			server = server.substring(0, server.lastIndexOf("/"));
		}
		pref.setSummary(server);
		if (!mFirstRun) {
		}
	}

	private void updateUsername() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_USERNAME);
		pref.setSummary(pref.getText());
	}

	private void updatePassword() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PASSWORD);
		// The summary shows the password masked, never its text.
		pref.setSummary(hidePassword(pref.getText()));
	}

	private void updateSavedSearch() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_SAVED_SEARCH);
		pref.setSummary(pref.getText());
	}

	private void updateProvider() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PROVIDER);
		pref.setSummary(pref.getText());
	}

	private void updateProgram() {
		EditTextPreference pref = (EditTextPreference) getPreferenceScreen().findPreference(KEY_PROGRAM);
		pref.setSummary(pref.getText());
	}

	private void updatePin() {
	}

	private String hidePassword(String password) {
		// The regex "." matches every character except line terminators, so "abc12" becomes
		// "*****" and only the length shows.
		return password.replaceAll(".", "*");
	}
	
	/**
	 * Changes the PIN on the server and then stores it locally inside one database transaction;
	 * success tells onPostExecute whether to close the dialog.
	 */
	private class SyncUserToServerTask extends AsyncTask<Object, Object, String>{
		private ProgressDialog dialog;
		private boolean success=false;
		private String mPassword, mNewPassword;
		public SyncUserToServerTask(String password, String newPassword) {
			mPassword=password;
			mNewPassword=newPassword;
		}

		@Override
		protected void onPreExecute(){
			dialog = new ProgressDialog(AppPreferencesActivity.this);
			dialog.setIndeterminate(true);
			dialog.setTitle("Saving To Server");
			dialog.setMessage("Please wait as the entered information is saved to the server");
			// Not cancelable, so the user waits until the server call finishes.
			dialog.setCancelable(false);
			dialog.show();
		}


		@Override
		protected String doInBackground(Object... params) {
			DatabaseHandler db = null;
			
			try {	
				db = DatabaseHandler.getInstance(AppPreferencesActivity.this);
				// success is set and end() is called only after the server call and the local
				// update both finish; rollback in the finally block runs whether or not end was
				// reached.
				DatabaseHandler.Transaction txn = db.new Transaction();
				
				try {
					Metadata md = Metadata.getInstance(db, txn.dbConn());
					AppUser user = db.getUser(md.getUserID(), txn.dbConn());
					
					// Admin users are changed through the admin record whose id has the same
					// numeric value as the user id.
					if (user.getIsAdminUser()) {
						AdminUser admin = db.getAdminUser(new AdminUser.Id(user.getId().val()), txn.dbConn());
						// The server call comes first; if it throws, the local passcode is not
						// changed and success stays false.
						syncActivity.ChangeAdminUserPassword(db, txn.dbConn(), admin.getId(), mPassword, mNewPassword);
						admin.setPasscode(mNewPassword);
						// The "EDIT" sync type is set on the record together with the new
						// passcode.
						admin.setSyncType("EDIT");
						db.updateAdminUser(admin, txn.dbConn());
					} else {
						syncActivity.ChangeAppUserPassword(db, txn.dbConn(), md.getFacilityID(), user.getId(), mPassword, mNewPassword);
						user.setPasscode(mNewPassword);
						user.setSyncType("EDIT");
						db.updateAppUser(user, txn.dbConn());
					}
					
					this.success=true;
					txn.end();
				} finally {
					txn.rollback();
				}
				
			} catch(SyncActivity.MitiServerErrorException ex){
				// Server errors are reported through onError, which posts the alert to the UI
				// thread.
				onError(ex.mErrorTitle, ex.mErrorMessage);
			}
			
			// The returned string is only passed on to super.onPostExecute.
			return "done!";
		}

		@Override
		protected void onPostExecute(String result){
			// The progress dialog is always dismissed; only on success is the PIN dialog closed
			// and a toast shown, so after a failure the PIN dialog stays open for another try.
			dialog.dismiss();

			if(success){
				changePasswordDialog.dismiss();
				
				CharSequence text = "Password was successfully changed";
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(AppPreferencesActivity.this, text, duration);
				toast.show();
			}
			super.onPostExecute(result);
		}
	}
}
