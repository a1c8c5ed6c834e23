/*
 * Wraps Dexter's single-permission check and forwards its granted and denied results unchanged to
 * a PermissionResultCallback. The rationale case stays here: it shows a dialog titled with the app
 * name, holding the caller's message, with OK and Cancel buttons. The dialog drives the pending
 * request through Dexter's PermissionToken. OK continues the request, and dismissing the dialog
 * cancels it, so the caller receives only the final grant or denial and never sees the rationale
 * step.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import br.com.dalnorix.basewebview.R;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * Perform actions related to phone permissions
 */
public class PermissionUtils {

    /**
     * The anonymous listener captures context and rationaleMessage so it can build the dialog
     * later. The callback is not involved when a rationale is needed.
     */
    public static void checkPermission(final Context context, final String permission, final String rationaleMessage, final PermissionResultCallback permissionResultCallback) {
        Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                permissionResultCallback.onPermissionGranted(response);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                permissionResultCallback.onPermissionDenied(response);
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                showPermissionRationaleDialog(context, token, rationaleMessage);
            }
        }, permission);
    }

    /**
     * Resolves the resource id to text with the given Context and then delegates, so both
     * overloads behave the same.
     */
    public static void checkPermission(final Context context, final String permission, final int rationaleMessageId, final PermissionResultCallback permissionResultCallback) {
        checkPermission(context, permission, context.getString(rationaleMessageId), permissionResultCallback);
    }

    /**
     * The token must belong to the request in progress. Each of its calls acts on that Dexter
     * request.
     */
    public static void showPermissionRationaleDialog(final Context context, final PermissionToken token, String rationaleMessage){
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(R.string.app_name)
            .setMessage(rationaleMessage)
            .setPositiveButton(R.string.global_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    token.continuePermissionRequest();
                }
            })
            .setNegativeButton(R.string.global_cancel, null)
            .show();
        // The listener is attached after show() returns. It runs whenever the dialog is dismissed,
        // including by the back button.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                token.cancelPermissionRequest();
            }
        });
    }

    public interface PermissionResultCallback {
        void onPermissionGranted(PermissionGrantedResponse response);

        void onPermissionDenied(PermissionDeniedResponse response);
    }
}
