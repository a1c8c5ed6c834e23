/*
 * Builds and shows a two-button alert dialog from string resource ids; the shorter overload passes
 * a null negative listener, so its negative button only closes the dialog.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows the app's alert dialogs
 */
public class DialogUtils {

    public static void show(Context context, int titleId, int messageId, DialogInterface.OnClickListener positiveListener, int positiveTextId, int negativeTextId) {
        show(context, titleId, messageId, positiveListener, null, positiveTextId, negativeTextId);
    }

    /**
     * A null listener just dismisses the dialog.
     */
    public static void show(Context context, int titleId, int messageId, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, int positiveTextId, int negativeTextId) {
        // The builder's show() creates and displays the dialog in one step, and no handle to the
        // dialog is returned to the caller.
        new AlertDialog.Builder(context)
            .setTitle(titleId)
            .setMessage(messageId)
            .setPositiveButton(positiveTextId, positiveListener)
            .setNegativeButton(negativeTextId, negativeListener)
            .show();
    }
}
