package com.dravatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dravatec.networking.ConnectionDetector;
import com.dravatec.utilities.AlertDialogManager;

/**
 * Asynchronous check for Internet Connection
 * 
 * Displays progress dialog while processing is in progress, if requested.
 * 
 * Upon finding there is an active connection will launch the
 * provided AsyncTask, otherwise it will display a message 
 * and run the provided Runnable.
 */
public class CheckInternetConnection extends AsyncTask<Void, Void, Boolean> {
	/**
	 * The activity that executes this task
	 */
	private Activity mContext;

	/**
	 * The AsyncTask to launch once the connection is verified.
	 * 
	 * If set to null, will do nothing.
	 */
	private AsyncTask mNextTaskToLaunch;
	private boolean mShowDialog;
	private Runnable mRunIfNoInternet;
	private ProgressDialog dialog;

	private ConnectionDetector cd;
	/**
	 * Holds the check's outcome; onPostExecute branches on this field, not on its result argument,
	 * relying on AsyncTask publishing doInBackground's writes to the UI thread.
	 */
	private boolean mCanConnectToTheServer;

	/**
	 * Constructor
	 * 
	 * @param context The activity that executes this task
	 * 
	 * @param nextTaskToLaunch
	 *            The AsyncTask to launch once the connection is verified
	 * @param runIfNoInternet
	 *            The Runnable that should run on the UI thread if there is no
	 *            internet connection.
	 */
	public CheckInternetConnection(Activity context, AsyncTask nextTaskToLaunch,
			boolean showDialog, Runnable runIfNoInternet) {
		mContext = context;
		// May be null. It is executed only after a successful check, and an AsyncTask can be
		// executed only once, so each check needs a fresh task.
		mNextTaskToLaunch = nextTaskToLaunch;
		mShowDialog = showDialog;
		mRunIfNoInternet = runIfNoInternet;
		System.out.println("Starting a CheckInternetConnection task...");
		// Prints the current stack to standard error without throwing, recording which caller
		// started this check.
		new Throwable().printStackTrace();
	}

	@Override
	protected void onPreExecute() {
		// Show progress dialog while making connection
		if (mShowDialog) {
			// The dialog exists only when mShowDialog is true, so onPostExecute tests the same
			// flag before dismissing it.
			dialog = new ProgressDialog(mContext);
			dialog.setIndeterminate(true);
			dialog.setMessage("Checking connection to the server");
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Create detector and get whether or not an internet connection exists
		cd = new ConnectionDetector(mContext);
		mCanConnectToTheServer = cd.hasActiveInternetConnection();
		return cd.hasActiveInternetConnection();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Dismiss progress bar if showing
		if (mShowDialog)
			dialog.dismiss();

		// Process result
		if (mCanConnectToTheServer) {
			// If the activity has provided an AsyncTask to run, execute the
			// task. Otherwise, do nothing...

			if (mNextTaskToLaunch != null)
				mNextTaskToLaunch.execute();
			super.onPostExecute(result);

		} else {
			// Display error
			AlertDialogManager alert = new AlertDialogManager();
			// On failure the alert is shown first and then the optional Runnable runs, both on the
			// UI thread; a null Runnable is skipped.
			alert.showAlertDialog(
					mContext,
                    "Internet Connection Error!",
                    "Cannot connect to the Kestrel server, please connect to a working Internet connection or recheck your internet connection and try again.",
					AlertDialogManager.AlertIconType.FAIL);
			if (mRunIfNoInternet != null) {
				mRunIfNoInternet.run();
			}
		}

	}
}
