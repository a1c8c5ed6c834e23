/*
 * Static helpers for the web view layer. They decide whether a URL belongs to the app's own host,
 * show toasts, log exceptions, and pass URLs or text to other apps through intents. No state is
 * kept; each method uses only its arguments and the given Context.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

public class ApplicationUtils {

    private static final String ERROR_TAG = "ERROR";

    public static boolean isAppDomain(String url) {
        boolean isAppDomain = false;
        if(url != null){
            try {
                String rootUrl = "https://app-host.example/";
                String rootHost = Uri.parse(rootUrl).getHost();
                String urlHost = Uri.parse(url).getHost();
                isAppDomain = rootHost != null && rootHost.equalsIgnoreCase(urlHost);

            } catch (Exception e){}
        }
        return isAppDomain;
    }

    /**
     * The first int is a string resource id and the optional second int is the duration. At least
     * one int is required, because args[0] is read unconditionally.
     */
    public static void toast(Context context, int... args) {
        int duration = Toast.LENGTH_SHORT;
        if(args.length > 1){
            duration = args[1];
        }
        Toast.makeText(context, args[0], duration).show();
    }

    /**
     * Only the first extra int is used, as the duration. Any further ints are ignored.
     */
    public static void toast(Context context, String message, int... args) {
        int duration = Toast.LENGTH_SHORT;
        if (args != null && args.length > 0) {
            duration = args[0];
        }
        Toast.makeText(context, message, duration).show();
    }

    /**
     * A null exception is ignored. Otherwise the message and stack trace are logged under the
     * "ERROR" tag.
     */
    public static void logException(Exception e){
        if(e!=null){
            Log.e(ERROR_TAG, e.getMessage(), e);
        }
    }

    public static void openExternalLink(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }

    public static void createShareChooser(Context context, int chooserTitleId, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        String title = context.getResources().getString(chooserTitleId);
        // Create intent to show chooser
        Intent chooser = Intent.createChooser(sendIntent, title);

        // The chooser starts only if some activity resolves the plain-text send intent. If none
        // does, the call does nothing.
        if (sendIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(chooser);
        }
    }
}
