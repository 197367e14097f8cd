package com.dravatec.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dravatec.R;

/**
 * Shows the app's alert dialogs: a message with an OK button, optionally followed by moving on to
 * another screen, or a message with two buttons that each run their own action. Every form
 * returns as soon as the dialog is shown and must be called on the UI thread with an activity
 * context.
 */
public class AlertDialogManager {

    /**
     * Icon shown beside the title: none, the success icon or the failure icon.
     */
    public enum AlertIconType { NONE, SUCCESS, FAIL }

    /**
     * Message with an OK button that only closes the dialog. The title may be null.
     */
    public void showAlertDialog(Context context, String title, String message, AlertIconType type) {
        createBuilder(context, title, message, type)
                .setPositiveButton(context.getString(R.string.ok), null)
                .show();
    }

    /**
     * Message whose OK button starts nextActivity from currentActivity, with the extras (when not
     * null) and the intent flags given. The dialog cannot be cancelled, so OK is the only way on.
     * currentActivity is finished after that, as the next screen replaces it.
     */
    public void showAlertDialog(Context context, String title, String message, AlertIconType type,
            final Activity currentActivity, final Class<?> nextActivity, final Bundle extras, final int intentFlags) {
        createBuilder(context, title, message, type)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(currentActivity, nextActivity);
                        if (extras != null) {
                            intent.putExtras(extras);
                        }
                        intent.addFlags(intentFlags);
                        currentActivity.startActivity(intent);
                        currentActivity.finish();
                    }
                })
                .show();
    }

    /**
     * Message with two buttons. The positive button, labelled positiveLabel, runs onPositive; the
     * negative button, labelled negativeLabel, runs onNegative. Note that the labels come in the
     * opposite order of their Runnables: (..., close, keepOpen, "Keep open", "Close") puts
     * "Close" on the button that runs close. Cancelling the dialog runs neither.
     */
    public void showAlertDialog(Context context, String title, String message, AlertIconType type,
            final Runnable onPositive, final Runnable onNegative, String negativeLabel, String positiveLabel) {
        createBuilder(context, title, message, type)
                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onPositive.run();
                    }
                })
                .setNegativeButton(negativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onNegative.run();
                    }
                })
                .show();
    }

    private AlertDialog.Builder createBuilder(Context context, String title, String message, AlertIconType type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message);
        if (type == AlertIconType.SUCCESS) {
            builder.setIcon(R.drawable.success);
        } else if (type == AlertIconType.FAIL) {
            builder.setIcon(R.drawable.fail);
        }
        return builder;
    }
}
