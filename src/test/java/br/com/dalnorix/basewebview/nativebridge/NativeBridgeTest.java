/*
 * Drives the page-to-native bridge the way the WebView would. Each test hands the WebViewClient a
 * URL of the form native-passarinho-js.<action>.<callback id>:<argument>, then checks what the app
 * did on the phone and the JavaScript it evaluated back: a call to NativeBridge.resultForCallback
 * carrying the same id. A fresh WebViewActivity is launched before every test. Permission flows go
 * through Phone, which starts Dexter's activity and answers the system prompt.
 */
package br.com.dalnorix.basewebview.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import br.com.dalnorix.basewebview.Phone;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.WebViewActivity;
import br.com.dalnorix.basewebview.webview.PreferencesJavascriptInterface;

import com.karumi.dexter.DexterActivity;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest {
    /**
     * %d is the callback id taken from the URL and %s the JSON inside the brackets. For example,
     * id 9 with {"permissionGranted":false} gives NativeBridge.resultForCallback(9,
     * [{"permissionGranted":false}]).
     */
    private static final String CONTACT_RESPONSE = "NativeBridge.resultForCallback(%d, [%s])";

    private WebViewActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        activity = Phone.launch(null).get();
        webView = Phone.webView(activity);
    }

    @Test
    public void shareOpensAChooserAndCallsBack() throws Exception {
        // Registers one fake app for plain-text ACTION_SEND, so the package manager has something
        // to resolve the share to.
        ResolveInfo textApp = new ResolveInfo();
        textApp.activityInfo = new ActivityInfo();
        textApp.activityInfo.packageName = "com.example.messenger";
        textApp.activityInfo.name = "com.example.messenger.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), textApp);

        pageLoads("share.7:" + URLEncoder.encode("{\"text\":\"Hello\",\"link\":\"https://webapp.example/a\"}", "UTF-8"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.share_title), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Hello https://webapp.example/a", shared.getStringExtra(Intent.EXTRA_TEXT));
        // The callback comes back with an empty argument list as soon as the chooser is started,
        // without waiting for the user to pick an app.
        assertEquals("NativeBridge.resultForCallback(7, [])", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void statusBarColourTintsTheBarsAndCallsBack() {
        pageLoads("change_status_bar_color.8:#336699");
        assertEquals(Color.parseColor("#336699"), statusBarColor());
        assertEquals("NativeBridge.resultForCallback(8, [])", shadowOf(webView).getLastEvaluatedJavascript());

        // A value that is not a colour leaves the previous tint in place but still calls back with
        // id 9, so the page is not left waiting.
        pageLoads("change_status_bar_color.9:not-a-colour");
        assertEquals(Color.parseColor("#336699"), statusBarColor());
        assertEquals("NativeBridge.resultForCallback(9, [])", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void pageColourTintsTheBars() {
        ((PreferencesJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android")).changeColor("#336699");
        assertEquals(Color.parseColor("#336699"), statusBarColor());
    }

    @Test
    public void grantedContactReachesThePage() throws Exception {
        // The permission is granted up front and a provider is registered under the contacts
        // authority, so the picked Uri resolves to the fake Contacts row.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        pageLoads("read_contacts_interface.9:" + URLEncoder.encode("{\"message\":\"We need your contacts\"}", "UTF-8"));
        // The permission check passes through Dexter's activity, which has to be started before
        // the picker intent appears.
        Phone.startDexter();
        Intent picker = pickerStarted();
        // The picker answers with data row 1. The provider ignores the Uri and returns Ana's row,
        // which reaches the page as name and phone, with permissionGranted true and permanent
        // false.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1")));
        assertEquals(String.format(CONTACT_RESPONSE, 9, "{\"name\":\"Ana\",\"phone\":\"+55 11 5555-0101\",\"permissionGranted\":true,\"permanent\":false}"),
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void contactRationaleAndDenials() throws Exception {
        String permission = Manifest.permission.READ_CONTACTS;
        // With rationale display switched on, the request stops at a rationale dialog before any
        // system prompt.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);

        // No message from the page: the default rationale; its Cancel denies, not for good.
        pageLoads("read_contacts_interface.10:");
        Phone.startDexter();
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.default_permission_rationale_read_contacts), rationaleMessage(rationale));
        // Idling the main looper after each click lets the queued continuation run before the last
        // evaluated script is read.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format(CONTACT_RESPONSE, 10, "{\"permissionGranted\":false,\"permanent\":false}"),
                shadowOf(webView).getLastEvaluatedJavascript());

        // The page's message; its OK goes on with the request, which the user grants.
        pageLoads("read_contacts_interface.11:" + URLEncoder.encode("{\"message\":\"We need your contacts\"}", "UTF-8"));
        DexterActivity dexter = Phone.startDexter();
        rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("We need your contacts", rationaleMessage(rationale));
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.answerPermission(dexter, PackageManager.PERMISSION_GRANTED);
        pickerStarted();
        // The picker has not answered, so the last script is still the denial for id 10, and id 11
        // has not been answered yet.
        assertEquals(String.format(CONTACT_RESPONSE, 10, "{\"permissionGranted\":false,\"permanent\":false}"),
                shadowOf(webView).getLastEvaluatedJavascript());

        // Denied for good.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        // With rationale display off, a denial is reported for id 12 as permanent true.
        pageLoads("read_contacts_interface.12:");
        Phone.answerPermission(Phone.startDexter(), PackageManager.PERMISSION_DENIED);
        assertEquals(String.format(CONTACT_RESPONSE, 12, "{\"permissionGranted\":false,\"permanent\":true}"),
                shadowOf(webView).getLastEvaluatedJavascript());
    }

    private void pageLoads(String function) {
        // The scheme prefix is added here, so callers pass only action, id and argument. The
        // client must claim the URL by returning true, so the WebView does not try to load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "native-passarinho-js." + function));
    }

    private Intent pickerStarted() {
        // The picker is started for a result, so the test can later feed its answer back with
        // receiveResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.getData());
        return picker;
    }

    private static String rationaleMessage(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The colour of the status bar tint, the first view that SystemBarTintManager adds to the decor.
     */
    private int statusBarColor() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            // The tint is a plain View with a ColorDrawable background; ViewGroup children such as
            // the content layout are skipped, and the first match wins.
            if (!(child instanceof ViewGroup) && child.getBackground() instanceof ColorDrawable) {
                return ((ColorDrawable) child.getBackground()).getColor();
            }
        }
        throw new AssertionError("no status bar tint");
    }

    /**
     * The phone's contacts, as the picker's Uri reads them.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the Uri, projection and selection and answers one row with display name and
            // number, so any picked contact reads as Ana.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{"Ana", "+55 11 5555-0101"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining operations do nothing and return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
