/*
 * Activity base class that creates the alert helper in onCreate, shows reported errors as failure
 * alerts on the UI thread, and routes the main menu to PublicProcs. Its two modal pickers, a text
 * input dialog and a single-choice list dialog, both answer through
 * OnValueSelectedListener.onValueSelected and pass the caller's viewId and position through
 * unchanged. Text comes back with index -1, and a list choice comes back with null text.
 */
package com.dravatec.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.dravatec.R;
import com.dravatec.utilities.AlertDialogManager;
import com.dravatec.utilities.AlertDialogManager.AlertIconType;
import com.dravatec.utilities.PublicProcs;

import java.util.ArrayList;

public class DravaTecBaseActivity extends SherlockActivity implements OnErrorHandler {
	protected AlertDialogManager alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// alert is only assigned here, so subclasses must call super.onCreate before anything can
		// reach onError.
		alert = new AlertDialogManager();
	}

	@Override
	public void onError(final String title, final String message) {
		final Context activity = this;
		// Callers may report errors from background threads, so the alert is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				alert.showAlertDialog(activity, title, message, AlertIconType.FAIL);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.mainmenu, menu);
		PublicProcs.UpdateActionBar(this);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return PublicProcs.MenuSettings(this, item);
	}

	/**
	 * Confirming with the positive button or the keyboard's Done action sends the typed text to
	 * callback; Cancel only closes the dialog.
	 */
	protected void showInputDialog(String dialogName, int editTextInputType, String positiveButtonName, final long viewId,
			final int position, final OnValueSelectedListener callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(dialogName);

		// Set up the input
		final EditText input = new EditText(this);

		// Specify the type of input expected;
		input.setInputType(editTextInputType);

		builder.setView(input);

		// Set up the buttons
		final Runnable hideKeyboard = new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		};

		final Runnable updateValue = new Runnable() {
			@Override
			public void run() {
				String userInput = input.getText().toString();
				// Empty text never reaches the callback.
				if (userInput.length() > 0 && callback.onValueSelected(viewId, position, userInput, -1)) {
				}
			}
		};

		builder.setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				updateValue.run();
				hideKeyboard.run();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyboard.run();
			}
		});
		// Builder dismiss listeners need API 17, so older devices hide the keyboard only through
		// the button and Done handlers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					hideKeyboard.run();
				}
			});
		}
		// Showing first attaches input to the dialog layout, so the layout params read below
		// exist; it also yields the dialog that Done closes.
		final AlertDialog dialog = builder.show();

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Masking drops the IME option flags; Done is consumed with true, and other
				// actions return false for default handling.
				switch (actionId & EditorInfo.IME_MASK_ACTION) {
				case EditorInfo.IME_ACTION_DONE:
					// Guards against sending the value again once the dialog is gone.
					if (dialog != null && dialog.isShowing()) {
						updateValue.run();
						hideKeyboard.run();
						dialog.dismiss();
					}
					return true;
				}

				return false;
			}
		});

		// Add side margins to the input view.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) input.getLayoutParams();
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		input.setLayoutParams(lp);
	}

	/**
	 * There is no Cancel button; the positive button sends null text and the checked row index.
	 */
	public void showSpinnerDialog(String dialogName, String positiveButtonName, final long viewId, final int position,
			final ArrayList<String> values, final int initialSelection, final OnValueSelectedListener callback) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(dialogName);

		// Set up the input
		final ListView input = new ListView(this);

		// Specify that a standard spinner is expected.
		input.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Provisional 128 pixel height, replaced by a density-scaled one after show.
		input.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 128));

		// Set the adapter to provide the available values.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, values);
		input.setAdapter(spinnerAdapter);
		input.setSelection(initialSelection);

		dialog.setView(input);
		dialog.setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (callback.onValueSelected(viewId, position, null, input.getCheckedItemPosition())) {
				}
			}
		});

		dialog.show();

		// Scale the list height by screen density and add side margins.
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) input.getLayoutParams();
		// Converts 256 dp to pixels with integer math, e.g. 320 dpi gives 320*256/160 = 512.
		lp.height = (((getResources().getDisplayMetrics().densityDpi * 256) / DisplayMetrics.DENSITY_DEFAULT));
		lp.leftMargin = 10;
		lp.rightMargin = 10;
		input.setLayoutParams(lp);
		input.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// With initialSelection checked, confirming without touching the list returns that index.
		input.setItemChecked(initialSelection, true);

		// Posted so the scroll reset runs after the pending layout, which leaves the list at the
		// top.
		input.post(new Runnable() {
			@Override
			public void run() {
				input.setScrollY(0);
			}
		});
	}
}
