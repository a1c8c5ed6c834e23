package br.com.dalnorix.basewebview;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.ui.WebViewActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the phone's part in tests: launches the app's activity and starts what the app asks the
 * system to start.
 */
public final class Phone {

    /**
     * Launches WebViewActivity, with a deep link when one is given.
     */
    public static ActivityController<WebViewActivity> launch(String deepLink) {
        Application application = RuntimeEnvironment.getApplication();
        // Dexter keeps its first instance, and FileProvider its first paths: an earlier test's.
        try {
            Field instance = Dexter.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Dexter.initialize(application);
        Intent intent = new Intent(application, WebViewActivity.class);
        if (deepLink != null) {
            intent.putExtra(WebViewActivity.URL_EXTRA, deepLink);
        }
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup();
    }

    public static WebView webView(WebViewActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Starts the DexterActivity that a permission check asked for.
     */
    public static DexterActivity startDexter() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DexterActivity activity = Robolectric.buildActivity(DexterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Answers the permission request that DexterActivity made to the system.
     */
    public static void answerPermission(DexterActivity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        shadowOf(Looper.getMainLooper()).idle();
    }
}
