/*
 * Checks under Robolectric that DialogUtils.show builds an alert dialog with the given title,
 * message and button labels, and that clicking its positive or negative button runs the listener
 * passed for it.
 */
package br.com.dalnorix.basewebview.utils;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import br.com.dalnorix.basewebview.Phone;
import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.WebViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Test
    public void showsTitleMessageAndButtonsThatRunTheirListeners() {
        WebViewActivity activity = Phone.launch(null).get();
        List<String> clicks = new ArrayList<>();

        DialogUtils.show(activity, R.string.error_title, R.string.error_not_supported,
                (dialog, which) -> clicks.add("positive"), R.string.global_ok, R.string.global_cancel);
        // getLatestDialog returns the most recently shown dialog, so it is read right after each
        // show call.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_title), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(activity.getString(R.string.error_not_supported), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.global_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(activity.getString(R.string.global_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // This click should add "positive"; this overload gets no negative listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DialogUtils.show(activity, R.string.error_title, R.string.error_not_supported,
                (d, which) -> clicks.add("positive"), (d, which) -> clicks.add("negative"),
                R.string.global_ok, R.string.global_cancel);
        // Re-read, because the second show call created a new dialog.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs pending main-looper work so that the dismissal following the click has finished
        // before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        // The exact list proves each listener ran once, with the first dialog's positive click
        // before the second's negative one.
        assertEquals(Arrays.asList("positive", "negative"), clicks);
    }
}
