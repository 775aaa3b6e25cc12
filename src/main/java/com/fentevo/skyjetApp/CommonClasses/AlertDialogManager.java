/*
 * Builds a support-library alert dialog from the stored Context and shows it at once; the cancel
 * flag drives both whether the dialog can be dismissed without a button and whether a Cancel
 * button exists, and each button forwards its click to the matching ICustomClickListener.
 */
package com.fentevo.skyjetApp.CommonClasses;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows a message dialog with OK and, when it may be cancelled, Cancel. A null listener only
 * closes the dialog.
 */
public class AlertDialogManager {
    private Context context;

    public AlertDialogManager(Context context) {
        this.context = context;
    }

    public void showDialog(String title, String message, boolean cancel, final ICustomClickListener okListener, final ICustomClickListener cancelListener) {
        // setCancelable(cancel) decides whether back or a touch outside may close the dialog; with
        // false, only a button can.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancel)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // An AlertDialog button closes the dialog by itself after this runs, so the
                    // listener does not need to dismiss it.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (okListener != null) {
                            okListener.onClick();
                        }
                    }
                });
        // A dialog that cannot be cancelled gets no Cancel button, so OK is then the only way out.
        if (cancel) {
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (cancelListener != null) {
                        cancelListener.onClick();
                    }
                }
            });
        }
        builder.show();
    }
}
